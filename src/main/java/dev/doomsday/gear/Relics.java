package dev.doomsday.gear;

import dev.doomsday.DoomConfig;
import dev.doomsday.Doomsday;
import dev.doomsday.block.DoomBlocks;
import dev.doomsday.core.Weapon;
import dev.doomsday.terra.Cataclysm;
import dev.doomsday.terra.ChunkEditor;
import dev.doomsday.terra.shape.MagnetarRift;
import dev.doomsday.terra.shape.PleiadesFall;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Relic veins: ore grown out of the host blocks a cataclysm leaves behind, at sites derived from
 * the shape's seed. Reading and writing blocks go through callbacks, so the placement logic does
 * not depend on a Level.
 *
 * <p>{@link #seed} is the worldgen path over a chunk editor; {@link #retrofit} places veins in
 * chunks that are already loaded.
 */
public final class Relics {

    private static final int SCAN = 40;

    private Relics() {}

    /** The relic a shape seeds. {@code null} = the shape drops no ore. */
    @Nullable
    public static Weapon weaponOf(Cataclysm shape) {
        // A rift maps by type, whatever its id; every other shape maps through its id.
        if (shape instanceof MagnetarRift) return Weapon.MAGNETAR_QUAKE;
        return Weapon.byId(shape.id());
    }

    /** Which blocks a relic may grow out of. */
    public static java.util.function.Predicate<BlockState> host(Weapon w) {
        // A switch expression over the enum has no default, so a new Weapon constant will not
        // compile until it gets a case here and in band.
        return switch (w) {
            case SOLAR_LANCE -> any(DoomBlocks.SUNFIRE_GLASS.get(), DoomBlocks.FUSED_GLASS.get());
            case BETELGEUSE_NOVA -> any(DoomBlocks.TRINITITE.get(), DoomBlocks.COOLED_SLAG.get());
            case SAGITTARIUS_MAW -> any(DoomBlocks.VOID_SCAR.get());
            case MAGNETAR_QUAKE -> any(DoomBlocks.FAULT_ROCK.get());
            case LUNAR_TIDE -> s -> s.is(BlockTags.BASE_STONE_OVERWORLD)
                    || s.is(Blocks.CALCITE);
            case PLUTO_WINTER -> any(DoomBlocks.CRYO_ICE.get(), DoomBlocks.PERMAFROST.get());
            case TABBY_SWARM -> any(DoomBlocks.NANITE_CIRCUIT.get(), DoomBlocks.INERT_NANITE.get());
            case APOPHIS_IMPACT -> any(DoomBlocks.FAULT_ROCK.get(), DoomBlocks.COOLED_SLAG.get());
            case IO_ERUPTION -> any(DoomBlocks.COOLED_SLAG.get(), DoomBlocks.ASH_BLOCK.get());
            case SIRIUS_RAILGUN, PLEIADES_FALL -> any(DoomBlocks.COMPRESSED_STONE.get());
            case JOVIAN_STORM -> any(DoomBlocks.FULGURITE.get(), DoomBlocks.SCOURED_STONE.get());
            case SATURN_RINGFALL -> any(DoomBlocks.RING_ICE.get(), DoomBlocks.DIRTY_ICE.get());
            case HALLEY_COMET -> any(DoomBlocks.DIRTY_ICE.get(), DoomBlocks.COMET_DUST.get());
            case WR104_BURST -> any(DoomBlocks.BURST_GLASS.get());
            case KILONOVA_FORGE -> any(DoomBlocks.KILONOVA_SLAG.get());
            case ANDROMEDA_COLLISION -> any(DoomBlocks.GALACTIC_CORE.get(), DoomBlocks.STARMATTER.get());
            case MILKOMEDA_MERGER -> any(DoomBlocks.STARBURST_CRYSTAL.get(),
                    DoomBlocks.GALACTIC_CORE.get(), DoomBlocks.STARMATTER.get());
        };
    }

    /**
     * With no blocks given, the predicate never matches.
     */
    private static java.util.function.Predicate<BlockState> any(Block... blocks) {
        return s -> {
            for (var b : blocks) if (s.is(b)) return true;
            return false;
        };
    }

    /** {inner, outer, count} of vein sites: an annulus in blocks, scaled by the shape's scale. */
    private static double[] band(Weapon w) {
        return switch (w) {
            case SOLAR_LANCE -> new double[]{80, 230, 10};
            case BETELGEUSE_NOVA -> new double[]{10, 140, 10};
            case SAGITTARIUS_MAW -> new double[]{85, 132, 10};
            case MAGNETAR_QUAKE, PLEIADES_FALL -> new double[]{0, 0, 10}; // special-cased below
            case LUNAR_TIDE -> new double[]{15, 125, 10};
            case PLUTO_WINTER -> new double[]{0, 150, 10};
            case TABBY_SWARM -> new double[]{20, 200, 10};
            case APOPHIS_IMPACT -> new double[]{0, 230, 10};
            case IO_ERUPTION -> new double[]{40, 240, 10};
            case SIRIUS_RAILGUN -> new double[]{50, 170, 10};
            case JOVIAN_STORM -> new double[]{0, 300, 10};
            case SATURN_RINGFALL -> new double[]{330, 515, 12};
            case HALLEY_COMET -> new double[]{0, 190, 10};
            case WR104_BURST -> new double[]{0, 120, 10};
            case KILONOVA_FORGE -> new double[]{0, 100, 10};
            case ANDROMEDA_COLLISION -> new double[]{0, 260, 10};
            case MILKOMEDA_MERGER -> new double[]{0, 450, 14};
        };
    }

    /**
     * The seeded vein sites for a shape, world x/z. Pure. The seed is a function of the shape's
     * own seed, so the same shape always grows the same ore.
     */
    public static List<double[]> sites(Cataclysm c, Weapon w) {
        // The seed depends only on the shape's seed, so every chunk the shape touches rebuilds the
        // same site list and keeps only the sites inside it.
        Random r = new Random(c.seed * 31L + 0x5EED);
        List<double[]> out = new ArrayList<>();
        if (c instanceof MagnetarRift m) {
            for (int i = 0; i < 12; i++) {
                // s runs along the rift axis within ±0.55 half, and o runs across it within ±0.6
                // ridge. (-dirZ, dirX) is the perpendicular.
                double s = (r.nextDouble() * 1.1 - 0.55) * m.half;
                double o = (r.nextDouble() * 2.0 - 1.0) * m.ridge * 0.6;
                out.add(new double[]{c.x + m.dirX * s - m.dirZ * o,
                        c.z + m.dirZ * s + m.dirX * o});
            }
            return out;
        }
        if (c instanceof PleiadesFall p) {
            // One site per crater, plus extra sites in the first few craters.
            for (int i = 0; i < p.craters.length + 4; i++) {
                double[] k = p.craters[i % p.craters.length];
                double a = r.nextDouble() * Math.PI * 2;
                double d = Math.sqrt(r.nextDouble()) * k[2] * 0.55;  // inside the wall, not on it
                out.add(new double[]{k[0] + Math.cos(a) * d, k[1] + Math.sin(a) * d});
            }
            return out;
        }
        double[] b = band(w);
        for (int i = 0; i < (int) b[2]; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double in = b[0] * c.scale, ou = b[1] * c.scale;
            // For example, with 80..230 at scale 1, a draw of 0 gives d = 80 and a draw of 1 gives
            // d = 230.
            double d = Math.sqrt(in * in + (ou * ou - in * in) * r.nextDouble()); // uniform in the annulus
            out.add(new double[]{c.x + Math.cos(a) * d, c.z + Math.sin(a) * d});
        }
        return out;
    }

    /** Worldgen path: grows the veins whose sites fall inside the editor's chunk. */
    public static void seed(ChunkEditor e, Cataclysm shape) {
        // Only the worldgen path checks this setting; retrofit ignores it.
        if (!DoomConfig.RELICS.get()) return;
        Weapon w = weaponOf(shape);
        if (w == null) return;
        var host = host(w);
        BlockState ore = DoomBlocks.ore(w).defaultBlockState();
        List<double[]> sites = sites(shape, w);
        for (int i = 0; i < sites.size(); i++) {
            // Math.floor rather than an int cast: a cast truncates toward zero, so x = -0.5 would
            // land in chunk 0 instead of chunk -1.
            int sx = (int) Math.floor(sites.get(i)[0]), sz = (int) Math.floor(sites.get(i)[1]);
            // Each site belongs to exactly one chunk, so its vein grows once.
            if (sx < e.minX || sx >= e.minX + 16 || sz < e.minZ || sz >= e.minZ + 16) continue;
            // Each vein gets its own generator from the shape seed and site index, so its shape
            // does not depend on which other sites share the chunk or on chunk generation order.
            Random r = new Random(shape.seed * 977L + i * 131L);
            int[] at = find(e::get, e::top, sx, sz, e.minX, e.minZ, e.minY, host);
            if (at == null) continue;       // no host block near the site: nothing to replace
            grow(e::get, e::set, at, host, ore, r, e.minX, e.minZ);
            Doomsday.LOGGER.debug("[relics] {} vein {} at {} {} {}",
                    w.id, i, at[0], at[1], at[2]);
        }
    }

    /**
     * Live path: tries {@code count} veins at random points within {@code radius} of
     * {@code centre}, in loaded chunks only. Returns how many veins took.
     */
    public static int retrofit(ServerLevel level, Weapon w, BlockPos centre, int radius,
                               int count, long seed) {
        var host = host(w);
        BlockState ore = DoomBlocks.ore(w).defaultBlockState();
        Random r = new Random(seed);
        int made = 0;
        for (int i = 0; i < count; i++) {
            // The square root of a uniform draw spreads points evenly over the disc's area instead
            // of bunching them at the centre.
            double a = r.nextDouble() * Math.PI * 2, d = Math.sqrt(r.nextDouble()) * radius;
            int sx = centre.getX() + (int) Math.round(Math.cos(a) * d);
            int sz = centre.getZ() + (int) Math.round(Math.sin(a) * d);
            // getChunkNow returns null for unloaded chunks, so the try is skipped instead of
            // loading or generating the chunk.
            LevelChunk chunk = level.getChunkSource().getChunkNow(sx >> 4, sz >> 4);
            if (chunk == null) continue;
            // Masking rounds down for negatives too, e.g. sx = -1 gives minX = -16, so sx - minX
            // stays in 0..15.
            int minX = sx & ~15, minZ = sz & ~15;
            var m = new BlockPos.MutableBlockPos();
            // One mutable position is reused for every read of this try.
            Reader get = (x, y, z) -> chunk.getBlockState(m.set(x, y, z));
            Top top = (x, z) -> chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
            int[] at = find(get, top, sx, sz, minX, minZ, level.getMinBuildHeight(), host);
            if (at == null) continue;
            // Flag 2 sends the change to clients without neighbour block updates.
            grow(get, (x, y, z, s) -> level.setBlock(new BlockPos(x, y, z), s, 2),
                    at, host, ore, r, minX, minZ);
            made++;
        }
        return made;
    }

    /**
     * Searches outward from the site in square rings, within the chunk only, and looks down each
     * column from its top for the first host block, at most {@code SCAN} blocks deep.
     */
    @Nullable
    private static int[] find(Reader get, Top top, int sx, int sz,
                              int minX, int minZ, int minY, java.util.function.Predicate<BlockState> host) {
        int lx = sx - minX, lz = sz - minZ;          // chunk-local, 0..15 in every sign case
        // The site is at most 15 columns from the far corner, so ring 15 still covers every column
        // of the chunk before giving up.
        for (int ring = 0; ring < 16; ring++) {      // closest column to the site, outward
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;  // ring shell only
                    int x = lx + dx, z = lz + dz;
                    // Columns outside this chunk are skipped; the editor and the fetched chunk
                    // cover only this chunk.
                    if (x < 0 || x > 15 || z < 0 || z > 15) continue;
                    int wx = minX + x, wz = minZ + z;
                    int t = top.top(wx, wz);
                    // Stops SCAN blocks below the column top or at minY, whichever comes first.
                    for (int y = t; y > t - SCAN && y >= minY; y--) {
                        if (host.test(get.get(wx, y, wz))) return new int[]{wx, y, wz};
                    }
                }
            }
        }
        return null;
    }

    /** A wobbly blob instead of a pillar: a few ore blocks, each a step from the last. */
    private static void grow(Reader get, Writer set, int[] at,
                             java.util.function.Predicate<BlockState> host, BlockState ore, Random r,
                             int minX, int minZ) {
        int x = at[0], y = at[1], z = at[2];
        set.set(x, y, z, ore);
        int more = 1 + r.nextInt(4);                    // the seed voxel plus 1..4
        // The try cap ends the walk in host-poor spots, so a vein may end up smaller than planned.
        for (int tries = 0; tries < 24 && more > 0; tries++) {
            int d = r.nextInt(6);
            int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0);
            int ny = y + (d == 2 ? 1 : d == 3 ? -1 : 0);
            int nz = z + (d == 4 ? 1 : d == 5 ? -1 : 0);
            if (nx < minX || nx >= minX + 16 || nz < minZ || nz >= minZ + 16) continue; // the chunk only
            BlockState s = get.get(nx, ny, nz);
            // The identity check holds because defaultBlockState returns the shared state
            // instance, which is also what was just written. Stepping onto existing ore does not
            // use up the count.
            if (s == ore) { x = nx; y = ny; z = nz; continue; }          // walk onto our own work
            if (!host.test(s)) continue;                                  // only host blocks turn to ore
            set.set(nx, ny, nz, ore);
            x = nx; y = ny; z = nz; more--;
        }
    }

    interface Reader { BlockState get(int x, int y, int z); }
    interface Top { int top(int x, int z); }
    interface Writer { void set(int x, int y, int z, BlockState s); }
}
