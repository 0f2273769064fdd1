package dev.doomsday.terra.shape;

import dev.doomsday.block.DoomBlocks;
import dev.doomsday.terra.Blast;
import dev.doomsday.terra.Cataclysm;
import dev.doomsday.terra.ChunkEditor;
import dev.doomsday.terra.DoomBiomes;
import dev.doomsday.terra.Materials;

import java.util.Random;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * <b>Magnetar Rift.</b> A long tectonic tear across the land: a chasm along a fixed axis,
 * shattered walls, offshoot cracks branching off it and a field of shear cracks around the centre.
 *
 * <p>The rift axis is fixed and long; a gentle horizontal meander (two summed sine waves) makes the
 * crack wander like a real fault, and it tapers out at the ends. Stages:
 * <ol>
 *   <li>{@code 0} chasm &amp; wall — the crack opens deep into the crust, walls shatter, offshoots
 *       and shear cracks form; the {@code shattered_land} biome is painted over the rift zone.</li>
 *   <li>{@code 1} uplift — the crust beside the rift is pushed up into a lip.</li>
 * </ol>
 */
public final class MagnetarRift extends Cataclysm
{
    public static final String ID = "magnetar_rift";

    private static final int CELL = 28;               // side-crack grid spacing

    public final double dirX;             // rift axis (unit)
    public final double dirZ;
    public final double half;             // half-length of the full-depth rift
    public final double uplift;           // lateral width of the uplifted lip
    public final double ridge;            // max upheaval height
    public final double field;            // lateral reach of the shear cracks
    private final double[][] branches;    // offshoot cracks — {t, side, angle, length}
    private final double p1, p2;          // large / small meander phases

    public MagnetarRift(double x, double y, double z, long seed, float scale, long start,
                        double yawRad)
    {
        super(x, y, z, seed, scale, start);
        // Heading from yaw; all proportions scale with `scale`.
        this.dirX   = -Math.sin(yawRad);
        this.dirZ   = Math.cos(yawRad);
        // At scale 1 the full-depth rift runs 1440 blocks end to end.
        this.half   = 720F * scale;
        this.uplift = 95F * scale;
        this.ridge  = 34F * scale;
        this.field  = 600F * scale;   // lateral shear-field reach

        // The phases and offshoots all come from this one Random, so the draw order (p1, p2, then
        // ten branches of four draws each) must stay fixed for a reloaded rift to rebuild the same
        // shape.
        Random r = new Random(seed);
        p1 = r.nextDouble() * 6.28;
        p2 = r.nextDouble() * 6.28;

        // Offshoot cracks leaving the rift at an angle to either flank
        //   {t, side, angle, length}
        this.branches = new double[10][];
        for (int i = 0; i < branches.length; i++)
        {
            // Mouths stay within 85% of half. The flank is ±1, the angle 24–64° and the length
            // 110–290 * scale.
            branches[i] = new double[] {
                (r.nextDouble() * 1.7 - 0.85) * half,           // along the rift
                r.nextBoolean() ? 1.0 : -1.0,                   // which flank
                Math.toRadians(24.0 + r.nextDouble() * 40.0),   // off the axis
                (110.0 + r.nextDouble() * 180.0) * scale        // how far it runs
            };
        }
    }

    public MagnetarRift(CompoundTag t)
    {
        this(t.getDouble("x"), t.getDouble("y"), t.getDouble("z"), t.getLong("seed"),
             t.getFloat("scale"), t.getLong("start"), t.getDouble("yaw"));
    }

    /**
     * Inverse of the constructor's heading: atan2(-dirX, dirZ) equals atan2(sin yaw, cos yaw), so
     * a reloaded rift points the same way, with yaw folded into (-π, π].
     */
    @Override protected void saveExtra(CompoundTag t) { t.putDouble("yaw", Math.atan2(-dirX, dirZ)); }

    @Override public String id()  { return ID; }

    @Override public double reach() { return half + uplift + 300F * scale; }

    /**
     * Covers the shear-crack field around the centre and the whole axis extent plus the
     * uplift, with a margin.
     */
    @Override
    public boolean covers(ChunkPos c)
    {
        // The test is taken from the chunk's middle block; the 12-block margin covers half a
        // chunk's diagonal, about 11.3.
        double dx = c.getMiddleBlockX() + 0.5 - x, dz = c.getMiddleBlockZ() + 0.5 - z;
        if (len(dx, dz) <= field + 12.0) return true;  // the shear-crack field around the centre
        // t runs along the straight axis and d across it. The meander (at most 21 * scale) and
        // offshoots up to 290 * scale long fit inside the 300 * scale margin below.
        double t = dx * dirX + dz * dirZ, d = Math.abs(-dx * dirZ + dz * dirX);
        // Past either end the distance is to the nearest end point: t = half + 30 and d = 40 give
        // 50.
        double ext = Math.abs(t) <= half ? d : len(Math.abs(t) - half, d);
        return ext <= 30F * scale + uplift + 300F * scale;
    }

    @Override public int stages() { return 2; }

    /**
     * A fissure forms as the crust parts — the chasm opens nearest the heart first, then the far
     * ends fracture. Stage 0 = chasm &amp; wall, stage 1 = uplift.
     */
    @Override
    public double due(int stage, double dx, double dz)
    {
        // Time grows only with distance along the axis. At scale 1 the tips (t = 720) open at 90,
        // and the uplift at any spot comes 30 after its chasm.
        double t = Math.abs(dx * dirX + dz * dirZ);
        return t / 8.0 + (stage == 0 ? 0 : 30);
    }

    /** The wandering axis offset at along-coordinate {@code t}. */
    private double meander(double t)
    {
        // The offset is at most 21 * scale; the two waves repeat about every 383 and 119 blocks of
        // t.
        return scale * (14.0 * Math.sin(t / 61.0 + p1) + 7.0 * Math.sin(t / 19.0 + p2));
    }

    /** 1 along the full mid-section, easing to 0 at the two fissure tips. */
    private double taper(double t)
    {
        // The argument is 0 at three quarters of half and 1 at the tip; at scale 1 that is t = 540
        // to 720.
        return 1.0 - smooth((Math.abs(t) - 0.75 * half) / (0.25 * half));
    }

    /** The crack's half-width at along-coordinate {@code t} — narrower toward the tips. */
    private double width(double t)
    {
        double w = 11.0 + 9.0 * (0.5 + 0.5 * Math.sin(t / 37.0 + p2 * 2.0));
        // Mid-rift the half-width is 11–20 * scale; at the tips it shrinks to 30% of that.
        return scale * w * (0.3 + 0.7 * taper(t));
    }

    @Override
    public void apply(ChunkEditor e, int from, int to)
    {
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++)
        {
            int bx = e.minX + lx, bz = e.minZ + lz;
            double dx = bx + 0.5 - x, dz = bz + 0.5 - z;
            double t = dx * dirX + dz * dirZ;            // along the rift
            // d is measured from the meandering axis, while covers() and due() use the straight
            // one.
            double d = Math.abs(-dx * dirZ + dz * dirX - meander(t)); // offset from meandering axis
            boolean along = Math.abs(t) <= half;
            double w = width(t);

            // A stage runs when from < stage <= to, so apply(e, -1, 1) does both stages in one
            // pass and back-to-back ranges run each stage once.
            if (from < 0 && to >= 0)         // chasm & wall — main fissure, offshoots, shear cracks.
            {
                boolean done = false;
                // The |= below always calls branches, so offshoots still cut through chasm, wall
                // and shatter columns; shear cracks only reach columns that nothing else claimed.
                if (along && d < w) { chasm(e, bx, bz, t); done = true; }
                else if (along && d < w + 3.5) { wall(e, bx, bz, t); done = true; }
                else if (along && d < w + 24.0F * scale)
                { shatter(e, bx, bz, (d - w) / (24.0F * scale)); done = true; }
                // Offshoot cracks run off the rift at an angle.
                done |= branches(e, bx, bz, dx, dz);
                // Anything untouched so far may get a shear crack.
                if (!done) cracks(e, bx, bz, len(dx, dz));
            }

            if (from < 1 && to >= 1)         // uplift — the pushed-up lip
            {
                // The lip starts 2 blocks past the crack edge, so it overlaps the outer 1.5 blocks
                // of the 3.5-block wall band.
                if (along && d >= w + 2.0 && d < w + uplift)
                {
                    // Noisy height factor along and across the rift.
                    double n = 0.7 + 0.3 * Math.sin(t / 27.0 + p1 * 3.0 + d / 17.0);
                    // Highest next to the chasm, falling off with distance from it.
                    int h = (int) Math.round(ridge * taper(t)
                          * Math.pow(1.0 - (d - w) / uplift, 1.4) * n);
                    // At scale 1, mid-rift and 2 blocks from the crack, h is 34 × 0.97 × n with n
                    // in 0.4–1.0, which gives 13–33 blocks.
                    lift(e, bx, bz, h);
                }
            }
        }

        // Paint the biome across the fracture zone — only in the chasm & wall stage.
        if (from < 0)
        {
            Holder<Biome> b = DoomBiomes.holder(e, DoomBiomes.SHATTERED_LAND);
            if (b != null)
                e.biome(b, (bx, by, bz) -> {
                    // The +2 samples the middle of a 4-block biome cell. The zone is the crack
                    // plus the uplift width, and only along the full-depth span.
                    double dx = bx + 2 - x, dz = bz + 2 - z;
                    double t = dx * dirX + dz * dirZ;
                    return Math.abs(t) <= half && Math.abs(-dx * dirZ + dz * dirX - meander(t))
                           < width(t) + uplift;
                });
        }
    }

    // ── pieces ──────────────────────────────────────────────────────────────────────

    /** The rift's floor at this point — deep in the heart, shallow toward the tips. */
    private int floorY(ChunkEditor e, int bx, int bz, double t)
    {
        double tp = taper(t);   // strong only in the heart
        int deep  = e.minY + 10 + (int) (hash(bx, bz, 8) * 4);  // the abyss
        int ground = e.ground(bx, bz);
        double shallow = ground - 30F * scale;                  // walk-in ends
        // tp^0.6 keeps the floor deep far toward the tips: a taper of 0.5 still sinks 66% of the
        // way from ground - 30 * scale to the abyss.
        return (int) Math.round(shallow + (deep - shallow) * Math.pow(tp, 0.6));
    }

    private void chasm(ChunkEditor e, int bx, int bz, double t)
    {
        int floor = floorY(e, bx, bz, t);
        e.clear(bx, bz, floor + 1, e.maxY);
        boolean lava = taper(t) > 0.45 && floor < e.minY + 50;  // only a gorge deep enough boils
        // The deepest floor is minY + 10, so the six-block lining reaches minY + 5 at most. With
        // lava, the floor and the three blocks below it turn to lava and the next two stay rock.
        for (int i = 0; i < 6; i++)            // line the floor and the rock just below it
        {
            BlockState s = e.get(bx, floor - i, bz);
            if (Materials.isUnbreakable(s)) continue;
            e.set(bx, floor - i, bz, lava && i < 4 ? Blocks.LAVA.defaultBlockState() : fault(e));
        }
        // Together with the lining, the lava runs from floor - 3 to floor + 4.
        if (lava) for (int i = 1; i <= 4; i++)    // lava pooled in the gorge belly
            e.set(bx, floor + i, bz, Blocks.LAVA.defaultBlockState());
    }

    /**
     * The fracture face at the chasm margin — the rock framing the rift, from the rift floor up
     * to the top of the column, turned to fault rock with a scattering of magma.
     */
    private void wall(ChunkEditor e, int bx, int bz, double t)
    {
        int floor = floorY(e, bx, bz, t);
        int top = e.top(bx, bz);
        for (int by = floor; by <= top; by++)
        {
            BlockState s = e.get(bx, by, bz);
            if (s.isAir() || !s.getFluidState().isEmpty()) continue;
            if (Materials.isUnbreakable(s) || Materials.isTree(s)) continue;
            e.set(bx, by, bz, e.random.nextFloat() < 0.08F
                ? Blocks.MAGMA_BLOCK.defaultBlockState() : fault(e));
        }
    }

    /**
     * A surface break beside the fracture face. The column takes a shock blast that weakens
     * away from the rift; where a value-noise field allows, a jagged crack is cut into the ground,
     * otherwise the surface is occasionally swapped for fault rock.
     */
    private void shatter(ChunkEditor e, int bx, int bz, double k)
    {
        int ground = Blast.column(e, bx, bz, 0.3 + 0.7 * k, Blast.Heat.SHOCK, 0.0);

        if (vnoise(bx, bz, 3.0, 30) < 0.3 * (1 - k))   // the jagged crack stripe through the face
        {
            // At the rift edge (k near 0) the crack is 2–11 deep; it falls to 2 at the band's
            // outer edge.
            int crack = 2 + (int) (hash(bx, bz, 31) * 10 * (1 - k));
            for (int i = 0; i < crack; i++)
                if (!Materials.isUnbreakable(e.get(bx, ground - i, bz)))
                    e.set(bx, ground - i, bz, i == crack - 1 ? fault(e) : ChunkEditor.AIR);
            return;
        }

        // The crust still stands here — fractured rock speckles the surface.
        if (e.random.nextFloat() < 0.15 * (1 - k))
            e.set(bx, ground, bz, fault(e));
    }

    /** Offshoot cracks rooted on the main fissure — each running off to one flank, tapering to
     *  a tip, with a chance of magma at the bottom near the mouth. */
    private boolean branches(ChunkEditor e, int bx, int bz, double dx, double dz)
    {
        // This uses the same sign as d in apply(), so side +1 is the positive-offset flank and the
        // mouth follows the meander.
        double px = -dirZ, pz = dirX;               // perpendicular of the rift axis
        for (double[] b : branches)
        {
            double t0 = b[0], side = b[1], a = b[2], length = b[3];
            double w0 = width(t0);
            // The branch mouth sits in the flank, and it runs off at an angle to the rift.
            double ox = dirX * t0 + px * (side * w0 + meander(t0));
            double oz = dirZ * t0 + pz * (side * w0 + meander(t0));
            double bxDir = dirX * Math.cos(a) + px * side * Math.sin(a);
            double bzDir = dirZ * Math.cos(a) + pz * side * Math.sin(a);
            // Columns beside or beyond the branch span fall outside 0–1 and are skipped.
            double s = ((dx - ox) * bxDir + (dz - oz) * bzDir) / length; // 0 = mouth, 1 = tip
            if (s < 0 || s > 1) continue;
            // The factor s pins the mouth to the rift.
            double wobble = 6F * scale * Math.sin(s * 9.0 + t0) * s;     // cracks don't run straight

            double cx = ox + bxDir * length * s + px * wobble;
            double cz = oz + bzDir * length * s + pz * wobble;
            double dist = len(dx - cx, dz - cz);
            double bw = 6F * scale * (1 - s) + 1.0;      // wedge: wide at the mouth, fine at the tip
            if (dist < bw)              // the crack itself — sink it into the crust
            {
                int ground = e.ground(bx, bz);
                // At scale 1 the mouth sinks 32–46 blocks and the tip 4–6.
                int depth = (int) Math.round((6 + 40F * scale * (1 - s))
                    * (0.7 + 0.3 * hash(bx, bz, 9)));
                e.clear(bx, bz, ground - depth + 1, e.maxY);
                if (!Materials.isUnbreakable(e.get(bx, ground - depth, bz)))
                    e.set(bx, ground - depth, bz, s < 0.4 && e.random.nextFloat() < 0.5F
                        ? Blocks.MAGMA_BLOCK.defaultBlockState() : fault(e));
                // The first branch in the array that claims a column wins; later ones are not
                // tested.
                return true;
            }
            if (dist < bw + 2)          // the crack's rim — faulted rock along the edge
            {
                int ground = e.ground(bx, bz);
                int depth = (int) Math.round(6 + 40F * scale * (1 - s));
                for (int i = 0; i < depth; i++)
                {
                    BlockState st = e.get(bx, ground - i, bz);
                    if (st.isAir() || !st.getFluidState().isEmpty() || Materials.isUnbreakable(st)) continue;
                    e.set(bx, ground - i, bz, fault(e));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The shear field — short straight cracks scattered on a grid around the centre, rarer,
     * shallower and cooler with distance. Each grid cell may seed one crack; the neighbouring
     * cells are checked too so cracks can cross cell borders.
     */
    private void cracks(ChunkEditor e, int bx, int bz, double r)
    {
        if (r > field) return;
        double k = r / field;       // 0 at the centre → 1 at the field's edge
        int cx = Math.floorDiv(bx, CELL), cz = Math.floorDiv(bz, CELL);
        for (int ox = -1; ox <= 1; ox++) for (int oz = -1; oz <= 1; oz++)
        {
            int gx = cx + ox, gz = cz + oz;
            // The keep chance is 0.6 at the centre and 0.18 at the field edge.
            if (hash(gx, gz, 40) > 0.6 * (1 - k * 0.7)) continue;   // fewer cracks further out
            double sx = (gx + hash(gx, gz, 41)) * CELL;
            double sz = (gz + hash(gx, gz, 42)) * CELL;
            // Half a turn is enough, because the crack runs both ways from its seed.
            double a = hash(gx, gz, 43) * Math.PI;
            // This is a half-length, so a crack spans up to 68 * scale in total.
            double length = (8.0 + hash(gx, gz, 44) * 26.0) * scale;
            double ux = Math.cos(a), uz = Math.sin(a);
            double s = (bx + 0.5 - sx) * ux + (bz + 0.5 - sz) * uz;   // along the crack
            if (Math.abs(s) > length) continue;
            double off = Math.abs(-(bx + 0.5 - sx) * uz + (bz + 0.5 - sz) * ux);
            // 1.7 blocks wide at the middle, 0.3 at the ends.
            double w = 1.4 * (1 - Math.abs(s) / length) + 0.3;       // thinning toward both ends
            if (off > w) continue;
            int ground = e.ground(bx, bz);
            // At the centre the middle sinks 21 blocks and the ends 3; at the field edge both
            // shrink to 40%.
            int depth = (int) Math.round((3 + 18 * (1 - Math.abs(s) / length)) * (1 - k * 0.6));
            e.clear(bx, bz, ground - depth + 1, e.maxY);
            BlockState bottom = e.get(bx, ground - depth, bz);
            if (!bottom.isAir() && !Materials.isUnbreakable(bottom))
                e.set(bx, ground - depth, bz, k < 0.5 && hash(bx, bz, 45) < 0.4
                    ? Blocks.MAGMA_BLOCK.defaultBlockState() : fault(e));
            // One crack per column: the first grid cell that hits wins.
            return;
        }
    }

    /** Raise the column {@code h} blocks, shifting it up from a base well below the surface. */
    private static void lift(ChunkEditor e, int bx, int bz, int h)
    {
        if (h <= 0) return;
        int top = e.top(bx, bz);
        // The base sits 56 below ground but never below minY + 6.
        int base = Math.max(e.minY + 6, e.ground(bx, bz) - 56);
        // The shift is capped so that top plus the shift stays at most maxY - 1.
        e.shift(bx, bz, base, top, Math.min(h, e.maxY - 1 - top), e.get(bx, base, bz));
    }

    /** Fractured rift stone — mostly fault rock, dark fill. */
    private static BlockState fault(ChunkEditor e)
    {
        // Weights of 2:1:1 split the remaining quarter: blackstone 12.5%, tuff and cobbled
        // deepslate 6.25% each.
        return e.random.nextFloat() < 0.75F
            ? DoomBlocks.FAULT_ROCK.get().defaultBlockState()
            : Materials.pick(e.random, Blocks.BLACKSTONE, 2, Blocks.TUFF, 1,
                             Blocks.COBBLED_DEEPSLATE, 1);
    }
}
