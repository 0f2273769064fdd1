// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.chunk;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A loaded chunk: live sections, heightmaps kept up to date on every block write, block entities. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final boolean emptyStandIn;

    public LevelChunk(Level level, ChunkPos pos, LevelChunkSection[] sections) {
        this(level, pos, sections, false);
    }

    private LevelChunk(Level level, ChunkPos pos, LevelChunkSection[] sections, boolean emptyStandIn) {
        super(pos, level.getMinBuildHeight(), sections);
        this.level = level;
        this.emptyStandIn = emptyStandIn;
        Heightmap.primeHeightmaps(this, EnumSet.allOf(Heightmap.Types.class));
    }

    /** Sections of air over the given biome. */
    public static LevelChunkSection[] airSections(Level level, Holder<Biome> biome) {
        LevelChunkSection[] s = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < s.length; i++) {
            s[i] = new LevelChunkSection(
                    new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES),
                    new PalettedContainer<>(null, biome, PalettedContainer.Strategy.SECTION_BIOMES));
        }
        return s;
    }

    /** What a level answers for a chunk that is not loaded: air, not kept, not writable. */
    public static LevelChunk empty(Level level, ChunkPos pos) {
        return new LevelChunk(level, pos, airSections(level, Holder.direct(new Biome(false, 0.5f, 0.5f))), true);
    }

    public boolean isEmptyStandIn() { return emptyStandIn; }

    public Level getLevel() { return level; }

    @Override public int getHeight() { return sections.length * 16; }

    /**
     * Writes the state, keeps heightmaps, calls onRemove/onPlace on the server and makes or drops the
     * block entity. Returns the old state, or null if nothing changed.
     */
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moving) {
        int y = pos.getY();
        int i = getSectionIndex(y);
        if (i < 0 || i >= sections.length) return null;
        int x = pos.getX() & 15, z = pos.getZ() & 15;
        BlockState old = sections[i].setBlockState(x, y & 15, z, state);
        if (old == state) return null;
        for (Heightmap.Types t : Heightmap.Types.values()) getOrCreateHeightmapUnprimed(t).update(x, y, z, state);
        boolean blockChanged = !old.is(state.getBlock());
        if (!level.isClientSide) {
            old.onRemove(level, pos, state, moving);
        } else if (blockChanged && old.hasBlockEntity()) {
            removeBlockEntity(pos);
        }
        if (!sections[i].getBlockState(x, y & 15, z).is(state.getBlock())) return null;
        if (!level.isClientSide) state.onPlace(level, pos, old, moving);
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null || !be.getType().isValid(state)) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos.immutable(), state);
                if (be != null) setBlockEntity(be);
            } else {
                be.setBlockState(state);
            }
        }
        setUnsaved(true);
        return old;
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        be.setLevel(level);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(pos.immutable(), be);
        if (old != null && old != be) old.setRemoved();
    }

    /** Light is not computed. */
    public void initializeLightSources() {}
}
