// Stand-in for the phone's 3D library. Its own layout: a little-endian u16 count of actions,
// then a u16 frame count for each action. Bytes after that are ignored.
package com.mascotcapsule.micro3d.v3;

public class ActionTable {
    private int[] frames;

    public ActionTable(byte[] data) {
        int n = (data[0] & 255) | (data[1] & 255) << 8;
        frames = new int[n];
        for (int i = 0; i < n; i++)
            frames[i] = (data[2 + 2 * i] & 255) | (data[3 + 2 * i] & 255) << 8;
    }

    public int getNumActions() {
        return frames.length;
    }

    /** The frame count of an action in 16.16 fixed point. */
    public int getNumFrames(int action) {
        if (action < 0 || action >= frames.length)
            throw new IllegalArgumentException("no action " + action);
        return frames[action] << 16;
    }

    public void dispose() {
        frames = new int[0];
    }
}
