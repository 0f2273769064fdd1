// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(true, -64, 384);
}
