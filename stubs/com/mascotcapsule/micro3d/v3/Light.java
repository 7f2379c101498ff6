// Stand-in for the phone's 3D library: keeps the light settings; nothing is lit.
package com.mascotcapsule.micro3d.v3;

public class Light {
    int ambient;
    int parallel;
    Vector3D direction = new Vector3D(0, 0, 4096);

    public void setAmbientIntensity(int i) {
        ambient = i;
    }

    public void setParallelLightIntensity(int i) {
        parallel = i;
    }

    public void setParallelLightDirection(Vector3D v) {
        direction = v;
    }
}
