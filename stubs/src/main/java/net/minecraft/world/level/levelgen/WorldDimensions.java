// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.levelgen;

/** The dimensions a new world gets: here only the flat overworld. */
public record WorldDimensions(String overworld) {
}
