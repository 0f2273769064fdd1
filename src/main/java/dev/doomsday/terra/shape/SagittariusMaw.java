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
 * A spiral-armed crater in two stages. Stage 0 works outside the rim: spiral arms gouged into shocked ground, with
 * boulders hanging above it. Stage 1 hollows out the central sphere and scars the rock around it.
 */
public final class SagittariusMaw extends Cataclysm {

    public static final String ID = "sagittarius_maw";
    public static final int HOLD = 520;
    public static final double HEART = 24.0;
    /** Tangent of the spiral arms' pitch angle. */
    private static final double PITCH = Math.tan(Math.toRadians(14));
    /**
     * Arm count, and also the exponent that sharpens each arm's cosine profile in tide().
     */
    private static final int ARMS = 4;
    /** Boulder grid cell, in blocks; one candidate boulder per cell, chosen by hash. */
    private static final int CELL = 26;

    /** Radius of the central hole. */
    public final double radius;
    /** Height of the central sphere's centre, below the impact point. */
    public final double cy;
    /** Outer edge of the affected area. */
    public final double tide;

    public SagittariusMaw(double x, double y, double z, long seed, float scale, long start) {
        super(x, y, z, seed, scale, start);
        // At scale 1 the hole radius is 140, the sphere centre sits 49 below the impact point, and
        // the outer edge is at 650.
        this.radius = 140 * scale;
        this.cy = y - radius * 0.35;
        this.tide = 650 * scale;
    }

    /**
     * Only the six constructor inputs are read. radius, cy and tide are recomputed from them.
     */
    public SagittariusMaw(CompoundTag t) {
        this(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"), t.getLong("seed"), t.getFloat("scale"), t.getLong("start"));
    }

    @Override public String id() { return ID; }
    @Override public double reach() { return tide; }
    @Override public int stages() { return 2; }

    @Override
    public double due(int stage, double dx, double dz) {
        double r = len(dx, dz);
        // Worked values: 70 at the rim, 70 × 0.5^1.4 ≈ 26.5 halfway to the tide line, 0 at the
        // tide line. Any stage other than 0 takes the hole branch below.
        if (stage == 0) return 70.0 * Math.pow(1 - clamp01((r - radius) / (tide - radius)), 1.4); // arms: rim last
        // Runs from 90 at the centre to 140 at the rim, so every hole column is due after every
        // arm column, whose maximum is 70.
        return 90.0 + 50.0 * clamp01(r / radius); // the hole: centre first
    }

    @Override
    public void apply(ChunkEditor e, int from, int to) {
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int bx = e.minX + lx, bz = e.minZ + lz;
            double dx = bx + 0.5 - x, dz = bz + 0.5 - z;
            double r = len(dx, dz);
            // Stage s runs only when from < s <= to, so each stage is applied only by a call whose
            // range crosses it.
            if (from < 0 && to >= 0 && r > radius) tide(e, bx, bz, dx, dz, r);
            // The 2-block margin lets feed() scar a ring just outside the hole.
            if (from < 1 && to >= 1 && r < radius + 2) feed(e, bx, bz, r);
        }
        if (from < 0) DoomBiomes.paintDisc(e, DoomBiomes.VOID_SCAR, x, z, tide * 0.8);
    }

    // ---------------------------------------------------------------- the arms

    private void tide(ChunkEditor e, int bx, int bz, double dx, double dz, double r) {
        double k = (r - radius) / (tide - radius); // 0 at the rim, 1 at the tide line
        double fade = Math.pow(1 - k, 0.8);
        double phi = Math.atan2(dz, dx);
        // Logarithmic spiral arms, rippled by noise.
        double ripple = (vnoise(bx, bz, 40, 2) - 0.5) * 1.2;
        // Logarithmic spiral: along a ray the arms recur each time r grows by exp(2π·PITCH/ARMS) ≈
        // 1.48, e.g. at 140, 207, 306 and 453.
        double arm = Math.cos(ARMS * (phi - Math.log(r / radius) / PITCH) + ripple);
        double strength = Math.pow(Math.max(0, arm), ARMS) * fade; // sharpened arm profile, fading outward

        int ground = Blast.column(e, bx, bz, 0.15 + k * 0.85, Blast.Heat.SHOCK, 0);
        if (strength > 0.12) {
            // Gouge along the arm, floored with scar or obsidian; unbreakable blocks are kept.
            int gouge = 1 + (int) Math.round(strength * 26.0 * scale * (0.8 + 0.4 * vnoise(bx, bz, 8, 3)));
            e.clear(bx, bz, ground - gouge + 1, e.maxY);
            BlockState floor = e.get(bx, ground - gouge, bz);
            if (!floor.isAir() && !Materials.isUnbreakable(floor))
                e.set(bx, ground - gouge, bz, strength > 0.45 ? scar() : Blocks.OBSIDIAN.defaultBlockState());
            if (strength < 0.3 && e.random.nextFloat() < 0.4f && !floor.isAir() && !Materials.isUnbreakable(floor))
                e.set(bx, ground - gouge, bz, Blocks.BLACKSTONE.defaultBlockState());
        } else if (Math.max(0, arm) > 0.05) {
            // Near the arms: scattered obsidian patches on the surface, fewer farther out.
            if (vnoise(bx, bz, 3, 4) < 0.25 * (1 - k)) {
                BlockState s = e.get(bx, ground, bz);
                if (!s.isAir() && s.getFluidState().isEmpty() && !Materials.isUnbreakable(s))
                    e.set(bx, ground, bz, Blocks.OBSIDIAN.defaultBlockState());
            }
        }
        // Boulders are placed after the gouge, so clearing this column does not remove them.
        boulders(e, bx, bz, ground, k);
    }

    /** Floating boulders: one candidate per grid cell, kept or dropped by hash. */
    private void boulders(ChunkEditor e, int bx, int bz, int ground, double k) {
        int cx = Math.floorDiv(bx, CELL), cz = Math.floorDiv(bz, CELL);
        // A centre sits at least 0.2·CELL = 5.2 blocks inside its cell, so a boulder two cells
        // away is over 31 blocks off. Boulder sizes peak near 10·scale.
        for (int ox = -1; ox <= 1; ox++) for (int oz = -1; oz <= 1; oz++) {
            int gx = cx + ox, gz = cz + oz;
            double centreX = (gx + 0.2 + 0.6 * hash(gx, gz, 20)) * CELL;
            double centreZ = (gz + 0.2 + 0.6 * hash(gx, gz, 21)) * CELL;
            double cr = len(centreX - x, centreZ - z);
            double ck = (cr - radius) / (tide - radius);
            if (ck < 0.02 || ck > 0.75) continue; // none right at the rim or in the outer quarter
            // Fewer boulders farther out.
            if (hash(gx, gz, 22) > 0.55 * (1 - ck)) continue;
            // For example, hash 0.5, ck 0.2 and scale 1 give 5.5 × 1.0 = a 5.5-block radius.
            double size = (2.5 + hash(gx, gz, 23) * 6.0) * scale * (1.2 - ck); // farther out: smaller
            double d = len(bx + 0.5 - centreX, bz + 0.5 - centreZ);
            if (d > size) continue;
            double half = Math.sqrt(size * size - d * d) * (0.7 + 0.3 * vnoise(bx, bz, 3, 24)); // ragged silhouette
            // Height above the impact point: lower farther out.
            int lift = (int) Math.round((18 + hash(gx, gz, 25) * 50) * scale * (1.1 - ck));
            int mid = (int) Math.round(y) + lift;
            // Drawn per column, so a single boulder mixes materials.
            BlockState rock = Materials.pick(e.random, Blocks.STONE, 5, Blocks.DEEPSLATE, 2, Blocks.DIRT, 1, Blocks.TUFF, 1);
            // Spans half below mid but only 0.6·half above it, which flattens the top.
            for (int by = (int)(mid - half); by <= mid + half * 0.6; by++) {
                if (by <= ground + 4 || by >= e.maxY) continue; // keep clear of the ground and the build limit
                BlockState put = by >= (int)(mid + half * 0.6) && hash(bx, bz, 26) < 0.7
                        ? Blocks.GRASS_BLOCK.defaultBlockState() : rock;
                e.set(bx, by, bz, put);
            }
            int under = (int)(mid - half);
            if (under > ground + 4 && hash(bx, bz, 27) < 0.25)
                e.set(bx, under, bz, scar()); // scar spots on the underside
        }
    }

    // ---------------------------------------------------------------- the heart

    private void feed(ChunkEditor e, int bx, int bz, double r) {
        if (r < radius) {
            double h = Math.sqrt(radius * radius - r * r);
            int bottom = (int) Math.floor(cy - h);
            // When the hole reaches the world floor, the whole column is emptied and gets no
            // lining.
            if (bottom <= e.minY) { for (int by = e.minY; by < e.maxY; by++) e.set(bx, by, bz, ChunkEditor.AIR); return; }
            e.clear(bx, bz, bottom + 1, e.maxY);
            // Line the floor: scar on top, obsidian beneath.
            for (int i = 0; i < 2; i++) {
                BlockState s = e.get(bx, bottom - i, bz);
                if (!s.isAir() && !Materials.isUnbreakable(s))
                    e.set(bx, bottom - i, bz, i == 0 ? scar() : Blocks.OBSIDIAN.defaultBlockState());
            }
        } else {
            // This is the ring from the rim to rim+2. Solid, non-fluid, breakable blocks from two
            // below the sphere centre up to the top become scar, walling the hole.
            int top = e.top(bx, bz);
            for (int by = Math.max(e.minY, (int) Math.floor(cy) - 2); by <= top; by++) {
                BlockState s = e.get(bx, by, bz);
                if (!s.isAir() && s.getFluidState().isEmpty() && !Materials.isUnbreakable(s))
                    e.set(bx, by, bz, scar());
            }
        }
    }

    private static BlockState scar() { return DoomBlocks.VOID_SCAR.get().defaultBlockState(); }
}
