// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {}

    /** The flat world has no climate noise: the sampler carries only the seed. */
    public record Sampler(long seed) {}
}
