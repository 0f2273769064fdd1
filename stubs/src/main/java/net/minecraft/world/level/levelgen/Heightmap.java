// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Per column of a chunk, the first y above the highest block matching the type. */
public class Heightmap {
    /**
     * Four types only; Minecraft also has the world-generation types WORLD_SURFACE_WG and
     * OCEAN_FLOOR_WG.
     */
    public enum Types {
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        /**
         * Leaves are found here by the leaves tag, while Minecraft checks whether the block is a
         * LeavesBlock.
         */
        MOTION_BLOCKING_NO_LEAVES(s -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !s.is(BlockTags.LEAVES));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }
    }

    private final ChunkAccess chunk;
    private final Types type;
    private final int[] data = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        java.util.Arrays.fill(data, chunk.getMinBuildHeight());
    }

    /** Rebuilds the given heightmaps of the chunk from its sections, top down. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        int min = chunk.getMinBuildHeight(), max = chunk.getMaxBuildHeight();
        for (Types t : types) {
            Heightmap h = chunk.getOrCreateHeightmapUnprimed(t);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int y = max - 1;
                    while (y >= min && !t.opaque.test(chunk.getBlockState(x, y, z))) {
                        int i = chunk.getSectionIndex(y);
                        if (chunk.getSections()[i].hasOnlyAir()) {
                            y = min + (i << 4) - 1;
                            continue;
                        }
                        y--;
                    }
                    h.data[x + z * 16] = y + 1;
                }
            }
        }
    }

    /** Keeps the column right after one block changed; true if the height moved. */
    public boolean update(int x, int y, int z, BlockState state) {
        int i = (x & 15) + (z & 15) * 16;
        int first = data[i];
        if (y <= first - 2) return false;
        if (type.opaque.test(state)) {
            if (y >= first) {
                data[i] = y + 1;
                return true;
            }
        } else if (first - 1 == y) {
            int min = chunk.getMinBuildHeight();
            int yy = y - 1;
            while (yy >= min && !type.opaque.test(chunk.getBlockState(x & 15, yy, z & 15))) yy--;
            data[i] = yy + 1;
            return true;
        }
        return false;
    }

    public int getFirstAvailable(int x, int z) { return data[(x & 15) + (z & 15) * 16]; }
}
