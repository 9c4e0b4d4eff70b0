// Stands in for the game server: a plain replacement with only what the plug-in calls, not the server.
package com.hypixel.hytale.server.core.plugin;

import java.io.PrintStream;
import java.nio.file.Path;

/** What the server hands a plug-in it creates: its manifest, its jar, and where its log goes. */
public record JavaPluginInit(PluginManifest manifest, Path file, PrintStream log) {
}
