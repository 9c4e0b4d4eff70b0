// Stands in for the game server: a plain replacement with only what the plug-in calls, not the server.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public abstract class AbstractCommand {
    private final String name;
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();

    protected AbstractCommand(String name, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, ArgumentType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, type);
        requiredArgs.add(arg);
        return arg;
    }

    protected abstract CompletableFuture<Void> execute(CommandContext context);

    /** True when only a sender holding the command's permission may run it. */
    protected boolean canGeneratePermission() {
        return true;
    }

    /**
     * The server's side of a typed command: a sender without the permission is refused, and the
     * words fill the required args in order or the sender gets the usage.
     */
    public final void run(CommandSender sender, Ref<EntityStore> playerRef, boolean operator, List<String> words) {
        if (canGeneratePermission() && !operator) {
            sender.sendMessage(Message.raw("You do not have permission to use this command."));
            return;
        }
        Map<RequiredArg<?>, Object> values = new HashMap<>();
        for (int i = 0; i < requiredArgs.size() && i < words.size(); i++) {
            Object value = requiredArgs.get(i).getType().parse(words.get(i));
            if (value != null) {
                values.put(requiredArgs.get(i), value);
            }
        }
        if (values.size() != requiredArgs.size() || words.size() != requiredArgs.size()) {
            StringBuilder usage = new StringBuilder("Usage: " + name);
            requiredArgs.forEach(arg -> usage.append(" <").append(arg.getName()).append('>'));
            sender.sendMessage(Message.raw(usage.toString()));
            return;
        }
        execute(new CommandContext(sender, playerRef, values)).join();
    }
}
