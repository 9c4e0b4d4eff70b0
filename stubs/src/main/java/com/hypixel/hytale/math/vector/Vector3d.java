// Stands in for the game server: a plain replacement with only what the plug-in calls, not the server.
package com.hypixel.hytale.math.vector;

public class Vector3d {
    public double x;
    public double y;
    public double z;

    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3d(Vector3d other) {
        this(other.x, other.y, other.z);
    }

    @Override
    public String toString() {
        return x + ", " + y + ", " + z;
    }
}
