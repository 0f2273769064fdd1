// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** A 16x16x16 cube of block states plus its 4x4x4 biome cells. */
public class LevelChunkSection {
    private short nonEmptyBlockCount;
    private short tickingBlockCount;
    private final PalettedContainer<BlockState> states;
    private PalettedContainer<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        recalcBlockCounts();
    }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }

    public FluidState getFluidState(int x, int y, int z) { return states.get(x, y, z).getFluidState(); }

    public BlockState setBlockState(int x, int y, int z, BlockState state) { return setBlockState(x, y, z, state, true); }

    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean lock) {
        BlockState old = lock ? states.getAndSet(x, y, z, state) : states.getAndSetUnchecked(x, y, z, state);
        if (old == state) return old;
        if (!old.isAir()) nonEmptyBlockCount--;
        if (old.isRandomlyTicking()) tickingBlockCount--;
        // Fluids are not counted here; Minecraft's section also keeps a count of randomly ticking
        // fluid states and adjusts it on each write.
        if (!state.isAir()) nonEmptyBlockCount++;
        if (state.isRandomlyTicking()) tickingBlockCount++;
        return old;
    }

    public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }

    /**
     * Looks at blocks only; Minecraft's version is also true when a fluid state in the section
     * ticks randomly.
     */
    public boolean isRandomlyTicking() { return tickingBlockCount > 0; }

    public void recalcBlockCounts() {
        int blocks = 0, ticking = 0;
        if (states.isSingleValue()) {
            BlockState s = states.get(0);
            blocks = s.isAir() ? 0 : 4096;
            ticking = s.isRandomlyTicking() ? 4096 : 0;
        } else {
            for (int i = 0; i < 4096; i++) {
                BlockState s = states.get(i);
                if (!s.isAir()) blocks++;
                if (s.isRandomlyTicking()) ticking++;
            }
        }
        nonEmptyBlockCount = (short) blocks;
        tickingBlockCount = (short) ticking;
    }

    /** Whether the section's palette holds a state passing the test. */
    public boolean maybeHas(java.util.function.Predicate<BlockState> test) { return states.maybeHas(test); }

    public PalettedContainer<BlockState> getStates() { return states; }

    public PalettedContainer<Holder<Biome>> getBiomes() { return biomes; }

    /** Section-local quart coordinates (0..3). */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return biomes.get(x, y, z); }

    /** Fills every biome cell from the resolver, given the section's quart origin. */
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler, int qx, int qy, int qz) {
        PalettedContainer<Holder<Biome>> next = biomes.copy();
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 4; y++)
                for (int z = 0; z < 4; z++)
                    next.getAndSetUnchecked(x, y, z, resolver.getNoiseBiome(qx + x, qy + y, qz + z, sampler));
        biomes = next;
    }

    public LevelChunkSection copy() { return new LevelChunkSection(states.copy(), biomes.copy()); }
}
