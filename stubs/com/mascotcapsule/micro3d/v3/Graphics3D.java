// Stand-in for the phone's 3D library: the renderer binds to a Graphics and draws nothing.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    Graphics target;

    public void bind(Graphics g) {
        target = g;
    }

    public void release(Graphics g) {
        target = null;
    }

    public void flush() {
    }

    public void drawFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
                                 int command, int count, int[] vertices, int[] normals,
                                 int[] textureCoords, int[] colors) {
    }
}
