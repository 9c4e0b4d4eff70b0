// Stands in for the game server: a plain replacement with only what the plug-in calls, not the server.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** A named world whose entities are touched only on its own single thread. */
public class World implements Executor {
    private final String name;
    private final Store<EntityStore> entityStore;
    private final ExecutorService thread;

    public World(String name, Consumer<Ref<EntityStore>> teleported) {
        this.name = name;
        this.entityStore = new Store<>(new EntityStore(this), teleported);
        this.thread = Executors.newSingleThreadExecutor(task -> {
            Thread worldThread = new Thread(task, "world-" + name);
            worldThread.setDaemon(true);
            return worldThread;
        });
    }

    public String getName() {
        return name;
    }

    public Store<EntityStore> getEntityStore() {
        return entityStore;
    }

    /** Runs the task after those given before it, on the world's thread. */
    @Override
    public void execute(Runnable task) {
        thread.execute(task);
    }
}
