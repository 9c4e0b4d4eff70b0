// Stands in for the game server: a plain replacement with only what the plug-in calls, not the server.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Transform;

/** Added to an entity to move it; the store carries it out at once. */
public class Teleport {
    private static final ComponentType<Teleport> TYPE = new ComponentType<>();

    private final Transform transform;

    public Teleport(Transform transform) {
        this.transform = transform;
    }

    public static ComponentType<Teleport> getComponentType() {
        return TYPE;
    }

    public Transform getTransform() {
        return transform;
    }
}
