// Stand-in for the phone's 3D library: a vector of three fixed-point parts (4096 is 1.0).
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        set(x, y, z);
    }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    void unit() {
        int n = Util3D.sqrt(x * x + y * y + z * z);
        if (n != 0) set(x * 4096 / n, y * 4096 / n, z * 4096 / n);
    }
}
