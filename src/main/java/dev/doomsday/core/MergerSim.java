/*
 * Builds two particle discs around two massive cores on a bound, eccentric orbit and integrates
 * them with a kick-drift-kick leapfrog. It stops once the cores have made a close passage and
 * their separation, after peaking, has begun to shrink, then bins the final star positions into
 * two blurred density grids. The constructor does all the work: geometry draws tilts and print
 * orientation from the seeded generator, disc fills positions and velocities, accel and coreAccel
 * give the forces each step, and snapshot and toFloat record optional frames. land maps simulation
 * coordinates into the unit disc that Print and its density lookup share. async runs instances on
 * background threads and caches their futures; get blocks on the same future.
 */
package dev.doomsday.core;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * The deterministic Milky Way-Andromeda flyby, run until just past the widest separation after
 * the first close passage, with the final positions baked into per-galaxy density maps.
 */
public final class MergerSim {

    /**
     * Core masses: M1 pulls on the first n particles' core and M2 is the second core. EPS softens
     * both the forces and the initial circular speeds, and DT is the leapfrog step.
     */
    public static final double M1 = 1.0, M2 = 1.25;
    public static final double EPS = 0.25, DT = 0.008;
    /**
     * Frames are taken every 25 steps, that is every 0.2 time units.
     */
    public static final int SNAP_EVERY = 25;
    /**
     * Stars at radius 12 or more from the centre of mass are left out of the print. An exponent
     * below 1 stretches inner radii: r = 3 lands at 0.25^0.7 ≈ 0.38 of the unit disc.
     */
    public static final double RMAX = 12.0, COMPRESS = 0.7;
    /**
     * Cells per side of each square grid, covering -1 to 1 in both axes.
     */
    public static final int GRID = 400;

    public static final double[] START = {-5.0, 4.0};

    /**
     * n is the particle count per galaxy. shown is how many of each galaxy go into every frame,
     * and 0 turns frames off.
     */
    public final int seed, n, shown;
    /**
     * Parallel to snaps and cores; when shown > 0 the last entry is printTime.
     */
    public final double[] times;
    public final double printTime;
    /**
     * Each snap holds 6 * shown floats: xyz of the first shown particles of galaxy one, then of
     * galaxy two.
     */
    public final float[][] snaps;
    /**
     * Six floats per frame: xyz of the first core, then of the second.
     */
    public final float[][] cores;
    /**
     * Unrotated starting disc radius of each shown particle, in snapshot order.
     */
    public final float[] startRadius;
    public final Print print;

    /**
     * Equal seeds give identical streams, which is what lets geometry(seed) reproduce the
     * constructor's first draws.
     */
    private static SplittableRandom rng(int seed) {
        return new SplittableRandom(seed * -7046029254386353131L + 25214903917L);
    }

    /**
     * Returns the same six values the constructor draws first, since both start a fresh generator
     * from rng(seed).
     */
    public static double[] geometry(int seed) {
        return geometry(rng(seed));
    }

    // Each disc's inclination and node stay inside a fixed range; bearing and mirror orient the print.
    private static double[] geometry(SplittableRandom r) {
        // inc1 falls in 8–22 degrees and inc2 in 22–40; each node lies within ±0.3 rad of 0.3 or
        // 1.9. The draw order matters because the constructor keeps using this generator for both
        // discs.
        double inc1 = StrictMath.toRadians(8 + 14 * r.nextDouble());
        double inc2 = StrictMath.toRadians(22 + 18 * r.nextDouble());
        double node1 = 0.3 + 0.6 * (r.nextDouble() - 0.5);
        double node2 = 1.9 + 0.6 * (r.nextDouble() - 0.5);
        double bearing = 2 * Math.PI * r.nextDouble();
        boolean mirror = r.nextBoolean();
        // mirror is stored as 1 or 0 so all six values fit one array; the constructor tests it
        // with > 0.
        return new double[] {inc1, inc2, node1, node2, bearing, mirror ? 1 : 0};
    }

    /** The rows of the rotation that tilts a disc by the given inclination about the given node. */
    public static double[][] discAxes(double inc, double node) {
        double ci = StrictMath.cos(inc), si = StrictMath.sin(inc), cn = StrictMath.cos(node), sn = StrictMath.sin(node);
        // With inc = 0 and node = 0 this is the identity. disc builds positions inline as x times
        // row one plus y times row two, so row three is the disc normal.
        return new double[][] {{cn, sn, 0.0}, {-ci * sn, ci * cn, si}, {si * sn, -si * cn, ci}};
    }

    private MergerSim(int seed, int n, int shown) {
        this.seed = seed;
        this.n = n;
        this.shown = shown;

        // One generator feeds geometry and then both discs in turn, so the whole run depends only
        // on seed and n.
        SplittableRandom r = rng(seed);
        double[] g = geometry(r);
        double inc1 = g[0], inc2 = g[1], node1 = g[2], node2 = g[3];
        this.bearing = g[4];
        this.mirror = g[5] > 0.0;
        this.geometry = g;

        // particles
        int total = 2 * n;
        double[] p = new double[3 * total], v = new double[3 * total];
        float[] rad = new float[total];

        // Bound encounter on an eccentric orbit (pericentre q, eccentricity e) started at r0,
        // so the close passage always happens.
        double mt = M1 + M2, q = 1.9, e = 0.95;
        // Here a = 1.9 / 0.05 = 38. Vis-viva gives v0 = sqrt(2.25 · (2/9 − 1/38)) ≈ 0.664. h ≈
        // 2.887, so vt ≈ 0.321 and vr ≈ −0.581, which is negative, so the cores start closing.
        // Math.max guards the square root against a slightly negative difference.
        double a = q / (1 - e), r0 = 9.0;
        double v0 = StrictMath.sqrt(mt * (2.0 / r0 - 1 / a));
        double h = StrictMath.sqrt(mt * a * (1 - e * e));
        double vt = h / r0, vr = -StrictMath.sqrt(Math.max(0, v0 * v0 - vt * vt));

        // Cores sit on the x axis about a centre of mass at the origin (core one at −5, core two
        // at 4). Their velocities split the relative (vr, vt) by mass, so total momentum starts at
        // zero.
        double[] c = {-r0 * M2 / mt, 0, 0, r0 * M1 / mt, 0, 0};
        double[] cv = {-vr * M2 / mt, -vt * M2 / mt, 0, vr * M1 / mt, vt * M1 / mt, 0};

        // Offsets 0 and 3 pick each core's slots in c and cv; particles n to 2n−1 belong to the
        // second core.
        disc(r, p, v, rad, 0, n, M1, inc1, node1, c, cv, 0);
        disc(r, p, v, rad, n, n, M2, inc2, node2, c, cv, 3);

        // The cap is 4600 steps (t = 36.8). cap fits the 184 periodic frames (steps 0 to 4575),
        // the final frame and one spare.
        int maxSteps = 4600;
        int cap = maxSteps / SNAP_EVERY + 2;
        double[] tt = new double[cap];
        float[][] sn = new float[cap][], cs = new float[cap][];
        int count = 0;
        double[] ap = new double[3 * total], ac = new double[6];
        // The first half-kick needs accelerations for the starting positions.
        accel(p, c, ap, total);
        coreAccel(c, cv, ac);
        boolean passed = false;
        double widest = 0, last = Double.MAX_VALUE;
        int step = 0;
        // step is declared outside the loop so printTime can read it after a break.
        for (; step < maxSteps; step++) {
            // The frame is recorded before the step, so its time step * DT matches the positions.
            if (shown > 0 && step % SNAP_EVERY == 0) {
                tt[count] = step * DT;
                sn[count] = snapshot(p, n, shown);
                cs[count] = toFloat(c);
                count++;
            }
            // Half-kick with the old accelerations, full drift, recompute, then half-kick with the
            // new ones. Particles feel only the two cores, never each other, so each step costs
            // time linear in 2n.
            for (int i = 0; i < 3 * total; i++) v[i] += 0.5 * DT * ap[i];
            for (int i = 0; i < 6; i++) cv[i] += 0.5 * DT * ac[i];
            for (int i = 0; i < 3 * total; i++) p[i] += DT * v[i];
            for (int i = 0; i < 6; i++) c[i] += DT * cv[i];
            accel(p, c, ap, total);
            coreAccel(c, cv, ac);
            for (int i = 0; i < 3 * total; i++) v[i] += 0.5 * DT * ap[i];
            for (int i = 0; i < 6; i++) cv[i] += 0.5 * DT * ac[i];

            // The print time is just past the widest separation after the first close passage.
            double sep = sep(c);
            // A passage counts once separation is under 2 and growing again, just after
            // pericentre. last starts at MAX_VALUE so the first step cannot trigger it.
            if (sep < 2.0 && sep > last) passed = true;
            last = sep;
            if (passed) {
                // After passage, widest tracks the peak, and the loop stops when separation falls
                // 0.03 below it. For example, with a peak of 6.40 it stops at the first value
                // under 6.37. step++ makes printTime count that finished step.
                if (sep > widest) widest = sep;
                else if (sep < widest - 0.03) { step++; break; }
            }
        }
        // Without a passage and turnaround inside the cap, printTime is 36.8.
        this.printTime = step * DT;
        if (shown > 0) { tt[count] = printTime; sn[count] = snapshot(p, n, shown); cs[count] = toFloat(c); count++; }
        // Trims to the recorded count; with shown == 0 all three arrays are empty.
        this.times = Arrays.copyOf(tt, count);
        this.snaps = Arrays.copyOf(sn, count);
        this.cores = Arrays.copyOf(cs, count);

        // shown must not exceed n, or rad[n + i] here and the reads in snapshot run past the
        // arrays.
        this.startRadius = new float[2 * shown];
        for (int i = 0; i < shown; i++) {
            startRadius[i] = rad[i];
            startRadius[shown + i] = rad[n + i];
        }
        // The print reads the positions at printTime exactly.
        this.print = new Print(p, c, n, bearing, mirror);
    }

    /**
     * Radii span 0.15 to 1.6. Each particle gets the circular speed of its own softened core,
     * moving counter-clockwise in the disc plane. The plane is then tilted by inc about x, turned
     * by node about z, and offset by the core's position and velocity.
     */
    private static void disc(SplittableRandom r, double[] p, double[] v, float[] rad,
            int from, int n, double mass, double inc, double node,
            double[] c, double[] cv, int ck) {
        double ci = StrictMath.cos(inc), si = StrictMath.sin(inc), cn = StrictMath.cos(node), sn = StrictMath.sin(node);
        for (int i = 0; i < n; i++) {
            // Raising the uniform draw to 0.85 pushes radii slightly outward: a draw of 0.5 gives
            // 0.5^0.85 ≈ 0.555, so rr ≈ 0.955.
            double rr = 0.15 + 1.4500000000000002 * StrictMath.pow(r.nextDouble(), 0.85);
            double th = 2 * Math.PI * r.nextDouble();
            // Uses the same softening as accel, so each star starts on a circular orbit about its
            // own core if the other core is ignored.
            double vc = StrictMath.sqrt(mass * rr * rr / StrictMath.pow(rr * rr + EPS * EPS, 1.5));
            double x = rr * StrictMath.cos(th), y = rr * StrictMath.sin(th), vx = -vc * StrictMath.sin(th), vy = vc * StrictMath.cos(th);
            double y1 = y * ci, z1 = y * si, vy1 = vy * ci, vz1 = vy * si;
            int o = (from + i) * 3;
            p[o] = x * cn - y1 * sn + c[ck]; p[o + 1] = x * sn + y1 * cn + c[ck + 1]; p[o + 2] = z1 + c[ck + 2];
            v[o] = vx * cn - vy1 * sn + cv[ck]; v[o + 1] = vx * sn + vy1 * cn + cv[ck + 1]; v[o + 2] = vz1 + cv[ck + 2];
            rad[from + i] = (float) rr;
        }
    }

    /**
     * Overwrites a with each particle's softened pull from the two cores only, using the current
     * core positions in c.
     */
    private static void accel(double[] p, double[] c, double[] a, int total) {
        double e2 = EPS * EPS;
        for (int i = 0; i < total; i++) {
            int o = i * 3;
            double ax = 0, ay = 0, az = 0;
            for (int k = 0; k < 2; k++) {
                double dx = c[k * 3] - p[o], dy = c[k * 3 + 1] - p[o + 1], dz = c[k * 3 + 2] - p[o + 2];
                double r2 = dx * dx + dy * dy + dz * dz + e2, inv = (k == 0 ? M1 : M2) / (r2 * StrictMath.sqrt(r2));
                ax += dx * inv; ay += dy * inv; az += dz * inv;
            }
            a[o] = ax; a[o + 1] = ay; a[o + 2] = az;
        }
    }

    /** The cores feel the softened two-body pull plus a friction term on their relative velocity. */
    private static void coreAccel(double[] c, double[] cv, double[] a) {
        // The gravity terms are equal and opposite once weighted by mass. The friction terms also
        // cancel in total momentum, since M1 times the first equals M2 times the second. Together
        // the friction slows the relative velocity at rate k: a2 − a1 = −k · dv.
        double dx = c[3] - c[0], dy = c[4] - c[1], dz = c[5] - c[2];
        double d2 = dx * dx + dy * dy + dz * dz;
        double r2 = d2 + EPS * EPS, f = 1.0 / (r2 * StrictMath.sqrt(r2));
        double mt = M1 + M2;
        // Dynamical friction, fading exponentially with separation.
        double k = 0.20 * StrictMath.exp(-StrictMath.sqrt(d2) / 1.2);
        double[] dv = {cv[3] - cv[0], cv[4] - cv[1], cv[5] - cv[2]}, d = {dx, dy, dz};
        for (int i = 0; i < 3; i++) {
            a[i] = M2 * f * d[i] + k * dv[i] * M2 / mt;
            a[3 + i] = -M1 * f * d[i] - k * dv[i] * M1 / mt;
        }
    }

    private static double sep(double[] c) {
        double dx = c[3] - c[0], dy = c[4] - c[1], dz = c[5] - c[2];
        return StrictMath.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Copies the first shown particles of each galaxy to floats, galaxy one's block first.
     */
    private static float[] snapshot(double[] p, int n, int shown) {
        float[] out = new float[6 * shown];
        for (int i = 0; i < shown; i++)
            for (int k = 0; k < 3; k++) {
                out[i * 3 + k] = (float) p[i * 3 + k];
                out[(shown + i) * 3 + k] = (float) p[(n + i) * 3 + k];
            }
        return out;
    }

    private static float[] toFloat(double[] d) {
        float[] f = new float[d.length];
        for (int i = 0; i < d.length; i++) f[i] = (float) d[i];
        return f;
    }

    /** Maps a position relative to the centre of mass into the unit disc, radially compressed and rotated by the bearing, plus its raw radius. */
    public static double[] land(double x, double y, double comX, double comY, double bearing, boolean mirror) {
        // Only x and y are used, so the print is a projection onto the xy plane; mirror flips y
        // before the angle is taken.
        double dx = x - comX, dy = (y - comY) * (mirror ? -1 : 1);
        double r = StrictMath.sqrt(dx * dx + dy * dy);
        // Radius is clamped at RMAX, so far points land on the rim; r = 6 maps to 0.5^0.7 ≈ 0.616.
        double rr = StrictMath.pow(Math.min(r, RMAX) / RMAX, COMPRESS);
        double a = StrictMath.atan2(dy, dx) + bearing;
        return new double[] {rr * StrictMath.cos(a), rr * StrictMath.sin(a), r};
    }

    /**
     * Assigned in the constructor. bearing and mirror copy entries 4 and 5.
     */
    public final double[] geometry;
    public final double bearing;
    public final boolean mirror;

    /** Per-galaxy density grids: stars inside RMAX are binned, normalised by particle count and Gaussian-blurred. */
    public static final class Print {
        /**
         * Row-major grids, indexed gy * GRID + gx.
         */
        public final float[] mw = new float[GRID * GRID], m31 = new float[GRID * GRID];
        public final double[] core1, core2;
        public final double comX, comY;

        Print(double[] p, double[] c, int n, double bearing, boolean mirror) {
            // The centre of mass comes from the two cores alone, in x and y.
            this.comX = (c[0] * M1 + c[3] * M2) / (M1 + M2);
            this.comY = (c[1] * M1 + c[4] * M2) / (M1 + M2);
            // Each binned star adds 6000 / n, so totals do not depend on n; with n = 5000 each
            // adds 1.2.
            double norm = 6000.0 / n;
            for (int g = 0; g < 2; g++) {
                float[] grid = (g == 0) ? mw : m31;
                for (int i = g * n; i < (g + 1) * n; i++) {
                    double[] l = land(p[i * 3], p[i * 3 + 1], comX, comY, bearing, mirror);
                    // Dropping points beyond RMAX keeps the clamped ones from piling up on the
                    // rim.
                    if (l[2] >= RMAX) continue;
                    // Maps −1..1 to cells 0..400. A coordinate of exactly 1 gives 400 and is
                    // rejected by the bounds check, and 0 lands in cell 200.
                    int gx = (int) ((l[0] * 0.5 + 0.5) * GRID), gy = (int) ((l[1] * 0.5 + 0.5) * GRID);
                    if (gx >= 0 && gx < GRID && gy >= 0 && gy < GRID) grid[gy * GRID + gx] += norm;
                }
                blur(grid, 3.0);
            }
            // Cores are placed with the same mapping, so their unit-disc coordinates match the
            // grids.
            double[] a = land(c[0], c[1], comX, comY, bearing, mirror);
            double[] b = land(c[3], c[4], comX, comY, bearing, mirror);
            this.core1 = new double[] {a[0], a[1]};
            this.core2 = new double[] {b[0], b[1]};
        }

        /** Bilinear density at unit-square coordinates: 0 = mw, 1 = m31, anything else = both. */
        public double density(double u, double v, int which) {
            // The −0.5 puts samples at cell centres: u = 0 gives gx = 199.5, an equal mix of cells
            // 199 and 200. Neighbours off the grid add nothing, so values fade at the border.
            double gx = (u * 0.5 + 0.5) * GRID - 0.5, gy = (v * 0.5 + 0.5) * GRID - 0.5;
            int x0 = (int) StrictMath.floor(gx), y0 = (int) StrictMath.floor(gy);
            double fx = gx - x0, fy = gy - y0, s = 0;
            for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {
                int x = x0 + i, y = y0 + j;
                if (x < 0 || y < 0 || x >= GRID || y >= GRID) continue;
                double w = (i == 0 ? 1 - fx : fx) * (j == 0 ? 1 - fy : fy);
                int k = y * GRID + x;
                s += w * (which == 0 ? mw[k] : which == 1 ? m31[k] : mw[k] + m31[k]);
            }
            return s;
        }

        /**
         * A separable Gaussian: a horizontal pass into tmp, then a vertical pass back into g. σ =
         * 3 gives radius 9, so 19 taps normalised to sum 1. Cells past the border count as zero,
         * so density near the edge is lost.
         */
        private static void blur(float[] g, double sigma) {
            int r = (int) StrictMath.ceil(sigma * 3);
            double[] k = new double[2 * r + 1];
            double sum = 0;
            for (int i = -r; i <= r; i++) { k[i + r] = StrictMath.exp(-(i * i) / (2 * sigma * sigma)); sum += k[i + r]; }
            for (int i = 0; i < k.length; i++) k[i] /= sum;
            float[] tmp = new float[g.length];
            for (int y = 0; y < GRID; y++) for (int x = 0; x < GRID; x++) {
                double s = 0;
                for (int i = -r; i <= r; i++) { int xx = x + i; if (xx >= 0 && xx < GRID) s += g[y * GRID + xx] * k[i + r]; }
                tmp[y * GRID + x] = (float) s;
            }
            for (int y = 0; y < GRID; y++) for (int x = 0; x < GRID; x++) {
                double s = 0;
                for (int i = -r; i <= r; i++) { int yy = y + i; if (yy >= 0 && yy < GRID) s += tmp[yy * GRID + x] * k[i + r]; }
                g[y * GRID + x] = (float) s;
            }
        }
    }

    /**
     * Guards CACHE; an access-ordered LinkedHashMap changes its order even on lookup.
     */
    private static final Object LOCK = new Object();

    /** Access-ordered cache of the last four simulations, keyed by seed, n and shown. */
    private static final LinkedHashMap<Long, CompletableFuture<MergerSim>> CACHE =
            new LinkedHashMap<>(8, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, CompletableFuture<MergerSim>> eldest) {
                    return size() > 4;
                }
            };

    /** Runs the simulations off-thread on daemon threads. */
    private static final ExecutorService RUNNER = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "Doomsday merger simulation");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY + 1);
        return t;
    });

    public static CompletableFuture<MergerSim> async(int seed, int n, int shown) {
        // The key mixes all three parameters, so changing n or shown starts a separate run.
        long key = ((long) seed << 20) ^ ((long) n << 8) ^ shown;
        synchronized (LOCK) {
            // The lock makes the check-and-insert atomic; the supplier only schedules work, so the
            // lock is held briefly.
            return CACHE.computeIfAbsent(key,
                    k -> CompletableFuture.supplyAsync(() -> new MergerSim(seed, n, shown), RUNNER));
        }
    }

    public static MergerSim get(int seed, int n, int shown) {
        // Blocks the caller; a failure in the constructor comes back wrapped in a
        // CompletionException.
        return async(seed, n, shown).join();
    }

    /**
     * args[0] is the seed and args[1] the output path. n = 5000 and shown = 0, so no frames are
     * kept; summed density is mapped to five colour bands.
     */
    public static void main(String[] args) throws Exception {
        long t0 = System.nanoTime();
        MergerSim s = new MergerSim(Integer.parseInt(args[0]), 5000, 0);
        System.out.printf("sim %.2f s, print at t=%.2f%n", (System.nanoTime() - t0) / 1e9, s.printTime);
        var img = new BufferedImage(GRID, GRID, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < GRID; y++) for (int x = 0; x < GRID; x++) {
            double d = s.print.mw[y * GRID + x] + s.print.m31[y * GRID + x];
            int col = d > 8 ? 0xFFD78C : d > 1.5 ? 0xE6DCFF : d > 0.25 ? 0x9682DC : d > 0.05 ? 0x463778 : 0;
            // y is flipped so grid row 0 is the image's bottom row.
            img.setRGB(x, GRID - 1 - y, col);
        }
        ImageIO.write(img, "png", new File(args[1]));
    }
}
