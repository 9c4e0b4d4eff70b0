// Stands in for the game server: a plain replacement with only what the plug-in calls, not the server.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;

/** Where an entity stands and where it faces. */
public class TransformComponent {
    private static final ComponentType<TransformComponent> TYPE = new ComponentType<>();

    private volatile Vector3d position;
    private volatile Vector3f rotation;

    public TransformComponent(Vector3d position, Vector3f rotation) {
        this.position = position;
        this.rotation = rotation;
    }

    public static ComponentType<TransformComponent> getComponentType() {
        return TYPE;
    }

    public Vector3d getPosition() {
        return position;
    }

    public void setPosition(Vector3d position) {
        this.position = position;
    }

    public Vector3f getRotation() {
        return rotation;
    }

    public void setRotation(Vector3f rotation) {
        this.rotation = rotation;
    }
}
