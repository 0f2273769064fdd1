// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** A whole chunk for the client: its position, a copy of its sections (blocks and biomes) and its block entities' update tags. */
public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x, z;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, CompoundTag> blockEntities = new LinkedHashMap<>();

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, @Nullable BitSet skyChanged, @Nullable BitSet blockChanged) {
        this.x = chunk.getPos().x;
        this.z = chunk.getPos().z;
        LevelChunkSection[] src = chunk.getSections();
        this.sections = new LevelChunkSection[src.length];
        for (int i = 0; i < src.length; i++) sections[i] = src[i].copy();
        for (BlockEntity be : chunk.getBlockEntities().values()) {
            blockEntities.put(be.getBlockPos(), be.getUpdateTag(chunk.getLevel().registryAccess()));
        }
    }

    public int getX() { return x; }

    public int getZ() { return z; }

    /** The section copies the packet carries (shared by callers; use createChunk for an own copy). */
    public LevelChunkSection[] getSections() { return sections; }

    /** Builds the client's chunk from the packet: a fresh copy of the sections in the given level. */
    public LevelChunk createChunk(Level level) {
        LevelChunkSection[] own = new LevelChunkSection[sections.length];
        for (int i = 0; i < sections.length; i++) own[i] = sections[i].copy();
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(x, z), own);
        blockEntities.forEach((pos, tag) -> {
            BlockState state = chunk.getBlockState(pos);
            if (!(state.getBlock() instanceof EntityBlock block)) return;
            BlockEntity be = block.newBlockEntity(pos, state);
            if (be == null) return;
            chunk.setBlockEntity(be);
            be.loadWithComponents(tag, level.registryAccess());
        });
        return chunk;
    }
}
