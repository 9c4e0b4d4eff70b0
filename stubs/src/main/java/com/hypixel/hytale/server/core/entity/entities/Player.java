// Stands in for the game server: a plain replacement with only what the plug-in calls, not the server.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** The player's component, who is also the sender of the commands the player types. */
public class Player implements CommandSender {
    private static final ComponentType<Player> TYPE = new ComponentType<>();

    private final String name;
    private final PrintStream out;

    public Player(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    public static ComponentType<Player> getComponentType() {
        return TYPE;
    }

    /** Fixed by the name, so the player's homes are found again after a restart. */
    @Override
    public UUID getUuid() {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void sendMessage(Message message) {
        out.println("[to " + name + "] " + message.getText());
    }
}
