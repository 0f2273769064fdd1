// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface BiomeResolver {
    /** Absolute quart (4-block) coordinates. */
    Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
