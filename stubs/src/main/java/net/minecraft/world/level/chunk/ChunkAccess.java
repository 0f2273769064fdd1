// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/** A column of sections from minBuildHeight up, with heightmaps and block entities. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final int minBuildHeight;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    /** Saved block entity data not yet turned into block entities. */
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
    private boolean unsaved;

    protected ChunkAccess(ChunkPos pos, int minBuildHeight, LevelChunkSection[] sections) {
        this.chunkPos = pos;
        this.minBuildHeight = minBuildHeight;
        this.sections = sections;
    }

    public ChunkPos getPos() { return chunkPos; }
    public LevelChunkSection[] getSections() { return sections; }
    public LevelChunkSection getSection(int index) { return sections[index]; }
    public int getMinBuildHeight() { return minBuildHeight; }
    public int getMaxBuildHeight() { return minBuildHeight + sections.length * 16; }
    public int getSectionIndex(int y) { return (y - minBuildHeight) >> 4; }

    /** Chunk-local x/z (low four bits used). */
    public BlockState getBlockState(int x, int y, int z) {
        int i = getSectionIndex(y);
        if (i < 0 || i >= sections.length) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[i].getBlockState(x & 15, y & 15, z & 15);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) { return getBlockState(pos.getX(), pos.getY(), pos.getZ()); }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    /** The highest block matching the type in the column (chunk-local x/z), or minBuildHeight - 1. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        Heightmap h = heightmaps.get(type);
        if (h == null) {
            Heightmap.primeHeightmaps(this, java.util.EnumSet.of(type));
            h = heightmaps.get(type);
        }
        return h.getFirstAvailable(x & 15, z & 15) - 1;
    }

    /** Absolute quart coordinates; y is clamped to the build range. */
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        int minQ = minBuildHeight >> 2, maxQ = minQ + sections.length * 4 - 1;
        int y = Math.max(minQ, Math.min(maxQ, qy));
        return sections[(y - minQ) >> 2].getNoiseBiome(qx & 3, (y - minQ) & 3, qz & 3);
    }

    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
        int qx = chunkPos.getMinBlockX() >> 2, qz = chunkPos.getMinBlockZ() >> 2;
        for (int i = 0; i < sections.length; i++) {
            sections[i].fillBiomesFromNoise(resolver, sampler, qx, (minBuildHeight >> 2) + i * 4, qz);
        }
    }

    /**
     * Here the flag is only stored and nothing reads it back, unlike the game's chunk, whose
     * isUnsaved reports it so the chunk gets written out.
     */
    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }
}
