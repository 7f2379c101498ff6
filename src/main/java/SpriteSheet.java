/*
 * Loads a packed sprite sheet from a stream and draws its frames. load reads a little-endian
 * 32-bit flag word, then palettes and run-length pixel data, optional frame sizes and animation
 * tables, and optional per-frame offsets into the pixel data; the flag bits decide which parts are
 * present. Each draw puts the frame size into static fields, decodes the frame through the current
 * palette into the shared scratch buffer, then copies that buffer to the static Graphics with
 * drawRGB or onto a TextSurface. A palette must be selected before any frame is decoded, which
 * load does.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet
{
    /**
     * Shared by all sheets and allocated by the first constructor. decodeFrame writes
     * frameWidth*frameHeight ints here, so a frame must fit in 8192 pixels, e.g. 128x64.
     */
    private static int scratchPixels[];
    /**
     * Target of draw; it must be set before draw is called and is shared by all sheets.
     */
    public static Graphics graphics;
    public static int frameWidth;
    public static int frameHeight;
    /**
     * Run-length coded bytes: the bits above shift hold a run count and the low shift bits hold a
     * palette index.
     */
    private byte pixelData[];
    public short frameOffsets[];
    public int palettes[][];
    public int currentPalette[];
    /**
     * For each palette and colour, an array repeating that colour (255 >> shift) + 1 times, so one
     * arraycopy fills a whole run.
     */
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
            // The four bytes are read low byte first.
            flags = inputstream.read() & 255 | (inputstream.read() & 255) << 8 | (inputstream.read() & 255) << 16 | (inputstream.read() & 255) << 24;
            readTables(inputstream);
            // Bit 0x200 or 0x800 means a frame size table follows, and frameTotal then comes from
            // it, replacing any count read in the header.
            if((flags & 0xa00L) != 0L)
            {
                readFrameData(inputstream);
                frameTotal = frameSizes.length / 2;
            }
            // Bit 16 adds a two-byte little-endian start offset into pixelData per frame, which
            // decodeFrame reads.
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
            // Without bits 0x40000, 0x800 and 0x200, the header stores one shared frame size and a
            // frame count.
            if((flags & 0x40a00L) == 0L)
            {
                defaultFrameWidth = inputstream.read() & 255;
                defaultFrameHeight = inputstream.read() & 255;
                frameTotal = inputstream.read() & 255;
            }
            // shift is read only when bit 0x40000, 0x10 or 0x8 is set; otherwise it stays 0 and
            // mask becomes 0.
            if((flags & 0x40018L) != 0L)
                shift = inputstream.read() & 255;
            dataSize = inputstream.read() & 255 | (inputstream.read() & 255) << 8;
            // For example, shift 4 gives 255 >> 4 = 15, the low four bits.
            mask = 255 >> 8 - shift;
            // A palette count comes first, then one colour count shared by every palette.
            palettes = new int[inputstream.read() & 255][];
            int colourCount = inputstream.read() & 255;
            for(int j = 0; j < palettes.length; j++)
            {
                palettes[j] = new int[colourCount];
                for(int k = 0; k < colourCount; k++)
                {
                    palettes[j][k] = inputstream.read() & 255 | (inputstream.read() & 255) << 8;
                    // expand ARGB4444 to ARGB8888
                    palettes[j][k] = ((palettes[j][k] & 61440) >>> 12) * 0x11000000 | ((palettes[j][k] & 3840) >>> 8) * 0x110000 | ((palettes[j][k] & 240) >>> 4) * 0x1100 | (palettes[j][k] & 15) * 17;
                }

            }

            paletteCache = new int[palettes.length][][];
            selectPalette(0);
            // With bit 4 set, no pixel data is read here.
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
            int start = 0;
            // Two bytes give the frame count, and the table holds a width and a height byte per
            // frame.
            frameSizes = new byte[(inputstream.read() & 255 | (inputstream.read() & 255) << 8) * 2];
            new DataInputStream(inputstream).readFully(frameSizes);
            // Only bit 0x800 carries the sequence and frame tables; with 0x200 alone, reading
            // stops after the sizes.
            if((flags & 0x800L) == 0L)
                return;
            int sequenceCount = inputstream.read() & 255;
            frameStarts = new short[sequenceCount];
            frameCounts = new byte[sequenceCount];
            for(int k = 0; k < sequenceCount; k++)
            {
                // Sequences sit back to back, so each start is the sum of the earlier counts, e.g.
                // counts 3 and 5 give starts 0 and 3.
                frameStarts[k] = (short)start;
                frameCounts[k] = (byte)(inputstream.read() & 255);
                start += frameCounts[k];
            }

            inputstream.read();
            int entryCount = inputstream.read() & 255 | (inputstream.read() & 255) << 8;
            // One spare five-byte entry past entryCount stays zero.
            frameTable = new byte[(entryCount + 1) * 5];
            for(int entry = 0; entry < entryCount; entry++)
            {
                new DataInputStream(inputstream).readFully(frameTable, entry * 5, 5);
                int extraFlags;
                if(((extraFlags = (frameTable[entry * 5 + 1] & 0xf8 & 0xffffff3f) >> 3 & 7) & 0x20) != 0)
                    inputstream.read();
                if((extraFlags & 0x10) != 0)
                    inputstream.read();
                if((extraFlags & 8) != 0)
                    inputstream.read();
            }

        }
        catch(Exception ex) { }
        System.gc();
    }

    /**
     * This writes the static frameWidth and frameHeight shared by all sheets. An out-of-range index
     * leaves the previous values in place. Bit 0x400 forces the default size.
     */
    public final void selectFrame(int frame)
    {
        if(frame >= frameTotal)
            return;
        if((flags & 0x400L) != 0L)
        {
            frameWidth = defaultFrameWidth;
            frameHeight = defaultFrameHeight;
        } else
        {
            frameWidth = frameSizes[frame * 2 + 0] & 255;
            frameHeight = frameSizes[frame * 2 + 1] & 255;
        }
    }

    private void decodeFrame(int frame, int pixelCount)
    {
        int out = 0;
        // A byte whose run bits are zero writes one pixel; otherwise run+1 copies come from that
        // colour's cache row, e.g. shift 4 and byte 0x23 write 3 pixels of colour 3.
        int src = frameOffsets[frame] & 0xffff;
        while(out < pixelCount) 
        {
            int run;
            if((run = (pixelData[src] & 255) >> shift) == 0)
                scratchPixels[out++] = currentPalette[pixelData[src++] & mask];
            else
            {
                System.arraycopy(currentCache[pixelData[src++] & mask], 0, scratchPixels, out, ++run);
                out += run;
            }
        }
    }

    public final void selectPalette(int i)
    {
        // An out-of-range palette keeps the current one.
        if(i >= palettes.length)
            return;
        currentPalette = palettes[i];
        // A palette's run cache is built the first time that palette is selected.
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

    public final void draw(int frame, int x, int y, int transform)
    {
        if(frame >= frameTotal)
            return;
        // Frames that start past the right or bottom clip edge are skipped before any decoding.
        if(x >= graphics.getClipX() + graphics.getClipWidth() || y >= graphics.getClipY() + graphics.getClipHeight())
            return;
        selectFrame(frame);
        if(frameWidth <= 0 || frameHeight <= 0)
            return;
        if(x + frameWidth < graphics.getClipX() || y + frameHeight < graphics.getClipY())
        {
            return;
        } else
        {
            decodeFrame(frame, frameWidth * frameHeight);
            // Bit 0x10000 turns on alpha processing in drawRGB.
            graphics.drawRGB(scratchPixels, 0, frameWidth, x, y, frameWidth, frameHeight, (flags & 0x10000L) != 0L);
            return;
        }
    }

    public final void drawTo(TextSurface surface, int frame, int x, int y, int transform)
    {
        if(frame >= frameTotal)
            return;
        // The surface has no clip, so its own bounds are used.
        if(x >= surface.width || y >= surface.height)
            return;
        selectFrame(frame);
        if(frameWidth <= 0 || frameHeight <= 0)
            return;
        if(x + frameWidth < 0 || y + frameHeight < 0)
        {
            return;
        } else
        {
            decodeFrame(frame, frameWidth * frameHeight);
            // The frame rectangle is cut to the surface, and only that part is copied.
            int left = Math.max(x, 0);
            int right = Math.min(x + frameWidth, surface.width);
            int top = Math.max(y, 0);
            int bottom = Math.min(y + frameHeight, surface.height);
            // The start offset skips the columns left of 0 and the rows above 0. For example,
            // x=-3, y=-2 with width 10 gives 3+20=23.
            int src = 0;
            if(x < 0)
                src = 0 - x;
            if(y < 0)
                src -= y * frameWidth;
            int dst = top * surface.width + left;
            int spanWidth = right - left;
            for(int row = top; row < bottom; row++)
            {
                for(int col = 0; col < spanWidth; col++)
                    if((scratchPixels[src + col] & 0xff000000) != 0)
                        surface.pixels[dst + col] = scratchPixels[src + col];

                // Moves down one frame row and one surface row, keeping the same column offset.
                src += frameWidth;
                dst += surface.width;
            }

            return;
        }
    }

}
