/*
 * Loads six animated 3D figures from the sprites resource and draws one posed frame of a figure
 * through the shared Sprite3D renderer. readSpriteOffsets must run first, because it fills
 * spriteOffsets from the resource header. loadSprites then skips to the first offset and reads the
 * sprite records one after another into the static table that getSprite serves. Drawing combines a
 * Z rotation shared by every instance, the mirror flags and the position, then applies
 * Sprite3D.affineTrans on top.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FigureSprite extends Sprite3D {
   private Figure figure;
   private ActionTable actionTable;
   private int actionIndex;
   /**
    * Byte offsets of each sprite record counted from the start of the resource; loadSprites reads
    * entry 0.
    */
   private static int[] spriteOffsets;
   private static FigureSprite[] sprites = new FigureSprite[6];
   private static AffineTrans transform = new AffineTrans();
   /**
    * Z rotation used by every FigureSprite on its next draw.
    */
   private static int rotation;

   /**
    * Returns the number of actions in the table, or -1 before one is loaded.
    */
   public final int getFrameCount() {
      return this.actionTable == null ? -1 : this.actionTable.getNumActions();
   }

   public final void setFrame(int actionIndex) {
      this.actionIndex = actionIndex;
   }

   /**
    * Returns the number of frames in the given action, or -1 before a table is loaded.
    */
   public final int getFrameDelay(int action) {
      return this.actionTable == null ? -1 : this.actionTable.getNumFrames(action);
   }

   public static final void setRotation(int angle) {
      rotation = angle;
   }

   public final void drawFrame(int frame, int x, int y, int z, int drawFlags) {
      // The posture combines the action chosen earlier with setFrame and the frame passed here.
      this.figure.setPosture(this.actionTable, this.actionIndex, frame);
      // bit 0x80 mirrors horizontally, bit 0x40 vertically
      Sprite3D.tempTransA.m00 = (drawFlags & 128) != 0 ? -4096 : 4096;
      Sprite3D.tempTransA.m11 = (drawFlags & 64) != 0 ? -4096 : 4096;
      // 4096 is unit scale in the fixed-point matrix, so only the sign changes; Z is never
      // mirrored.
      Sprite3D.tempTransA.m22 = 4096;
      transform.rotationZ(rotation);
      transform.mul(Sprite3D.tempTransA);
      // The translation is written after the multiply, so it is neither rotated nor mirrored.
      transform.m03 = x;
      transform.m13 = y;
      transform.m23 = z;
      // With Sprite3D.affineTrans on the left, it applies after this figure's own transform.
      Sprite3D.tempTransB.mul(Sprite3D.affineTrans, transform);
      Sprite3D.figureLayout.setAffineTrans(Sprite3D.tempTransB);
      Sprite3D.graphics3D.drawFigure(this.figure, 0, 0, Sprite3D.figureLayout, Sprite3D.effect3D);
   }

   public final int getEffectType() {
      return -1;
   }

   public static final Sprite3D getSprite(int index) {
      // Out-of-range indexes give null, as do slots that loadSprites has not filled.
      return index >= 0 && index < sprites.length ? sprites[index] : null;
   }

   public static final void loadSprites() {
      try {
         InputStream stream = ResourceLoader.open("sprites");
         // If readSpriteOffsets has not run, spriteOffsets is null, the catch absorbs the
         // exception and every slot stays null.
         stream.skip(spriteOffsets[0]);

         for(int i = 0; i < sprites.length; ++i) {
            sprites[i] = readSprite(stream);
            // Discards the single byte that lies between consecutive sprite records.
            stream.read();
         }

         stream.close();
         System.gc();
      } catch (Exception e) {
      }

   }

   public static final void readSpriteOffsets() {
      try {
         InputStream stream = ResourceLoader.open("sprites");
         int count;
         // The header is a 2-byte little-endian count followed by one 4-byte little-endian offset
         // per sprite.
         spriteOffsets = new int[count = (stream.read() & 255) + ((stream.read() & 255) << 8)];

         for(int i = 0; i < count; ++i) {
            spriteOffsets[i] = stream.read() & 255;
            spriteOffsets[i] += (stream.read() & 255) << 8;
            spriteOffsets[i] += (stream.read() & 255) << 16;
            spriteOffsets[i] += (stream.read() & 255) << 24;
            // Stored offsets count from the end of this header, so its size, 2 + 4 * count bytes,
            // is added; with 6 entries an offset of 0 becomes 26.
            spriteOffsets[i] += 2 + 4 * count;
         }

         stream.close();
         System.gc();
      } catch (Exception e) {
      }

   }

   public static final FigureSprite readSprite(InputStream stream) throws IOException {
      int[] offsets = new int[3];
      int[] sizes = new int[2];
      FigureSprite sprite = new FigureSprite();
      // After 2 skipped bytes come three little-endian offsets whose differences give the block
      // sizes; offsets 12, 1012 and 1312 give a 1000-byte figure and a 300-byte action table.
      stream.skip(2L);

      for(int i = 0; i < 3; ++i) {
         offsets[i] = stream.read() & 255;
         offsets[i] += (stream.read() & 255) << 8;
         offsets[i] += (stream.read() & 255) << 16;
         offsets[i] += (stream.read() & 255) << 24;
         if (i > 0) {
            sizes[i - 1] = offsets[i] - offsets[i - 1];
         }
      }

      byte[] figureData = new byte[sizes[0]];
      // The blocks are read straight after the header, in order, and readFully throws EOFException
      // if the stream ends early.
      new DataInputStream(stream).readFully(figureData);
      sprite.figure = new Figure(figureData);
      byte[] actionData = new byte[sizes[1]];
      new DataInputStream(stream).readFully(actionData);
      sprite.actionTable = new ActionTable(actionData);
      sprite.figure.setTexture(TextureBank.getDefaultTexture(0, 0));
      System.gc();
      return sprite;
   }
}
