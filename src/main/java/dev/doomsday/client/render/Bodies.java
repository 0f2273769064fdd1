package dev.doomsday.client.render;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The astronomy: planets, rings, suns, black holes and galactic discs.
 *
 *  Everything here is built from the primitives in {@link Canvas} — spheres with lighting and
 *  atmosphere, rings, planes, billboards — with the texture and a few numbers the only per-body
 *  content. Scale is the caller's concern. */
public final class Bodies {

    /** The rings' inner and outer edge, as multiples of a planet's radius. */
    public static final float RING_INNER = 1.185f;
    /**
     * The edges scale with the planet. For radius 10, the rings run from 11.85 to 23.24.
     */
    public static final float RING_OUTER = 2.324f;

    private Bodies() {}

    // ── Planets ─────────────────────────────────────────────────────────

    /** A planet: its texture, atmosphere, ambient light, optional cloud and night layers, rings,
     *  axial tilt and tint. */
    public enum Planet {
        //                         tex          atmosphere  strength  ambient  clouds             night            rings  tilt     tint
        EARTH(Tex.EARTH, 0x6BA4FF, 1.15f, 0.018f, Tex.EARTH_CLOUDS, Tex.EARTH_NIGHT, false, 0.409f, 0xFFFFFF),
        /**
         * An atmosphere strength of 0 means no atmosphere shell is drawn, whatever the colour.
         */
        MOON(Tex.MOON, 0, 0f, 0.012f, null, null, false, 0.027f, 0xFFFFFF),
        JUPITER(Tex.JUPITER, 0xD8B890, 0.55f, 0.020f, null, null, false, 0.05f, 0xFFFFFF),
        MERCURY(Tex.MERCURY, 0, 0f, 0.012f, null, null, false, 0.0f, 0xFFFFFF),
        VENUS(Tex.VENUS, 0xFFE2A8, 0.7f, 0.020f, null, null, false, 0.05f, 0xFFFFFF),
        MARS(Tex.MARS, 0xE8A07A, 0.35f, 0.015f, null, null, false, 0.44f, 0xFFFFFF),
        SATURN(Tex.SATURN, 0xF4E2B4, 0.40f, 0.015f, null, null, true, 0.466f, 0xFFFFFF),
        URANUS(Tex.URANUS, 0x9FE6F0, 0.5f, 0.015f, null, null, false, 1.71f, 0xFFFFFF),
        NEPTUNE(Tex.NEPTUNE, 0x6E8CFF, 0.5f, 0.015f, null, null, false, 0.49f, 0xFFFFFF),
        IO(Tex.IO, 0, 0f, 0.015f, null, null, false, 0f, 0xFFFFFF),
        PLUTO(Tex.PLUTO, 0x8AB4FF, 0.35f, 0.020f, null, null, false, 2.1f, 0xFFFFFF),
        CHARON(Tex.CHARON, 0, 0f, 0.015f, null, null, false, 0f, 0xE8E4E0);

        public final ResourceLocation tex;
        public final int atmosphere;
        public final float atmStrength;
        /** Ambient light for the surface sphere. */
        public final float ambient;
        /** Cloud shell, for planets that have one. */
        @Nullable public final ResourceLocation clouds;
        /** Night-side lights layer, for planets that have one. */
        @Nullable public final ResourceLocation night;
        public final boolean rings;
        /** Axial tilt, in radians. */
        public final float tilt;
        public final int tint;

        Planet(ResourceLocation tex, int atm, float atmStrength, float ambient,
               @Nullable ResourceLocation clouds, @Nullable ResourceLocation night, boolean rings,
               float tilt, int tint) {
            this.tex = tex; this.atmosphere = atm; this.atmStrength = atmStrength;
            this.ambient = ambient; this.clouds = clouds; this.night = night;
            this.rings = rings; this.tilt = tilt; this.tint = tint;
        }
    }

    /** Draws a planet: the sphere, its night and cloud layers, atmosphere and rings, lit from
     *  {@code light}. Rings are drawn when the planet kind has them. */
    public static void planet(Canvas c, Planet kind, Vector3f centre, float radius,
                              Quaternionf orient, float spin, Vector3f light, float alpha, int detail) {
        planet(c, kind, centre, radius, orient, spin, light, alpha, detail, kind.rings);
    }

    /** As above, with {@code rings} choosing whether to draw rings regardless of the kind. */
    public static void planet(Canvas c, Planet kind, Vector3f centre, float radius,
                              Quaternionf orient, float spin, Vector3f light, float alpha, int detail,
                              boolean rings) {
        // The vertical segment count is half the detail, but never under 8. Detail 12 gives 8, and
        // 64 gives 32.
        int segV = Math.max(8, detail / 2);
        c.sphere(kind.tex, centre, radius, orient, light, kind.ambient, kind.tint, alpha, detail,
                segV, spin, 0, 0);
        if (kind.night != null) {
            // Layers sit just outside one another so each draws over the one below: night at
            // 1.0015, clouds at 1.008, atmospheres at 1.025 and 1.075 radii. For radius 100 that
            // is 100.15, 100.8, 102.5 and 107.5.
            c.sphere(kind.night, centre, radius * 1.0015f, orient, light, 0, 0xFFD9A8, alpha * 0.95f,
                    detail, segV, spin, 0, 3);
        }
        if (kind.clouds != null) {
            c.sphere(kind.clouds, centre, radius * 1.008f, orient, light, 0.01f, 0xFFFFFF,
                    alpha * 0.95f, detail, segV, spin + 0.0f, 0, 1);
        }
        if (kind.atmStrength > 0) {
            c.atmosphere(centre, radius * 1.025f, light, kind.atmosphere, kind.atmStrength * alpha,
                    Math.max(32, detail));
            // The outer shell is the same colour at 0.32 of the inner shell's strength. Both use
            // at least 32 segments.
            c.atmosphere(centre, radius * 1.075f, light, kind.atmosphere, kind.atmStrength * alpha * 0.32f,
                    Math.max(32, detail));
        }
        if (rings) {
            rings(c, centre, radius, orient, light, alpha, detail);
        }
    }

    /** The rings of a ringed planet, oriented by the same quaternion that turns the planet. */
    public static void rings(Canvas c, Vector3f centre, float radius, Quaternionf orient,
                             Vector3f light, float alpha, int detail) {
        // u and v are the planet's local x and z axes, so the rings lie in its equatorial plane.
        Vector3f u = orient.transform(new Vector3f(1, 0, 0));
        Vector3f v = orient.transform(new Vector3f(0, 0, 1));
        c.ringSystem(Tex.SATURN_RINGS, centre, radius, radius * RING_INNER, radius * RING_OUTER,
                u, v, light, Math.max(96, detail * 2), 6, alpha);
    }

    /** A planet's orientation in space: turned by {@code yaw}, then tilted by its axial tilt.
     *  Build it once per body so the planet and its rings turn together. */
    public static Quaternionf orient(Planet kind, float yaw) {
        // Applied to a vector, the Z tilt acts first and the Y turn after, so yaw swings the
        // tilted axis around the vertical.
        return new Quaternionf().rotateY(yaw).rotateZ(kind.tilt);
    }

    // ── Stars ───────────────────────────────────────────────────────────

    /** A star: surface, corona, glow and flare, unlit because it is the thing doing the
     *  lighting. */
    public static void star(Canvas c, ResourceLocation surface, Vector3f centre, float radius,
                            float spin, int tint, float alpha, int detail, float flare, float limb) {
        // A small fixed tilt on the spin axis.
        c.sphere(surface, centre, radius, new Quaternionf().rotateZ(0.12f), null, 1f, tint, alpha,
                detail, detail / 2, spin, limb, 0);
        // The outer glow and flare grow with distance.
        float near = glare(c, centre, radius);

        // Inner and outer corona, then two glows.
        c.sprite(Tex.CORONA, centre, radius * 2.6f, spin * 2.0f,
                Canvas.mix(tint, 0xFFFFFF, 0.3f), alpha * 0.9f);
        // The outer corona counter-rotates faster than the inner one and is offset in angle, so
        // the two never line up.
        c.sprite(Tex.CORONA, centre, radius * 3.6f, -spin * 3.1f + 1.3f, tint, alpha * 0.45f);
        // As the glare goes from 0.1 to 1, this glow's alpha goes from 0.46 to 1 times 0.55.
        c.sprite(Tex.GLOW, centre, radius * 5.0f, 0, tint, alpha * 0.55f * (0.4f + 0.6f * near));
        c.sprite(Tex.GLOW, centre, radius * 12.0f, 0, tint, alpha * 0.18f * near);
        if (flare > 0) {
            // The flare's size keeps growing with flare, but its alpha stops rising once flare
            // reaches 1.
            c.sprite(Tex.FLARE, centre, radius * 9.0f * flare, 0.12f, 0xFFF4E0,
                    alpha * 0.9f * Math.min(1f, flare) * near);
        }
    }

    /** The glare factor for a body of this radius seen from the eye: 0.1 close to the surface,
     *  rising with distance (in radii) up to 1. */
    public static float glare(Canvas c, Vector3f centre, float radius) {
        // Distance is measured in radii. The radius is floored at 0.001 so a zero radius does not
        // divide by zero.
        float d = c.eye.distance(centre) / Math.max(0.001f, radius);
        // At 1.3 radii or closer this clamps to 0.1; at 8.3 radii or more it is 1. At 5 radii it
        // is about 0.53.
        return Mth.clamp((d - 1.3f) / 7f, 0.1f, 1f);
    }

    /** The sun. */
    public static void sun(Canvas c, Vector3f centre, float radius, float spin, int tint,
                           float alpha, int detail, float flare) {
        star(c, Tex.SUN, centre, radius, spin, tint, alpha, detail, flare, 0.55f);
    }

    // ── Phenomena ───────────────────────────────────────────────────────

    /** A black hole: the turning accretion disc, a glow, the dark body itself, and a ring of light
     *  round its rim facing the eye. */
    public static void blackHole(Canvas c, Vector3f centre, float radius, Quaternionf diskTilt,
                                 float spin, float alpha) {
        // The disc lies in the plane perpendicular to the tilted axis.
        Vector3f n = diskTilt.transform(new Vector3f(0, 1, 0));
        // Spin is in whole turns: 1.0 is a full revolution of the disc.
        Quaternionf diskRot = new Quaternionf(diskTilt).rotateY(spin * 6.2831855f);
        Vector3f u = diskRot.transform(new Vector3f(1, 0, 0));
        Vector3f v = diskRot.transform(new Vector3f(0, 0, 1));

        // The disc, then a wider, fainter copy of it.
        float diskHalf = radius / 0.2f * 1.05f;
        c.plane(Tex.ACCRETION, centre, u, v, diskHalf, 0xFFFFFF, alpha);
        c.plane(Tex.ACCRETION, centre, u, v, diskHalf * 1.4f, 0xFF9A50, alpha * 0.25f);

        c.sprite(Tex.ACCRETION, centre, radius / 0.2f * 0.62f, spin * 3f, 0xFFE2C0, alpha * 0.85f);
        c.sprite(Tex.GLOW, centre, radius * 4.0f, 0, 0xFF8030, alpha * 0.35f);

        // The dark body, then the ring hugging its rim as seen from the eye; a second, fainter ring
        // unless the disc faces the eye almost directly.
        c.shadowSphere(centre, radius, 32);
        Vector3f toEye = new Vector3f(c.eye).sub(centre).normalize();
        // The arcs use a basis perpendicular to the eye direction, so they always ring the
        // silhouette.
        Vector3f[] b = Canvas.basis(toEye);
        c.arc(centre, radius * 1.07f, b[0], b[1], 0, 6.2831855f, 64, 0xFFF0D8, alpha * 0.9f, 1.6f, false);
        // A dot product of at least 0.95 means the disc is within about 18 degrees of facing the
        // eye.
        if (Math.abs(n.dot(toEye)) < 0.95f) {
            c.arc(centre, radius * 1.18f, b[0], b[1], 0, 6.2831855f, 64, 0xFFB070, alpha * 0.35f, 1.0f, false);
        }
    }

    /** A galactic disc. */
    public static void galaxy(Canvas c, Vector3f centre, float size, Quaternionf rot,
                              float spin, float alpha) {
        // Spin is in whole turns, as for the black hole's disc.
        Quaternionf r = new Quaternionf(rot).rotateY(spin * 6.2831855f);
        Vector3f u = r.transform(new Vector3f(1, 0, 0));
        Vector3f v = r.transform(new Vector3f(0, 0, 1));
        c.plane(Tex.GALAXY, centre, u, v, size, 0xFFFFFF, alpha);
        // Two faint copies offset above and below the plane, so the disc has some thickness.
        Vector3f n = r.transform(new Vector3f(0, 1, 0)).mul(size * 0.012f);
        c.plane(Tex.GALAXY, new Vector3f(centre).add(n), u, v, size * 0.96f, 0xB0B8FF, alpha * 0.25f);
        c.plane(Tex.GALAXY, new Vector3f(centre).sub(n), u, v, size * 0.96f, 0xB0B8FF, alpha * 0.25f);
        // A bright nucleus.
        c.sprite(Tex.GLOW, centre, size * 0.22f, 0, 0xFFE8C0, alpha * 0.6f);
    }

    /** A field of distant stars in a spherical shell, seeded so it is the same every time.
     *
     *  Directions are uniform over the sphere, and brightness is skewed hard so only a few stars
     *  are large and bright. */
    public static final class Starfield {

        private final float[] xyz;
        private final float[] size;
        private final int[] colour;
        private final float[] phase;
        private final boolean[] bright;

        public Starfield(long seed, int count, float inner, float outer) {
            // Every value comes from this one generator in a fixed order. Changing the draw order
            // changes the whole field for the same seed.
            Random r = new Random(seed);
            xyz = new float[count * 3];
            size = new float[count];
            colour = new int[count];
            phase = new float[count];
            bright = new boolean[count];

            int[] temps = { 0x9BB0FF, 0xAABFFF, 0xCAD7FF, 0xF8F7FF, 0xFFF4EA, 0xFFD2A1, 0xFFB46B };
            for (int i = 0; i < count; i++) {
                // A normalized Gaussian vector: a uniform direction on the sphere.
                Vector3f d = new Vector3f((float) r.nextGaussian(), (float) r.nextGaussian(),
                        (float) r.nextGaussian()).normalize();
                // Distance within the shell, biased toward the outer edge.
                float dist = inner + (outer - inner) * (float) Math.pow(r.nextFloat(), 0.6);
                xyz[i * 3] = d.x * dist; xyz[i * 3 + 1] = d.y * dist; xyz[i * 3 + 2] = d.z * dist;

                // The seventh power leaves most values near 0. Only draws above about 0.84 pass
                // 0.3, so roughly one star in six is bright.
                float mag = (float) Math.pow(r.nextFloat(), 7.0);          // a few carry the field
                // Scaled with distance so apparent size depends on magnitude alone.
                size[i] = (0.25f + mag * 2.2f) * dist * 0.004f;
                colour[i] = temps[r.nextInt(temps.length)];
                phase[i] = r.nextFloat() * 6.2831855f;
                bright[i] = mag > 0.3f;   // a few are drawn as flares
            }
        }

        /** Draws the field about {@code centre}, twinkling.
         *
         *  {@code velocity} may be null; when the viewer moves, each star also gets a streak
         *  trailing behind it against the direction of travel. */
        public void draw(Canvas c, Vector3f centre, float time, float alpha, Vector3f velocity) {
            float speed = velocity == null ? 0f : velocity.length();
            for (int i = 0; i < size.length; i++) {
                Vector3f p = new Vector3f(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2]).add(centre);
                // The twinkle scales brightness between 0.6 and 1, with each star offset by its
                // own phase.
                float tw = 0.8f + 0.2f * Mth.sin(time * 3.0f + phase[i]);

                c.sprite(bright[i] ? Tex.FLARE : Tex.GLOW, p,
                        size[i] * (bright[i] ? 2.4f : 1f), 0, colour[i], alpha * tw);

                // A null velocity gives speed 0, so it is never dereferenced here.
                if (speed > 0.01f) {
                    // A streak from the star back against the velocity, fading to nothing at its tail.
                    Vector3f tail = new Vector3f(p).sub(new Vector3f(velocity)
                            .mul(0.06f + size[i] * 4.0f));
                    c.line(p.x, p.y, p.z, tail.x, tail.y, tail.z, colour[i],
                            alpha * Math.min(1f, speed * 0.5f), colour[i], 0f, 1.2f);
                }
            }
        }
    }
}
