// Stand-in for the phone's 3D library: keeps the effect settings; nothing is shaded.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    Light light;
    int shading;
    boolean transparency;
    Texture sphereMap;

    public Effect3D(Light light, int shading, boolean transparency, Texture sphereMap) {
        this.light = light;
        this.shading = shading;
        this.transparency = transparency;
        this.sphereMap = sphereMap;
    }

    public void setLight(Light light) {
        this.light = light;
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
