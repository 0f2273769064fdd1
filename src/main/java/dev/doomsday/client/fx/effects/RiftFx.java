/*
 * Client-side visual effect for a rift strike, built from an FxPacket. The constructor fixes a
 * horizontal strike direction, the fissure's half-length and a seeded set of phases and side
 * branches. meander, width and crack use those to turn a distance along the line into a terrain
 * point, so tick and render trace the same fissure. tick fires particles, flashes and shake at set
 * step offsets from impact(). render draws each frame: a descending column before impact, then
 * fronts, the fissure, branches, field arches, and cloud curtains that are queued in clouds and
 * drawn at the end.
 */
package dev.doomsday.client.fx.effects;

import dev.doomsday.client.fx.Glitter;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.fx.Shake;
import dev.doomsday.client.fx.Surface;
import dev.doomsday.client.fx.WorldFx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FxPacket;

import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A rift strike: a descending column, then a molten fissure that spreads along the strike direction with side
 * branches, arching field lines across it and curtains of dust and cloud along its length.
 */
public class RiftFx extends StrikeFx {

    private static final int LAVA = 0xFF6A3D;
    private static final int HOT = 0xFFC060;
    private static final int FIELD = 0x8AD8FF;

    /**
     * Collects the curtains queued during a render pass; they only appear once clouds.draw runs at
     * the end of render.
     */
    private final Clouds clouds = new Clouds();
    /**
     * Unit horizontal vector from source to target; (-dir.z, dir.x) is used throughout as the
     * sideways perpendicular.
     */
    private final Vec3 dir;
    /**
     * Distance from the centre to each tip of the fully grown fissure, 720 at scale 1.
     */
    private final float half;
    private final float uplift;
    /**
     * Phase offsets in [0, 6.28) taken from the seeded Random, so the same seed gives the same
     * wandering shape.
     */
    private final double p1, p2;
    // [ pos along the line, side (+1/-1), spread angle (rad), length ]
    private final double[][] branches;

    public RiftFx(FxPacket p) {
        super(p);
        Vec3 d = new Vec3(target.x - from.x, 0, target.z - from.z);
        // A squared length under 1e-4 (length under 0.01) falls back to +x rather than normalizing
        // a near-zero vector.
        dir = d.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : d.normalize();
        half = 720 * scale;
        uplift = 95 * scale;

        // Seeded separately from rnd, so the phases and branches depend only on seed.
        Random r = new Random(seed);
        p1 = r.nextDouble() * 6.28;
        p2 = r.nextDouble() * 6.28;
        branches = new double[10][];
        for (int i = 0; i < branches.length; i++) {
            // Position in ±0.85·half, side ±1, angle 24–64 degrees, length 110–290 times scale.
            branches[i] = new double[]{
                    (r.nextDouble() * 1.7 - 0.85) * half,
                    r.nextBoolean() ? 1 : -1,
                    Math.toRadians(24 + r.nextDouble() * 40),
                    (110 + r.nextDouble() * 180) * scale
            };
        }
    }

    // The gash wanders sideways: two sine waves of different period off the main line.
    private double meander(double t) {
        // The sideways offset stays within ±21·scale, the sum of the two amplitudes.
        return scale * (14 * Math.sin(t / 61.0 + p1) + 7 * Math.sin(t / 19.0 + p2));
    }

    // Half-width of the fissure: varies along its length and tapers smoothly over the outer quarter toward each tip.
    private double width(double t) {
        // x is 0 over the inner three quarters and reaches 1 at the tip. For example, with half
        // 720 and t 630, x is 0.5, taper is 0.5 and the width factor is 0.65.
        double x = Mth.clamp((Math.abs(t) - half * 0.75) / (half * 0.25), 0, 1);
        double taper = 1 - x * x * (3 - 2 * x);
        // The base half-width swings between 11 and 20 times scale, and the taper reduces it to
        // 30% at the tips.
        return scale * (11 + 9 * (0.5 + 0.5 * Math.sin(t / 37.0 + p2 * 2))) * (0.3 + 0.7 * taper);
    }

    // Point at distance t along the meandering spine, placed on the terrain and raised by `lift`.
    private Vec3 crack(double t, double lift) {
        double wob = meander(t);
        // The meander offset is applied along the perpendicular, so t stays the distance along
        // dir.
        double x = target.x + dir.x * t - dir.z * wob;
        double z = target.z + dir.z * t + dir.x * wob;
        return new Vec3(x, groundY(x, z, target.y) + lift, z);
    }

    /**
     * Fronts expand 14 units per step; the shockwave loop in render uses the same rate.
     */
    @Override protected float blastFront(float s) { return s * 14f; }
    @Override public int life() { return impact() + 420; }

    @Override
    public float[] tint(float age) {
        // Ramps up over the first 10 steps after impact and fades out between 200 and 420.
        float k = ramp(age, impact(), impact() + 10) * (1 - ramp(age, impact() + 200, impact() + 420));
        return new float[]{0.55f, 0.45f, 0.6f, 0.5f * k};
    }

    @Override
    public void tick(int age) {
        // s is negative before impact and 0 on the impact step.
        int s = age - impact();

        if (s == 0) {
            ImpactFrames.hit(target, 0.9f, FIELD, half);
            Glitter.fountain(target.add(0, 1, 0), 260, 1.8f, 0.8f, 1.0f, 70, LAVA, HOT, 0xFFFFFF);
        }

        // While the cut propagates, both tips throw sparks and the ground rumbles.
        if (s >= 0 && s * 8 < half + 16) {
            // The cut grows 8 per step and caps at half. With half 720, this block runs until s is
            // 91, so the tips keep sparking briefly after reaching full length.
            double reach = Math.min(half, s * 8.0);
            for (int side = -1; side <= 1; side += 2) {
                Vec3 tip = crack(side * reach, 1.0);
                Glitter.fountain(tip, 24, 1.4f, 0.5f, 0.9f, 40, LAVA, HOT, FIELD);
            }
            Shake.rumble(0.05f);
        }

        // Second impact flash.
        if (s == 30) ImpactFrames.hit(target, 0.6f, LAVA, half);

        // A weaker rumble lingers after the second flash.
        if (s > 30 && s < 130) Shake.rumble(0.03f);

        // Embers rising from random points along the seam.
        if (s > 40 && s < 380 && s % 3 == 0) {
            // Picks a point within ±0.9·half and sinks it 3 below the surface, so embers emerge
            // from inside the seam.
            Vec3 q = crack((rnd.nextDouble() * 2 - 1) * half * 0.9, -3);
            Glitter.fountain(q, 20, 1.2f, 0.3f, 0.8f, 40, LAVA, HOT);
        }
    }

    @Override
    public void render(Canvas c, float age, float partial) {
        float s = age - impact();

        // The last argument stays 1 before impact, where s is negative, and falls to 0 between
        // steps 120 and 260.
        apparition(c, age, 1.0f, 1.0f - ramp(s, 120, 260));

        Vector3f g = rel(target);

        // Before impact: a descending column from the sky.
        if (s < 0) {
            // k runs from 0 to 1 during the approach. The tip's height uses 1−k², so the column
            // falls faster as impact nears.
            float k = age / impact();
            Vec3 tipW = skyPoint(target, skyRange(1400) * (1 - k * k));
            Vector3f tip = rel(tipW);
            Vector3f tail = rel(skyPoint(tipW, 120));
            c.beam(tip, tail, 3.5f, FIELD, 0.9f);
            c.beam(tip, tail, 1.2f, 0xFFFFFF, 0.9f);
            c.sprite(Tex.GLOW, tip, 30, 0, HOT, 0.9f);
            c.sprite(Tex.FLARE, tip, 24, age * 0.2f, 0xFFFFFF, 1.0f);
            // the ground acknowledges the descent
            groundRing(c, target, 20 + 160 * (1 - k), 96, FIELD, 0.5f + 0.5f * k, 3, 0.4f, 0, 0);
            WorldFx.bloom(1.5f + k);
            // Returning here keeps every post-impact layer from drawing before touchdown.
            return;
        }

        // --- Touchdown shockwave: alternating hot and field-coloured fronts ------------------
        for (int i = 0; i < 4; i++) {
            // Four fronts start 7 steps apart. For example, i=1 at s=10 gives radius 42. Each
            // fades linearly and disappears at 1.3·half.
            float rr = (s - i * 7) * 14;
            if (rr <= 0 || rr >= half * 1.3f) continue;
            front(c, rr, i % 2 == 0 ? HOT : FIELD, 0.7f * (1 - rr / (half * 1.3f)), 4);
        }
        dome(c, s, 360 * scale, 40, FIELD, 0.8f);

        // Matches the reach computed in tick, so sparks sit at the drawn tips.
        double reach = Math.min(half, s * 8.0);
        // Full brightness until step 160, then down to 0.4 at step 420.
        float glow = 1 - 0.6f * ramp(s, 160, 420);

        // --- The main fissure: lava core and hot ribbon, following the terrain ---------------
        Vector3f[] crackPts = new Vector3f[241];
        // 241 samples span −reach to +reach; crackXz holds interleaved x,z pairs that fadeUnloaded
        // reads alongside the alphas.
        float[] crackAlpha = new float[241];
        double[] crackXz = new double[482];
        for (int i = -120; i <= 120; i++) {
            Vec3 w = crack(i / 120.0 * reach, 1.0);
            crackPts[i + 120] = rel(w);
            crackAlpha[i + 120] = 1;
            crackXz[(i + 120) * 2] = w.x;
            crackXz[(i + 120) * 2 + 1] = w.z;
        }
        fadeUnloaded(crackXz, crackAlpha, 241);
        // The wide lava line and the narrower hot ribbon share points and alphas, forming a core
        // inside a glow.
        c.lightLine(crackPts, 241, 5.0f * scale, LAVA, crackAlpha, glow, false);
        c.ribbon(crackPts, 241, 1.6f * scale, HOT, crackAlpha, glow, false);

        // --- Branching spurs, growing once the main crack has reached them -------------------
        double px = -dir.z, pz = dir.x;
        for (double[] b : branches) {
            // Branches appear only once the crack has passed their position.
            if (Math.abs(b[0]) > reach) continue;
            // The crack reaches |b[0]| at step |b[0]|/8, and the branch then extends over 20
            // steps. For example, b[0]=160 starts at step 20 and is full at step 40.
            float grow = (float) Mth.clamp((s - Math.abs(b[0]) / 8.0) / 20.0, 0, 1);
            // Branches start at the fissure's edge on their side rather than on its centreline.
            double off = b[1] * width(b[0]) + meander(b[0]);
            double ox = target.x + dir.x * b[0] + px * off;
            double oz = target.z + dir.z * b[0] + pz * off;
            // Rotates dir by b[2] toward the branch's side.
            double bx = dir.x * Math.cos(b[2]) + px * b[1] * Math.sin(b[2]);
            double bz = dir.z * Math.cos(b[2]) + pz * b[1] * Math.sin(b[2]);
            Vector3f[] pts = new Vector3f[15];
            float[] alphas = new float[15];
            double[] xz = new double[30];
            for (int j = 0; j <= 14; j++) {
                // Scaling by grow packs the 15 points toward the origin while the branch is still
                // growing.
                double f = grow * j / 14.0;
                double wobble = 6.0f * scale * Math.sin(f * 9 + b[0]) * f;
                double x = ox + bx * b[3] * f + px * wobble;
                double z = oz + bz * b[3] * f + pz * wobble;
                pts[j] = rel(x, groundY(x, z, target.y) + 0.8, z);
                // Alpha falls from 1 to 0.125 at the far end.
                alphas[j] = 1 - j / 16.0f;
                xz[j * 2] = x;
                xz[j * 2 + 1] = z;
            }
            fadeUnloaded(xz, alphas, 15);
            c.lightLine(pts, 15, 1.5f * scale, LAVA, alphas, glow, false);
        }

        // --- Field arches across the fissure, with a pulse travelling along each -------------
        float field = ramp(s, 4, 20) * (1 - ramp(s, 200, 360));
        if (field > 0) {
            double depth = 26f * scale;
            double[] radii = {32f * scale, 55f * scale, 85f * scale};
            Vector3f[] arch = new Vector3f[41];
            float[] alphas = new float[41];
            for (int i = -8; i <= 8; i++) {
                // 17 stations spaced half·0.9/8 apart; stations beyond the current reach are
                // skipped.
                double t = i / 8.0 * half * 0.9;
                if (Math.abs(t) > reach) continue;
                double cx = target.x + dir.x * t - dir.z * meander(t);
                double cz = target.z + dir.z * t + dir.x * meander(t);
                for (int f = 0; f < radii.length; f++) {
                    double rr = radii[f];
                    // The arch is a circle of radius rr whose chord at height 0 is the feet. With
                    // rr 32 and depth 26, foot is about 31.4 and the peak is 2·rr−depth = 38. The
                    // clamp covers radii under depth/2.
                    double a0 = Math.asin(Mth.clamp((depth - rr) / rr, -1, 1));
                    double foot = rr * Math.cos(a0);
                    // An arch is skipped unless the ground under both feet is loaded.
                    if (!Surface.loaded(cx + dir.z * foot, cz - dir.x * foot)
                            || !Surface.loaded(cx - dir.z * foot, cz + dir.x * foot))
                        continue;
                    double gA = groundY(cx + dir.z * foot, cz - dir.x * foot, target.y);
                    double gB = groundY(cx - dir.z * foot, cz + dir.x * foot, target.y);
                    // The pulse position lies in [0,1) and advances 0.012 per step, about 83 steps
                    // per pass.
                    float phase = (float) ((s * 0.012 + i * 0.137 + f * 0.31) % 1.0);
                    for (int j = 0; j <= 40; j++) {
                        double a = a0 + (Math.PI - 2 * a0) * j / 40.0;
                        double u = rr * Math.cos(a);
                        double y = rr - depth + rr * Math.sin(a);
                        // The baseline blends the two foot heights: u=−foot gives gB and u=+foot
                        // gives gA, matching where each was sampled.
                        double base = Mth.lerp((u + foot) / (2 * foot), gB, gA);
                        arch[j] = rel(cx - dir.z * -u, base + y, cz + dir.x * -u);
                        float d = j / 40f - phase;
                        // Gaussian pulse over a 0.3 floor; at a distance of about 0.063 from the
                        // pulse, the bump falls to 1/e.
                        alphas[j] = 0.3f + 0.7f * (float) Math.exp(-(d * d) / 0.004);
                    }
                    // Larger arches get thinner lines.
                    c.lightLine(arch, 41, (0.9f - 0.15f * f) * scale, FIELD, alphas, field * 0.8f, false);
                }
            }
        }

        // --- Dust curtain along the fissure, then ridges of cloud on either side -------------
        float dust = ramp(s, 0, 10) * (1 - ramp(s, 260, 420));
        // The curtain runs tip to tip at ground level, and its height grows 0.6 per step from 60.
        Vec3 a = crack(-reach, 0), b = crack(reach, 0);
        clouds.curtain(rel(a), rel(b), 60 + s * 0.6f, 18 * scale, s, seed, 0x7A6050, 0.5f * dust);

        float ridge = ramp(s, 30, 50) * (1 - ramp(s, 200, 360));
        if (ridge > 0) {
            for (int side = -1; side <= 1; side += 2) {
                // At scale 1 the ridges sit 14+47.5 = 61.5 to each side.
                double off = side * (14f * scale + uplift * 0.5);
                // Ridge ends follow the straight line without meander, spanning ±0.9·half.
                Vec3 ra = target.add(dir.scale(-half * 0.9)).add(-dir.z * off, 0, dir.x * off);
                Vec3 rb = target.add(dir.scale(half * 0.9)).add(-dir.z * off, 0, dir.x * off);
                clouds.curtain(rel(ra.x, groundY(ra.x, ra.z, target.y), ra.z),
                        rel(rb.x, groundY(rb.x, rb.z, target.y), rb.z),
                        uplift * 0.8f, 24 * scale, s, seed + side, 0x8A7A68, 0.4f * ridge);
            }
        }
        clouds.draw(c);

        // Central glow, dimming along with the fissure.
        c.sprite(Tex.GLOW, g, 60 * scale, 0, LAVA, 0.6f * glow);
        // Bloom drops from 3 at impact to 1.5 after 40 steps.
        WorldFx.bloom(1.5f + 1.5f * (1 - ramp(s, 0, 40)));
    }
}
