package dev.doomsday.client.fx.effects;

import dev.doomsday.client.fx.Glitter;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.fx.Shake;
import dev.doomsday.client.fx.WorldFx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.core.MergerSim;
import dev.doomsday.network.FxPacket;

import java.util.concurrent.CompletableFuture;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Milkomeda strike. The client runs {@link MergerSim} itself, asynchronously, from the
 * packet's seed, and shows the two-galaxy merger falling toward the target: discs that give
 * way to stars on the way in, a crash just above the target, then the rest of the merger
 * playing out while its stars land on the ground around the crater, under a force dome and
 * blast front.
 */
public class MilkomedaFx extends StrikeFx {
    private static final int SHOWN = 1800;
    private static final int GOLD = 0xFFE2B0, PINK = 0xFF6EB4, MW = 0xFFF2E2, M31 = 0xDCE6FF;
    /** Height above the target at which the system crashes, before scaling. */
    private static final float FLING = 170f;

    private final CompletableFuture<MergerSim> sim;
    /** Merger orientation from the same seed: disc angles, in-plane rotation ({@code [4]}) and mirror flag ({@code [5]}). */
    private final double[] geom;
    /** World scales: landing reach, metres per sim length unit, and crash height. */
    private final float reach, unit, crashHeight;
    /** Basis for placing the merger: up along the sky direction, and two axes perpendicular to it. */
    private final Vector3f bx, by, up;
    /** Per star: the ground offset from the target where it lands, and the time after impact it lands at. */
    private float[] landXZ, landDue;
    /** Snapshot index of pericentre, or -1 until found. */
    private int peri = -1;

    public MilkomedaFx(FxPacket p) {
        super(p);
        // The seed is cast to int here and in geometry(), so the orientation matches the
        // simulation it was drawn from.
        this.sim = MergerSim.async((int) seed, 5000, SHOWN);
        this.geom = MergerSim.geometry((int) seed);
        // Fixed metres per sim length unit, independent of the seed.
        this.reach = 1000f * scale;
        this.unit = 115f * scale;
        // Crash this far above the target.
        this.crashHeight = FLING * scale;
        Vector3f n = new Vector3f(sky).normalize();
        // Gram-Schmidt: the x axis minus its component along up, then the z axis minus its
        // components along up and bx. This makes bx, by and up orthonormal, as long as the sky
        // direction is not along the x axis.
        Vector3f e = new Vector3f(1, 0, 0).sub(new Vector3f(n).mul(n.x)).normalize();
        Vector3f s = new Vector3f(0, 0, 1).sub(new Vector3f(n).mul(n.z)).sub(new Vector3f(e).mul(e.z)).normalize();
        this.bx = e;
        this.by = s;
        this.up = n;
    }

    /**
     * Matches the 'live' fade in aftermath(), which reaches zero at 1500 ticks after impact.
     */
    @Override public int life() { return impact() + 1500; }

    @Override protected int nightHold() { return 780; }

    /** Grows linearly with the time since impact. */
    @Override protected float blastFront(float s) { return 90f * scale + s * 10f; }

    @Override public float[] tint(float age) {
        float s = age - impact();
        float fadeIn  = ramp(age, impact() * 0.5f, impact());
        float fadeOut = 1f - ramp(s, 500f, 1400f);
        float flash   = s >= 0 ? 1f - ramp(s, 0, 40) : 0f;
        // Purple tint, whitened by the impact flash.
        float r = Mth.lerp(flash, 0.6f, 1.0f);
        float g = Mth.lerp(flash, 0.5f, 0.95f);
        float b = Mth.lerp(flash, 0.6f, 0.90f);
        // The impact flash peaks at 0.85 alpha; otherwise the tint stays at most 0.40.
        float a = Math.max(flash * 0.85f, 0.40f * fadeIn * fadeOut);
        return new float[] { r, g, b, a };
    }

    // ---------- phase + geometry ----------

    /** Snapshot index of minimum galaxy core separation, at least 1. */
    private int pericentre(MergerSim m) {
        // Cached after the first search; each cores row holds core one at [0..2] and core two at
        // [3..5].
        if (peri >= 0) return peri;
        float best = Float.MAX_VALUE;
        for (int k = 0; k < m.cores.length; k++) {
            float[] c = m.cores[k];
            float d2 = (c[3] - c[0]) * (c[3] - c[0])
                + (c[4] - c[1]) * (c[4] - c[1])
                + (c[5] - c[2]) * (c[5] - c[2]);
            if (d2 < best) { best = d2; peri = k; }
        }
        // Never 0, so approach() always has at least one snapshot pair (k, k+1) to interpolate.
        peri = Math.max(1, peri);
        return peri;
    }

    /** World position of the system's centre: descends to the crash height, then drops to just above the target after impact. */
    private Vec3 centre(float age) {
        float s = age - impact();
        double h;
        if (s < 0) {
            // Eased fall toward the crash height; the clamp keeps it from passing it.
            float k = Mth.clamp(age / impact(), 0, 1);
            // Smoothstep; the height weight blends it with k². At k = 0.5 the weight is 0.175 +
            // 0.1625 = 0.3375 of the way from 1900*scale to crashHeight.
            float eased = k * k * (3f - 2f * k);
            h = Mth.lerp(eased * 0.35f + k * k * 0.65f, 1900f * scale, crashHeight);
        } else {
            // After impact, drop to just above the target.
            float k = smooth(ramp(s, 0, 50));
            // By 50 ticks after impact this is 2 m above the target.
            h = crashHeight * (1f - k) + 2f;
        }
        return target.add(up.x * h, up.y * h, up.z * h);
    }

    /** User-space {@code (x,y,z)} to a world point, with the centre at {@code c} and scale {@code k}. */
    private Vector3f at(Vector3f c, double x, double y, double z, float k) {
        // The mirror flips y before rotating by geom[4]. dirOf() and MergerSim.land() get the same
        // angle and flag, so discs, stars and landings share one orientation. Depth is halved
        // along up.
        double yy = geom[5] > 0 ? -y : y, ca = Math.cos(geom[4]), sa = Math.sin(geom[4]);
        float u = (float) (x * ca - yy * sa) * unit * k;
        float v = (float) (x * sa + yy * ca) * unit * k;
        return new Vector3f(c).add(new Vector3f(bx).mul(u)).add(new Vector3f(by).mul(v))
            .sub(new Vector3f(up).mul((float) z * unit * k * 0.5f));
    }

    /** A user-space unit direction to a world-space unit direction (rotation only, no scale). */
    private Vector3f dirOf(double[] d) {
        double yy = geom[5] > 0 ? -d[1] : d[1], ca = Math.cos(geom[4]), sa = Math.sin(geom[4]);
        return new Vector3f(bx).mul((float) (d[0] * ca - yy * sa))
            .add(new Vector3f(by).mul((float) (d[0] * sa + yy * ca)))
            .sub(new Vector3f(up).mul((float) d[2])).normalize();
    }

    /** Where each star lands, from the final snapshot, and when it lands after impact; computed once. */
    private void landings(MergerSim m) {
        if (landXZ != null) return;
        float[] last = m.snaps[m.snaps.length - 1];
        // Snapshots hold x, y, z for 2*shown stars; the first shown belong to galaxy 0.
        int n = 2 * m.shown;
        landXZ = new float[n * 2];
        landDue = new float[n];
        for (int i = 0; i < n; i++) {
            double[] l = MergerSim.land(last[i * 3], last[i * 3 + 1], m.print.comX, m.print.comY, geom[4], geom[5] > 0);
            landXZ[i * 2] = (float) (l[0] * reach);
            landXZ[i * 2 + 1] = (float) (l[1] * reach);
            // Landing time is distance over 10 m per tick, the blast front's growth rate. A star
            // 500 m out lands at tick 50.
            landDue[i] = (float) (Math.sqrt(l[0] * l[0] + l[1] * l[1]) * reach / 10.0);
        }
    }

    /** A world point at a horizontal offset from the target, draped on the ground plus {@code lift}. */
    private Vector3f ground(double dx, double dz, double lift) {
        double x = target.x + dx, z = target.z + dz;
        return rel(x, groundY(x, z, target.y) + lift, z);
    }

    @Override public void tick(int age) {
        int s = age - impact();
        // A rumble building through the last part of the fall.
        if (s < 0 && age > impact() * 0.55f) {
            Shake.rumble(0.004f + 0.035f * ramp(age, impact() * 0.7f, impact()));
        }
        if (s == 0) {
            Vec3 crash = centre(age);
            ImpactFrames.hit(crash, 1.0f, 0xFFD2B4, reach);
            Glitter.shell(crash, 120f * scale, 900, 3.0f, 1.6f, 130, 0xFFFFFF, GOLD, PINK, M31);
            // A vortex of sparks at the target.
            Glitter.vortex(target.add(0, 6.0, 0), 260f * scale, 600, 0.25f, 2.4f, 1.3f, 120, MW, M31, PINK, 0xFFFFFF);
        }
        if (s == 45) {
            ImpactFrames.hit(target, 0.85f, PINK, reach);
            Glitter.ring(target.add(0, 2.0, 0), 60f * scale, 500, 2.6f, 1.4f, 110, 0xFFFFFF, GOLD, PINK);
        }
        // Fades from 0.05 to 0 over the first 200 ticks after impact.
        if (s > 0 && s < 200) Shake.rumble(0.05f * (1f - s / 200f));
    }

    @Override public void render(Canvas c, float age, float partial) {
        // Nothing is drawn until the simulation finishes, so join() returns without blocking.
        if (!sim.isDone()) return;
        MergerSim m = sim.join();
        float s = age - impact();
        if (s < 0) approach(c, age, m);
        else aftermath(c, age, s, m);
    }

    /**
     * Camera-relative position, pulled in to the sky range; the fourth value is the scale applied.
     */
    private float[] frame(Vec3 world) {
        Vector3f v = rel(world);
        float len = v.length(), max = skyRange(4000f);
        // Points beyond the sky range are pulled in. Sizes are multiplied by k too, so apparent
        // size is kept: 8000 m with a 4000 m range gives k = 0.5.
        float k = len > max ? max / len : 1f;
        return new float[] { v.x * k, v.y * k, v.z * k, k };
    }

    /** Before impact: the merger played up to pericentre, as discs that give way to stars. */
    private void approach(Canvas c, float age, MergerSim m) {
        int pk = pericentre(m);
        float kAge = Mth.clamp(age / impact(), 0, 1);
        // Maps the fall onto snapshots 0..pk. k stops at pk-1 so k+1 stays valid. At impact seg =
        // pk, k = pk-1 and f = 1, which is exactly the pericentre snapshot.
        float seg = pk * kAge;
        int k = Math.max(0, Math.min(pk - 1, (int) seg));
        float f = Mth.clamp(seg - k, 0, 1);
        float t = (float) (m.times[k] + (m.times[k + 1] - m.times[k]) * f);
        float[] fr = frame(centre(age));
        Vector3f cen = new Vector3f(fr[0], fr[1], fr[2]);
        float kk = fr[3]; // scale applied by frame()
        float[] a = m.snaps[k], b = m.snaps[k + 1];
        float[] core = new float[6];
        for (int i = 0; i < 6; i++) core[i] = Mth.lerp(f, m.cores[k][i], m.cores[k + 1][i]);

        // The ranges overlap: stars start at t = 6, and the discs are fully gone at t = 10.
        float photo = 1f - smooth(ramp(t, 7f, 10f)); // discs give way to stars as they tear
        float stars = smooth(ramp(t, 6f, 9f));
        float come = 0.6f + 0.4f * ramp(age, 0, impact() * 0.3f); // fades in over the start of the approach
        if (photo > 0.01f) {
            for (int g = 0; g < 2; g++) {
                double[][] ax = MergerSim.discAxes(geom[g], geom[2 + g]);
                float spin = t * (g == 0 ? 0.55f : 0.50f);
                Vector3f ex = dirOf(ax[0]), ey = dirOf(ax[1]);
                // Rotates the disc axes by the spin angle within their own plane; eu and ev stay
                // perpendicular.
                Vector3f eu = new Vector3f(ex).mul(Mth.cos(spin)).add(new Vector3f(ey).mul(Mth.sin(spin)));
                Vector3f ev = new Vector3f(ey).mul(Mth.cos(spin)).sub(new Vector3f(ex).mul(Mth.sin(spin)));
                Vector3f p = at(cen, core[g * 3], core[g * 3 + 1], core[g * 3 + 2], kk);
                c.plane(g == 0 ? Tex.MW_FACE : Tex.M31_FACE, p, eu, ev, 1.75f * unit * kk, 0xE8E2F0, 0.72f * photo * come);
                c.sprite(Tex.GLOW, p, 2.4f * unit * kk, 0, g == 0 ? 0xE8D8F0 : 0xD8E0FF, 0.10f * photo * come);
            }
        }

        if (stars > 0.01f) {
            int n = m.shown;
            for (int i = 0; i < 2 * n; i++) {
                float x = Mth.lerp(f, a[i * 3], b[i * 3]);
                float y = Mth.lerp(f, a[i * 3 + 1], b[i * 3 + 1]);
                float z = Mth.lerp(f, a[i * 3 + 2], b[i * 3 + 2]);
                int g = i < n ? 0 : 1;
                star(c, at(cen, x, y, z, kk), unit * kk, i, g, m.startRadius[i], x, y, z, core, t, stars * come, age);
            }
        }

        // The cores brighten toward the crash.
        float end = ramp(age, impact() * 0.7f, impact());
        for (int g = 0; g < 2; g++) {
            Vector3f p = at(cen, core[g * 3], core[g * 3 + 1], core[g * 3 + 2], kk);
            c.sprite(Tex.GLOW, p, unit * kk * (0.45f + 0.35f * end), 0, g == 0 ? GOLD : 0xEEE6FF,
                (0.25f + 0.30f * end) * come);
            c.sprite(Tex.FLARE, p, unit * kk * (0.18f + 0.25f * end), age * 0.002f, 0xFFFFFF,
                (0.35f + 0.40f * end) * come);
        }
        // A beam down to the target.
        if (end > 0.01f) {
            Vector3f g0 = rel(target.add(0, 2.0, 0));
            c.beam(cen, g0, unit * 0.15f * end, 0xFFD2B4, 0.2f * end);
        }
        WorldFx.bloom(1.2f + 0.6f * end);
    }

    /**
     * One star: a dot sized by its distance from its own core, with a pink glow when it nears the other core.
     */
    private void star(Canvas c, Vector3f p, float u, int i, int g, float r0, float x, float y, float z,
                      float[] core, float t, float alpha, float age) {
        // Stars that started within 0.45 of their core are drawn gold.
        int col = r0 < 0.45f ? GOLD : (g == 0 ? MW : M31);
        float ox = x - core[g * 3], oy = y - core[g * 3 + 1], oz = z - core[g * 3 + 2];
        // 0 within 0.5 of its own core, rising to 1 at 2.5.
        float out = Mth.clamp((Mth.sqrt(ox * ox + oy * oy + oz * oz) - 0.5f) / 2.0f, 0, 1);
        float tw = 0.75f + 0.25f * Mth.sin(age * 0.2f + i * 1.7f);
        c.sprite(Tex.FLARE, p, Math.max(1.6f, u * (0.06f + 0.06f * out)), i, col, alpha * tw * (0.45f + 0.55f * out));
        // Only every third star gets a halo, which bounds the sprite count.
        if (i % 3 == 0 && out > 0.25f) {
            c.sprite(Tex.GLOW, p, u * 0.7f, 0, g == 0 ? 0xD0B0F0 : 0xB0C0FF, 0.13f * alpha * out);
        }
        if (i % 5 == 0 && t > 9f) {
            int o = (1 - g) * 3;
            float dx = x - core[o], dy = y - core[o + 1], dz = z - core[o + 2];
            // Full pink within 0.6 of the other core, none beyond 2.0. Only every fifth star is
            // tested, and only after t = 9.
            float near = 1f - Mth.clamp((Mth.sqrt(dx * dx + dy * dy + dz * dz) - 0.6f) / 1.4f, 0, 1);
            if (near > 0.05f) {
                c.sprite(Tex.GLOW, p, u * 0.25f, 0, PINK, 0.3f * near * alpha);
            }
        }
    }

    /** The merger, run on through the crash until it settles, then the stars land and the cores rest in the crater. */
    private void aftermath(Canvas c, float age, float s, MergerSim m) {
        int pk = pericentre(m);
        int last = m.snaps.length - 1;
        // Plays the rest of the simulation over the first 170 ticks, fast at first;
        // clamped so it holds on the last snapshot.
        float da = last - pk, kk = Mth.clamp(s / 170f, 0, 1);
        // The exponent 0.7 front-loads playback. At s = 85, kk = 0.5 maps to about 62% of the
        // remaining snapshots.
        float seg = pk + da * (float) Math.pow(kk, 0.7);
        // Capped at last-1 so k+1 is valid. From s = 170 on, f = 1 and the final snapshot is held.
        int k = Math.min(last - 1, (int) seg);
        float f = Mth.clamp(seg - k, 0, 1);
        float t = (float) (m.times[k] + (m.times[k + 1] - m.times[k]) * f);
        Vector3f cen = rel(centre(age));
        float[] a = m.snaps[k], b = m.snaps[k + 1];
        float[] core = new float[6];
        for (int i = 0; i < 6; i++) core[i] = Mth.lerp(f, m.cores[k][i], m.cores[k + 1][i]);
        landings(m);
        int n = m.shown;
        // The landed stars and the cores fade out at the end of the effect's life.
        float live = 1f - ramp(s, 1300f, 1500f);
        for (int i = 0; i < 2 * n; i++) {
            float x = Mth.lerp(f, a[i * 3], b[i * 3]);
            float y = Mth.lerp(f, a[i * 3 + 1], b[i * 3 + 1]);
            float z = Mth.lerp(f, a[i * 3 + 2], b[i * 3 + 2]);
            int g = i < n ? 0 : 1;
            // Each star falls to its spot over a hashed duration, arriving at its due time.
            float due = landDue[i];
            // Multiplicative hash of the index; one byte of it gives a fall of 30 to 70 ticks.
            float dur = 30f + 40L * ((i * 2654435761L >>> 8) & 0xFF) / 255f;
            // The fall starts at due - dur. A star whose due is shorter than dur is already part
            // way down at impact: due 20, dur 50 gives w = 0.6 at s = 0.
            float w = Mth.clamp((s - (due - dur)) / dur, 0, 1);
            if (w < 1f) {
                // Scale 1 instead of the frame() factor: after impact the system is close enough
                // not to be pulled in.
                Vector3f air = at(cen, x, y, z, 1f);
                Vector3f land = ground(landXZ[i * 2], landXZ[i * 2 + 1], 1.2);
                Vector3f p = new Vector3f(air).lerp(land, easeIn(w));
                star(c, p, unit, i, g, m.startRadius[i], x, y, z, core, t, 0.25f + 0.75f * ramp(s, 10f, 50f), age);
            } else {
                float since = s - due; // landed: bright at first, embers after
                int col = m.startRadius[i] < 0.45f ? GOLD : (g == 0 ? MW : M31);
                // Dims from 0.9 to 0.15 between 20 and 600 ticks after landing.
                float fade = 0.15f + 0.75f * (1f - ramp(since, 20f, 600f));
                float tw = 0.6f + 0.4f * Mth.sin(s * 0.15f + i);
                c.sprite(Tex.FLARE, ground(landXZ[i * 2], landXZ[i * 2 + 1], 1.2),
                    (2.2f + 6.0f * (1f - ramp(since, 0, 30f))) * scale, i, col, fade * tw * live);
            }
        }
        // The two cores settle onto their landing spots.
        double[][] crs = {m.print.core1, m.print.core2};
        for (int g = 0; g < 2; g++) {
            double[] l = crs[g];
            // Arrival time scales with distance, as for the stars.
            float due = (float) (Math.sqrt(l[0] * l[0] + l[1] * l[1]) * reach / 10.0);
            // The max keeps the divisor at least 1. Cores arrive 20 ticks after a star at the same
            // distance would.
            float w = smooth(Mth.clamp(s / Math.max(1f, due + 20f), 0, 1));
            Vector3f air = at(cen, core[g * 3], core[g * 3 + 1], core[g * 3 + 2], 1f);
            Vector3f rest = ground(l[0] * reach, l[1] * reach, 4.0);
            Vector3f p = new Vector3f(air).lerp(rest, w);
            int col = g == 0 ? GOLD : 0xEEE6FF;
            float blaze = (0.3f + 0.7f * (1f - ramp(s, 60f, 420f))) * live;
            c.sprite(Tex.GLOW, p, 70f * scale, 0, col, 0.45f * blaze);
            c.sprite(Tex.FLARE, p, 34f * scale, s * 0.01f, 0xFFFFFF, 0.6f * blaze);
        }
        // The impact flash and the beams down to the target.
        float flash = 1f - ramp(s, 0, 45);
        c.sprite(Tex.FLARE, cen, (90f + 300f * flash) * scale, s * 0.01f, 0xFFFFFF, 1f * flash);
        c.sprite(Tex.GLOW, cen, 200f * scale, 0, 0xFFE8D8, 0.35f * flash);
        Vector3f g0 = rel(target.add(0, 2.0, 0));
        c.beam(cen, g0, (30f + 60f * flash) * scale, 0xFFD2B4, 0.5f * (1f - ramp(s, 10f, 70f)));
        c.beam(cen, g0, (10f + 20f * flash) * scale, 0xFFFFFF, 0.7f * (1f - ramp(s, 10f, 60f)));
        dome(c, s, reach * 0.95f, 95f, 0xFFD2B4, 1.0f);
        // The same growth as blastFront(), capped at reach. The front fades over its last 10% and
        // reaches the cap at s = 91*scale.
        float f2 = Math.min(reach, 90f * scale + s * 10f);
        front(c, f2, 0xFFF0E0, 1f - ramp(f2, reach * 0.9f, reach), 6f);
        WorldFx.bloom(1.25f + 1.4f * flash);
    }
}
