// Stands in for the game server: a plain replacement with only what the plug-in calls, not the server.
package com.hypixel.hytale.component;

/** Names one kind of component; compared by identity. */
public final class ComponentType<C> {
}
