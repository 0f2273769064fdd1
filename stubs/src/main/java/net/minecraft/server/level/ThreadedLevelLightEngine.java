// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Light is not computed: relighting completes at once. */
public class ThreadedLevelLightEngine extends LevelLightEngine {
    public CompletableFuture<ChunkAccess> lightChunk(ChunkAccess chunk, boolean lit) { return CompletableFuture.completedFuture(chunk); }
}
