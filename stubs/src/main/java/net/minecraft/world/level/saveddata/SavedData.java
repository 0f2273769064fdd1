// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.saveddata;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** Per-level data kept by name in the level's data storage and saved as NBT. */
public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() { setDirty(true); }

    public void setDirty(boolean dirty) { this.dirty = dirty; }

    public boolean isDirty() { return dirty; }

    /** How to make fresh data and how to read saved data; the data-fixer type is unused. */
    public record Factory<T extends SavedData>(Supplier<T> constructor,
                                                BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer,
                                                @Nullable Object type) {
    }
}
