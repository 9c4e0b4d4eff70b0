/*
 * Adds named per-player homes to the server through six commands that share one HomeManager, which
 * start creates and loads before registering the commands. HomeManager keeps homes in memory per
 * player UUID, rewrites homes.json on every change, and stores one home limit for all players in
 * config.json. Setting and teleporting do their player checks on the world thread through
 * world.execute, while listing, deleting and the limit commands answer directly in execute. A
 * /home request becomes a PendingTeleport that one background thread polls every 100 ms, handing
 * each check to the player's world thread, which cancels on movement, counts down and finally adds
 * a Teleport component.
 */
package com.example.templateplugin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The constructor publishes the instance through a static field so that HomeManager.debug can
 * reach the plugin logger without holding a reference.
 */
public class TemplatePlugin extends JavaPlugin {

    /**
     * Set in the constructor and read through getInstance; HomeManager.debug returns without
     * logging while it is null.
     */
    private static TemplatePlugin instance;
    /**
     * Created in start, so it is still null if shutdown runs without a start; shutdown checks for
     * that.
     */
    private HomeManager homeManager;

    public TemplatePlugin(JavaPluginInit init) {
        super(init);
        instance = this;
    }

    @Override
    protected void setup() {
        // Pre-start configuration
        getLogger().atInfo().log("HomeManager is setting up...");
    }

    @Override
    protected void start() {
        // Plugin is now active
        getLogger().atInfo().log("HomeManager has started successfully!");
        getLogger().atInfo().log("Version: %s", getManifest().getVersion());

        // Data lives in a homemanager-data folder beside the plugin's own file; HomeManager.load
        // creates the folder when it is absent.
        Path dataFolder = getFile().getParent().resolve("homemanager-data");
        homeManager = new HomeManager(dataFolder);
        // Loading comes before registration, so the first command already sees stored homes and
        // the configured limit.
        homeManager.load();

        // Every command gets the same HomeManager, so all of them share one in-memory home table
        // and one limit.
        getCommandRegistry().registerCommand(new SetHomeCommand(homeManager));
        getCommandRegistry().registerCommand(new HomeCommand(homeManager));
        getCommandRegistry().registerCommand(new ListHomeCommand(homeManager));
        getCommandRegistry().registerCommand(new DeleteHomeCommand(homeManager));
        getCommandRegistry().registerCommand(new SetHomeLimitCommand(homeManager));
        getCommandRegistry().registerCommand(new HomeLimitCommand(homeManager));
    }

    @Override
    protected void shutdown() {
        getLogger().atInfo().log("HomeManager is shutting down...");
        // The poll thread would otherwise outlive the plugin, one more at each reload.
        if (homeManager != null) {
            // Shutting down the executor stops further periodic polls while letting a poll already
            // running finish, so pending teleports are never ticked again and are not saved.
            homeManager.poller.shutdown();
        }
    }

    public static TemplatePlugin getInstance() {
        return instance;
    }

    /**
     * Handles /sethome <name>: reads the sender's position on the world thread and stores it under
     * that name together with the current world's name.
     */
    private static final class SetHomeCommand extends AbstractCommand {
        private final HomeManager homeManager;
        private final RequiredArg<String> nameArg;

        private SetHomeCommand(HomeManager homeManager) {
            super("sethome", "Set a teleportation point");
            this.homeManager = homeManager;
            this.nameArg = withRequiredArg("name", "Home name", ArgTypes.STRING);
        }

        @Override
        protected boolean canGeneratePermission() {
            return false;
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            // Non-player senders are turned away first because the steps below need the sender's
            // entity ref and store.
            if (!context.isPlayer()) {
                context.sendMessage(Message.raw("This command is for players only."));
                return CompletableFuture.completedFuture(null);
            }

            // The name is used as typed; HomeManager.normalize trims and lower-cases it, so 'Base
            // ' and 'base' name the same home.
            String name = context.get(nameArg);
            CommandSender sender = context.sender();
            UUID playerUuid = sender.getUuid();
            Ref<EntityStore> playerRef = context.senderAsPlayerRef();
            Store<EntityStore> store = playerRef.getStore();
            // The world is looked up here, but the limit check, position read and save are
            // deferred to the world thread, so the returned future completes before the home is
            // stored.
            World world = store.getExternalData().getWorld();
            
            // Execute on world thread for safe player access
            world.execute(() -> {
                // Check home limit before setting
                int currentCount = homeManager.getHomeCount(playerUuid);
                int limit = homeManager.getHomeLimit();
                // Overwriting an existing name is allowed even at the limit because it does not
                // raise the count. Example: with limit 5 and five homes, /sethome base succeeds
                // when 'base' exists and is refused otherwise; after the limit is lowered, a
                // player above it can still overwrite but not add.
                if (currentCount >= limit && homeManager.getHome(playerUuid, name) == null) {
                    sender.sendMessage(Message.raw("You have reached the maximum number of homes (" + limit + ")."));
                    return;
                }
                
                // Null means the entity has no TransformComponent in this store.
                Vector3d pos = homeManager.getPlayerPosition(playerRef, store);
                if (pos == null) {
                    sender.sendMessage(Message.raw("Could not find your position."));
                    return;
                }

                // The world name stored here is what HomeCommand later compares with the player's
                // current world.
                homeManager.setHome(playerUuid, name, world.getName(), pos);
                sender.sendMessage(Message.raw("Home '" + name + "' has been saved."));
            });
            // Completes at once; the reply to the player is sent from the queued world-thread
            // task.
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Handles /home <name>: checks the home on the world thread and queues a delayed teleport
     * rather than moving the player at once.
     */
    private static final class HomeCommand extends AbstractCommand {
        private final HomeManager homeManager;
        private final RequiredArg<String> nameArg;

        private HomeCommand(HomeManager homeManager) {
            super("home", "Teleport to a home");
            this.homeManager = homeManager;
            this.nameArg = withRequiredArg("name", "Home name", ArgTypes.STRING);
        }

        @Override
        protected boolean canGeneratePermission() {
            return false;
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            if (!context.isPlayer()) {
                context.sendMessage(Message.raw("This command is for players only."));
                return CompletableFuture.completedFuture(null);
            }

            String name = context.get(nameArg);
            CommandSender sender = context.sender();
            Ref<EntityStore> playerRef = context.senderAsPlayerRef();
            Store<EntityStore> store = playerRef.getStore();
            World world = store.getExternalData().getWorld();
            
            // Execute on world thread for safe player access
            world.execute(() -> {
                HomeManager.HomeLocation home = homeManager.getHome(sender.getUuid(), name);
                if (home == null) {
                    sender.sendMessage(Message.raw("Home '" + name + "' not found."));
                    return;
                }

                // Only same-world teleports are started; the Teleport built in tickTeleport
                // carries just a position and rotation, with no target world.
                if (!home.worldName().equals(world.getName())) {
                    sender.sendMessage(Message.raw("Home '" + name + "' is in another world."));
                    return;
                }

                // The position at request time is the reference point that tickTeleport measures
                // movement against.
                Vector3d startPos = homeManager.getPlayerPosition(playerRef, store);
                if (startPos == null) {
                    sender.sendMessage(Message.raw("Could not find your position."));
                    return;
                }

                // Starting a new teleport replaces and cancels any one already pending for this
                // player.
                homeManager.startTeleport(sender.getUuid(), playerRef, home, startPos);
                // The full delay is announced here, and the countdown in tickTeleport starts from
                // that same number, so the next message comes only when it drops to 4s.
                sender.sendMessage(Message.raw("Teleporting in " + HomeManager.TELEPORT_DELAY_SECONDS + " seconds... Don't move."));
            });
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Handles /listhome by reading the concurrent home maps directly on the command thread,
     * without going through the world thread.
     */
    private static final class ListHomeCommand extends AbstractCommand {
        private final HomeManager homeManager;

        private ListHomeCommand(HomeManager homeManager) {
            super("listhome", "List all your homes");
            this.homeManager = homeManager;
        }

        @Override
        protected boolean canGeneratePermission() {
            return false;
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            if (!context.isPlayer()) {
                context.sendMessage(Message.raw("This command is for players only."));
                return CompletableFuture.completedFuture(null);
            }

            // Names come back in their normalized lower-case form and in the map's iteration
            // order, which is not sorted.
            List<String> names = homeManager.listHomes(context.sender().getUuid());
            int limit = homeManager.getHomeLimit();
            if (names.isEmpty()) {
                context.sendMessage(Message.raw("You have no homes set. (Limit: " + limit + ")"));
                return CompletableFuture.completedFuture(null);
            }

            // Example: homes base and mine with limit 5 print 'Your homes (2/5): base, mine', in
            // whatever order the map yields.
            context.sendMessage(Message.raw("Your homes (" + names.size() + "/" + limit + "): " + String.join(", ", names)));
            return CompletableFuture.completedFuture(null);
        }
    }

    // Delete a saved home: /delhome <name>
    private static final class DeleteHomeCommand extends AbstractCommand {
        private final HomeManager homeManager;
        private final RequiredArg<String> nameArg;

        private DeleteHomeCommand(HomeManager homeManager) {
            super("delhome", "Delete a home");
            this.homeManager = homeManager;
            this.nameArg = withRequiredArg("name", "Home name", ArgTypes.STRING);
        }

        @Override
        protected boolean canGeneratePermission() {
            return false;
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            if (!context.isPlayer()) {
                context.sendMessage(Message.raw("This command is for players only."));
                return CompletableFuture.completedFuture(null);
            }

            String name = context.get(nameArg);
            // Matching uses the normalized name, so 'Base' removes 'base'; homes.json is rewritten
            // only when something was removed.
            boolean removed = homeManager.deleteHome(context.sender().getUuid(), name);
            if (removed) {
                context.sendMessage(Message.raw("Home '" + name + "' has been deleted."));
            } else {
                context.sendMessage(Message.raw("Home '" + name + "' not found."));
            }
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Handles /sethomelimit <limit>, which applies one limit to every player and stores it in
     * config.json; it has no player check, so a non-player sender can run it too.
     */
    private static final class SetHomeLimitCommand extends AbstractCommand {
        private final HomeManager homeManager;
        private final RequiredArg<Integer> limitArg;

        private SetHomeLimitCommand(HomeManager homeManager) {
            super("sethomelimit", "Set the maximum number of homes per player (OP only)");
            this.homeManager = homeManager;
            this.limitArg = withRequiredArg("limit", "Maximum homes", ArgTypes.INTEGER);
        }

        /**
         * Unlike the four player commands, the two limit commands return true here.
         */
        @Override
        protected boolean canGeneratePermission() {
            return true;
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            int limit = context.get(limitArg);
            // Values below 1 are refused; lowering the limit deletes no homes and only blocks new
            // names past the limit.
            if (limit < 1) {
                context.sendMessage(Message.raw("Home limit must be at least 1."));
                return CompletableFuture.completedFuture(null);
            }
            homeManager.setHomeLimit(limit);
            context.sendMessage(Message.raw("Home limit set to " + limit + " for all players."));
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Handles /homelimit by reporting the in-memory limit, which can differ from config.json only
     * if the last save failed.
     */
    private static final class HomeLimitCommand extends AbstractCommand {
        private final HomeManager homeManager;

        private HomeLimitCommand(HomeManager homeManager) {
            super("homelimit", "View the current home limit (OP only)");
            this.homeManager = homeManager;
        }

        @Override
        protected boolean canGeneratePermission() {
            return true;
        }

        @Override
        protected CompletableFuture<Void> execute(CommandContext context) {
            int limit = homeManager.getHomeLimit();
            context.sendMessage(Message.raw("Current home limit: " + limit));
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Owns all home data and pending teleports. homes maps a player UUID to a map from normalized
     * name to location, and each change through setHome or deleteHome rewrites the whole
     * homes.json via saveHomes.
     */
    private static final class HomeManager {
        /**
         * Sets both the countdown length and the starting value of each teleport's last announced
         * second.
         */
        private static final int TELEPORT_DELAY_SECONDS = 5;
        /**
         * Compared with a squared distance in hasMoved, so a straight-line movement of up to 1
         * block is tolerated.
         */
        private static final double MOVE_EPSILON_SQUARED = 1.0; // ~1 block
        /**
         * Used until loadConfig reads config.json, and written into a fresh config.json when none
         * exists.
         */
        private static final int DEFAULT_HOME_LIMIT = 5;

        private final Path dataFolder;
        private final Path homesFile;
        private final Path configFile;
        private final Gson gson;
        /**
         * Both levels are ConcurrentHashMaps because command threads and world threads read and
         * change them.
         */
        private final Map<UUID, Map<String, HomeLocation>> homes;
        /**
         * Holds at most one teleport per player UUID; startTeleport, the poller and world-thread
         * ticks all add or remove entries.
         */
        private final Map<UUID, PendingTeleport> pending;
        /**
         * A single thread, so polls never overlap; it only schedules work, while entity checks run
         * on world threads.
         */
        private final ScheduledExecutorService poller;
        /**
         * Null or cancelled while nothing is pending; written only under this object's lock.
         */
        private ScheduledFuture<?> pollTask;
        /**
         * Starts at the default, is replaced by loadConfig, and setHomeLimit persists each change.
         */
        private int homeLimit;

        private HomeManager(Path dataFolder) {
            this.dataFolder = dataFolder;
            this.homes = new ConcurrentHashMap<>();
            this.pending = new ConcurrentHashMap<>();
            this.poller = Executors.newSingleThreadScheduledExecutor();
            this.homesFile = dataFolder.resolve("homes.json");
            this.configFile = dataFolder.resolve("config.json");
            this.gson = new GsonBuilder().setPrettyPrinting().create();
            this.homeLimit = DEFAULT_HOME_LIMIT;
        }

        /**
         * A failure to create the folder is only logged; loading then finds no files, and later
         * writes into the missing folder fail and are logged too.
         */
        private void load() {
            try {
                Files.createDirectories(dataFolder);
            } catch (IOException e) {
                debug("Failed to create data folder: %s", e.getMessage());
            }
            loadHomes();
            loadConfig();
        }

        private void loadHomes() {
            // No file means a first run: homes stay empty and nothing is written until the first
            // change.
            if (!Files.exists(homesFile)) return;
            try (Reader reader = Files.newBufferedReader(homesFile)) {
                // JSON object keys are strings, so player keys are read as strings and turned into
                // UUIDs below, matching how saveHomes writes them.
                Type type = new TypeToken<Map<String, Map<String, HomeLocationData>>>(){}.getType();
                Map<String, Map<String, HomeLocationData>> data = gson.fromJson(reader, type);
                // Gson returns null for an empty file, which leaves homes empty.
                if (data != null) {
                    for (var entry : data.entrySet()) {
                        // A malformed UUID key throws and ends the load. Players already read stay
                        // in memory and the rest are skipped, but kept in the copy made below.
                        UUID uuid = UUID.fromString(entry.getKey());
                        Map<String, HomeLocation> playerHomes = new ConcurrentHashMap<>();
                        for (var homeEntry : entry.getValue().entrySet()) {
                            HomeLocationData hld = homeEntry.getValue();
                            // Home names are put as read, without normalize, so they keep the form
                            // saveHomes wrote.
                            playerHomes.put(homeEntry.getKey(), new HomeLocation(hld.worldName, new Vector3d(hld.x, hld.y, hld.z)));
                        }
                        homes.put(uuid, playerHomes);
                    }
                }
                debug("Loaded %d players' homes from file", homes.size());
            } catch (Exception e) {
                debug("Failed to load homes: %s", e.getMessage());
                // The next save rewrites homes.json from what was read, so the file as it was is
                // kept beside it.
                try {
                    // REPLACE_EXISTING means only the latest unreadable file is kept; an older
                    // homes.json.bak is overwritten.
                    Files.copy(homesFile, dataFolder.resolve("homes.json.bak"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException copyFailure) {
                    debug("Failed to keep a copy of the homes file: %s", copyFailure.getMessage());
                }
            }
        }

        /**
         * Synchronized so saves from different threads write the file one at a time. It snapshots
         * the concurrent maps into plain HashMaps of HomeLocationData keyed by UUID string before
         * writing; a change made during the snapshot is picked up by the next save.
         */
        private synchronized void saveHomes() {
            try {
                Map<String, Map<String, HomeLocationData>> data = new HashMap<>();
                for (var entry : homes.entrySet()) {
                    Map<String, HomeLocationData> playerHomes = new HashMap<>();
                    for (var homeEntry : entry.getValue().entrySet()) {
                        HomeLocation hl = homeEntry.getValue();
                        playerHomes.put(homeEntry.getKey(), new HomeLocationData(hl.worldName(), hl.position().x, hl.position().y, hl.position().z));
                    }
                    data.put(entry.getKey().toString(), playerHomes);
                }
                // newBufferedWriter truncates the existing file, so homes.json is replaced as a
                // whole on each save.
                try (Writer writer = Files.newBufferedWriter(homesFile)) {
                    gson.toJson(data, writer);
                }
                debug("Saved %d players' homes to file", homes.size());
            } catch (Exception e) {
                // Failures are only logged; the in-memory homes are kept either way.
                debug("Failed to save homes: %s", e.getMessage());
            }
        }

        /**
         * A missing config.json is created with the current limit, so the file exists after the
         * first start.
         */
        private void loadConfig() {
            if (!Files.exists(configFile)) {
                saveConfig();
                return;
            }
            try (Reader reader = Files.newBufferedReader(configFile)) {
                // Gson maps the JSON object onto ConfigData by field name, so the limit is read
                // from the key homeLimit.
                ConfigData config = gson.fromJson(reader, ConfigData.class);
                if (config != null) {
                    this.homeLimit = config.homeLimit;
                }
                debug("Loaded config: homeLimit=%d", this.homeLimit);
            } catch (Exception e) {
                // On a read or parse failure the limit keeps its previous value, which on first
                // load is the default.
                debug("Failed to load config: %s", e.getMessage());
            }
        }

        /**
         * Also the way loadConfig creates the initial file; failures are only logged.
         */
        private void saveConfig() {
            try {
                ConfigData config = new ConfigData(this.homeLimit);
                try (Writer writer = Files.newBufferedWriter(configFile)) {
                    gson.toJson(config, writer);
                }
                debug("Saved config: homeLimit=%d", this.homeLimit);
            } catch (Exception e) {
                debug("Failed to save config: %s", e.getMessage());
            }
        }

        private int getHomeLimit() {
            return homeLimit;
        }

        /**
         * The new limit applies in memory at once, even if writing config.json fails.
         */
        private void setHomeLimit(int limit) {
            this.homeLimit = limit;
            saveConfig();
        }

        private int getHomeCount(UUID playerUuid) {
            Map<String, HomeLocation> playerHomes = homes.get(playerUuid);
            return playerHomes == null ? 0 : playerHomes.size();
        }

        /**
         * An existing home with the same normalized name is overwritten, and the whole homes.json
         * is rewritten afterwards.
         */
        private void setHome(UUID playerUuid, String name, String worldName, Vector3d position) {
            homes.computeIfAbsent(playerUuid, key -> new ConcurrentHashMap<>())
                .put(normalize(name), new HomeLocation(worldName, new Vector3d(position)));
            saveHomes();
        }

        /**
         * Lookup by normalized name makes names case-insensitive and ignores surrounding spaces;
         * null means no such home or no homes at all.
         */
        private HomeLocation getHome(UUID playerUuid, String name) {
            Map<String, HomeLocation> playerHomes = homes.get(playerUuid);
            if (playerHomes == null) {
                return null;
            }
            return playerHomes.get(normalize(name));
        }

        /**
         * The empty case returns the immutable List.of(); otherwise callers get a new ArrayList of
         * the names.
         */
        private List<String> listHomes(UUID playerUuid) {
            Map<String, HomeLocation> playerHomes = homes.get(playerUuid);
            if (playerHomes == null || playerHomes.isEmpty()) {
                return List.of();
            }
            return new ArrayList<>(playerHomes.keySet());
        }

        // Delete a home by name; returns true if existed and was removed
        private boolean deleteHome(UUID playerUuid, String name) {
            Map<String, HomeLocation> playerHomes = homes.get(playerUuid);
            if (playerHomes == null) return false;
            // Nothing is saved when the name was not present.
            boolean removed = playerHomes.remove(normalize(name)) != null;
            if (removed) {
                saveHomes();
            }
            return removed;
        }

        /**
         * Any earlier request for this player is removed and flagged cancelled before the new one
         * goes in: the poller drops it on the flag, and tickTeleport ignores it because it is no
         * longer the pending entry.
         */
        private void startTeleport(UUID playerUuid, Ref<EntityStore> playerRef, HomeLocation home, Vector3d startPos) {
            PendingTeleport existing = pending.remove(playerUuid);
            if (existing != null) {
                existing.cancelled = true;
            }

            PendingTeleport teleport = new PendingTeleport(playerUuid, playerRef, home, new Vector3d(startPos));
            pending.put(playerUuid, teleport);
            // Called after put, so a poller started here finds the entry on its first run.
            ensurePollerRunning();
            debug("Teleport start player=%s home=%s world=%s", playerUuid, home, home.worldName());
        }

        /**
         * Starts the poll unless a live task already exists; a cancelled handle counts as no task.
         */
        private synchronized void ensurePollerRunning() {
            if (pollTask != null && !pollTask.isCancelled()) {
                return;
            }
            // First run after 100 ms, then every 100 ms; over a 5 s delay that is about 50 polls
            // per teleport, each queuing one tick on the world thread.
            pollTask = poller.scheduleAtFixedRate(this::pollTeleports, 100, 100, TimeUnit.MILLISECONDS);
        }

        /**
         * Runs on the poller thread and reads no player components itself; each live teleport is
         * handed to its world's thread.
         */
        private void pollTeleports() {
            if (pending.isEmpty()) {
                return;
            }

            // Removing entries from a ConcurrentHashMap while iterating its values is allowed and
            // does not throw.
            for (PendingTeleport teleport : pending.values()) {
                if (teleport.cancelled) {
                    // The two-argument remove deletes only if this exact object is still mapped,
                    // so a newer teleport for the same player is left alone.
                    pending.remove(teleport.playerUuid, teleport);
                    continue;
                }

                Store<EntityStore> store = teleport.playerRef.getStore();
                World world = store.getExternalData().getWorld();
                // With no world there is no thread to tick on, so the teleport is dropped without
                // a message.
                if (world == null) {
                    pending.remove(teleport.playerUuid);
                    continue;
                }

                // A tick is queued on each poll even if earlier ones have not run yet; the first
                // check in tickTeleport makes the extra ones do nothing.
                world.execute(() -> tickTeleport(teleport, store));
            }

            // The poller stops itself once nothing is pending. The next startTeleport schedules a
            // fresh task through ensurePollerRunning, which holds the same lock, so a teleport
            // added meanwhile is either seen here or gets that fresh task.
            synchronized (this) {
                if (pending.isEmpty() && pollTask != null) {
                    pollTask.cancel(false);
                    pollTask = null;
                }
            }
        }

        /**
         * Runs on the world thread. Checks go in order: still pending, Player present, position
         * known, not moved, then either the teleport or the countdown.
         */
        private void tickTeleport(PendingTeleport teleport, Store<EntityStore> store) {
            // A lagging world thread may run several queued ticks; only the entry still pending
            // is ticked, so a finished or replaced teleport does nothing more.
            if (pending.get(teleport.playerUuid) != teleport) {
                return;
            }
            Player player = store.getComponent(teleport.playerRef, Player.getComponentType());
            // A missing Player component ends the teleport without a message, since there is no
            // player to send it to.
            if (player == null) {
                pending.remove(teleport.playerUuid);
                return;
            }

            Vector3d currentPos = getPlayerPosition(teleport.playerRef, store);
            if (currentPos == null) {
                pending.remove(teleport.playerUuid);
                return;
            }

            // Movement is checked before the time, so moving just before the deadline still
            // cancels.
            if (hasMoved(teleport.startPos, currentPos)) {
                pending.remove(teleport.playerUuid);
                player.sendMessage(Message.raw("Teleportation cancelled: you moved."));
                debug("Teleport cancelled player=%s moved start=%s current=%s", teleport.playerUuid, teleport.startPos, currentPos);
                return;
            }

            // System.nanoTime measures elapsed time independently of the wall clock, so clock
            // changes do not shorten or lengthen the delay.
            long now = System.nanoTime();
            long remainingNanos = teleport.endTimeNanos - now;
            if (remainingNanos <= 0) {
                Vector3d target = teleport.home.position();
                TransformComponent transformComp = store.getComponent(
                    teleport.playerRef,
                    TransformComponent.getComponentType()
                );
                // The player keeps their current facing when a TransformComponent is present;
                // otherwise a default Vector3f is used.
                Vector3f rotation = transformComp == null ? new Vector3f() : transformComp.getRotation();
                Transform destination = new Transform(target, rotation);
                Teleport tp = new Teleport(destination);
                // Adding the Teleport component is what moves the player; the entry is removed
                // afterwards, so ticks still queued return at the first check.
                store.addComponent(teleport.playerRef, Teleport.getComponentType(), tp);
                player.sendMessage(Message.raw("Teleportation complete."));
                debug("Teleport complete player=%s target=%s", teleport.playerUuid, target);
                pending.remove(teleport.playerUuid);
                return;
            }

            // Rounds up to whole seconds still to wait. Example: 3.2 s left gives ceil(3.2) = 4,
            // and 0.1 s gives 1. Since lastAnnouncedSeconds starts at 5, ticks with 4.9 s left
            // stay quiet and the first message is 'Teleporting in 4s...'.
            int remainingSeconds = (int) Math.ceil(remainingNanos / 1_000_000_000.0);
            if (remainingSeconds != teleport.lastAnnouncedSeconds) {
                teleport.lastAnnouncedSeconds = remainingSeconds;
                player.sendMessage(Message.raw("Teleporting in " + remainingSeconds + "s..."));
                debug("Teleport countdown player=%s remaining=%ds", teleport.playerUuid, remainingSeconds);
            }
        }

        /**
         * Comparing squared distance with the squared threshold avoids a square root. Example:
         * moving 0.6 in x and 0.9 in z gives 0.36 + 0.81 = 1.17, over 1.0, so the teleport is
         * cancelled; 0.5 and 0.5 give 0.5 and it continues.
         */
        private boolean hasMoved(Vector3d start, Vector3d current) {
            double dx = current.x - start.x;
            double dy = current.y - start.y;
            double dz = current.z - start.z;
            return (dx * dx + dy * dy + dz * dz) > MOVE_EPSILON_SQUARED;
        }

        /**
         * Returns null when the entity has no TransformComponent; each caller treats null as an
         * unknown position and stops there.
         */
        private Vector3d getPlayerPosition(Ref<EntityStore> playerRef, Store<EntityStore> store) {
            TransformComponent transform = store.getComponent(playerRef, TransformComponent.getComponentType());
            if (transform == null) {
                return null;
            }
            return transform.getPosition();
        }

        private String normalize(String name) {
            // Locale.ROOT keeps lower-casing independent of the server's default locale. Example:
            // '  Base ' becomes 'base'.
            return name.trim().toLowerCase(Locale.ROOT);
        }

        /**
         * Pairs a world name with a position; held in the home maps and in each PendingTeleport,
         * and its toString appears in the teleport start debug line.
         */
        private record HomeLocation(String worldName, Vector3d position) {
        }

        // Clase interna para serialización JSON
        private static final class HomeLocationData {
            String worldName;
            /**
             * Field names become the JSON keys in homes.json, so renaming them stops existing
             * files from reading back.
             */
            double x, y, z;

            HomeLocationData(String worldName, double x, double y, double z) {
                this.worldName = worldName;
                this.x = x;
                this.y = y;
                this.z = z;
            }
        }

        // Clase interna para configuración
        private static final class ConfigData {
            /**
             * Its name is the JSON key in config.json, so renaming it stops existing files from
             * reading back.
             */
            int homeLimit;

            ConfigData(int homeLimit) {
                this.homeLimit = homeLimit;
            }
        }

        /**
         * Logs at info level with a [HomeManager] prefix and does nothing before the plugin
         * instance exists. String.format is skipped when there are no arguments, so a literal % in
         * a plain message is not read as a format specifier.
         */
        private void debug(String message, Object... args) {
            TemplatePlugin plugin = getInstance();
            if (plugin == null) {
                return;
            }
            String formatted = args.length == 0 ? message : String.format(message, args);
            plugin.getLogger().atInfo().log("[HomeManager] " + formatted);
        }

        /**
         * One queued teleport; cancelled and lastAnnouncedSeconds are its only mutable fields.
         */
        private static final class PendingTeleport {
            private final UUID playerUuid;
            private final Ref<EntityStore> playerRef;
            private final HomeLocation home;
            private final Vector3d startPos;
            private final long endTimeNanos;
            /**
             * Set by startTeleport when a newer request replaces this one; the poller then removes
             * the entry if it is still mapped.
             */
            private boolean cancelled;
            private int lastAnnouncedSeconds;

            private PendingTeleport(UUID playerUuid, Ref<EntityStore> playerRef, HomeLocation home, Vector3d startPos) {
                this.playerUuid = playerUuid;
                this.playerRef = playerRef;
                this.home = home;
                this.startPos = startPos;
                // The deadline is fixed at construction: now plus 5 s, which is 5,000,000,000 ns.
                this.endTimeNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(TELEPORT_DELAY_SECONDS);
                // Starting at the delay keeps the countdown from repeating the number HomeCommand
                // has already announced.
                this.lastAnnouncedSeconds = TELEPORT_DELAY_SECONDS;
            }
        }
    }
}
