// Stands in for the game server: a plain replacement with only what the plug-in calls, not the server.
package com.hypixel.hytale.math.vector;

public class Transform {
    private final Vector3d position;
    private final Vector3f rotation;

    public Transform(Vector3d position, Vector3f rotation) {
        this.position = position;
        this.rotation = rotation;
    }

    public Vector3d getPosition() {
        return position;
    }

    public Vector3f getRotation() {
        return rotation;
    }
}
