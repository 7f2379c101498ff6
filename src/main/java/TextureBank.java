import com.mascotcapsule.micro3d.v3.Texture;

import java.io.IOException;
import java.io.InputStream;

/**
 * Each section holds one indexed image and several palettes. Textures are built on first request
 * as 8-bit BMPs.
 */
public final class TextureBank
{
    private static int offsets[];
    private static int sizes[];
    private static Texture textureCache[][];
    private static TextureBank sections[];
    private short palettes[][];
    private byte pixelIndices[];
    private int width;
    private int height;

    public static final void loadAll()
    {
        try
        {
            InputStream inputstream = ResourceLoader.open("textures");
            int i;
            // The header is a 16-bit count n followed by n 32-bit offsets. Adding 2+4n makes the
            // offsets absolute, so n=3 gives a 14-byte header.
            int j = i = inputstream.read() & 255;
            j += (inputstream.read() & 255) << 8;
            // There is one section fewer than offsets, because the last offset marks the end.
            textureCache = new Texture[--j][];
            offsets = new int[j+1];
            sizes = new int[j];
            for(int k = 0; k <= j; k++)
            {
                offsets[k] = inputstream.read() & 255;
                offsets[k] += (inputstream.read() & 255) << 8;
                offsets[k] += (inputstream.read() & 255) << 16;
                offsets[k] += (inputstream.read() & 255) << 24;
                offsets[k] += 2 + 4 * (j+1);
                if(k > 0)
                    sizes[k - 1] = offsets[k] - offsets[k - 1];
            }

            sections = new TextureBank[j];
            for(int l = 0; l < j; l++)
            {
                sections[l] = new TextureBank();
                sections[l].readSection(inputstream);
                textureCache[l] = new Texture[sections[l].getPaletteCount()];
            }

            inputstream.close();
            System.gc();
        }
        catch(Exception ex) { }
    }

    /**
     * This always uses palette 0 of section i.
     */
    public static final Texture getDefaultTexture(int i, int j)
    {
        return getTexture(i, 0, true);
    }

    /**
     * Out-of-range indexes or a failed load return null. Each section and palette pair is
     * converted once, then cached.
     */
    public static final Texture getTexture(int i, int j, boolean flag)
    {
        if(textureCache == null)
            return null;
        if(i < 0 || i >= textureCache.length)
            return null;
        if(j < 0 || j >= textureCache[i].length)
            return null;
        if(textureCache[i][j] != null)
            return textureCache[i][j];
        textureCache[i][j] = new Texture(sections[i].toBitmap(j), flag);
        System.gc();
        return textureCache[i][j];
    }

    private TextureBank()
    {
    }

    private void readSection(InputStream inputstream)
        throws IOException
    {
        // The doubled first short is ORed with the top nibble of the format word to give the
        // packed byte count. For example, 100 and nibble 1 give 201.
        int i = readShort(inputstream) << 1;
        width = readShort(inputstream);
        height = readShort(inputstream);
        palettes = new short[inputstream.read()][];
        int j;
        // Bits 8-11 give bits per index, k, and the low byte is palette size minus 1. For example,
        // 0x14FF gives k=4 and 256 entries.
        int k = (j = readShort(inputstream)) >> 8 & 0xf;
        int l = (j & 0xff) + 1;
        int i1 = i | j >> 12 & 0xf;
        for(int j1 = 0; j1 < palettes.length; j1++)
        {
            palettes[j1] = new short[l];
            for(int k1 = 0; k1 < l; k1++)
                palettes[j1][k1] = (short)readShort(inputstream);

        }

        // unpack k-bit palette indices from the byte stream
        pixelIndices = new byte[width * height];
        // l1 bits carried from the previous byte complete the first index of each new byte, then
        // whole k-bit indices follow, lowest bits first. With k=4, the low nibble comes first. k
        // must not exceed 8.
        int l1 = 0;
        int i2 = 0;
        int pos = 0;
        for(int j2 = 0; j2 < i1; j2++)
        {
            pos++;
            int k2 = i2 & (1 << l1) - 1;
            int l2 = inputstream.read() & 255;
            int i3 = (k2 & 0xff) | (l2 & (1 << k - l1) - 1) << l1;
            pixelIndices[pos - 1] = (byte)(i3 & 0xff);
            i2 = (l2 >> k - l1) & 0xff;
            for(l1 += 8 - k; l1 >= k; l1 -= k)
            {
                pos++;
                i3 = i2 & 0xff;
                pixelIndices[pos - 1] = (byte)(i3 & (1 << k) - 1);
                i2 = (i3 >> k) & 0xff;
            }

        }

    }

    private byte[] toBitmap(int i)
    {
        // 1078 is a 14-byte file header plus a 40-byte info header plus 256 four-byte palette
        // entries.
        byte bitmap[] = new byte[1078 + pixelIndices.length];
        int j = 0;
        int k = 0;
        int l = 0;
        int i1 = 0;
        // These are the BMP signature "BM", followed by the total size, reserved bytes and the
        // pixel offset.
        bitmap[j++] = 66;
        bitmap[j++] = 77;
        writeInt(bitmap, j, bitmap.length);
        j += 4;
        writeInt(bitmap, j, 0);
        j += 4;
        writeInt(bitmap, j, 1078);
        j += 4;
        writeInt(bitmap, j, 40);
        j += 4;
        writeInt(bitmap, j, width);
        j += 4;
        writeInt(bitmap, j, height);
        j += 4;
        // One plane, 8 bits per pixel, no compression and 256 colours used.
        bitmap[j++] = 1;
        bitmap[j++] = 0;
        bitmap[j++] = 8;
        bitmap[j++] = 0;
        writeInt(bitmap, j, 0);
        j += 4;
        writeInt(bitmap, j, 0);
        j += 4;
        writeInt(bitmap, j, 0);
        j += 4;
        writeInt(bitmap, j, 0);
        j += 4;
        writeInt(bitmap, j, 256);
        j += 4;
        writeInt(bitmap, j, 0);
        j += 4;
        // Each RGB565 entry is written in blue, green, red, zero order. Slots past the palette
        // repeat its last colour. For example, 0xF800 gives red 0xF8.
        for(int j1 = 0; j1 < 256; j1++)
        {
            if(j1 < palettes[i].length)
            {
                l = palettes[i][j1] >> 11 & 0x1f;
                k = palettes[i][j1] >> 5 & 0x3f;
                i1 = palettes[i][j1] & 0x1f;
            }
            bitmap[j++] = (byte)(i1 << 3);
            bitmap[j++] = (byte)(k << 2);
            bitmap[j++] = (byte)(l << 3);
            bitmap[j++] = 0;
        }

        // BMP rows run bottom-up, so the last image row is written first.
        for(int k1 = height - 1; k1 >= 0; k1--)
        {
            for(int l1 = 0; l1 < width; l1++)
                bitmap[j++] = pixelIndices[k1 * width + l1];

        }

        return bitmap;
    }

    private int getPaletteCount()
    {
        return palettes.length;
    }

    /**
     * This is an unsigned little-endian 16-bit value. End of stream reads as 0xFFFF.
     */
    private int readShort(InputStream inputstream)
        throws IOException
    {
        return inputstream.read() & 255 | (inputstream.read() & 255) << 8;
    }

    /**
     * Written little-endian, as BMP headers require.
     */
    private void writeInt(byte buffer[], int i, int j)
    {
        buffer[i++] = (byte)(j & 0xff);
        buffer[i++] = (byte)(j >> 8 & 0xff);
        buffer[i++] = (byte)(j >> 16 & 0xff);
        buffer[i] = (byte)(j >> 24 & 0xff);
    }
}
