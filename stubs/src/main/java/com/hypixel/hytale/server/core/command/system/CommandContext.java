// Stands in for the game server: a plain replacement with only what the plug-in calls, not the server.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

/** One run of a command: who typed it and the values of its args. */
public final class CommandContext {
    private final CommandSender sender;
    private final Ref<EntityStore> playerRef;
    private final Map<RequiredArg<?>, Object> values;

    CommandContext(CommandSender sender, Ref<EntityStore> playerRef, Map<RequiredArg<?>, Object> values) {
        this.sender = sender;
        this.playerRef = playerRef;
        this.values = values;
    }

    /** The console has no entity, so only a player's command carries a ref. */
    public boolean isPlayer() {
        return playerRef != null;
    }

    public CommandSender sender() {
        return sender;
    }

    public Ref<EntityStore> senderAsPlayerRef() {
        return playerRef;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(RequiredArg<T> arg) {
        return (T) values.get(arg);
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }
}
