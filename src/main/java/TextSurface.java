/*
 * Keeps an in-memory ARGB pixel buffer, stored row by row, that sprites are drawn onto and that is
 * then copied to a MIDP Graphics. clear and fillRect reset pixels to clearColor, and drawTo places
 * the whole buffer at an anchor point, limited to the Graphics clip.
 */
import javax.microedition.lcdui.Graphics;

public final class TextSurface
{
    public int pixels[];
    public int width;
    public int height;
    public int clearColor;

    public TextSurface(int w, int h)
    {
        // The default clear colour is opaque black.
        this(w, h, 0xff000000);
    }

    public TextSurface(int w, int h, int color)
    {
        width = w;
        height = h;
        pixels = new int[width * height];
        clearColor = color;
        clear();
    }

    public final void clear()
    {
        for(int i = 0; i < pixels.length; i++)
            pixels[i] = clearColor;

    }

    public final void fillRect(int x, int y, int w, int h)
    {
        // The rectangle is cut to the buffer, e.g. x=-5 with w=10 fills columns 0 to 4.
        int left = Math.max(x, 0);
        int right = Math.min(x + w, width);
        int row = Math.max(y, 0);
        int bottom = Math.min(y + h, height);
        int rowStart;
        for(rowStart = row * width; row < bottom; rowStart += width)
        {
            for(int col = left; col < right; col++)
                pixels[rowStart + col] = clearColor;

            row++;
        }

    }

    public final void drawTo(Graphics graphics, int x, int y, int anchor)
    {
        // The anchor bits are the MIDP Graphics constants TOP 0x10, BOTTOM 0x20, VCENTER 2, LEFT
        // 4, RIGHT 8 and HCENTER 1; TOP or LEFT leave the coordinate unchanged.
        if((anchor & 0x10) == 0)
            if((anchor & 0x20) != 0)
                y -= height;
            else
            if((anchor & 2) != 0)
                y -= height >> 1;
        if((anchor & 4) == 0)
            if((anchor & 8) != 0)
                x -= width;
            else
            if((anchor & 1) != 0)
                x -= width >> 1;
        drawClipped(graphics, pixels, width, x, y, width, height);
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
        // The source offset skips the rows and columns cut away, e.g. x=-3, y=-2 with clip at 0
        // starts at 2*scan+3.
        if(left < right && top < bottom)
            graphics.drawRGB(rgb, (top - y) * scan + left - x, scan, left, top, right - left, bottom - top, true);
    }
}
