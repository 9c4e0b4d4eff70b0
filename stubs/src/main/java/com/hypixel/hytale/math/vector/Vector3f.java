// Stands in for the game server: a plain replacement with only what the plug-in calls, not the server.
package com.hypixel.hytale.math.vector;

/** A rotation: pitch, yaw and roll. */
public class Vector3f {
}
