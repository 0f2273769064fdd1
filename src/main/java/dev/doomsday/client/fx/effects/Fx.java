package dev.doomsday.client.fx.effects;

import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Geometry;
import dev.doomsday.client.render.Polyhedra;
import dev.doomsday.client.render.Tex;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shared effect shapes built on {@link Canvas} primitives.
 *
 * <p>Every randomised part is driven by a seeded {@link java.util.Random}, so the
 * same seed always produces the same shape.
 */
public final class Fx {

    private Fx() {}

    public static final int VIOLET = 0xB58CFF, STAR = 0xF4F1FF, CYAN = 0x8FE3FF;
    public static final int GOLD = 0xFFD27A, EMBER = 0xFF7A33, ROSE = 0xFF6FA8;

    // ground-plane axes
    private static final Vector3f GX = new Vector3f(1, 0, 0);
    private static final Vector3f GZ = new Vector3f(0, 0, 1);

    // -------- the centrepiece ------------------------------------------------------

    /**
     * The summoning sigil: a layered arcane circle on the ground plane around
     * {@code centre}. Composition: outer rings with a tick band, a dashed orbit
     * band, a star polygon and a counter-rotating inner polygon, a ring of seeded
     * rune glyphs, vertex circles, four diagonal rays, a seeded spirograph rosette
     * and a soft glow. {@code build} scales it up from the centre; {@code spin}
     * drives rotation; {@code rim} is the alpha.
     */
    public static void sigil(Canvas c, Vector3f centre, float radius, float spin,
                             float rim, int rgb, long seed, float build, int petals) {
        if (rim <= 0.003f || build <= 0f) return;
        float rr = radius * build;
        // Lifted slightly so the figure sits just above the ground plane.
        Vector3f p = new Vector3f(centre).add(0, 0.08f, 0);
        Vector3f u = GX, v = GZ;

        // containing rings + the outer tick band
        c.arc(p, rr, u, v, 0, (float) (Math.PI * 2), 96, rgb, rim, 2.2f, true);
        c.circle(p, rr * 0.94f, u, v, 96, rgb, rim * 0.7f, 1.2f);
        c.ticks(p, rr * 0.94f, u, v, 72, -rr * 0.035f, spin * 0.004f, rgb, rim * 0.6f, 1.0f);
        // a dashed inner orbit band between the glyph row and the star
        c.dashedCircle(p, rr * 0.82f, u, v, 24, 0.55f, -spin * 0.02f, Canvas.mix(rgb, 0xFFFFFF, 0.4f), rim * 0.8f, 1.6f);

        // the working figure: star polygon one way, inner polygon the other
        c.polygon(p, rr * 0.80f, u, v, petals, petals / 2, spin * 0.012f, rgb, rim * 0.85f, 1.6f, true);
        c.polygon(p, rr * 0.48f, u, v, petals, 1, -spin * 0.02f, rgb, rim * 0.6f, 1.2f, false);
        c.circle(p, rr * 0.48f, u, v, 64, rgb, rim * 0.5f, 1.0f);
        c.circle(p, rr * 0.16f, u, v, 32, 0xFFFFFF, rim * 0.8f, 1.6f);

        // one row of glyphs, turning against the star
        int outer = 16;
        for (int i = 0; i < outer; i++) {
            // Turns opposite to the star polygon, which advances with +spin.
            float a = spin * -0.008f + (float) (Math.PI * 2) * i / outer;
            Vector3f g = Canvas.onCircle(p, rr * 0.64f, u, v, a);
            // gu is tangent to the glyph circle and gv points outward, so each glyph keeps its
            // orientation along the ring.
            Vector3f gu = new Vector3f(Mth.cos(a + (float) (Math.PI / 2)), 0, Mth.sin(a + (float) (Math.PI / 2)));
            Vector3f gv = new Vector3f(Mth.cos(a), 0, Mth.sin(a));
            // Multiplying the seed by 31 and adding the slot gives each of the 16 glyphs its own
            // seed.
            c.glyph(g, rr * 0.07f, gu, gv, seed * 31 + i, rgb, rim * 0.75f, 1.2f);
        }

        // vertex jewels on the outer figure, rays out past the rim, rosette, glow
        for (int i = 0; i < petals; i++) {
            // Uses the same angle offset as the star polygon above, so the jewels stay on its
            // vertices while it turns.
            Vector3f q = Canvas.onCircle(p, rr * 0.80f, u, v, spin * 0.012f + (float) (Math.PI * 2) * i / petals);
            c.circle(q, rr * 0.045f, u, v, 16, 0xFFFFFF, rim * 0.8f, 1.2f);
        }
        for (int i = 0; i < 4; i++) {
            float a = (float) (Math.PI / 2) * i + (float) (Math.PI / 4);
            Vector3f a0 = Canvas.onCircle(p, rr * 0.20f, u, v, a);
            Vector3f a1 = Canvas.onCircle(p, rr * 1.18f, u, v, a);
            c.line(a0.x, a0.y, a0.z, a1.x, a1.y, a1.z, rgb, rim * 0.7f, rgb, 0, 1.2f);
        }
        // the spirograph rosette turning at the heart (seed picks the family)
        int[][] rosettes = {{5, 3}, {7, 3}, {8, 5}, {9, 4}, {7, 2}};
        // floorMod keeps the index non-negative for negative seeds, e.g. seed -1 picks {7, 2}.
        int[] ro = rosettes[(int) Math.floorMod(seed, (long) rosettes.length)];
        // For the {5, 3} family the petal radius is rr·0.084.
        float petal = rr * 0.42f / ro[0];
        // A further small lift puts the rosette above the other lines.
        Geometry.spirograph(c, new Vector3f(p).add(0, 0.01f, 0), petal, ro[0], ro[1],
                ro[1] * 0.8f, u, v, -spin * 0.01f, Canvas.mix(rgb, 0xFFFFFF, 0.25f), rim * 0.55f, 1.0f,
                build);
        // soft glow over the centre
        c.sprite(Tex.GLOW, new Vector3f(p).add(0, 0.2f, 0), rr * 0.5f, 0, rgb, rim * 0.25f);
    }

    // -------- bursts & shocks ------------------------------------------------------

    /**
     * Starburst: {@code count} needle rays out from {@code centre}.
     * {@code upward} biases the rays into a dome; otherwise they spread in all
     * directions. Each ray is a white-hot core plus a wide coloured wick.
     * Directions are fixed by {@code seed}.
     */
    public static void starburst(Canvas c, Vector3f centre, int count, float len, int rgb,
                                 float rim, long seed, boolean upward) {
        java.util.Random r = new java.util.Random(seed);
        for (int i = 0; i < count; i++) {
            // Arguments are evaluated left to right and both branches draw exactly one gaussian
            // for y, so a given seed yields the same x, z and length with or without upward.
            Vector3f d = new Vector3f((float) r.nextGaussian(),
                    upward ? (Math.abs((float) r.nextGaussian()) * 0.8f + 0.2f) : (float) r.nextGaussian(),
                    (float) r.nextGaussian()).normalize();
            // Each ray's length lies between 0.4 and 1.2 times len.
            float l = len * (0.4f + r.nextFloat() * 0.8f);
            Vector3f e = new Vector3f(centre).add(new Vector3f(d).mul(l));
            // The ray starts 15% of its length out, leaving the centre itself clear.
            Vector3f s = new Vector3f(centre).add(new Vector3f(d).mul(l * 0.15f));
            c.line(s.x, s.y, s.z, e.x, e.y, e.z, 0xFFFFFF, rim, rgb, 0, 2.2f); // hot core
            c.line(s.x, s.y, s.z, e.x, e.y, e.z, rgb, rim * 0.25f, rgb, 0, 6.0f); // coloured wick
        }
    }

    /**
     * A ground shockwave: a shaded band {@code thickness} wide just inside a
     * bright rim at {@code radius}, on the ground plane.
     */
    public static void shockwave(Canvas c, Vector3f centre, float radius, float thickness,
                                 int rgb, float rim) {
        if (rim <= 0.003f || radius <= 0) return;
        Vector3f p = new Vector3f(centre).add(0, 0.1f, 0);
        // Clamped so the band's inner edge never goes negative while radius is still smaller than
        // thickness.
        c.shockRing(p, Math.max(0, radius - thickness), radius, GX, GZ, 72,
                rgb, 0, rim * 0.6f);
        c.arc(p, radius, GX, GZ, 0, (float) (Math.PI * 2), 72, Canvas.mix(rgb, 0xFFFFFF, 0.5f), rim, 2.0f, false);
    }

    /**
     * A wireframe blast shell: a {@link Polyhedra#GEO1} cage rotated by
     * {@code rot} plus a soft halo, at radius {@code r}, faded by {@code rim}.
     */
    public static void blastShell(Canvas c, Vector3f centre, float r, int rgb, float rim, Quaternionf rot) {
        c.wire(Polyhedra.GEO1, centre, r, rot, rgb, rim * 0.5f, 1.2f, false);
        c.sprite(Tex.GLOW, centre, r * 1.4f, 0, rgb, rim * 0.35f);
    }

    // -------- ballistics: debris, pillars, trails ---------------------------------

    /**
     * Ground debris that arcs out ballistically from {@code origin} and lands on
     * the plane {@code groundY}. Each chunk is launched in a seeded direction after
     * a small seeded delay, spins while flying, and once it reaches the plane rests
     * there and fades out over 30 ticks. {@code age} runs in ticks. Solid chunks are
     * drawn as filled boxes with an ember outline, otherwise as wire boxes.
     */
    public static void debris(Canvas c, Vector3f origin, float groundY, int count, float age,
                              long seed, float speed, float size, int rgb, boolean solid, float rim) {
        java.util.Random r = new java.util.Random(seed);
        final float g = -0.045f; // blocks/tick²
        for (int i = 0; i < count; i++) {
            float ang = r.nextFloat() * (float) (Math.PI * 2);
            float elev = 0.25f + r.nextFloat() * 0.95f;
            float sp = speed * (0.35f + r.nextFloat());
            float vx = Mth.cos(ang) * Mth.cos(elev) * sp;
            float vz = Mth.sin(ang) * Mth.cos(elev) * sp;
            // Vertical speed is boosted by 1.2, giving taller arcs than the launch angle alone
            // would give; elevation ranges 0.25 to 1.2 rad.
            float vy = Mth.sin(elev) * sp * 1.2f;
            // Staggers launches by up to 3 ticks.
            float delay = r.nextFloat() * 3f;
            float t = age - delay;
            float sz = size * (0.4f + r.nextFloat() * 0.9f);
            float spinA = r.nextFloat() * 0.4f, spinB = r.nextFloat() * 0.4f;
            // Every random draw for this chunk happens above this skip, so the Random stays in
            // step and each chunk keeps the same direction, delay and size whatever the age.
            if (t <= 0) continue;
            // chunk height follows the ballistic arc until it crosses the landing plane
            float y = origin.y + vy * t + 0.5f * g * t * t;
            float landT = solveLand(vy, g, origin.y - groundY); // tick at which the chunk reaches the plane
            float fadeK = 1f;
            float tt = t;
            if (t > landT) {
                // landed: stay at the landing spot and fade out
                tt = landT;
                // Resting height is one size above the plane.
                y = groundY + sz; // rest on the ground
                // Fades linearly over 30 ticks after landing: 15 ticks in, the chunk is at half
                // alpha.
                fadeK = Math.max(0f, 1f - (t - landT) / 30f);
            }
            Vector3f p = new Vector3f(origin.x + vx * tt, y, origin.z + vz * tt);
            Quaternionf q = new Quaternionf().rotateXYZ(tt * spinA, tt * spinB, tt * 0.1f);
            float a = rim * fadeK;
            if (a <= 0.01f) continue;
            if (solid) {
                c.solidBox(p, sz, q, rgb, a);
                c.box(p, sz * 1.02f, sz * 1.02f, sz * 1.02f, q, 0xFF7A33, 0, a * 0.8f, 1.0f);
            } else {
                c.box(p, sz, sz, sz, q, rgb, a * 0.18f, a, 1.2f);
            }
        }
    }

    /** tick at which a projectile launched at {@code vy} lands {@code height} below its origin. */
    private static float solveLand(float vy, float g, float height) {
        // positive root of 0.5*g*t^2 + vy*t + height = 0
        float a = 0.5f * g, b = vy, cc = height;
        float disc = b * b - 4f * a * cc;
        // disc = vy² + 0.09·height goes negative only when the origin is below the plane and the
        // arc's apex never reaches it; 999 ticks then keeps the chunk airborne.
        if (disc < 0) return 999f;
        // a is negative, so this picks the later, positive root. For vy 0.5, g -0.045 and height
        // 0: disc = 0.25, t = (-0.5 - 0.5) / -0.045 ≈ 22.2 ticks.
        return (-b - Mth.sqrt(disc)) / (2f * a);
    }

    /**
     * A vertical column of light: a wide soft beam around a brighter core, with
     * shrinking, fading rings sliding up its lower part.
     */
    public static void pillar(Canvas c, Vector3f base, float height, float radius, int rgb,
                              float rim, float age) {
        if (rim <= 0.003f) return;
        Vector3f top = new Vector3f(base).add(0, height, 0);
        c.beam(base, top, radius * 2.2f, rgb, rim * 0.35f);
        c.beam(base, top, radius, Canvas.mix(rgb, 0xFFFFFF, 0.6f), rim * 0.8f);
        // a few rings climbing the column
        for (int i = 0; i < 4; i++) {
            // For non-negative age each ring cycles 0..1 every 25 ticks, and the four rings are a
            // quarter cycle apart; k drives height up to 60% of the column, radius from 2.5 to 1
            // times, and alpha down to 0.
            float k = ((age * 0.04f) + i * 0.25f) % 1f;
            Vector3f ring = new Vector3f(base).add(0, height * k * 0.6f, 0);
            c.circle(ring, radius * (2.5f - k * 1.5f), GX, GZ, 32, rgb, rim * (1f - k), 1.4f);
        }
    }

    /** A position as a function of time, sampled by {@link #trail}. */
    public interface Path { Vector3f at(float d); }

    /**
     * A wake trail: connected segments sampled backward along {@code path} from
     * {@code age} to {@code age - span}, fading and thinning with distance; the
     * newest segment also gets a white core.
     */
    public static void trail(Canvas c, Path path, float age, float span, int samples,
                             int rgb, float rim, float width) {
        Vector3f prev = path.at(age);
        for (int i = 1; i <= samples; i++) {
            float back = age - span * i / samples;
            // Sampling stops rather than asking the path for times before zero, so a young trail
            // is shorter than span.
            if (back < 0) break;
            Vector3f cur = path.at(back);
            // Alpha falls linearly along the trail: with 4 samples the first segment goes from 1
            // to 0.75.
            float k0 = 1f - (i - 1f) / samples, k1 = 1f - (float) i / samples;
            c.line(prev.x, prev.y, prev.z, cur.x, cur.y, cur.z,
                    rgb, rim * k0, rgb, rim * k1, width * (0.4f + 0.6f * k0));
            if (i == 1) c.line(prev.x, prev.y, prev.z, cur.x, cur.y, cur.z, 0xFFFFFF, rim, rgb,
                    rim * 0.5f, Math.max(1f, width * 0.5f));
            prev = cur;
        }
    }

    // -------- little shared math ---------------------------------------------------

    /** An XYZ rotation of {@code spin} times the given per-axis rates. */
    public static Quaternionf spin(float spin, float ax, float bx, float cx) {
        return new Quaternionf().rotateXYZ(spin * ax, spin * bx, spin * cx);
    }

    /** Point at {@code t} on a quadratic bezier. */
    public static Vector3f bezierAt(Vector3f a, Vector3f c, Vector3f b, float t) {
        float u = 1f - t;
        return new Vector3f(a).mul(u * u).add(new Vector3f(c).mul(2 * u * t)).add(new Vector3f(b).mul(t * t));
    }

    /**
     * A quadratic bezier drawn as a polyline whose alpha fades to half along the
     * curve, with {@code draw} 0..1 wiping the curve in.
     */
    public static void bezier(Canvas c, Vector3f a, Vector3f ctl, Vector3f b, int steps,
                              int rgb, float rim, float width, float draw) {
        Vector3f prev = a;
        // ceil rounds the visible part up to whole segments: draw 0.3 with 10 steps shows 3
        // segments.
        int shown = (int) Math.ceil(steps * Mth.clamp(draw, 0, 1));
        for (int i = 1; i <= shown; i++) {
            Vector3f p = bezierAt(a, ctl, b, i / (float) steps);
            // Each segment takes the alpha at its far end, so the last one is at half alpha.
            float k = 1f - 0.5f * i / steps;
            c.line(prev.x, prev.y, prev.z, p.x, p.y, p.z, rgb, rim * k, rgb, rim * k, width);
            prev = p;
        }
    }

    /**
     * Coronal loops around {@code centre}: {@code count} seeded arcs rising off
     * the sphere of {@code radius}, each a flickering polyline with a wide soft
     * pass and a glowing bead gliding along it. {@code rise} scales the loop height.
     */
    public static void coronalLoops(Canvas c, Vector3f centre, float radius, int count,
                                    float rise, float time, long seed, int rgb, float rim) {
        if (rise <= 0f || rim <= 0.003f) return;
        java.util.Random r = new java.util.Random(seed);
        for (int i = 0; i < count; i++) {
            Vector3f n = new Vector3f((float) r.nextGaussian(), (float) r.nextGaussian(),
                    (float) r.nextGaussian()).normalize();
            Vector3f[] b = Canvas.basis(n);
            float span = 0.18f + r.nextFloat() * 0.30f;
            float h = radius * (0.35f + r.nextFloat() * 1.20f) * rise;
            float rot = r.nextFloat() * (float) (Math.PI * 2);
            float flick = 0.55f + 0.45f * Mth.sin(time * (0.20f + r.nextFloat() * 0.30f) + i);
            Vector3f t = new Vector3f(b[0]).mul(Mth.cos(rot)).add(new Vector3f(b[1]).mul(Mth.sin(rot)));
            // The loop's feet sit at radius·cos(span) along n, half-width radius·sin(span) apart,
            // so they land on the sphere when t is a unit vector perpendicular to n.
            Vector3f mid = new Vector3f(centre).add(new Vector3f(n).mul(radius * Mth.cos(span)));
            float half = radius * Mth.sin(span);
            int col = Canvas.mix(rgb, 0xFFFFFF, r.nextFloat() * 0.4f);
            Vector3f prev = null;
            for (int k = 0; k <= 18; k++) {
                float s = (float) Math.PI * k / 18f;
                Vector3f p = new Vector3f(mid).add(new Vector3f(t).mul(half * Mth.cos(s)))
                        .add(new Vector3f(n).mul(h * Mth.sin(s)));
                if (prev != null) {
                    c.line(prev, p, col, rim * flick, 1.8f);
                    c.line(prev.x, prev.y, prev.z, p.x, p.y, p.z, col, rim * flick * 0.18f,
                            col, rim * flick * 0.18f, 5.0f);
                }
                prev = p;
            }
            // This draw sits at a fixed point in each loop's sequence of draws, so a loop's bead
            // phase, flicker rate and colour stay stable from frame to frame.
            float s = (float) Math.PI * ((time * 0.06f + r.nextFloat()) % 1f);
            Vector3f bead = new Vector3f(mid).add(new Vector3f(t).mul(half * Mth.cos(s)))
                    .add(new Vector3f(n).mul(h * Mth.sin(s)));
            c.sprite(Tex.GLOW, bead, radius * 0.18f, 0, 0xFFFFFF, rim * flick);
        }
    }

    /**
     * Shards bursting out of {@code origin}: each is launched along a seeded,
     * upward-biased direction, slows under exponential drag, sags under gravity
     * and spins as it flies. Computed from {@code age} alone, so no particle state
     * is needed.
     */
    public static void shards(Canvas c, Vector3f origin, int count, float age, float speed,
                              float size, long seed, int rgb, float rim) {
        java.util.Random r = new java.util.Random(seed);
        final float drag = 0.14f; // 1/tick — speed decays by e^(-drag*t)
        // Distance covered under drag is the integral of e^(-drag·t): at age 10, (1 - e^-1.4) /
        // 0.14 ≈ 5.38 speed units, never exceeding 1/drag ≈ 7.14.
        float travel = (1f - (float) Math.exp(-age * drag)) / drag;
        for (int i = 0; i < count; i++) {
            Vector3f d = new Vector3f((float) r.nextGaussian(),
                    (float) r.nextGaussian() * 0.7f + 0.35f, // biased upward
                    (float) r.nextGaussian()).normalize();
            float sp = speed * (0.45f + r.nextFloat());

            Vector3f p = new Vector3f(origin).add(new Vector3f(d).mul(sp * travel))
                    .add(0, -0.012f * age * age, 0); // gravity sag
            Quaternionf q = spin(age, 0.1f + r.nextFloat() * 0.3f, 0.1f + r.nextFloat() * 0.3f,
                    r.nextFloat() * 0.2f);
            float sz = size * (0.5f + r.nextFloat() * 0.8f);
            // Offsetting by i·7 gives each shard its own shape while keeping it fixed for the
            // seed.
            c.wire(Polyhedra.shard(seed + i * 7L), p, sz, q, rgb, rim, 1.2f, false);
            c.box(p, sz * 0.35f, sz * 0.35f, sz * 0.35f, q, rgb, rim * 0.25f, 0, 1.0f);
        }
    }

    /**
     * Slow-rotating ice cluster: four crystal boxes sharing one seeded tumble
     * around a wire shard, with a twinkling flare and a soft glow.
     */
    public static void iceCluster(Canvas c, Vector3f at, float size, float spin, long seed, float rim) {
        java.util.Random r = new java.util.Random(seed);
        Quaternionf base = spin(spin, 0.02f + r.nextFloat() * 0.03f, 0.03f + r.nextFloat() * 0.03f, 0.015f);
        // a main central crystal plus three smaller companions
        for (int k = 0; k < 4; k++) {
            // The rotations start from the shared tumble, so all four crystals turn together.
            Quaternionf q = new Quaternionf(base).rotateXYZ(r.nextFloat() * 3f, r.nextFloat() * 3f,
                    r.nextFloat() * 3f);
            // Each crystal is offset along its own rotated axis, so the four fan out from the
            // centre.
            Vector3f off = q.transform(new Vector3f(0, size * 0.25f, 0));
            float len = size * (k == 0 ? 0.75f : 0.45f + r.nextFloat() * 0.25f);

            int col = k == 0 ? 0xE6F6FF : 0xBFE2FF;
            c.box(new Vector3f(at).add(off), len * 0.32f, len, len * 0.32f, q, col, 0.28f * rim, 0.9f * rim, 1.1f);
        }
        c.wire(Polyhedra.shard(seed), at, size * 0.7f, base, 0xFFFFFF, 0.7f * rim, 1.0f, false);
        // seed % 13 is a per-seed twinkle phase between -12 and 12, negative for negative seeds.
        float tw = 0.55f + 0.45f * Mth.sin(spin * 0.3f + (seed % 13));
        c.sprite(Tex.FLARE, at, size * 1.6f, spin * 0.03f, 0xFFFFFF, 0.55f * tw * rim);
        c.sprite(Tex.GLOW, at, size * 2.6f, 0, 0xBFDFFF, 0.3f * rim);
    }

    /**
     * A marching-dash connector between two world points: {@code count} short
     * dashes scrolled toward {@code b} as {@code flow} advances.
     */
    public static void dashes(Canvas c, Vector3f a, Vector3f b, int count, float flow,
                              int rgb, float rim, float width) {
        for (int i = 0; i < count; i++) {
            // The double modulo maps negative flow into 0..1 as well, e.g. flow -0.25 gives an
            // offset of 0.75, so dashes keep moving smoothly in either direction.
            float t0 = (i + ((flow % 1f) + 1f) % 1f) / count;
            float t1 = t0 + 0.55f / count;
            // A dash that would run past b is dropped rather than clipped, so the last one
            // vanishes and reappears at a.
            if (t1 > 1f) continue;
            c.line(new Vector3f(a).lerp(b, t0), new Vector3f(a).lerp(b, t1), rgb, rim, width);
        }
    }

    /**
     * A star-field sphere: {@code count} glow sprites on a golden-angle lattice
     * at {@code radius} around {@code centre}, turning and twinkling as
     * {@code anim} advances, with seeded per-point radius and size jitter.
     */
    public static void pointShell(Canvas c, Vector3f centre, float radius, int count,
                                  float anim, float size, int rgb, float rim, long seed) {
        java.util.Random r = new java.util.Random(seed);
        // The golden angle, about 2.4 rad, so successive points never line up in columns.
        float golden = (float) Math.PI * (3f - Mth.sqrt(5f));
        for (int i = 0; i < count; i++) {
            // Heights are spaced evenly and offset half a step, avoiding the exact poles: for
            // count 4, y is 0.75, 0.25, -0.25, -0.75.
            float y = 1f - 2f * (i + 0.5f) / count;
            float ring = Mth.sqrt(1f - y * y);
            float a = golden * i + anim;
            float jitter = 1f + (r.nextFloat() - 0.5f) * 0.12f;
            Vector3f p = new Vector3f(Mth.cos(a) * ring, y, Mth.sin(a) * ring)
                    .mul(radius * jitter).add(centre);
            float tw = 0.6f + 0.4f * Mth.sin(anim * 9f + i);
            c.sprite(Tex.GLOW, p, size * (0.6f + r.nextFloat()), 0, rgb, rim * tw);
        }
    }

    /**
     * A targeting reticle: four corner brackets plus a small ring, with
     * {@code spin} rotating the brackets.
     */
    public static void reticle(Canvas c, Vector3f centre, float size, Vector3f u, Vector3f v,
                               float spin, int rgb, float rim) {
        for (int i = 0; i < 4; i++) {
            float a = spin + (float) (Math.PI / 2) * i + (float) (Math.PI / 4);
            Vector3f corner = Canvas.onCircle(centre, size, u, v, a);
            // Arms run 0.32 rad each way along the circle from the corner.
            Vector3f arm1 = Canvas.onCircle(centre, size, u, v, a - 0.32f);
            Vector3f arm2 = Canvas.onCircle(centre, size, u, v, a + 0.32f);
            c.line(corner, arm1, rgb, rim, 1.6f);
            c.line(corner, arm2, rgb, rim, 1.6f);
        }
        c.circle(centre, size * 0.18f, u, v, 12, rgb, rim * 0.8f, 1.2f);
    }

    // convenience: the camera-facing right/up basis
    public static Vector3f[] facing(Canvas c) {
        // Copies, so callers can modify the vectors without touching the canvas basis.
        return new Vector3f[]{new Vector3f(c.right), new Vector3f(c.up)};
    }

    /**
     * Returns a copy so callers cannot alter the shared ground axis.
     */
    public static Vector3f gx() { return new Vector3f(GX); }

    /**
     * Returns a copy so callers cannot alter the shared ground axis.
     */
    public static Vector3f gz() { return new Vector3f(GZ); }
}
