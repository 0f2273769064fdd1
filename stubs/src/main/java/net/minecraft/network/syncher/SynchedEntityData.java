// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

/** The values an entity shares with the client, by accessor. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
    private final Object holder;
    private final Map<Integer, Object> values;

    private SynchedEntityData(Object holder, Map<Integer, Object> values) {
        this.holder = holder;
        this.values = values;
    }

    /**
     * No upper bound on ids here, while the game rejects any id above 254.
     */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int base = 0;
        for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
            Integer n = NEXT_ID.get(c);
            if (n != null) {
                base = n;
                break;
            }
        }
        int id = Math.max(base, NEXT_ID.getOrDefault(owner, 0));
        NEXT_ID.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Data value id not found: " + key.id() + " in " + holder);
        return (T) values.get(key.id());
    }

    /**
     * Nothing is marked dirty and the holder is not told here, while the game calls its
     * onSyncedDataUpdated when the value changes.
     */
    public <T> void set(EntityDataAccessor<T> key, T value) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Data value id not found: " + key.id() + " in " + holder);
        values.put(key.id(), key.serializer().copy(value));
    }

    /** Host side: every value by id, as sent to a client. */
    public Map<Integer, Object> packAll() {
        return new HashMap<>(values);
    }

    /** Host side: takes the values a server sent (ids this entity defines). */
    public void assignValues(Map<Integer, Object> packed) {
        // No onSyncedDataUpdated call reaches the holder here, unlike the game.
        packed.forEach((id, v) -> {
            if (values.containsKey(id)) values.put(id, v);
        });
    }

    public static class Builder {
        private final Object holder;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Object holder) {
            this.holder = holder;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            values.put(key.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(holder, values);
        }
    }
}
