package dev.doomsday.terra.shape;

import dev.doomsday.block.DoomBlocks;
import dev.doomsday.terra.Cataclysm;
import dev.doomsday.terra.ChunkEditor;
import dev.doomsday.terra.DoomBiomes;
import dev.doomsday.terra.Materials;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A nanite swarm: the ground inside the radius is flattened and turned into inert nanite laced
 * with circuit decks, its surface marked with hexagonal seams of live goo. A central spire and
 * six lesser towers rise from it.
 */
public final class TabbySwarm extends Cataclysm {

    public static final String ID = "tabby_swarm";
    private static final double HEX = 14;

    public final double radius;
    public final double spire;
    public final double spireHeight;
    /** x, z, radius and height of each of the six lesser towers. */
    private final double[][] lesser;

    public TabbySwarm(double x, double y, double z, long seed, float scale, long start) {
        super(x, y, z, seed, scale, start);
        // At scale 1 the radius is 650, the spire is 16 wide and it is 150 tall.
        this.radius = 650 * scale;
        this.spire = 16 * scale;
        this.spireHeight = 150 * scale;

        this.lesser = new double[6][];
        for (int i = 0; i < lesser.length; i++) {
            // Towers sit at multiples of 60 degrees, each turned by up to hash * 0.5 radians.
            // lesser is not stored in the tag; it is rebuilt by this constructor.
            double a = Math.PI * i / 3 + hash(i, 0, 50) * 0.5;
            double d = (110 + hash(i, 1, 51) * 60) * scale;
            lesser[i] = new double[] {x + Math.cos(a) * d, z + Math.sin(a) * d,
                (6 + hash(i, 2, 52) * 4) * scale, (50 + hash(i, 3, 53) * 40) * scale};
        }
    }

    public TabbySwarm(CompoundTag t) {
        this(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"), t.getLong("seed"), t.getFloat("scale"), t.getLong("start"));
    }

    @Override public String id() { return ID; }
    /** The goo fringe runs out to 6 percent past the radius. */
    @Override public double reach() { return radius * 1.06; }

    /** The front spreads outward at a constant pace. */
    @Override
    public double due(int stage, double dx, double dz) {
        // At scale 1 the front reaches the radius (650) at about 240.7.
        return len(dx, dz) / 2.7;
    }

    @Override
    public void apply(ChunkEditor e, int from, int to) {
        int plain = (int) Math.round(y - 6 * scale);

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int bx = e.minX + lx;
                int bz = e.minZ + lz;
                double dx = bx + 0.5 - x;
                double dz = bz + 0.5 - z;
                double r = len(dx, dz);
                // ragged can fall below 0 near the centre, which is why consume() receives max(0,
                // k).
                double ragged = r + (fbm(bx, bz, 40, 26) - 0.5) * 50 * scale;
                double k = ragged / radius;

                if (k < 1) {
                    consume(e, bx, bz, Math.max(0.0, k), plain);
                    // Towers use the unragged distance, but they are built only in columns the
                    // front has consumed.
                    tower(e, bx, bz, r, x, z, spire, spireHeight);
                    for (double[] l : lesser) {
                        double d = len(bx + 0.5 - l[0], bz + 0.5 - l[1]);
                        tower(e, bx, bz, d, l[0], l[1], l[2], l[3]);
                    }
                } else if (k < 1.06 && vnoise(bx, bz, 3, 27) < 0.5 * (1.06 - k) / 0.06) {
                    /** Scattered patches of goo just beyond the front, thinning outward. */
                    int ground = e.ground(bx, bz);
                    e.clear(bx, bz, ground + 1, e.maxY);
                    e.set(bx, ground, bz, goo());
                }
            }
        }
        DoomBiomes.paintDisc(e, DoomBiomes.NANITE_WASTE, x, z, radius);
    }

    /** Inside the front: the ground is cut down to a plain and converted to machine, with goo on the seams. */
    private void consume(ChunkEditor e, int bx, int bz, double k, int plain) {
        // The plain sits 4 * scale below plain at the centre and rises to plain at the front.
        int level = plain - (int) Math.round((1 - k) * 4 * scale);
        // The ground is only ever cut, never raised. Columns already lower keep their height.
        int surface = Math.min(level, e.ground(bx, bz));
        e.clear(bx, bz, surface + 1, e.maxY);

        /** Everything from three blocks under the surface down to the floor becomes machine. */
        machine(e, bx, bz, surface - 3);

        /** The top block is live goo on hex seams and in growing patches near the front. */
        boolean seam = hexEdge(bx, bz);
        for (int i = 0; i < 3; i++) {
            BlockState s = e.get(bx, surface - i, bz);
            if (s.isAir() || Materials.isUnbreakable(s)) continue;
            // && binds tighter than ||, so seams are always live. Near the front the goo chance is
            // 0.5 at k = 0.95 and 0.75 at k = 1.
            boolean live = i == 0 && (seam || k > 0.85 && vnoise(bx, bz, 4, 28) < (k - 0.85) * 5);
            e.set(bx, surface - i, bz, live ? goo() : inert());
        }
    }

    /** Converts solid, non-water blocks of the column into inert nanite and circuitry. */
    private void machine(ChunkEditor e, int bx, int bz, int from) {
        // This stops at the first unbreakable block but passes through air and water. minY itself
        // is never changed.
        for (int by = from; by > e.minY; by--) {
            BlockState s = e.get(bx, by, bz);
            if (Materials.isUnbreakable(s)) break;
            if (s.isAir() || Materials.isWater(s)) continue;
            e.set(bx, by, bz, circuit(bx, by, bz) ? circuitry() : inert());
        }
    }

    /** Circuit decks every 12 blocks, bus lines halfway between them, and scattered vertical risers. */
    private boolean circuit(int bx, int by, int bz) {
        // floorMod keeps the decks aligned below y = 0. Decks sit at y ≡ 0 and buses at y ≡ 6 (mod
        // 12).
        int deck = Math.floorMod(by, 12);
        if (deck == 0) return true;
        if (deck == 6) {
            /** Bus direction is chosen per 8x8 cell and band. */
            boolean alongX = hash(bx >> 3, bz >> 3, 40 + Math.floorDiv(by, 12)) < 0.5;
            return alongX ? Math.floorMod(bz, 8) == 3 : Math.floorMod(bx, 8) == 3;
        }
        // The hash has no y term, so a chosen riser runs through every height.
        return Math.floorMod(bx, 8) == 3 && Math.floorMod(bz, 8) == 3 && hash(bx >> 3, bz >> 3, 41) < 0.45;
    }

    /** True near the edge of a cell in a hexagonal lattice whose cells are HEX blocks across. */
    private static boolean hexEdge(int bx, int bz) {
        double px = (bx + 0.5) / HEX;
        double pz = (bz + 0.5) / HEX;
        double sx = 1.0, sz = 1.7320508;
        double ax = mod(px, sx) - sx / 2, az = mod(pz, sz) - sz / 2;
        // These are two rectangular grids offset by half a cell. Together their centres form the
        // hexagonal lattice, with the row step sz = √3.
        double cx = mod(px - sx / 2, sx) - sx / 2, cz = mod(pz - sz / 2, sz) - sz / 2;
        double gx, gz;
        if (ax * ax + az * az < cx * cx + cz * cz) { gx = Math.abs(ax); gz = Math.abs(az); }
        else { gx = Math.abs(cx); gz = Math.abs(cz); }
        /** Hexagonal distance from the nearest cell center. */
        double d = Math.max(gx * 0.5 + gz * 0.8660254, gx);
        // 0.5 − 0.6/14 = 0.457142…, so each seam is 0.6 blocks either side of the edge, about 1.2
        // blocks wide.
        return d > 0.45714285714285713;
    }

    /**
     * Unlike %, this returns a value in [0, m) for negative a.
     */
    private static double mod(double a, double m) { return a - m * Math.floor(a / m); }

    /** A faceted tower tapering from its base to a point, built on top of the column. */
    private void tower(ChunkEditor e, int bx, int bz, double d, double tx, double tz, double radius, double height) {
        if (d >= radius) return;
        /** Six-lobed cross-section. */
        double facet = Math.cos(6 * Math.atan2(bz + 0.5 - tz, bx + 0.5 - tx)) * 0.12 + 0.88;
        double q = d / (radius * facet);
        if (q >= 1) return;
        // With a height of 150, q = 0.5 gives 150 · 0.5^0.55 ≈ 102.
        int h = (int) Math.round(height * Math.pow(1 - q, 0.55));
        int base = e.top(bx, bz);
        // Building stops below maxY, so tall towers are cut off at the world top.
        for (int i = 1; i <= h && base + i < e.maxY; i++) {
            /** Goo rings every 9 blocks, a goo core, and goo stripes on the outer skin. */
            boolean vein = i % 9 == 0 || q < 0.12 || q > 0.9 && i % 4 == 0;
            e.set(bx, base + i, bz, vein ? goo() : inert());
        }
    }

    private static BlockState goo() { return DoomBlocks.NANITE_GOO.get().defaultBlockState(); }
    private static BlockState inert() { return DoomBlocks.INERT_NANITE.get().defaultBlockState(); }
    private static BlockState circuitry() { return DoomBlocks.NANITE_CIRCUIT.get().defaultBlockState(); }
}
