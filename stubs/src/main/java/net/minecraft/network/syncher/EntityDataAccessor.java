// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
