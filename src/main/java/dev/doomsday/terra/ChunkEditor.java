package dev.doomsday.terra;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Edits a loaded chunk's sections directly and records what changed, then commits heightmaps, POI,
 * light, block entities and ticks and resends the chunk in {@link #finish()}.
 */
public final class ChunkEditor {
    public static final BlockState AIR = Blocks.AIR.defaultBlockState();

    public final ServerLevel level;
    public final LevelChunk chunk;
    public final int minX, minZ;
    public final int minY, maxY;
    public final RandomSource random;

    private final LevelChunkSection[] sections;
    private final boolean[] touched;
    private final List<BlockPos> lostBlockEntities = new ArrayList<>();
    @Nullable
    private static final Field PENDING = pendingField();
    private final List<BlockPos> lightChecks = new ArrayList<>();
    private final List<BlockPos> ticks = new ArrayList<>();
    private int changes;
    private boolean biomesChanged;

    public ChunkEditor(ServerLevel level, LevelChunk chunk, long seed) {
        this.level = level;
        this.chunk = chunk;
        this.minX = chunk.getPos().getMinBlockX();
        this.minZ = chunk.getPos().getMinBlockZ();
        this.minY = level.getMinBuildHeight();
        this.maxY = level.getMaxBuildHeight();
        this.sections = chunk.getSections();
        this.touched = new boolean[sections.length];
        // Seeded from the strike and the chunk, so the same chunk always gets the same sequence.
        this.random = RandomSource.create(seed ^ chunk.getPos().toLong() * 0x9E3779B97F4A7C15L);
    }

    public int changes() {
        return changes;
    }

    public BlockState get(int x, int y, int z) {
        if (y < minY || y >= maxY) return AIR;
        // The section index is the offset above minY shifted by 4, and local coordinates are the
        // low four bits, so x and z may be world or local. With minY = -64, y = -60 is section 0,
        // row 4.
        return sections[(y - minY) >> 4].getBlockState(x & 15, y & 15, z & 15);
    }

    /** The highest non-air block of the column, starting from the surface heightmap. */
    public int top(int x, int z) {
        // Starts one above the heightmap, capped to the build limit. If that block is not air the
        // heightmap was low, so the loop climbs until it reaches air.
        int start = Math.min(maxY - 1, chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15) + 1);
        for (int y = start; y >= minY; y--) {
            if (!get(x, y, z).isAir()) {
                while (y + 1 < maxY && !get(x, y + 1, z).isAir()) y++;
                return y;
            }
        }
        // An empty column gives minY - 1; callers must check for this before reading or writing
        // there.
        return minY - 1;
    }

    /** The highest non-air block of the column that is not cover. */
    public int ground(int x, int z) {
        for (int y = top(x, z); y >= minY; y--) {
            BlockState s = get(x, y, z);
            if (s.isAir() || Materials.isCover(s)) continue;
            return y;
        }
        return minY - 1;
    }

    /** Set a block, flagging the section and queueing lost block entities and dimmed light sources. */
    public void set(int x, int y, int z, BlockState state) {
        if (y < minY || y >= maxY) return;
        int i = (y - minY) >> 4;
        // Passing false skips the container lock, so edits must not run alongside other access to
        // this chunk.
        BlockState old = sections[i].setBlockState(x & 15, y & 15, z & 15, state, false);
        // Block states are shared instances, so identity means no change. Unchanged writes neither
        // count nor flag the section.
        if (old == state) return;
        touched[i] = true;
        changes++;
        // The old block entity stays in place until finish() removes it.
        if (old.hasBlockEntity()) lostBlockEntities.add(new BlockPos(x, y, z));
        // Only a drop in light emission is queued here.
        if (old.getLightEmission() > state.getLightEmission()) lightChecks.add(new BlockPos(x, y, z));
    }

    /** Replace only when {@code when} holds for the current state and height. */
    public boolean replace(int x, int y, int z, BlockState state, BiPredicate<BlockState, Integer> when) {
        BlockState now = get(x, y, z);
        if (now == state || !when.test(now, y)) return false;
        set(x, y, z, state);
        return true;
    }

    /** Air a vertical run; sections that hold only air are skipped wholesale. */
    public void clear(int x, int z, int yFrom, int yTo) {
        yFrom = Math.max(yFrom, minY);
        // yTo is exclusive, as in fill().
        yTo = Math.min(yTo, maxY);
        for (int y = yFrom; y < yTo; y++) {
            int i = (y - minY) >> 4;
            if (sections[i].hasOnlyAir()) {
                // Jumps to the last row of the section so the loop's increment lands on the next
                // section. With minY = -64, y = -60 jumps to -49 and resumes at -48.
                y = minY + (i << 4) + 15;
                continue;
            }
            if (!get(x, y, z).isAir()) set(x, y, z, AIR);
        }
    }

    /**
     * Move the column {@code [yFrom, yTo]} up ({@code dy > 0}) or down by {@code dy}. Moving up fills
     * the uncovered bottom with {@code fill}; moving down airs the uncovered top.
     */
    public void shift(int x, int z, int yFrom, int yTo, int dy, BlockState fill) {
        if (dy == 0 || yTo < yFrom) return;
        if (dy > 0) {
            // Upward copies run top-down so no source is overwritten before it is read. The start
            // is capped so the target stays below maxY.
            for (int y = Math.min(yTo, maxY - 1 - dy); y >= yFrom; y--) set(x, y + dy, z, get(x, y, z));
            for (int y = yFrom; y < yFrom + dy && y <= yTo; y++) set(x, y, z, fill);
        } else {
            // Downward copies run bottom-up for the same reason, starting where the target is at
            // least minY.
            for (int y = Math.max(yFrom, minY - dy); y <= yTo; y++) set(x, y + dy, z, get(x, y, z));
            // Airs the top |dy| rows: yTo = 70 with dy = -3 clears 68 to 70.
            for (int y = Math.max(yFrom, yTo + dy + 1); y <= yTo; y++) set(x, y, z, AIR);
        }
    }

    /** Fill the vertical run {@code [yFrom, yTo)} with {@code state}. */
    public void fill(int x, int z, int yFrom, int yTo, BlockState state) {
        for (int y = Math.max(yFrom, minY); y < Math.min(yTo, maxY); y++) set(x, y, z, state);
    }

    /** Turn a whole section to air in one replacement. */
    public void clearSection(int sectionIndex) {
        fillSection(sectionIndex, AIR);
    }

    /**
     * Make a whole section one state by replacing its block container. Block entities and light
     * sources that were in it are recorded so {@link #finish()} can clean them up.
     */
    public void fillSection(int sectionIndex, BlockState state) {
        if (sectionIndex < 0 || sectionIndex >= sections.length) return;
        LevelChunkSection old = sections[sectionIndex];
        if (state.isAir() && old.hasOnlyAir()) return;

        int y0 = minY + (sectionIndex << 4);
        // maybeHas checks the palette, which may hold states no block uses. It only avoids the
        // full scan when neither kind of state can be present.
        if (old.getStates().maybeHas(s -> s.hasBlockEntity() || s.getLightEmission() > 0)) {
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState s = old.getBlockState(x, y, z);
                        if (s.hasBlockEntity()) lostBlockEntities.add(new BlockPos(minX + x, y0 + y, minZ + z));
                        if (s.getLightEmission() > state.getLightEmission()) {
                            lightChecks.add(new BlockPos(minX + x, y0 + y, minZ + z));
                        }
                    }
                }
            }
        }

        // A new single-state container replaces the old one, and the old section's biomes are
        // carried over.
        PalettedContainer<BlockState> states = new PalettedContainer<>(
                Block.BLOCK_STATE_REGISTRY, state, PalettedContainer.Strategy.SECTION_STATES);
        sections[sectionIndex] = new LevelChunkSection(states, old.getBiomes());
        // Block counts are rebuilt so hasOnlyAir() reflects the new contents.
        sections[sectionIndex].recalcBlockCounts();
        touched[sectionIndex] = true;
        // Counts the whole section, 16 × 16 × 16 blocks, whether or not any block differed.
        changes += 4096;
    }

    /** The section array index for a build-height {@code y}, for the whole-section calls above. */
    public int sectionIndex(int y) {
        return (y - minY) >> 4;
    }

    public int sectionCount() {
        return sections.length;
    }

    /** Schedule a block or fluid tick at this position when the edits are finished. */
    public void wake(int x, int y, int z) {
        ticks.add(new BlockPos(x, y, z));
    }

    /** Queue a light check at this position. */
    public void relight(int x, int y, int z) {
        lightChecks.add(new BlockPos(x, y, z));
    }

    /**
     * Set {@code biome} on the biome cells where {@code where} holds, keeping the chunk's current
     * biome everywhere else.
     */
    public void biome(Holder<Biome> biome, CellTest where) {
        // Cells are 4 blocks a side, so a shift by 2 turns cell coordinates into block
        // coordinates: cell 3 is block 12. Cells that fail the test keep their current biome.
        chunk.fillBiomesFromNoise((qx, qy, qz, sampler) -> where.test(qx << 2, qy << 2, qz << 2)
                ? biome : chunk.getNoiseBiome(qx, qy, qz), level.getChunkSource().randomState().sampler());
        // Makes finish() commit and resend even if no block changed.
        biomesChanged = true;
    }

    /** One test per biome cell, given the block coordinates of its corner. */
    @FunctionalInterface
    public interface CellTest {
        boolean test(int cx, int cy, int cz);
    }

    /**
     * Commit everything at once: lost block entities, heightmaps, POI, section status, light, queued
     * ticks, then resend the chunk to every tracking player. A biome change alone also forces this.
     *
     * @return the number of block changes applied
     */
    public int finish() {
        if (changes == 0 && !biomesChanged) return 0;
        Map<BlockPos, CompoundTag> pending = pending(chunk);
        for (BlockPos p : lostBlockEntities) {
            // Also dropping the pending data keeps a block entity that has not been built yet from
            // reappearing at the edited position.
            chunk.removeBlockEntity(p);
            if (pending != null) pending.remove(p);
        }

        // set() writes to the sections directly, so heightmaps are rebuilt here before anything
        // reads them.
        Heightmap.primeHeightmaps(chunk, EnumSet.of(
                Heightmap.Types.WORLD_SURFACE, Heightmap.Types.OCEAN_FLOOR,
                Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES));

        ThreadedLevelLightEngine light = level.getChunkSource().getLightEngine();
        for (int i = 0; i < sections.length; i++) {
            // Only edited sections need their POI and empty-section status refreshed.
            if (!touched[i]) continue;
            SectionPos sp = SectionPos.of(chunk.getPos(), level.getSectionYFromSectionIndex(i));
            level.getPoiManager().checkConsistencyWithBlocks(sp, sections[i]);
            light.updateSectionStatus(sp, sections[i].hasOnlyAir());
        }

        chunk.initializeLightSources();
        light.lightChunk(chunk, false);
        // Dimmed positions are checked after the chunk has been relit.
        for (BlockPos p : lightChecks) light.checkBlock(p);
        for (BlockPos p : ticks) {
            BlockState s = chunk.getBlockState(p);
            if (!s.getFluidState().isEmpty()) {
                // Fluids use their own tick delay; other non-air blocks wait 30 to 89 ticks. A
                // position that has become air is skipped.
                level.scheduleTick(p, s.getFluidState().getType(), s.getFluidState().getType().getTickDelay(level));
            } else if (!s.isAir()) {
                level.scheduleTick(p, s.getBlock(), 30 + random.nextInt(60));
            }
        }
        // Marks the chunk unsaved so the edits are written out with it.
        chunk.setUnsaved(true);
        // Sent last so the packet carries the final blocks, biomes and light.
        resend();
        return changes;
    }

    /** Send the rebuilt chunk, with its light, to every player tracking it. */
    private void resend() {
        ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                chunk, level.getLightEngine(), null, null);
        for (ServerPlayer p : level.getChunkSource().chunkMap.getPlayers(chunk.getPos(), false)) {
            p.connection.send(packet);
        }
    }

    /** Reflective access to ChunkAccess's pending block entity data; null if it cannot be found. */
    @Nullable
    private static Field pendingField() {
        try {
            // Looked up by field name. If the name does not resolve at runtime, the pending
            // cleanup in finish() is skipped.
            Field f = ChunkAccess.class.getDeclaredField("pendingBlockEntities");
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private static Map<BlockPos, CompoundTag> pending(LevelChunk chunk) {
        if (PENDING == null) return null;
        try {
            return (Map<BlockPos, CompoundTag>) PENDING.get(chunk);
        } catch (IllegalAccessException | ClassCastException e) {
            // Any failure to read the field means the pending cleanup is skipped.
            return null;
        }
    }
}
