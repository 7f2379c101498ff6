// Stand-in for the phone's 3D library: keeps the projection settings and the transform.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    AffineTrans trans;
    int centerX, centerY;
    int near, far, angle;
    int width, height;

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }

    public void setParallelSize(int w, int h) {
        width = w;
        height = h;
    }

    public void setAffineTrans(AffineTrans t) {
        trans = t;
    }
}
