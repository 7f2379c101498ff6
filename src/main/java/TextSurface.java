import javax.microedition.lcdui.Graphics;

public final class TextSurface
{
    public int pixels[];
    public int width;
    public int height;
    public int clearColor;

    public TextSurface(int i, int j)
    {
        // The default clear colour is opaque black.
        this(i, j, 0xff000000);
    }

    public TextSurface(int i, int j, int k)
    {
        width = i;
        height = j;
        pixels = new int[width * height];
        clearColor = k;
        clear();
    }

    public final void clear()
    {
        for(int i = 0; i < pixels.length; i++)
            pixels[i] = clearColor;

    }

    /**
     * The rectangle is clipped to the surface and filled with clearColor.
     */
    public final void fillRect(int i, int j, int k, int l)
    {
        int i1 = Math.max(i, 0);
        int j1 = Math.min(i + k, width);
        int k1 = Math.max(j, 0);
        int l1 = Math.min(j + l, height);
        int i2;
        for(i2 = k1 * width; k1 < l1; i2 += width)
        {
            for(int j2 = i1; j2 < j1; j2++)
                pixels[i2 + j2] = clearColor;

            k1++;
        }

    }

    public final void drawTo(Graphics graphics, int i, int j, int k)
    {
        // The anchor bits follow Graphics: TOP 0x10, BOTTOM 0x20, VCENTER 2, LEFT 4, RIGHT 8,
        // HCENTER 1. TOP and LEFT need no shift.
        if((k & 0x10) == 0)
            if((k & 0x20) != 0)
                j -= height;
            else
            if((k & 2) != 0)
                j -= height >> 1;
        if((k & 4) == 0)
            if((k & 8) != 0)
                i -= width;
            else
            if((k & 1) != 0)
                i -= width >> 1;
        // Drawn with alpha processing on, so transparent clear pixels show through.
        drawClipped(graphics, pixels, width, i, j, width, height);
    }

    /**
     * drawRGB limited to the clip, as a phone does: MicroEmulator writes the whole block and fails
     * on any part of it outside the screen.
     */
    private static void drawClipped(Graphics graphics, int[] rgb, int scan, int x, int y, int w, int h)
    {
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + w, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + h, graphics.getClipY() + graphics.getClipHeight());
        if(left < right && top < bottom)
            graphics.drawRGB(rgb, (top - y) * scan + left - x, scan, left, top, right - left, bottom - top, true);
    }
}
