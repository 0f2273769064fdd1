package dev.doomsday.terra.shape;

import dev.doomsday.block.DoomBlocks;
import dev.doomsday.terra.Blast;
import dev.doomsday.terra.Cataclysm;
import dev.doomsday.terra.ChunkEditor;
import dev.doomsday.terra.DoomBiomes;
import dev.doomsday.terra.Materials;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A shaft through the whole world height, walled with compressed stone, inside a wide funnel of shocked, sunken
 * ground cut by radial trenches.
 */
public final class SiriusShaft extends Cataclysm {

    public static final String ID = "sirius_railgun";
    /**
     * funnel() spaces trenches by π/18, which also gives 36 per turn.
     */
    private static final int SPOKES = 36;

    /** Shaft radius. */
    public final double radius;
    /** Outer edge of the funnel. */
    public final double funnel;
    /** Greatest sinking of the ground, reached at the shaft wall. */
    public final double sag;

    public SiriusShaft(double x, double y, double z, long seed, float scale, long start) {
        super(x, y, z, seed, scale, start);
        // At scale 1 the shaft radius is 48, the funnel edge is at 650, and the greatest sink is
        // 44.
        this.radius = 48 * scale;
        this.funnel = 650 * scale;
        this.sag = 44 * scale;
    }

    public SiriusShaft(CompoundTag t) {
        this(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"), t.getLong("seed"), t.getFloat("scale"), t.getLong("start"));
    }

    @Override public String id() { return ID; }
    @Override public double reach() { return funnel; }

    /** The shaft first, then the funnel from the inside out. */
    @Override
    public double due(int stage, double dx, double dz) {
        double r = len(dx, dz);
        // The shaft and wall (within radius+4) are due at 2. The funnel runs from 10 at the wall
        // to about 53 at its edge at scale 1. The stage argument is ignored.
        return r < radius + 4 ? 2 : 10 + (r - radius) / 14.0;
    }

    @Override
    public void apply(ChunkEditor e, int from, int to) {
        // Testing the four chunk corners at radius − 1 is enough because the disc is convex. Every
        // block centre then also passes the per-column test r < radius.
        if (whollyInside(e, radius - 1)) { // chunk entirely inside the shaft: clear whole sections
            for (int i = 0; i < e.sectionCount(); i++) e.clearSection(i);
            return;
        }
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int bx = e.minX + lx, bz = e.minZ + lz;
            double dx = bx + 0.5 - x, dz = bz + 0.5 - z;
            double r = len(dx, dz);
            if (r < radius) {
                for (int by = e.minY; by < e.maxY; by++) e.set(bx, by, bz, ChunkEditor.AIR);
            } else if (r < radius + 3) {
                // The wall is three blocks thick, from radius to radius+3.
                wall(e, bx, bz);
            } else if (r < funnel) {
                funnel(e, bx, bz, dx, dz, r);
            }
        }
        // 0.75 × 650 ≈ 488 blocks at scale 1.
        DoomBiomes.paintDisc(e, DoomBiomes.GRAVITY_WELL, x, z, funnel * 0.75);
    }

    /** Shaft wall: solid blocks turned to compressed stone, with some fault rock. */
    private void wall(ChunkEditor e, int bx, int bz) {
        int top = e.top(bx, bz);
        for (int by = e.minY; by <= top; by++) {
            BlockState s = e.get(bx, by, bz);
            // Air and unbreakable blocks are left alone. About 6% of the rest becomes fault rock,
            // chosen per block.
            if (s.isAir() || Materials.isUnbreakable(s)) continue;
            e.set(bx, by, bz, hash(bx, by, bz) < 0.06
                    ? DoomBlocks.FAULT_ROCK.get().defaultBlockState()
                    : compressed());
        }
    }

    /** The funnel: shocked ground sunk toward the shaft, a compressed lip near the wall and radial trenches. */
    private void funnel(ChunkEditor e, int bx, int bz, double dx, double dz, double r) {
        double k = (r - radius) / (funnel - radius); // 0 at the wall, 1 at the funnel's edge
        int ground = Blast.column(e, bx, bz, 0.2 + 0.8 * k, Blast.Heat.SHOCK, 0);

        // For example, k = 0.5 gives 44 × 0.5^2.2 ≈ 9.6, so about 10 blocks at scale 1.
        int down = (int) Math.round(sag * Math.pow(1 - k, 2.2) * (0.9 + 0.2 * vnoise(bx, bz, 30, 50)));
        int top = e.top(bx, bz);
        if (down > 0 && !Materials.isWater(e.get(bx, top, bz))) { // columns topped with water are not sunk
            // Works no more than 60 blocks below the ground, and never within 4 blocks of the
            // world floor.
            int base = Math.max(e.minY + 4, ground - 60);
            e.shift(bx, bz, base, top, -down, ChunkEditor.AIR);
            // Keeps ground on the sunken surface for the lip and trench steps below.
            ground -= down;
        }

        if (k < 0.12) { // compressed stone lip near the wall
            BlockState s = e.get(bx, ground, bz);
            // The threshold falls from 0.8 at the wall to 0.08 at k = 0.12, thinning the lip
            // outward.
            if (!s.isAir() && !Materials.isUnbreakable(s) && vnoise(bx, bz, 4, 51) < 0.8 - k * 6)
                e.set(bx, ground, bz, compressed());
        }

        // Radial trenches, each running out a hashed share of the funnel and deeper toward the shaft.
        double phi = Math.atan2(dz, dx);
        long step = Math.round(phi / (Math.PI / 18));
        // The bearings −π and +π are the same trench, so both use +π.
        double spoke = (step == -SPOKES / 2 ? SPOKES / 2 : step) * (Math.PI / 18); // every 10 degrees of bearing
        // Up to ±0.03 radians, changing about every 9 blocks along the spoke.
        double wiggle = (vnoise(r / 9.0, spoke * 10, 1, 52) - 0.5) * 0.06;
        double lateral = Math.abs(angle(phi, spoke + wiggle)) * r;        // distance from the trench centre line
        // 3.8·scale at the wall, narrowing to 0.6·scale at the funnel's edge.
        double width = (3.2 * (1 - k) + 0.6) * scale;
        // Hashed once per spoke: 0.45 plus up to a 0.55 hashed share of the funnel.
        double runs = 0.45 + 0.55 * hash((int) Math.round(spoke * 100), 0, 53);
        if (lateral < width && k < runs) {
            // 36·scale deep at the wall, shallowing to 6·scale where the trench ends.
            int depth = (int) Math.round((6 + 30 * (1 - k / runs)) * scale);
            e.clear(bx, bz, ground - depth + 1, e.maxY);
            BlockState bottom = e.get(bx, ground - depth, bz);
            // Magma appears only in the inner half-width and along the first 60% of the run.
            if (!bottom.isAir() && !Materials.isUnbreakable(bottom))
                e.set(bx, ground - depth, bz, lateral < width * 0.5 && k < runs * 0.6
                        ? Blocks.MAGMA_BLOCK.defaultBlockState()
                        : DoomBlocks.FAULT_ROCK.get().defaultBlockState());
        }
    }

    private static BlockState compressed() {
        return DoomBlocks.COMPRESSED_STONE.get().defaultBlockState();
    }

    private boolean whollyInside(ChunkEditor e, double r) {
        double r2 = r * r;
        for (int cx = 0; cx <= 16; cx += 16) for (int cz = 0; cz <= 16; cz += 16) {
            double dx = e.minX + cx - x, dz = e.minZ + cz - z;
            if (dx * dx + dz * dz > r2) return false;
        }
        return true;
    }
}
