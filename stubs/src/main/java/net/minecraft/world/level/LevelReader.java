// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level;

/** What can be read of a level: blocks, fluids, tints and heights. */
public interface LevelReader extends BlockAndTintGetter {
}
