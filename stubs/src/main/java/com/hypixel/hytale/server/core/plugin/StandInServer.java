// Stands in for the game server: a plain replacement with only what the plug-in calls, not the server.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.Gson;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Does the server's part for one plug-in jar: loads and starts it, then takes the lines typed by
 * one player ("/name words") and by the console ("name words"). The player is no operator.
 */
public final class StandInServer {
    private static final String PLAYER_NAME = "player";

    private final PrintStream out;
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Player player;
    private final CommandSender console;
    private World world;
    private Ref<EntityStore> playerRef;
    private JavaPlugin plugin;

    public StandInServer(PrintStream out) {
        this.out = out;
        this.player = new Player(PLAYER_NAME, out);
        this.console = new CommandSender() {
            @Override
            public UUID getUuid() {
                return new UUID(0, 0);
            }

            @Override
            public void sendMessage(Message message) {
                out.println("[to console] " + message.getText());
            }
        };
        enterWorld("default", new TransformComponent(new Vector3d(0, 64, 0), new Vector3f()));
    }

    /** Takes the plug-in jar's path; reads standard input until its end or a line "stop". */
    public static void main(String[] args) throws Exception {
        Path jar = Path.of(args[0]).toAbsolutePath();
        StandInServer server = new StandInServer(System.out);
        server.load(new URLClassLoader(new URL[] {jar.toUri().toURL()}, StandInServer.class.getClassLoader()), jar);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                server.handle(line);
            } catch (RuntimeException e) {
                System.out.println("[server] Could not run '" + line + "': " + e);
            }
        }
        server.stop();
    }

    /** Reads manifest.json through the loader, creates its Main class for the jar, then runs setup and start. */
    public void load(ClassLoader loader, Path jar) throws Exception {
        PluginManifest manifest;
        try (Reader reader = new InputStreamReader(loader.getResourceAsStream("manifest.json"), StandardCharsets.UTF_8)) {
            manifest = new Gson().fromJson(reader, PluginManifest.class);
        }
        plugin = (JavaPlugin) loader.loadClass(manifest.getMain()).getConstructor(JavaPluginInit.class)
            .newInstance(new JavaPluginInit(manifest, jar, out));
        plugin.setup();
        plugin.start();
    }

    public void stop() {
        plugin.shutdown();
    }

    /** Runs one typed line, then waits until every world has done the work that it was given. */
    public void handle(String line) {
        List<String> words = List.of(line.trim().split("\\s+"));
        String first = words.get(0);
        if (first.equals("move") && words.size() == 4) {
            // Stands in for walking there.
            Vector3d to = new Vector3d(Double.parseDouble(words.get(1)), Double.parseDouble(words.get(2)),
                Double.parseDouble(words.get(3)));
            TransformComponent transform = playerTransform();
            world.execute(() -> transform.setPosition(to));
        } else if (first.equals("world") && words.size() == 2) {
            // The player leaves the old world's store, so what the plug-in holds of it finds no player.
            TransformComponent transform = playerTransform();
            world.getEntityStore().removeEntity(playerRef);
            enterWorld(words.get(1), transform);
        } else if (!first.isEmpty()) {
            boolean typedByPlayer = first.startsWith("/");
            AbstractCommand command = plugin.getCommandRegistry().getCommand(typedByPlayer ? first.substring(1) : first);
            List<String> args = words.subList(1, words.size());
            if (command == null) {
                out.println("[server] Unknown command: " + first);
            } else if (typedByPlayer) {
                command.run(player, playerRef, false, args);
            } else {
                command.run(console, null, true, args);
            }
        }
        for (World each : worlds.values()) {
            CompletableFuture.runAsync(() -> { }, each).join();
        }
    }

    private TransformComponent playerTransform() {
        return world.getEntityStore().getComponent(playerRef, TransformComponent.getComponentType());
    }

    private void enterWorld(String name, TransformComponent transform) {
        world = worlds.computeIfAbsent(name, key -> new World(key, ref -> out.println("[server] " + PLAYER_NAME
            + " teleported to " + ref.getStore().getComponent(ref, TransformComponent.getComponentType()).getPosition())));
        playerRef = world.getEntityStore().addEntity();
        world.getEntityStore().addComponent(playerRef, Player.getComponentType(), player);
        world.getEntityStore().addComponent(playerRef, TransformComponent.getComponentType(), transform);
        out.println("[server] " + PLAYER_NAME + " is in world " + name + " at " + transform.getPosition());
    }
}
