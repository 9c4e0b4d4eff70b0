// Stands in for the game server: a plain replacement with only what the plug-in calls, not the server.
package com.hypixel.hytale.component;

import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Keeps the components of each entity of one world. */
public final class Store<T> {
    private final T externalData;
    private final Consumer<Ref<T>> teleported;
    private final Map<Ref<T>, Map<ComponentType<?>, Object>> components = new ConcurrentHashMap<>();

    public Store(T externalData, Consumer<Ref<T>> teleported) {
        this.externalData = externalData;
        this.teleported = teleported;
    }

    public T getExternalData() {
        return externalData;
    }

    public Ref<T> addEntity() {
        Ref<T> ref = new Ref<>(this);
        components.put(ref, new ConcurrentHashMap<>());
        return ref;
    }

    public void removeEntity(Ref<T> ref) {
        components.remove(ref);
    }

    @SuppressWarnings("unchecked")
    public <C> C getComponent(Ref<T> ref, ComponentType<C> type) {
        Map<ComponentType<?>, Object> entity = components.get(ref);
        return entity == null ? null : (C) entity.get(type);
    }

    public <C> void addComponent(Ref<T> ref, ComponentType<C> type, C component) {
        // The server carries out a teleport at once instead of keeping it as a component.
        if (component instanceof Teleport teleport) {
            TransformComponent transform = getComponent(ref, TransformComponent.getComponentType());
            transform.setPosition(new Vector3d(teleport.getTransform().getPosition()));
            transform.setRotation(teleport.getTransform().getRotation());
            teleported.accept(ref);
            return;
        }
        components.get(ref).put(type, component);
    }
}
