// Stands in for the game server: a plain replacement with only what the plug-in calls, not the server.
package com.hypixel.hytale.server.core.command.system.arguments.types;

/** Turns one typed word into an arg's value, or null when the word does not fit. */
public interface ArgumentType<T> {
    T parse(String word);
}
