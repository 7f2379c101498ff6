/*
 * Loads a resource named textures holding several sections of palette-indexed images and builds
 * Micro3D Texture objects from them on request. loadAll reads a section count, a table of offsets,
 * then each section's size, palettes of 16-bit 5-6-5 colours and bit-packed pixel indices into
 * static arrays. getTexture builds the texture for a section and palette the first time it is
 * asked for, by writing an in-memory 8-bit BMP with toBitmap, and caches it. loadAll must run
 * first; until then getTexture returns null.
 */
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.IOException;
import java.io.InputStream;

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
            int sectionCount = inputstream.read() & 255;
            sectionCount += (inputstream.read() & 255) << 8;
            // The stored count includes one extra entry: a stored 4 gives 3 sections and 4
            // offsets.
            textureCache = new Texture[--sectionCount][];
            offsets = new int[sectionCount+1];
            sizes = new int[sectionCount];
            for(int k = 0; k <= sectionCount; k++)
            {
                offsets[k] = inputstream.read() & 255;
                offsets[k] += (inputstream.read() & 255) << 8;
                offsets[k] += (inputstream.read() & 255) << 16;
                offsets[k] += (inputstream.read() & 255) << 24;
                // Adding 2 for the count and 4 per offset turns each offset into a file position;
                // sizes are the gaps between neighbours.
                offsets[k] += 2 + 4 * (sectionCount+1);
                if(k > 0)
                    sizes[k - 1] = offsets[k] - offsets[k - 1];
            }

            sections = new TextureBank[sectionCount];
            for(int l = 0; l < sectionCount; l++)
            {
                sections[l] = new TextureBank();
                // Sections are read in order from the same stream, so they must follow each other
                // directly.
                sections[l].readSection(inputstream);
                // One cache slot per palette, filled on first request.
                textureCache[l] = new Texture[sections[l].getPaletteCount()];
            }

            inputstream.close();
            System.gc();
        }
        catch(Exception ex) { }
    }

    /**
     * This always uses palette 0 of the given section.
     */
    public static final Texture getDefaultTexture(int section, int ignoredPalette)
    {
        return getTexture(section, 0, true);
    }

    public static final Texture getTexture(int section, int palette, boolean forModel)
    {
        if(textureCache == null)
            return null;
        // A bad section or palette returns null instead of throwing.
        if(section < 0 || section >= textureCache.length)
            return null;
        if(palette < 0 || palette >= textureCache[section].length)
            return null;
        if(textureCache[section][palette] != null)
            return textureCache[section][palette];
        textureCache[section][palette] = new Texture(sections[section].toBitmap(palette), forModel);
        System.gc();
        return textureCache[section][palette];
    }

    private TextureBank()
    {
    }

    private void readSection(InputStream inputstream)
        throws IOException
    {
        // The packed byte count is this short shifted left one, ORed with the top four bits of the
        // format word, e.g. 100 and format 0x1407 give 201 bytes, 4-bit indices and 8 colours.
        int byteCountHigh = readShort(inputstream) << 1;
        width = readShort(inputstream);
        height = readShort(inputstream);
        // The palette count is one byte.
        palettes = new short[inputstream.read()][];
        int format;
        int k = (format = readShort(inputstream)) >> 8 & 0xf;
        int paletteSize = (format & 0xff) + 1;
        int packedByteCount = byteCountHigh | format >> 12 & 0xf;
        for(int p = 0; p < palettes.length; p++)
        {
            palettes[p] = new short[paletteSize];
            for(int e = 0; e < paletteSize; e++)
                palettes[p][e] = (short)readShort(inputstream);

        }

        // unpack k-bit palette indices from the byte stream
        pixelIndices = new byte[width * height];
        // carriedBits bits from the previous byte complete the first index of each new byte, then
        // whole k-bit indices follow, lowest bits first. With k=4, the low nibble comes first. k
        // must not exceed 8.
        int carriedBits = 0;
        int carry = 0;
        int pos = 0;
        // With k=4, byte 0xA3 gives index 3, then the carry 0xA completes index 10 in the inner
        // loop, and carriedBits returns to 0.
        for(int i = 0; i < packedByteCount; i++)
        {
            pos++;
            int low = carry & (1 << carriedBits) - 1;
            int next = inputstream.read() & 255;
            int bits = (low & 0xff) | (next & (1 << k - carriedBits) - 1) << carriedBits;
            pixelIndices[pos - 1] = (byte)(bits & 0xff);
            carry = (next >> k - carriedBits) & 0xff;
            for(carriedBits += 8 - k; carriedBits >= k; carriedBits -= k)
            {
                pos++;
                bits = carry & 0xff;
                pixelIndices[pos - 1] = (byte)(bits & (1 << k) - 1);
                carry = (bits >> k) & 0xff;
            }

        }

    }

    private byte[] toBitmap(int palette)
    {
        // The header takes 1078 bytes (14-byte file header, 40-byte info header, 256 four-byte
        // colours), so a 64x64 texture gives 1078 + 4096 = 5174 bytes.
        byte bitmap[] = new byte[1078 + pixelIndices.length];
        int j = 0;
        int green = 0;
        int red = 0;
        int blue = 0;
        bitmap[j++] = 66;
        bitmap[j++] = 77;
        // Then come the file size, a zero reserved field and the offset of the pixel data.
        writeInt(bitmap, j, bitmap.length);
        j += 4;
        writeInt(bitmap, j, 0);
        j += 4;
        writeInt(bitmap, j, 1078);
        j += 4;
        // The info header size is 40; the positive height means rows are stored bottom-up.
        writeInt(bitmap, j, 40);
        j += 4;
        writeInt(bitmap, j, width);
        j += 4;
        writeInt(bitmap, j, height);
        j += 4;
        // One plane and 8 bits per pixel, then no compression, zero image size and resolutions,
        // 256 colours used and zero important.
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
        for(int i = 0; i < 256; i++)
        {
            // Entries past the palette's end repeat the last colour read, or black if the palette
            // is empty.
            if(i < palettes[palette].length)
            {
                red = palettes[palette][i] >> 11 & 0x1f;
                green = palettes[palette][i] >> 5 & 0x3f;
                blue = palettes[palette][i] & 0x1f;
            }
            // Channels are widened by shifting and stored as blue, green, red, reserved, e.g.
            // 0xF800 gives red 248, green 0, blue 0.
            bitmap[j++] = (byte)(blue << 3);
            bitmap[j++] = (byte)(green << 2);
            bitmap[j++] = (byte)(red << 3);
            bitmap[j++] = 0;
        }

        // Rows are written last to first, as a bottom-up BMP needs.
        for(int y = height - 1; y >= 0; y--)
        {
            for(int x = 0; x < width; x++)
                bitmap[j++] = pixelIndices[y * width + x];

        }

        return bitmap;
    }

    private int getPaletteCount()
    {
        return palettes.length;
    }

    private int readShort(InputStream inputstream)
        throws IOException
    {
        // Reads an unsigned little-endian 16-bit value; at end of stream each read gives -1, so
        // each byte becomes 255.
        return inputstream.read() & 255 | (inputstream.read() & 255) << 8;
    }

    private void writeInt(byte buffer[], int i, int j)
    {
        // Writes the value low byte first.
        buffer[i++] = (byte)(j & 0xff);
        buffer[i++] = (byte)(j >> 8 & 0xff);
        buffer[i++] = (byte)(j >> 16 & 0xff);
        buffer[i] = (byte)(j >> 24 & 0xff);
    }
}
