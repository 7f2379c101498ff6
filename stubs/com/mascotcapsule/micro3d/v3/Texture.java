// Stand-in for the phone's 3D library: a texture from an 8-bit BMP (signature "BM", width at
// byte 18, height at byte 22). Nothing is drawn with it.
package com.mascotcapsule.micro3d.v3;

public class Texture {
    int width;
    int height;

    public Texture(byte[] bmp, boolean forModel) {
        if (bmp == null || bmp.length < 54 || bmp[0] != 'B' || bmp[1] != 'M')
            throw new IllegalArgumentException("not a BMP");
        width = (bmp[18] & 255) | (bmp[19] & 255) << 8;
        height = (bmp[22] & 255) | (bmp[23] & 255) << 8;
    }
}
