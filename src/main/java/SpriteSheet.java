import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet
{
    /**
     * Shared by all fonts and allocated by the first constructor. decodeFrame writes
     * frameWidth*frameHeight ints here, so a frame must fit in 8192 pixels, e.g. 128x64.
     */
    private static int scratchPixels[];
    public static Graphics graphics;
    public static int frameWidth;
    public static int frameHeight;
    private byte pixelData[];
    public short frameOffsets[];
    public int palettes[][];
    public int currentPalette[];
    public int paletteCache[][][];
    private int currentCache[][];
    public long flags;
    public int defaultFrameWidth;
    public int defaultFrameHeight;
    private int dataSize;
    private int shift;
    private int mask;
    public byte frameSizes[];
    public byte frameTable[];
    public short frameStarts[];
    public byte frameCounts[];
    private int frameTotal;

    public SpriteSheet()
    {
        if(scratchPixels == null)
            scratchPixels = new int[8192];
    }

    public final void load(InputStream inputstream)
    {
        try
        {
            // Flags are a 32-bit little-endian word, and their bits decide which sections follow
            // in the stream.
            flags = inputstream.read() & 255 | (inputstream.read() & 255) << 8 | (inputstream.read() & 255) << 16 | (inputstream.read() & 255) << 24;
            readTables(inputstream);
            // 0xa00 covers bits 0x200 and 0x800, which mean a per-frame size table is present. It
            // holds two bytes per frame, so frameTotal is half its length.
            if((flags & 0xa00L) != 0L)
            {
                readFrameData(inputstream);
                frameTotal = frameSizes.length / 2;
            }
            // Bit 16 means one little-endian 16-bit start offset into pixelData per frame, which
            // decodeFrame depends on.
            if((flags & 16L) != 0L)
            {
                frameOffsets = new short[frameTotal];
                for(int i = 0; i < frameTotal; i++)
                    frameOffsets[i] = (short)(inputstream.read() & 255 | (inputstream.read() & 255) << 8);

            }
            selectPalette(0);
        }
        catch(Exception ex) { }
        System.gc();
    }

    private void readTables(InputStream inputstream)
    {
        try
        {
            // The default size and frame count are stored only when no size table (0x200, 0x800)
            // and no 0x40000 bit is set.
            if((flags & 0x40a00L) == 0L)
            {
                defaultFrameWidth = inputstream.read() & 255;
                defaultFrameHeight = inputstream.read() & 255;
                frameTotal = inputstream.read() & 255;
            }
            if((flags & 0x40018L) != 0L)
                shift = inputstream.read() & 255;
            dataSize = inputstream.read() & 255 | (inputstream.read() & 255) << 8;
            // Parsed as 255 >> (8 - shift). The low shift bits of a pixel byte are the palette
            // index and the bits above are the run length. With shift 4, mask is 15.
            mask = 255 >> 8 - shift;
            palettes = new int[inputstream.read() & 255][];
            int i = inputstream.read() & 255;
            for(int j = 0; j < palettes.length; j++)
            {
                palettes[j] = new int[i];
                for(int k = 0; k < i; k++)
                {
                    // Entries are 16-bit little-endian. Each nibble is scaled by 17, so 0xF
                    // becomes 0xFF, and 0xF80F expands to 0xFF8800FF.
                    palettes[j][k] = inputstream.read() & 255 | (inputstream.read() & 255) << 8;
                    // expand ARGB4444 to ARGB8888
                    palettes[j][k] = ((palettes[j][k] & 61440) >>> 12) * 0x11000000 | ((palettes[j][k] & 3840) >>> 8) * 0x110000 | ((palettes[j][k] & 240) >>> 4) * 0x1100 | (palettes[j][k] & 15) * 17;
                }

            }

            // This must exist before selectPalette, which fills the rows lazily.
            paletteCache = new int[palettes.length][][];
            selectPalette(0);
            // With bit 4 set, no pixel block is read and pixelData stays null.
            if((flags & 4L) == 0L)
            {
                pixelData = new byte[dataSize];
                new DataInputStream(inputstream).readFully(pixelData);
            }
        }
        catch(Exception ex) { }
        System.gc();
    }

    private void readFrameData(InputStream inputstream)
    {
        try
        {
            int i = 0;
            // The frame count is 16-bit, and each frame takes a width byte then a height byte.
            frameSizes = new byte[(inputstream.read() & 255 | (inputstream.read() & 255) << 8) * 2];
            new DataInputStream(inputstream).readFully(frameSizes);
            // Without bit 0x800 no animation tables follow.
            if((flags & 0x800L) == 0L)
                return;
            int j = inputstream.read() & 255;
            frameStarts = new short[j];
            frameCounts = new byte[j];
            // Each start is the running sum of the earlier counts: counts 3,2 give starts 0,3.
            for(int k = 0; k < j; k++)
            {
                frameStarts[k] = (short)i;
                frameCounts[k] = (byte)(inputstream.read() & 255);
                i += frameCounts[k];
            }

            inputstream.read();
            int l = inputstream.read() & 255 | (inputstream.read() & 255) << 8;
            // Entries are 5 bytes each, with room for one extra entry at the end.
            frameTable = new byte[(l + 1) * 5];
            for(int i1 = 0; i1 < l; i1++)
            {
                new DataInputStream(inputstream).readFully(frameTable, i1 * 5, 5);
                int j1;
                if(((j1 = (frameTable[i1 * 5 + 1] & 0xf8 & 0xffffff3f) >> 3 & 7) & 0x20) != 0)
                    inputstream.read();
                if((j1 & 0x10) != 0)
                    inputstream.read();
                if((j1 & 8) != 0)
                    inputstream.read();
            }

        }
        catch(Exception ex) { }
        System.gc();
    }

    /**
     * This writes the static frameWidth and frameHeight shared by all fonts. An out-of-range index
     * leaves the previous values in place. Bit 0x400 forces the default size.
     */
    public final void selectFrame(int i)
    {
        if(i >= frameTotal)
            return;
        if((flags & 0x400L) != 0L)
        {
            frameWidth = defaultFrameWidth;
            frameHeight = defaultFrameHeight;
        } else
        {
            frameWidth = frameSizes[i * 2 + 0] & 255;
            frameHeight = frameSizes[i * 2 + 1] & 255;
        }
    }

    /**
     * This is run-length decoding. A byte with a zero run field writes one pixel. Otherwise it
     * copies run+1 copies of the colour from the cache row. With shift 4, byte 0x35 gives 4 pixels
     * of entry 5.
     */
    private void decodeFrame(int i, int j)
    {
        int k = 0;
        int l = frameOffsets[i] & 0xffff;
        while(k < j) 
        {
            int i1;
            if((i1 = (pixelData[l] & 255) >> shift) == 0)
                scratchPixels[k++] = currentPalette[pixelData[l++] & mask];
            else
            {
                System.arraycopy(currentCache[pixelData[l++] & mask], 0, scratchPixels, k, ++i1);
                k += i1;
            }
        }
    }

    /**
     * An out-of-range index is ignored and the previous palette is kept. On first use, each colour
     * becomes a row of (255 >> shift) + 1 copies, which is the longest possible run.
     */
    public final void selectPalette(int i)
    {
        if(i >= palettes.length)
            return;
        currentPalette = palettes[i];
        if(paletteCache[i] == null)
        {
            paletteCache[i] = new int[palettes[i].length][];
            for(int j = 0; j < paletteCache[i].length; j++)
            {
                paletteCache[i][j] = new int[(255 >> shift) + 1];
                for(int k = 0; k <= 255 >> shift; k++)
                    paletteCache[i][j][k] = palettes[i][j];

            }

        }
        currentCache = paletteCache[i];
    }

    public final void draw(int i, int j, int k, int l)
    {
        if(i >= frameTotal)
            return;
        // Frames entirely right of or below the clip are rejected before any decoding. The static
        // graphics must already be set.
        if(j >= graphics.getClipX() + graphics.getClipWidth() || k >= graphics.getClipY() + graphics.getClipHeight())
            return;
        selectFrame(i);
        if(frameWidth <= 0 || frameHeight <= 0)
            return;
        if(j + frameWidth < graphics.getClipX() || k + frameHeight < graphics.getClipY())
        {
            return;
        } else
        {
            decodeFrame(i, frameWidth * frameHeight);
            // Alpha is processed only when flag bit 0x10000 is set.
            graphics.drawRGB(scratchPixels, 0, frameWidth, j, k, frameWidth, frameHeight, (flags & 0x10000L) != 0L);
            return;
        }
    }

    /**
     * This clips by hand to the surface. Source pixels with zero alpha are skipped and all others
     * overwrite the surface without blending.
     */
    public final void drawTo(TextSurface surface, int i, int j, int k, int l)
    {
        if(i >= frameTotal)
            return;
        if(j >= surface.width || k >= surface.height)
            return;
        selectFrame(i);
        if(frameWidth <= 0 || frameHeight <= 0)
            return;
        if(j + frameWidth < 0 || k + frameHeight < 0)
        {
            return;
        } else
        {
            decodeFrame(i, frameWidth * frameHeight);
            int i1 = Math.max(j, 0);
            int j1 = Math.min(j + frameWidth, surface.width);
            int k1 = Math.max(k, 0);
            int l1 = Math.min(k + frameHeight, surface.height);
            // The start offset skips the columns left of 0 and the rows above 0. For example,
            // j=-3, k=-2 with width 10 gives 3+20=23.
            int i2 = 0;
            if(j < 0)
                i2 = 0 - j;
            if(k < 0)
                i2 -= k * frameWidth;
            int j2 = k1 * surface.width + i1;
            int k2 = j1 - i1;
            for(int l2 = k1; l2 < l1; l2++)
            {
                for(int i3 = 0; i3 < k2; i3++)
                    if((scratchPixels[i2 + i3] & 0xff000000) != 0)
                        surface.pixels[j2 + i3] = scratchPixels[i2 + i3];

                i2 += frameWidth;
                j2 += surface.width;
            }

            return;
        }
    }

}
