package dev.doomsday.terra.shape;

import dev.doomsday.terra.Blast;
import dev.doomsday.terra.Cataclysm;
import dev.doomsday.terra.ChunkEditor;
import dev.doomsday.terra.DoomBiomes;
import dev.doomsday.terra.Materials;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A disc of land lifted bodily into the sky, leaving a basin beneath it; a crumbling rim around the basin, and concentric
 * ripples in the ground beyond.
 */
public final class LunarTide extends Cataclysm {
    public static final String ID = "lunar_tide";

    /**
     * The due value for every column in or near the lifted disc.
     */
    public static final int RISE = 140;

    public final double radius;
    public final double depth;
    public final int lift;
    public final double swell;
    public final double wavelength;

    public LunarTide(double x, double y, double z, long seed, float scale, long start) {
        super(x, y, z, seed, scale, start);
        this.radius = 130 * scale;
        // At scale 1: a 130-block disc, up to 60 blocks thick, raised 110. Ripples reach 650 with
        // a 58-block wavelength.
        this.depth = 60 * scale;
        this.lift = Math.round(110 * scale);
        this.swell = 650 * scale;
        this.wavelength = 58 * scale;
    }

    public LunarTide(CompoundTag t) {
        this(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"), t.getLong("seed"), t.getFloat("scale"), t.getLong("start"));
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public double reach() {
        return swell;
    }

    @Override
    public double due(int stage, double dx, double dz) {
        double r = len(dx, dz);
        return r < radius + 18.0 * scale ? RISE : RISE + (r - radius) / 6.0;
    }

    /** The bottom of the lifted slab below {@code ground}: deepest at the centre, shallowing towards the rim. */
    public int base(int ground, int bx, int bz, double r) {
        double q = r / radius;
        // The 0.6 power keeps the slab thick well out towards the rim. Max(0) keeps q past 1 from
        // going negative.
        return ground - (int) Math.round(depth * Math.pow(Math.max(0, 1 - q * q), 0.6) * (0.75 + 0.25 * vnoise(bx, bz, 7, 10)));
    }

    /** How far a column topped at {@code top} can be raised: the full lift, capped by the height limit, never negative. */
    public int liftFor(int top, int maxY) {
        // Keeps the raised top at or below maxY − 2. Lift 110 with top 300 and maxY 319 gives 17.
        return Math.max(0, Math.min(lift, maxY - 2 - top));
    }

    /** Whether the column lies inside the lifted disc. */
    public boolean lifts(int bx, int bz) {
        // Must match the test apply uses to choose raise.
        return ragged(bx, bz) < radius;
    }

    private double ragged(int bx, int bz) {
        return len(bx + 0.5 - x, bz + 0.5 - z) + (fbm(bx, bz, 18, 11) - 0.5) * 12 * scale;
    }

    @Override
    public void apply(ChunkEditor e, int from, int to) {
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int bx = e.minX + lx, bz = e.minZ + lz;
            double r = len(bx + 0.5 - x, bz + 0.5 - z);

            if (ragged(bx, bz) < radius) raise(e, bx, bz, r);
            else if (r < radius + 18f * scale) crumble(e, bx, bz, (r - radius) / (18f * scale));
            else if (r < swell) ripple(e, bx, bz, r);
        }
        DoomBiomes.paintDisc(e, DoomBiomes.MOONSTRUCK, x, z, swell * 0.9);
    }

    private void raise(ChunkEditor e, int bx, int bz, double r) {
        int top = e.top(bx, bz);
        int ground = e.ground(bx, bz);
        // The noisy edge can lift columns past radius; they are treated as lying at the rim. The
        // base never goes below minY + 6.
        int base = Math.max(e.minY + 6, base(ground, bx, bz, Math.min(r, radius - 0.01)));
        int h = liftFor(top, e.maxY);
        if (h <= 0 || top < base) return;

        // Move the column from base to top up by h, then clear the gap left underneath.
        BlockState rubble = e.get(bx, base, bz);
        // Copies top-down: each destination lies above its source, so no block is overwritten
        // before it is copied.
        for (int by = top; by >= base; by--) e.set(bx, by + h, bz, e.get(bx, by, bz));
        // Clears up to where the moved slab now starts. If the slab rose clear of its old top, it
        // clears only up to that old top.
        e.clear(bx, bz, base, Math.min(base + h, top + 1));
        // Patches of gravel on the floor of the basin.
        BlockState floor = e.get(bx, base - 1, bz);
        if (!floor.isAir() && !Materials.isUnbreakable(floor) && hash(bx, bz, 14) < 0.5) {
            e.set(bx, base - 1, bz, Blocks.GRAVEL.defaultBlockState());
        }
        e.relight(bx, base + h, bz);

        // Occasional loose blocks hanging in the gap below the slab.
        if (hash(bx, bz, 11) < 0.012 && !rubble.isAir() && rubble.getFluidState().isEmpty()) {
            // 1.2% of columns. The block hangs from base + 6 to about h − 8 above the base, below
            // the slab at base + h. With h = 110 that is base + 6 to base + 101.
            int hy = base + 6 + (int) (hash(bx, bz, 12) * Math.max(1, h - 14));
            e.set(bx, hy, bz, rubble);
            if (hash(bx, bz, 13) < 0.5) e.set(bx, hy + 1, bz, rubble);
        }
    }

    private void crumble(ChunkEditor e, int bx, int bz, double k) {
        int ground = Blast.column(e, bx, bz, 0.4 + 0.5 * k, Blast.Heat.SHOCK, 0);
        // The rim crumbles away, most steeply next to the basin.
        int bite = (int) Math.round((1 - k) * (1 - k) * 14 * scale * (0.6 + 0.8 * vnoise(bx, bz, 5, 15)));
        for (int i = 0; i < bite; i++) {
            var s = e.get(bx, ground - i, bz);
            if (!Materials.isUnbreakable(s)) e.set(bx, ground - i, bz, ChunkEditor.AIR);
        }
        if (bite > 0) {
            var s = e.get(bx, ground - bite, bz);
            if (!s.isAir() && !Materials.isUnbreakable(s)) {
                // Drawn from the editor's random, not the positional hash.
                e.set(bx, ground - bite, bz, e.random.nextFloat() < 0.5F
                        ? Blocks.GRAVEL.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState());
            }
        }
    }

    private void ripple(ChunkEditor e, int bx, int bz, double r) {
        // The amplitude decays with distance from the rim.
        double k = (r - radius) / (swell - radius);
        // At scale 1, 13 blocks (±20%) at the rim, falling to 0 at swell.
        double amp = 13 * scale * Math.pow(1 - k, 1.3) * (0.8 + 0.4 * vnoise(bx, bz, 40, 16));
        // Noise in the phase keeps the rings from being perfect circles.
        double phase = (r - radius) / wavelength * Math.PI * 2.0
                + (vnoise(bx, bz, 60, 17) - 0.5) * 1.5;
        int h = (int) Math.round(amp * Math.sin(phase));
        // Runs even where the ripple height rounds to 0.
        int ground = Blast.column(e, bx, bz, 0.5 + 0.5 * k, Blast.Heat.SHOCK, 0);
        if (h == 0) return;
        int top = e.top(bx, bz);
        // Columns topped by water are not shifted.
        if (Materials.isWater(e.get(bx, top, bz))) return;

        // Shift the column up or down, from at most 50 blocks below the ground.
        int base = Math.max(e.minY + 6, ground - 50);
        if (h > 0) {
            // Capped so the raised top stays at or below maxY − 2. The gap opened below is filled
            // with the block found at base.
            e.shift(bx, bz, base, top, Math.min(h, e.maxY - 2 - top),
                    e.get(bx, base, bz));
        } else {
            e.shift(bx, bz, base, top, h, ChunkEditor.AIR);
        }
    }
}
