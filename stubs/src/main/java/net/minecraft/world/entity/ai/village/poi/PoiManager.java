// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Points of interest (beds, workstations). The stand-in keeps none, so a rewritten section needs no check. */
public class PoiManager {
    public void checkConsistencyWithBlocks(SectionPos section, LevelChunkSection contents) {}
}
