// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/** Light is not computed: every call is a no-op. */
public class LevelLightEngine {
    public static final LevelLightEngine NONE = new LevelLightEngine();

    public void checkBlock(BlockPos pos) {}

    public void updateSectionStatus(SectionPos pos, boolean empty) {}
}
