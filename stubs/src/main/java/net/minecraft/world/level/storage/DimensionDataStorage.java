// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved data of one level by name. Live objects are cached; {@link #save()} writes the dirty ones as
 * NBT into the "disk" map, which a later storage (a restarted server) reads back through the
 * factory's deserializer.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> disk;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Map<String, CompoundTag> disk, HolderLookup.Provider registries) {
        this.disk = disk;
        this.registries = registries;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T t = get(factory, name);
        if (t == null) {
            t = factory.constructor().get();
            set(name, t);
        }
        return t;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d == null && !cache.containsKey(name)) {
            CompoundTag saved = disk.get(name);
            if (saved != null) d = factory.deserializer().apply(saved.getCompound("data").copy(), registries);
            cache.put(name, d);
        }
        return (T) d;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty entry to the disk map as {data: ...}. */
    public void save() {
        cache.forEach((name, d) -> {
            if (d == null || !d.isDirty()) return;
            CompoundTag wrapper = new CompoundTag();
            wrapper.put("data", d.save(new CompoundTag(), registries));
            disk.put(name, wrapper);
            d.setDirty(false);
        });
    }

    /** The saved NBT by name (what a restart reads). */
    public Map<String, CompoundTag> disk() { return disk; }
}
