// Stand-in for the phone's 3D library: a figure draws nothing here. Its own layout is any
// non-empty data; it keeps its texture and posture.
package com.mascotcapsule.micro3d.v3;

public class Figure {
    Texture texture;
    ActionTable action;
    int actionIndex;
    int frame;

    public Figure(byte[] data) {
        if (data == null || data.length == 0)
            throw new IllegalArgumentException("no figure data");
    }

    public void setTexture(Texture t) {
        texture = t;
    }

    public void setPosture(ActionTable table, int action, int frame) {
        this.action = table;
        this.actionIndex = action;
        this.frame = frame;
    }

    public void dispose() {
        texture = null;
        action = null;
    }
}
