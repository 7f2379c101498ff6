/**
 * Animates one sprite from a SpriteSheet. setFrameIndex picks an animation sequence, and advance
 * adds speed ticks against the current frame's duration and steps frameTick. updateFrame turns the
 * current five-byte frame-table entry into a sheet frame id, an anchor, flip bits and a size. draw
 * and drawTo convert the 8-bit fixed-point position, minus the camera and anchor, into a screen
 * corner and pass it to the sheet. getCorners caches the bounding box in pixels until the position
 * or frame changes; flag bits 0x80 and 0x40 mirror horizontally and vertically, and 0x20 hides the
 * sprite.
 */
public final class SpriteRenderer
{
    public SpriteSheet data;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int anchorX;
    public int anchorY;
    public int frameIndex;
    public int frameTick;
    public int dataIndex;
    public int tickCounter;
    public int flipFlags;
    public int frameId;
    public int speed = 3;
    public int flags;
    /**
     * Static, so it holds only the duration read by the most recent advance call of any renderer.
     */
    public static int frameDuration;
    public int loopCount;
    public int corners[];
    public boolean cornersValid;
    public static int transformFlags;

    public SpriteRenderer(SpriteSheet sheet)
    {
        corners = new int[4];
        if(corners == null)
            corners = new int[4];
        data = sheet;
        speed = 3;
        // Reads the first entry of sequence 0 at once, so the anchor and size are set before the
        // first advance.
        updateFrame();
    }

    public final void updateFrame()
    {
        if(data == null)
            return;
        if(data.frameTable == null)
            return;
        if(data.frameTable.length == 0)
            return;
        // A sequence with zero frames leaves every field unchanged.
        if(data.frameCounts[frameIndex] == 0)
            return;
        cornersValid = false;
        // Wraps past the last frame of the sequence and counts a completed loop, e.g. a 4-frame
        // sequence at frameTick 4 goes back to 0 and loopCount rises by one.
        if(frameTick >= (data.frameCounts[frameIndex] & 0xff))
        {
            frameTick = 0;
            loopCount++;
        }
        // frameStarts gives the sequence's first entry, and each entry takes five bytes: id low
        // byte, id high 5 bits with 3 flip bits, duration, anchor x, anchor y.
        frameId = data.frameStarts[frameIndex] + frameTick;
        dataIndex = frameId * 5;
        // frameId is reused here to hold the 13-bit sheet frame id, e.g. bytes 0x34 and 0x01 give
        // 0x134 = 308; the anchors below are read as signed bytes.
        frameId = (data.frameTable[dataIndex + 0] & 0xff) + ((data.frameTable[dataIndex + 1] & 0x1f) << 8);
        anchorX = data.frameTable[dataIndex + 3];
        anchorY = data.frameTable[dataIndex + 4];
        flipFlags = data.frameTable[dataIndex + 1] & 0xe0;
        // Sheet bit 0x200 means each frame id has its own width and height byte pair.
        if((data.flags & 0x200L) != 0L)
        {
            width = data.frameSizes[frameId * 2 + 0] & 0xff;
            height = data.frameSizes[frameId * 2 + 1] & 0xff;
        } else
        {
            width = data.defaultFrameWidth;
            height = data.defaultFrameHeight;
        }
    }

    public final void setFrameIndex(int index)
    {
        if(data == null)
            return;
        // An out-of-range sequence falls back to 0, and choosing the current sequence again keeps
        // its progress.
        if(index >= data.frameStarts.length)
            index = 0;
        if(index != frameIndex)
        {
            tickCounter = 0;
            frameTick = 0;
            loopCount = 0;
        }
        frameIndex = index;
        updateFrame();
    }

    public final void advance()
    {
        if(data == null)
            return;
        if(data.frameTable == null)
            return;
        if(data.frameTable.length == 0)
            return;
        // The duration is byte 2 of the current entry; zero holds the frame forever.
        frameDuration = data.frameTable[dataIndex + 2] & 0xff;
        if(frameDuration == 0)
            return;
        // With speed 3 and duration 10, the frame steps on the fourth call (12 >= 10), and the
        // overshoot is dropped.
        tickCounter += speed;
        if(tickCounter < frameDuration)
        {
            return;
        } else
        {
            tickCounter = 0;
            frameTick++;
            updateFrame();
            return;
        }
    }

    public final void draw(int cameraX, int cameraY)
    {
        if((flags & 0x20) != 0)
            return;
        // The frame's own flip bits are XORed with the renderer's, so flipping an already flipped
        // frame cancels out.
        transformFlags = flipFlags & 0xc0 ^ flags & 0xc0;
        // Positions are 8-bit fixed point, so >> 8 gives pixels; when mirrored, the anchor counts
        // from the right edge, e.g. width 16 with anchor 4 uses offset 12.
        int screenX = (posX >> 8) - (cameraX >> 8) - ((flags & 0x80) == 0 ? anchorX : width - anchorX);
        int baseY = (posY >> 8) - (cameraY >> 8);
        int anchorOffsetY = (flags & 0x40) == 0 ? anchorY : height - anchorY;
        // Subtracting the anchor offset gives the frame's top-left corner on screen.
        data.draw(frameId, screenX, baseY - anchorOffsetY, transformFlags);
    }

    public final void drawTo(TextSurface surface, int cameraX, int cameraY)
    {
        if((flags & 0x20) != 0)
            return;
        transformFlags = flipFlags & 0xc0 ^ flags & 0xc0;
        int screenX = (posX >> 8) - (cameraX >> 8) - ((flags & 0x80) == 0 ? anchorX : width - anchorX);
        int baseY = (posY >> 8) - (cameraY >> 8);
        int anchorOffsetY = (flags & 0x40) == 0 ? anchorY : height - anchorY;
        data.drawTo(surface, frameId, screenX, baseY - anchorOffsetY, transformFlags);
    }

    public final int[] getCorners()
    {
        if(cornersValid)
            return corners;
        // The corners are left, top, right, bottom in pixels; the same array is refilled and
        // returned on later calls.
        cornersValid = true;
        if((flags & 0x80) == 0)
        {
            setCorner(0, (posX >> 8) - anchorX);
            setCorner(2, (posX >> 8) - anchorX + width);
        } else
        {
            // When mirrored, the anchor is measured from the right edge, so left is x + anchor -
            // width.
            setCorner(0, (posX >> 8) + anchorX - width);
            setCorner(2, (posX >> 8) + anchorX);
        }
        if((flags & 0x40) == 0)
        {
            setCorner(1, (posY >> 8) - anchorY);
            setCorner(3, (posY >> 8) - anchorY + height);
        } else
        {
            setCorner(1, (posY >> 8) + anchorY - height);
            setCorner(3, (posY >> 8) + anchorY);
        }
        return corners;
    }

    public final void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
        // Forces getCorners to recompute from the new position.
        cornersValid = false;
    }

    public final void setCorner(int i, int j)
    {
        corners[i] = j;
    }
}
