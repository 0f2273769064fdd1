// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default T copy(T value) { return value; }
}
