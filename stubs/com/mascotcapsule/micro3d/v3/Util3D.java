// Stand-in for the phone's 3D library (com.mascotcapsule.micro3d.v3), which no registry serves:
// only the members the game calls. The math is real: 4096 is 1.0 and 4096 units make a turn.
package com.mascotcapsule.micro3d.v3;

public class Util3D {
    public static int sqrt(int x) {
        if (x <= 0) return 0;
        int r = (int) Math.sqrt((double) x);
        while ((long) r * r > x) r--;
        while ((long) (r + 1) * (r + 1) <= x) r++;
        return r;
    }

    public static int sin(int a) {
        return (int) Math.round(Math.sin(a * Math.PI / 2048.0) * 4096.0);
    }

    public static int cos(int a) {
        return (int) Math.round(Math.cos(a * Math.PI / 2048.0) * 4096.0);
    }
}
