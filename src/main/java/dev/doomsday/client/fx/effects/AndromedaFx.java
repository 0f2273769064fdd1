package dev.doomsday.client.fx.effects;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.fx.Glitter;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.fx.Shake;
import dev.doomsday.client.fx.WorldFx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FxPacket;
import dev.doomsday.terra.shape.AndromedaCollision;

import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Andromeda strike. A galaxy grows in the sky and a star stream pours down onto the target;
 * on impact two spiral arms race outward from the core along a log spiral, spilling stars,
 * gas clouds and twinkling motes over the terrain. Pure rendering overlay.
 */
public class AndromedaFx extends StrikeFx {
    private static final int VIOLET = 0xC8B4FF, PINK = 0xFF6EB4, TEAL = 0x5FE0D0;
    private static final int GOLD = 0xFFE0A0, BLUE = 0xA8C8FF;
    private static final int[] GAS = {PINK, TEAL, VIOLET, 0x7A9CFF};

    private final Clouds clouds = new Clouds();
    private final float core = 90f * scale, reach = 900f * scale;
    /**
     * For a non-negative seed this gives 0 to 6.27 radians, about one full turn, so each strike
     * starts its arms at a different angle.
     */
    private final float offset = (seed % 628) / 100f;

    public AndromedaFx(FxPacket p) { super(p); }

    /**
     * The front moves 9 blocks per tick from the core. spill() and nebula() derive their timing
     * from the same rate, so change all three together.
     */
    @Override protected float blastFront(float s) { return core + s * 9f; }
    @Override public int life() { return impact() + 1600; }
    @Override protected int nightHold() { return 760; }

    /** Leading arm tip radius, blocks from target. */
    private float front(float s) { return Math.min(reach, core + Math.max(0, s) * 9f); }

    /** One arm's spine azimuth at radius r: a log spiral winding by the collision pitch. */
    private float spine(int arm, float r) {
        // Log spiral: the angle is ln(r / core) / tan(PITCH), which is 0 at r = core. Clamping r
        // to at least 1 keeps the log defined at the centre.
        float wind = (float) (Math.log(Math.max(1, r) / core) / Math.tan(AndromedaCollision.PITCH));
        // The two arms are half a turn (π) apart.
        return wind - offset + arm * ((float) Math.PI * 2f / 2f);
    }

    /** Disc apparent half-angle (degrees): grows over the approach, then shrinks after impact. */
    private float halfDeg(float age) {
        float s = age - impact();
        // Grows from 6° to 70° by 92% of the approach. The 1.6 power keeps the early growth slow.
        if (s < 0f) return 6f + 64f * (float) Math.pow(ramp(age, 0f, impact() * 0.92f), 1.6);
        return 70f - 38f * smooth(ramp(s, 200f, 1300f)); // settles at ~32°
    }

    /** Disc orientation blend over the approach. */
    private float face(float age) { return smooth(ramp(age, impact() * 0.35f, impact() * 0.85f)); }

    @Override public float[] tint(float age) {
        float s = age - impact();
        // Fades in over the last 60% of the approach and fades out between 600 and 1600 ticks
        // after impact.
        float k = ramp(age, impact() * 0.4f, impact()) * (1f - ramp(s, 600f, 1600f));
        float flash = s >= 0 ? 1f - ramp(s, 0f, 40f) : 0f; // impact dazzle washes the frame
        return new float[]{Mth.lerp(flash, 0.55f, 1f), Mth.lerp(flash, 0.45f, 0.96f),
                Mth.lerp(flash, 0.72f, 0.9f), Math.max(flash, 0.5f * k)};
    }

    @Override public void tick(int age) {
        int s = age - impact();
        // The rumble begins halfway through the approach and strengthens over its last 40%.
        if (s < 0 && age > impact() * 0.5f)
            Shake.rumble(0.006f + 0.03f * ramp(age, impact() * 0.6f, impact()));
        // tick() receives whole ticks, so these exact comparisons fire once each.
        if (s == 0) {
            ImpactFrames.hit(target, 1f, VIOLET, reach);
            Glitter.shell(target.add(0, 10, 0), core * 0.6f, 700, 2.4f, 1.4f, 120,
                    0xFFFFFF, VIOLET, GOLD, PINK);
            Glitter.vortex(target.add(0, 6, 0), core * 2.4f, 500, 0.3f, 2.2f, 1.2f, 110,
                    VIOLET, BLUE, PINK, 0xFFFFFF);
        }
        if (s == 50) ImpactFrames.hit(target, 0.82f, PINK, reach);
        // arm wake: glowing tufts shed along both spines at the leading tip
        if (s > 0 && s < 160) {
            Shake.rumble(0.06f * (1f - s / 160f) + 0.01f);
            // Fires every 4th tick for s = 4..156, which is 39 bursts per arm.
            if (s % 4 == 0) {
                for (int arm = 0; arm < 2; arm++) {
                    float r = front(s);
                    float a = spine(arm, r);
                    Glitter.fountain(new Vec3(target.x + Mth.cos(a) * r, target.y + 4,
                            target.z + Mth.sin(a) * r), 30, 1.4f, 0.9f, 1f, 70, 0xFFFFFF,
                            VIOLET, arm == 0 ? PINK : TEAL);
                }
            }
        }
    }

    @Override public void render(Canvas c, float age, float partial) {
        float s = age - impact();
        // Reaches 0 at s = 1600, matching life().
        float fade = 1f - ramp(s, 1300f, 1600f);
        float dist = Apparition.distance() * 0.9f;
        // sky: disc half-angle animates; the disc dims as it grows large
        float half = halfDeg(age);
        // Brightness drops to half as the disc grows from 18° to 60° across.
        Cosmos.skyGalaxy(c, sky, dist, half, 0.66f + age * 0.00015f, face(age),
                (0.75f + 0.25f * ramp(age, 0f, impact())) * (1f - 0.5f * ramp(half, 18f, 60f)) * fade);
        // galactic nucleus flares just before the crash
        if (s < 0) {
            float k = ramp(age, impact() * 0.45f, impact());
            Vector3f heart = new Vector3f(sky).mul(dist * 0.98f);
            c.sprite(Tex.GLOW, heart, dist * (0.04f + 0.08f * k), 0, 0xFFF0D8, 0.3f + 0.35f * k);
            c.sprite(Tex.FLARE, heart, dist * (0.02f + 0.07f * k * k), age * 0.002f,
                    0xFFFFFF, 0.4f + 0.4f * k);
        }
        // a star stream pours down out of the galaxy into the target
        if (age > impact() * 0.5f && s < 60f) stream(c, age, s);

        Vector3f g = rel(target);
        if (s < 0) { // ── APPROACH ──
            float k = ramp(age, impact() * 0.6f, impact());
            for (int arm = 0; arm < 2; arm++) // faint arm rails grow outward from the core
                armLine(c, arm, core, core + (reach - core) * 0.35f * k, VIOLET, 0.35f * k, 6f);
            c.sprite(Tex.GLOW, new Vector3f(g).add(0, 4, 0), core * (1f + k), 0,
                    VIOLET, 0.35f * k);
            WorldFx.bloom(1.2f + 0.6f * k);
            // Nothing after this point draws before impact.
            return;
        }
        float f = front(s);
        float live = 1f - ramp(s, 1100f, 1600f);
        float flash = 1f - ramp(s, 0f, 50f);
        // impact blaze + dome
        c.sprite(Tex.FLARE, new Vector3f(g).add(0, 10, 0), (200f + 700f * flash) * scale,
                s * 0.01f, 0xFFFFFF, flash);
        c.sprite(Tex.GLOW, new Vector3f(g).add(0, 10, 0), reach * 1.2f, 0, 0xE8DCFF, 0.35f * flash);
        dome(c, s, reach * 0.9f, 90f, VIOLET, 1f);

        // bright bulge over the impact point
        float bulge = ramp(s, 0, 20) * (0.25f + 0.75f * (1f - ramp(s, 60, 400))) * live;
        c.atmosphere(new Vector3f(g).add(0, 6, 0), core * (1.1f + 0.3f * flash), null,
                GOLD, 1.2f * bulge, 48);
        c.sprite(Tex.GLOW, new Vector3f(g).add(0, 14 * scale, 0), core * 2.2f, 0,
                GOLD, 0.45f * bulge);
        c.sprite(Tex.FLARE, new Vector3f(g).add(0, 18 * scale, 0), core * 1.4f, s * 0.004f,
                0xFFF4E0, 0.6f * bulge);
        // ── COLLISION: expanding front, its cloud wall and both arm lines ──
        float running = 1f - ramp(f, reach * 0.9f, reach);
        front(c, f, VIOLET, running, 7f);
        wall(clouds, f, 40f * scale, 0xB8A8E8, 0.4f * running, s);
        float settle = live * (0.2f + 0.8f * (1f - ramp(s, 140f, 520f)));
        for (int arm = 0; arm < 2; arm++) {
            armLine(c, arm, core, f, 0xF0E8FF, 0.8f * settle, 5f);      // starry cores
            armLine(c, arm, core, f, arm == 0 ? PINK : TEAL, 0.32f * settle, 14f); // dust
        }
        spill(c, s, live); // stars thrown out along the arms onto the ground
        nebula(c, s, f, live);
        motes(c, age, s, live);
        clouds.draw(c);
        WorldFx.bloom(1.25f + 1.4f * flash);
    }

    // ── Apparition blocks ────────────────────────────────────────────────────

    /** Star stream corkscrewing along a curve from the sky galaxy down to the target, with a gas sheath and beams. */
    private void stream(Canvas c, float age, float s) {
        float on = ramp(age, impact() * 0.5f, impact() * 0.72f) * (1f - ramp(s, 0f, 60f));
        if (on <= 0.01f) return;
        float dist = Apparition.distance() * 0.85f;
        Vector3f top = new Vector3f(sky).mul(dist);
        Vector3f bottom = rel(target.add(0, 4, 0));
        Vector3f ctl = new Vector3f(top).lerp(bottom, 0.55f).add(0, dist * 0.18f, 0);
        // Fixed seed: every frame regenerates the same particles. Each loop draws all of its
        // random values before any continue, so the sequence stays aligned from frame to frame.
        Random r = new Random(seed + 41L);
        int n = 1500;
        for (int i = 0; i < n; i++) { // stars corkscrew down the curve
            float q0 = r.nextFloat(), spin = r.nextFloat() * Mth.TWO_PI;
            float out = (float) Math.sqrt(r.nextFloat()), kind = r.nextFloat();
            float tw = r.nextFloat() * 6.0f, speed = 0.004f + 0.004f * r.nextFloat();
            // Wraps along the curve. At 0.004–0.008 per tick a star takes 125–250 ticks to travel
            // from top to bottom.
            float q = (q0 + age * speed) % 1f;
            Vector3f p = Fx.bezierAt(top, ctl, bottom, q);
            // Finite-difference tangent. Near q = 1 the clamp makes both points equal, and the
            // next check skips that star.
            Vector3f t = new Vector3f(Fx.bezierAt(top, ctl, bottom, Math.min(1f, q + 0.01f))).sub(p);
            if (t.lengthSquared() < 1e-6f) continue;
            t.normalize();
            Vector3f[] b = Canvas.basis(t);
            // the stream widens toward the ground
            float width = Mth.lerp(q * q, 30f, 160f) * scale * (0.5f + 1.5f * on);
            float a = spin + q * 14f + age * 0.03f; // the corkscrew
            p.add(new Vector3f(b[0]).mul(Mth.cos(a) * width * out))
                    .add(new Vector3f(b[1]).mul(Mth.sin(a) * width * out));
            float size = Math.max(1.2f, p.length() * 0.0035f) * (kind < 0.08f ? 3 : 1);
            // About 60% white, 22% blue, 13% gold and 5% pink.
            int col = kind < 0.6f ? 0xFFFFFF : kind < 0.82f ? BLUE : kind < 0.95f ? GOLD : PINK;
            float flick = 0.6f + 0.4f * Mth.sin(age * 0.4f + tw);
            c.sprite(Tex.FLARE, p, size, tw, col, on * flick);
        }
        // gas sheath around the stream
        for (int i = 0; i < 90; i++) {
            float q = (r.nextFloat() + age * 0.003f) % 1f;
            float a = r.nextFloat() * Mth.TWO_PI;
            int col = GAS[i % GAS.length];
            Vector3f p = Fx.bezierAt(top, ctl, bottom, q).add(Mth.cos(a) * 60f * scale,
                    (r.nextFloat() - 0.5f) * 40f * scale, Mth.sin(a) * 60f * scale);
            float size = Mth.lerp(q, 200f, 90f) * scale;
            // sin(πq) fades the sheath out at both ends of the curve.
            c.sprite(Tex.GLOW, p, size, 0, col, 0.13f * on * Mth.sin((float) Math.PI * q));
        }
        c.beam(top, bottom, 26f * scale * on, VIOLET, 0.14f * on);
        c.beam(top, bottom, 7f * scale * on, 0xFFFFFF, 0.25f * on);
        c.sprite(Tex.GLOW, bottom, core * 1.2f * on, 0, VIOLET, 0.45f * on);
    }

    /** Polyline along one arm spine r0→r1, 1.4 blocks above the ground. */
    private void armLine(Canvas c, int arm, float r0, float r1, int rgb, float alpha, float width) {
        // Needs r0 > 0, because the spacing below divides by r0.
        if (alpha <= 0.01f || r1 <= r0 + 1) return;
        int n = 120;
        Vector3f[] pts = new Vector3f[n];
        float[] alphas = new float[n];
        double[] xz = new double[n * 2];
        for (int i = 0; i < n; i++) {
            // Geometric spacing: i = 0 gives r0 and i = 119 gives r1. This puts more points near
            // the core, where the spiral bends fastest.
            float r = (float) (r0 * Math.pow(r1 / r0, (float) i / (n - 1))); // even in ln r
            float a = spine(arm, r);
            double x = target.x + Mth.cos(a) * r, z = target.z + Mth.sin(a) * r;
            pts[i] = rel(x, groundY(x, z, target.y) + 1.4, z);
            // brighter near the leading tip
            alphas[i] = (1f - 0.6f * (r - r0) / Math.max(1, reach - r0))
                    * (0.4f + 0.6f * (float) Math.exp(-(r1 - r) / (160f * scale)));
            xz[2 * i] = x;
            xz[2 * i + 1] = z;
        }
        fadeUnloaded(xz, alphas, n); // fade where the terrain isn't loaded
        c.lightLine(pts, n, width * 0.32f, rgb, alphas, alpha, false);
    }

    /** Stars thrown out along the arms: each arcs down onto the ground behind the front,
     *  then stays there twinkling. */
    private void spill(Canvas c, float s, float live) {
        Random r = new Random(seed + 43);
        for (int i = 0; i < 1600; i++) {
            int arm = i % 2;
            // The 0.8 power biases the landing radii slightly outward.
            float rr = core + (reach - core) * (float) Math.pow(r.nextFloat(), 0.8);
            float spread = (r.nextFloat() - 0.5f) * 0.45f; // radians of tangential scatter
            float peak = (30f + 140f * r.nextFloat()) * scale; // parabolic arc height
            float kind = r.nextFloat(), tw = r.nextFloat() * 6f;
            // land is the tick at which the front reaches rr. For example, rr = core + 450 gives
            // land = 50. The fall starts dur ticks earlier, so each star touches down as the front
            // passes.
            float land = (rr - core) / 9f, dur = 24f + 30f * r.nextFloat();
            // t <= 0 means the star has not been thrown yet.
            float t = (s - (land - dur)) / dur; // raw progress through its fall
            if (t <= 0) continue;
            int col = kind < 0.55f ? 0xFFFFFF : kind < 0.8f ? BLUE
                    : kind < 0.92f ? GOLD : arm == 0 ? PINK : TEAL;
            if (t < 1f) { // falling along the arm's own curve, dropped from above the core
                // The radius grows geometrically from core to rr, so the star follows its arm's
                // spine.
                float radius = core * (float) Math.pow(rr / core, t);
                float a = spine(arm, radius) + spread * t; // drifts sideways as it falls
                double x = target.x + Mth.cos(a) * radius, z = target.z + Mth.sin(a) * radius;
                double y = Mth.lerp(t, target.y + 20f * scale, groundY(x, z, target.y))
                        + peak * 4f * t * (1f - t); // parabolic arc
                c.sprite(Tex.FLARE, rel(x, y, z), (6f + 6f * (1f - t)) * scale, tw, col, 0.95f * live);
            } else { // settled: still where it fell, twinkling on the ground
                float a = spine(arm, rr) + spread;
                double x = target.x + Mth.cos(a) * rr, z = target.z + Mth.sin(a) * rr;
                float twinkle = 0.5f + 0.5f * Mth.sin(s * (0.1f + 0.2f * kind) + tw);
                // Shrinks over the 7 fall-durations after landing.
                float settle = 1f - ramp(t, 1f, 8f); // shrinks after touchdown
                c.sprite(Tex.FLARE, rel(x, groundY(x, z, target.y) + 1.5, z),
                        (3f + 9f * settle) * scale, tw, col, (0.2f + 0.35f * twinkle) * live);
            }
        }
    }

    /** Gas clouds born behind the front along both arms. */
    private void nebula(Canvas c, float s, float f, float live) {
        Random r = new Random(seed + 47);
        for (int i = 0; i < 260; i++) {
            int arm = i % 2;
            float rr = core * 1.3f + (reach - core * 1.3f) * r.nextFloat();
            float side = (r.nextFloat() - 0.5f) * 0.5f;  // tangential range
            float h = (8f + 40f * r.nextFloat()) * scale; // height above the terrain
            float size = (30f + 50f * r.nextFloat()) * scale;
            // The index stays within 0..3.
            int col = GAS[(int) (r.nextFloat() * GAS.length * 0.999f)];
            float roll = r.nextFloat() * 6.0f;
            if (rr > f) continue; // not yet born
            // Uses the same 9 blocks per tick as front().
            float since = s - (rr - core) / 9f; // ticks since the front passed
            // Swells over 60 ticks, then shrinks to 15% between 160 and 520 ticks.
            float grow = smooth(ramp(since, 0f, 60f)) * (1f - 0.85f * ramp(since, 160f, 520f));
            float a = spine(arm, rr) + side;
            double x = target.x + Mth.cos(a) * rr, z = target.z + Mth.sin(a) * rr;
            // rises above the local ground as it grows
            Vector3f p = rel(x, groundY(x, z, target.y) + h * (0.4f + 0.6f * grow), z);
            clouds.add(p, size * (0.4f + 0.6f * grow), roll + s * 0.002f,
                    Canvas.mix(col, 0x302040, 0.35f), 0.42f * grow * live);
            c.sprite(Tex.GLOW, p, size * 1.4f * (0.4f + 0.6f * grow), 0, col, 0.14f * grow * live);
        }
    }

    /** Twinkling star motes hanging above the ground inside the front. */
    private void motes(Canvas c, float age, float s, float live) {
        float on = ramp(s, 20f, 120f) * live;
        if (on <= 0.01f) return;
        Random r = new Random(seed + 53);
        for (int i = 0; i < 360; i++) {
            float a = r.nextFloat() * Mth.TWO_PI;
            // The sqrt spreads motes evenly over the disc's area instead of crowding the centre.
            float rr = reach * (float) Math.sqrt(r.nextFloat());
            float h = (6f + 70f * r.nextFloat()) * scale; // height above ground
            float tw = r.nextFloat() * 6.0f, kind = r.nextFloat();
            if (rr > front(s)) continue; // only inside the front
            double x = target.x + Mth.cos(a) * rr, z = target.z + Mth.sin(a) * rr;
            float twinkle = Mth.sin(age * (0.05f + 0.15f * kind) + tw);
            if (twinkle < 0) continue; // twinkling: some stars dark at any moment
            int col = kind < 0.6f ? 0xFFFFFF : kind < 0.85f ? BLUE : GOLD;
            c.sprite(Tex.FLARE, rel(x, groundY(x, z, target.y) + h + Mth.sin(age * 0.01f + tw) * 3f,
                    z), 4f * scale, tw, col, on * twinkle);
        }
    }
}
