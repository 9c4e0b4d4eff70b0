// Stands in for the game server: a plain replacement with only what the plug-in calls, not the server.
package com.hypixel.hytale.component;

/** One entity in a store; compared by identity. */
public final class Ref<T> {
    private final Store<T> store;

    Ref(Store<T> store) {
        this.store = store;
    }

    public Store<T> getStore() {
        return store;
    }
}
