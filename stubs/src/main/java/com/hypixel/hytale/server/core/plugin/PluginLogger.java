// Stands in for the game server: a plain replacement with only what the plug-in calls, not the server.
package com.hypixel.hytale.server.core.plugin;

import java.io.PrintStream;

public final class PluginLogger {
    private final String name;
    private final PrintStream out;

    PluginLogger(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    public PluginLogger atInfo() {
        return this;
    }

    /** printf-style when args are given; a message without args is printed unchanged. */
    public void log(String format, Object... args) {
        out.println("[INFO] [" + name + "] " + (args.length == 0 ? format : String.format(format, args)));
    }
}
