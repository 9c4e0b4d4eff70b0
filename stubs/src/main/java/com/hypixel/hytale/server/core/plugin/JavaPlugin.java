// Stands in for the game server: a plain replacement with only what the plug-in calls, not the server.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.CommandRegistry;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final PluginLogger logger;
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
        this.logger = new PluginLogger(init.manifest().getName(), init.log());
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public PluginLogger getLogger() {
        return logger;
    }

    public PluginManifest getManifest() {
        return init.manifest();
    }

    /** The plug-in jar's path. */
    public Path getFile() {
        return init.file();
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }
}
