// Stand-in for the phone's 3D library: a 3x4 fixed-point transform (4096 is 1.0, 4096 units a
// turn). The multiply, rotations and lookAt compute for real.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00 = 4096, m01, m02, m03;
    public int m10, m11 = 4096, m12, m13;
    public int m20, m21, m22 = 4096, m23;

    public void set(AffineTrans t) {
        set(t.m00, t.m01, t.m02, t.m03, t.m10, t.m11, t.m12, t.m13, t.m20, t.m21, t.m22, t.m23);
    }

    private void set(int a00, int a01, int a02, int a03, int a10, int a11, int a12, int a13,
                     int a20, int a21, int a22, int a23) {
        m00 = a00; m01 = a01; m02 = a02; m03 = a03;
        m10 = a10; m11 = a11; m12 = a12; m13 = a13;
        m20 = a20; m21 = a21; m22 = a22; m23 = a23;
    }

    /** this = this * t */
    public void mul(AffineTrans t) {
        mul(this, t);
    }

    /** this = a * b */
    public void mul(AffineTrans a, AffineTrans b) {
        set((a.m00 * b.m00 + a.m01 * b.m10 + a.m02 * b.m20) >> 12,
            (a.m00 * b.m01 + a.m01 * b.m11 + a.m02 * b.m21) >> 12,
            (a.m00 * b.m02 + a.m01 * b.m12 + a.m02 * b.m22) >> 12,
            ((a.m00 * b.m03 + a.m01 * b.m13 + a.m02 * b.m23) >> 12) + a.m03,
            (a.m10 * b.m00 + a.m11 * b.m10 + a.m12 * b.m20) >> 12,
            (a.m10 * b.m01 + a.m11 * b.m11 + a.m12 * b.m21) >> 12,
            (a.m10 * b.m02 + a.m11 * b.m12 + a.m12 * b.m22) >> 12,
            ((a.m10 * b.m03 + a.m11 * b.m13 + a.m12 * b.m23) >> 12) + a.m13,
            (a.m20 * b.m00 + a.m21 * b.m10 + a.m22 * b.m20) >> 12,
            (a.m20 * b.m01 + a.m21 * b.m11 + a.m22 * b.m21) >> 12,
            (a.m20 * b.m02 + a.m21 * b.m12 + a.m22 * b.m22) >> 12,
            ((a.m20 * b.m03 + a.m21 * b.m13 + a.m22 * b.m23) >> 12) + a.m23);
    }

    public void rotationX(int a) {
        int s = Util3D.sin(a), c = Util3D.cos(a);
        set(4096, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0);
    }

    public void rotationY(int a) {
        int s = Util3D.sin(a), c = Util3D.cos(a);
        set(c, 0, s, 0, 0, 4096, 0, 0, -s, 0, c, 0);
    }

    public void rotationZ(int a) {
        int s = Util3D.sin(a), c = Util3D.cos(a);
        set(c, -s, 0, 0, s, c, 0, 0, 0, 0, 4096, 0);
    }

    /** A view transform from the eye position, the look direction and the up vector. */
    public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        Vector3D z = new Vector3D(-look.x, -look.y, -look.z);
        z.unit();
        Vector3D x = new Vector3D((up.y * z.z - up.z * z.y) >> 12, (up.z * z.x - up.x * z.z) >> 12,
                (up.x * z.y - up.y * z.x) >> 12);
        x.unit();
        Vector3D y = new Vector3D((z.y * x.z - z.z * x.y) >> 12, (z.z * x.x - z.x * x.z) >> 12,
                (z.x * x.y - z.y * x.x) >> 12);
        set(x.x, x.y, x.z, -(x.x * position.x + x.y * position.y + x.z * position.z) >> 12,
            y.x, y.y, y.z, -(y.x * position.x + y.y * position.y + y.z * position.z) >> 12,
            z.x, z.y, z.z, -(z.x * position.x + z.y * position.y + z.z * position.z) >> 12);
    }
}
