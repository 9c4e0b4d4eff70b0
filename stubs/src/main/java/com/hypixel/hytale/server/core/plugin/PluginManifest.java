// Stands in for the game server: a plain replacement with only what the plug-in calls, not the server.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.annotations.SerializedName;

/** The manifest.json at the root of a plug-in jar. */
public final class PluginManifest {
    @SerializedName("Name")
    private String name;
    @SerializedName("Version")
    private String version;
    @SerializedName("Main")
    private String main;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }
}
