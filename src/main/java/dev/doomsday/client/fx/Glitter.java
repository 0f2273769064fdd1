package dev.doomsday.client.fx;

import dev.doomsday.DoomConfig;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;

import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Small sparkles in the world: twinkling stars, soft motes and streaking sparks.
 *
 * <p>A bounded pool stored as parallel arrays, simulated each tick and drawn as camera-facing
 * sprites and lines through a {@link Canvas}.
 */
public final class Glitter {

    /** Kind of glitter determines the render. */
    public static final byte STAR = 0;

    public static final byte MOTE = 1;

    public static final byte SPARK = 2;

    /** Maximum number of live glitters; spawns beyond it are dropped. */
    private static final int MAX = 6000;

    /**
     * Slot i across all these arrays is one glitter, and live glitters are packed into [0, n). A
     * new field must be written in spawn and copied in the swap-remove in tick.
     */
    private static final double[] X = new double[MAX], Y = new double[MAX], Z = new double[MAX];
    private static final float[] VX = new float[MAX], VY = new float[MAX], VZ = new float[MAX];
    private static final float[] SIZE = new float[MAX], GRAV = new float[MAX], DRAG = new float[MAX];
    private static final float[] PHASE = new float[MAX];
    private static final int[] COLOR = new int[MAX];
    private static final short[] AGE = new short[MAX], LIFE = new short[MAX];
    private static final byte[] KIND = new byte[MAX];

    /**
     * This is unseeded, unlike FxInstance.rnd, so glitter differs from client to client.
     */
    private static final Random R = new Random();
    private static int n;

    private Glitter() {}

    /** Is there anything to render? */
    public static boolean isEmpty() {
        return n == 0;
    }

    /** Forget every glitter. */
    public static void clear() {
        // Old slot data is left in place. spawn overwrites every field before a slot is reused.
        n = 0;
    }

    /** Scales a spawn count by {@link DoomConfig#FX_DENSITY}, never below 1. */
    private static int scaled(int count) {
        return Math.max(1, Math.round(count * DoomConfig.FX_DENSITY.get().floatValue()));
    }

    /** Spawns a single glitter — the one primitive every effect composes from. */
    public static void spawn(byte kind, double x, double y, double z, double vx, double vy, double vz, float size,
            int color, int life, float gravity, float drag) {
        // When the pool is full, new glitters are dropped silently and existing ones are kept.
        if (n >= MAX) return;  // pool full: drop it
        int i = n++;
        X[i] = x;
        Y[i] = y;
        Z[i] = z;
        VX[i] = (float) vx;
        VY[i] = (float) vy;
        VZ[i] = (float) vz;
        SIZE[i] = size;
        COLOR[i] = color;
        AGE[i] = 0;
        // The floor of 2 matters because tick() increments age before comparing it, so every
        // glitter survives at least one tick.
        LIFE[i] = (short) Math.max(2, life);
        GRAV[i] = gravity;
        DRAG[i] = drag;
        // Each glitter gets a random phase, so stars spawned together twinkle out of step.
        PHASE[i] = R.nextFloat() * Mth.TWO_PI;
        KIND[i] = kind;
    }

    // ===== SIMULATION ==========

    /** Advances the simulation one tick: each glitter falls, drifts, and dies on schedule. */
    public static void tick() {
        int i = 0;
        while (i < n) {
            if (++AGE[i] >= LIFE[i]) {
                // Removal changes the order of the pool. The loop skips i++ so the moved glitter
                // is aged and moved in this same pass.
                int last = --n;  // swap-remove: move the last glitter into this slot
                X[i] = X[last];
                Y[i] = Y[last];
                Z[i] = Z[last];
                VX[i] = VX[last];
                VY[i] = VY[last];
                VZ[i] = VZ[last];
                SIZE[i] = SIZE[last];
                COLOR[i] = COLOR[last];
                AGE[i] = AGE[last];
                LIFE[i] = LIFE[last];
                GRAV[i] = GRAV[last];
                DRAG[i] = DRAG[last];
                PHASE[i] = PHASE[last];
                KIND[i] = KIND[last];
                continue;  // process the moved glitter at the same index
            }
            X[i] += VX[i];
            Y[i] += VY[i];
            Z[i] += VZ[i];
            VX[i] *= DRAG[i];
            // Drag applies before gravity. A negative gravity, as in trail and rise, makes
            // glitters drift upward.
            VY[i] = VY[i] * DRAG[i] - GRAV[i];
            VZ[i] *= DRAG[i];
            i++;
        }
    }

    /** Renders every glitter for a frame, interpolated between ticks at {@code partial}. */
    public static void render(Canvas c, Vec3 cam, float partial) {
        Vector3f p = new Vector3f();
        Vector3f tail = new Vector3f();
        for (int i = 0; i < n; i++) {

            float age = AGE[i] + partial;
            float t = age / LIFE[i];
            // Alpha fades in over the first 3 ticks and fades out quadratically. Example: at age
            // 15 of life 30 it is 1 × (1 − 0.25) = 0.75.
            float alpha = Math.min(1f, age / 3f) * (1f - t * t);
            if (alpha <= 0.01f) continue;

            // Position plus velocity × partial estimates where the glitter will be next tick.
            // Subtracting the camera keeps the float values small.
            p.set((float) (X[i] + VX[i] * partial - cam.x), (float) (Y[i] + VY[i] * partial - cam.y),
                    (float) (Z[i] + VZ[i] * partial - cam.z));

            // Fade glitters close to the camera so they don't fill the view.
            float d2 = p.lengthSquared();
            // A squared distance under 9 means the glitter is within 3 blocks. Alpha scales from 0
            // at 0.9 blocks to 1 at 3 blocks, so anything closer than 0.9 is hidden.
            if (d2 < 9f) {
                alpha *= Mth.clamp((Mth.sqrt(d2) - 0.9f) / 2.1f, 0f, 1f);
                if (alpha <= 0.01f) continue;
            }

            switch (KIND[i]) {
                case STAR -> {
                    // twinkling flare with a small white core
                    float tw = 0.55f + 0.45f * Mth.sin(age * 0.9f + PHASE[i]);
                    c.sprite(Tex.FLARE, p, SIZE[i] * (0.6f + 0.6f * tw), PHASE[i] + age * 0.04f, COLOR[i],
                            alpha * (0.45f + 0.55f * tw));
                    c.sprite(Tex.GLOW, p, SIZE[i] * 0.4f, 0f, 0xFFFFFF, alpha * 0.7f * tw);
                }
                case MOTE -> c.sprite(Tex.GLOW, p, SIZE[i], 0f, COLOR[i], alpha * 0.75f);
                default -> {  // SPARK: a tiny streak along its direction of travel
                    float len = 2.5f;
                    // The tail sits 2.5 ticks of travel behind the head, so faster sparks draw
                    // longer streaks.
                    tail.set(p.x - VX[i] * len, p.y - VY[i] * len, p.z - VZ[i] * len);
                    c.line(tail.x, tail.y, tail.z, p.x, p.y, p.z, COLOR[i], 0f, 0xFFFFFF, alpha, 1.6f + SIZE[i] * 2f);
                }
            }
        }
    }

    // =========== SPAWN HELPERS ============

    /** A random colour from the palette, or white when it is empty. */
    private static int pick(int[] colors) {
        return colors.length == 0 ? 0xFFFFFF : colors[R.nextInt(colors.length)];
    }

    /** Lifetime +- 30%, so bursts dissipate raggedly instead of winking out as one wave. */
    private static int vary(int life) {
        // Example: vary(40) gives between 28 and 51 ticks, because the cast truncates.
        return (int) (life * (0.7f + 0.6f * R.nextFloat()));
    }

    /**
     * Returns a random kind byte: stars with chance {@code stars}, sparks with chance {@code sparks},
     * motes for the rest.
     */
    private static byte mix(float stars, float sparks) {
        float x = R.nextFloat();
        // Example: mix(0.5f, 0.3f) gives 50% stars, 30% sparks and 20% motes.
        return x < stars ? STAR : (x < stars + sparks ? SPARK : MOTE);
    }

    /**
     * A burst of glitter for a hit, with an extra ring when the hit is strong.
     *
     * @param at the point of impact.
     * @param power 0..1; count, speed, size and lifetime scale with it.
     * @param tintRgb the main colour, mixed with white and a pale gold.
     */
    public static void impact(Vec3 at, float power, int tintRgb) {
        // This local n shadows the pool count, so assigning to it does not touch the pool. Power 0
        // gives 18 glitters and power 1 gives 168, before density scaling.
        int n = (int) (18f + 150f * power * power);
        Glitter.burst(at, n, 0.18f + 0.55f * power, 0.35f + 0.35f * power, 26 + (int) (power * 40f), tintRgb,
                0xFFFFFF, 0xFFF0C8);
        if (power > 0.6f)
            Glitter.ring(at, 1.5f, (int) (power * 40f), 0.35f + 0.5f * power, 0.4f, 30, tintRgb, 0xFFFFFF);
    }

    // =========== BUILT-IN SHAPES ============

    /** All directions. */
    public static void burst(Vec3 at, int n, float speed, float size, int life, int... colors) {
        // scaled() never returns less than 1, so even a density of 0 still spawns one glitter.
        n = scaled(n);
        for (int i = 0; i < n; i++) {
            // Squashing y by 0.8 and adding 0.3 tilts the burst upward.
            Vec3 d = new Vec3(R.nextGaussian(), R.nextGaussian() * 0.8 + 0.3, R.nextGaussian()).normalize();
            double v = speed * (0.25 + 0.75 * R.nextFloat());
            byte k = mix(0.5f, 0.3f);
            spawn(k, at.x, at.y, at.z, d.x * v, d.y * v, d.z * v, size * (0.6f + 0.8f * R.nextFloat()), pick(colors),
                    vary(life), k == SPARK ? 0.012f : 0.003f, k == SPARK ? 0.9f : 0.86f);
        }
    }

    /** Upward, a firework /  a chimney */
    public static void fountain(Vec3 at, int n, float up, float spread, float size, int life, int... colors) {
        n = scaled(n);
        for (int i = 0; i < n; i++) {
            double vy = up * (0.5 + 0.5 * R.nextFloat());
            byte k = mix(0.45f, 0.4f);
            spawn(k, at.x, at.y, at.z, R.nextGaussian() * spread, vy, R.nextGaussian() * spread,
                    size * (0.6f + 0.8f * R.nextFloat()), pick(colors), vary(life), 0.025f, 0.97f);
        }
    }

    /** Outward along a flat horizontal ring. */
    public static void ring(Vec3 at, float radius, int n, float speed, float size, int life, int... colors) {
        n = scaled(n);
        for (int i = 0; i < n; i++) {
            double a = R.nextDouble() * Math.PI * 2;
            double ca = Math.cos(a), sa = Math.sin(a);
            double v = speed * (0.7 + 0.3 * R.nextFloat());
            spawn(mix(0.6f, 0.2f), at.x + ca * radius, at.y + 0.2, at.z + sa * radius, ca * v,
                    0.02 + R.nextFloat() * 0.04, sa * v, size * (0.6f + 0.8f * R.nextFloat()), pick(colors),
                    vary(life),
                    0.002f, 0.9f);
        }
    }

    /** Along the segment {@code a} to {@code b}. */
    public static void trail(Vec3 a, Vec3 b, int n, float jitter, float size, int life, int... colors) {
        n = scaled(n);
        for (int i = 0; i < n; i++) {
            double t = R.nextDouble();
            spawn(mix(0.6f, 0.1f), Mth.lerp(t, a.x, b.x) + R.nextGaussian() * jitter,
                    Mth.lerp(t, a.y, b.y) + R.nextGaussian() * jitter,
                    Mth.lerp(t, a.z, b.z) + R.nextGaussian() * jitter, R.nextGaussian() * 0.012,
                    0.01 + R.nextFloat() * 0.015, R.nextGaussian() * 0.012, size * (0.6f + 0.8f * R.nextFloat()),
                    pick(colors), vary(life), -0.0008f, 0.96f);
        }
    }

    /** A slow drift upward, scattered over a disc at its base. */
    public static void rise(Vec3 at, float radius, int n, float size, int life, int... colors) {
        n = scaled(n);
        for (int i = 0; i < n; i++) {
            double a = R.nextDouble() * Math.PI * 2;
            // Taking the square root spreads points evenly over the disc's area. Without it they
            // would bunch at the centre.
            double r = radius * Math.sqrt(R.nextDouble());
            spawn(mix(0.55f, 0.0f), at.x + Math.cos(a) * r, at.y + 0.15, at.z + Math.sin(a) * r,
                    R.nextGaussian() * 0.008, 0.025 + R.nextFloat() * 0.035, R.nextGaussian() * 0.008,
                    size * (0.6f + 0.8f * R.nextFloat()),
                    pick(colors), vary(life), -0.0004f, 0.985f);
        }
    }

    /** On the surface of a sphere, moving outward. */
    public static void shell(Vec3 at, float radius, int n, float speed, float size, int life, int... colors) {
        n = scaled(n);
        for (int i = 0; i < n; i++) {
            // Normalised Gaussian vectors point evenly in all directions.
            Vec3 d = new Vec3(R.nextGaussian(), R.nextGaussian(), R.nextGaussian()).normalize();
            spawn(mix(0.65f, 0.0f), at.x + d.x * radius, at.y + d.y * radius, at.z + d.z * radius, d.x * speed,
                    d.y * speed, d.z * speed, size * (0.6f + 0.8f * R.nextFloat()), pick(colors), vary(life), 0f,
                    0.95f);
        }
    }

    /** Around a horizontal ring, moving inward and swirling around the centre. */
    public static void vortex(Vec3 at, float radius, int n, float inward, float swirl, float size, int life,
            int... colors) {
        n = scaled(n);
        for (int i = 0; i < n; i++) {
            double a = R.nextDouble() * Math.PI * 2;
            double ca = Math.cos(a), sa = Math.sin(a);
            double r = radius * (0.7 + 0.3 * R.nextDouble());
            // The velocity is −radial × inward plus tangent × swirl. With drag 1 and gravity 0, it
            // stays constant for the glitter's whole life.
            spawn(mix(0.5f, 0.3f), at.x + ca * r, at.y + R.nextGaussian() * 0.4, at.z + sa * r, -ca * inward - sa * swirl,
                    0, -sa * inward + ca * swirl, size * (0.6f + 0.8f * R.nextFloat()), pick(colors), vary(life), 0f, 1f);
        }
    }
}
