package dev.doomsday.client.film;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.doomsday.client.fx.effects.Fx;
import dev.doomsday.client.render.Bodies;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.DoomRenderTypes;
import dev.doomsday.client.render.Tex;
import dev.doomsday.client.render.model.MeshModel;
import dev.doomsday.client.render.model.ModelStyle;
import dev.doomsday.client.render.model.Models;

import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Astronomical scene composites. Each takes a world position and size; the remaining parameters (flare, collapse, tilt, activity...) are
 * plain inputs so a scene script can sweep them over time.
 */
public final class Cosmos {
    private Cosmos() {}

    // backdrop star fields
    private static final Quaternionf SKY = new Quaternionf().rotateX(-0.9f).rotateY(0.6f);
    private static final Bodies.Starfield STARS = new Bodies.Starfield(4711, 1600, 5000f, 12000f);
    private static final Bodies.Starfield DENSE = new Bodies.Starfield(1907, 2600, 2500f, 9000f);
    private static final Bodies.Starfield WARP = new Bodies.Starfield(4242, 900, 40f, 900f);

    /** Sky background: Milky Way dome + sparse point stars. */
    public static void sky(Canvas c, float s, float alpha) {
        c.skyDome(Tex.MILKY_WAY, 20000f, SKY, 0xFFFFFF, 0.85f * alpha);
        STARS.draw(c, new Vector3f(), s, 0.9f * alpha, null);
    }

    /** Galactic-centre view: a differently oriented Milky Way dome with denser point stars on top. */
    public static void coreSky(Canvas c, float s) {
        c.skyDome(Tex.MILKY_WAY, 20000f, new Quaternionf().rotateX(0.3f).rotateY(2.1f), 0xFFD8B0, 1.0f);
        DENSE.draw(c, new Vector3f(), s, 1.0f, null);
        STARS.draw(c, new Vector3f(), s, 0.9f, null);
    }

    /**
     * Draw a model oriented towards a forward vector with an "up" hint, lit as a star. The world light direction is pulled into the model's
     * local frame so a rotating model is still lit from the star, not the camera.
     */
    public static void model(String name, Vector3f pos, Vector3f forward, Vector3f up, float scale, Vector3f lightDirWorld, int keyColor, float keyBoost, float emission) {
        // An unknown model name draws nothing, without error.
        MeshModel m = Models.get(name);
        if (m == null) {
            return;
        }
        // forward is copied before normalizing, so the caller's vector is left unchanged. Local +Z
        // is turned towards it.
        Matrix4f w = new Matrix4f().translate(pos).rotateTowards(new Vector3f(forward).normalize(), up).scale(scale);
        // The inverse of the upper 3x3 (rotation and scale, translation dropped) carries the light
        // into model space. The normalize removes the 1/scale that the inverse introduces.
        Vector3f l = new Vector3f(new Matrix3f(w).invert().transform(new Vector3f(lightDirWorld))).normalize();
        Film3D.model(m, w, ModelStyle.star(l, keyColor, keyBoost, emission));
    }

    /** Draw a model at a world position with a quaternion orientation and a world-space light direction. */
    public static void model(String name, Vector3f pos, Quaternionf rotation, float scale, Vector3f lightDirWorld, int keyColor, float keyBoost, float emission) {
        MeshModel m = Models.get(name);
        if (m == null) {
            return;
        }
        Matrix4f w = new Matrix4f().translate(pos).rotate(rotation).scale(scale);
        Vector3f l = new Vector3f(new Matrix3f(w).invert().transform(new Vector3f(lightDirWorld))).normalize();
        Film3D.model(m, w, ModelStyle.star(l, keyColor, keyBoost, emission));
    }

    public static void model(String name, Matrix4f world, Vector3f lightDirWorld, int keyColor, float keyBoost, float emission) {
        MeshModel m = Models.get(name);
        if (m == null) {
            return;
        }
        Vector3f l = new Vector3f(new Matrix3f(world).invert().transform(new Vector3f(lightDirWorld))).normalize();
        Film3D.model(m, world, ModelStyle.star(l, keyColor, keyBoost, emission));
    }

    // ------- scenes -------

    /** The Sun: surface, coronal loops, corona and a distance-dependent glare glow. */
    public static void sun(Canvas c, Vector3f at, float r, float s, float flare) {
        Bodies.sun(c, at, r, s * 0.01f, 0xFFF0D8, 1.0f, 64, flare);
        Fx.coronalLoops(c, at, r, 14, 1.0f, s * 20f, 31, 0xFFB060, 0.7f); // halo loops (emission)
        float z = Bodies.glare(c, at, r); // glare factor
        // Corona alpha runs from 0.14 with no glare to 0.35 at full glare. The wide glow below
        // follows glare squared.
        c.sprite(Tex.CORONA, at, r * 4.5f, s * 0.05f, 0xFFC880, 0.35f * (0.4f + 0.6f * z));
        c.sprite(Tex.GLOW, at, r * 18f, 0, 0xFFE0B0, 0.25f * z * z);
    }

    /** Betelgeuse: red supergiant that shrinks and whitens as it collapses, surrounded by a mass-loss nebula. */
    public static void betelgeuse(Canvas c, Vector3f at, float r, float s, float collapse) {
        // At collapse 1 the radius is 0.65r. The glow and nebula below use this shrunken radius
        // too.
        float rr = r * (1f - 0.35f * collapse * collapse); // shrinks as it collapses
        int tint = Canvas.mix(0xFF7A4A, 0xFFFFFF, collapse); // whites out as it collapses
        Bodies.star(c, Tex.BETELGEUSE, at, rr, s * 0.004f, tint, 1.0f, 64, 0.6f + collapse * 2f, 0.8f);
        // surrounding mass-loss nebula (smoke shells)
        Random rnd = new Random(77);
        for (int i = 0; i < 26; i++) {
            Vector3f d = new Vector3f((float) rnd.nextGaussian(), (float) rnd.nextGaussian(), (float) rnd.nextGaussian()).normalize();
            // Each shell drifts outward and wraps back to the surface every 20 units of s. Alpha
            // (1 - k) reaches 0 just before the wrap, hiding the jump.
            float k = (s * 0.05f + rnd.nextFloat()) % 1f;
            Vector3f p = new Vector3f(d).mul(rr * (1.05f + k * 0.9f)).add(at);
            c.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, p, rr * (0.3f + k * 0.6f), i + s * 0.05f, 0xC04A28, 0.35f * (1f - k));
        }
        c.sprite(Tex.GLOW, at, rr * 6f, 0, 0xFF5030, 0.35f + 0.4f * collapse);
    }

    /** Black hole with a tilted disc, twin jets along its spin axis and an outer glow, all faded by alpha. */
    public static void blackHole(Canvas c, Vector3f at, float r, float s, float alpha) {
        Quaternionf spin = new Quaternionf().rotateX(1.25f).rotateZ(0.25f); // jet axis off the camera ray
        Bodies.blackHole(c, at, r, spin, s * 0.15f, alpha);
        // pulsing jets along the spin axis, identical on both sides
        Vector3f axis = spin.transform(new Vector3f(0, 1, 0));
        // Pulse swings between 0.2 and 1.0.
        float pulse = 0.6f + 0.4f * Mth.sin(s * 3f);
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            Vector3f tip = new Vector3f(axis).mul(sgn * r * 30f).add(at);
            c.beam(at, tip, r * 0.9f, 0x9A7AFF, 0.35f * pulse * alpha);
            c.beam(at, tip, r * 0.3f, 0xE0D8FF, 0.6f * pulse * alpha);
        }
        c.sprite(Tex.GLOW, at, r * 22f, 0, 0xFFB070, 0.20f * alpha); // outer glow
    }

    /** Magnetar: spinning neutron star with a dipole field around the whole star, polar jets and giant-flare bursts. */
    public static void magnetar(Canvas c, Vector3f at, float r, float s, float flare) {
        Quaternionf spin = new Quaternionf().rotateZ(0.35f).rotateY(s * 2.4f);
        c.sphere(Tex.NEUTRON_STAR, at, r, spin, null, 1f, 0xC8E8FF, 1.0f, 48, 24, s * 0.4f, 0.3f, 0);
        c.sprite(Tex.GLOW, at, r * 7f, 0, 0x8AD8FF, 0.8f + flare);
        c.sprite(Tex.FLARE, at, r * (5f + 30f * flare), s, 0xFFFFFF, 0.5f + flare);
        // global magnetic field: dipole loops through the WHOLE star (both hemispheres), not just the caps
        Vector3f axis = spin.transform(new Vector3f(0, 1, 0));
        for (int loop = 0; loop < 12; loop++) {
            float lon = (6.2831855f * loop / 12f) + s * 0.4f;
            Vector3f[] b = Canvas.basis(axis);
            Vector3f meridian = new Vector3f(b[0]).mul(Mth.cos(lon)).add(new Vector3f(b[1]).mul(Mth.sin(lon)));
            for (int span = 0; span < 2; span++) {
                // Two shells per longitude: apex 3.5r for the inner one and 6.7r for the outer.
                float apex = r * (3.5f + span * 3.2f);
                Vector3f prev = null;
                for (int i = 0; i <= 40; i++) {
                    // Polar angle runs from 0.25 to pi - 0.25 (about 2.89), staying clear of the
                    // poles, where rho falls to zero.
                    float lat = 0.25f + 2.6415927f * i / 40f; // dipole field line: radius = apex * sin^2(theta)
                    float rho = apex * Mth.sin(lat) * Mth.sin(lat);
                    // Polar coordinates in the plane of axis and meridian: radius rho, angle lat
                    // measured from the axis.
                    Vector3f p = new Vector3f(meridian).mul(rho * Mth.sin(lat)).add(new Vector3f(axis).mul(rho * Mth.cos(lat))).add(at);
                    // Segments are drawn only once the line is outside the star's surface; prev
                    // keeps moving, so hidden parts are skipped rather than bridged.
                    if (prev != null && rho > r * 1.05f) {
                        c.line(prev, p, span == 0 ? 0xA8E8FF : 0x7A9AFF, 0.45f + 0.4f * flare, 1.4f);
                    }
                    prev = p;
                }
            }
        }
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            Vector3f tip = new Vector3f(axis).mul(sgn * r * 60f).add(at);
            c.beam(at, tip, r * 0.8f, 0x8AD8FF, 0.5f);
            c.beam(at, tip, r * 0.25f, 0xFFFFFF, 0.8f);
        }
        if (flare > 0) { // crust-cracking giant-flare arcs
            // Fixed seed: the same 16 crack arcs appear every frame, and only their brightness
            // follows flare.
            Random rnd = new Random(1806);
            for (int i = 0; i < 16; i++) {
                Vector3f d1 = new Vector3f((float) rnd.nextGaussian(), (float) rnd.nextGaussian(), (float) rnd.nextGaussian()).normalize();
                Vector3f d2 = new Vector3f(d1).add((float) rnd.nextGaussian() * 0.4f, (float) rnd.nextGaussian() * 0.4f, (float) rnd.nextGaussian() * 0.4f).normalize();
                c.glowLine(new Vector3f(d1).mul(r * 1.01f).add(at), new Vector3f(d2).mul(r * 1.01f).add(at), 0xFFFFFF, flare, 2f);
            }
            c.sprite(Tex.CORONA, at, r * (8f + 50f * flare), s, 0xC8F0FF, flare * 0.8f);
        }
    }

    /** Jupiter + Io, with Io's volcanic vents and a flux tube from Io to each of Jupiter's poles, brightened by tubeGlow. */
    public static void jupiter(Canvas c, Vector3f jPos, float jR, Vector3f ioPos, float ioR, Vector3f light, float s, float tubeGlow) {
        Bodies.planet(c, Bodies.Planet.JUPITER, jPos, jR, new Quaternionf().rotateZ(0.05f), 0.30f + s * 0.004f, light, 1, 128);
        Bodies.planet(c, Bodies.Planet.IO, ioPos, ioR, new Quaternionf().rotateY(0.6f), 0.5f, light, 1, 64);
        Random rnd = new Random(5);
        for (int i = 0; i < 5; i++) { // Io's volcanic plume vents
            Vector3f d = new Vector3f((float) rnd.nextGaussian(), (float) rnd.nextGaussian(), (float) rnd.nextGaussian()).normalize();
            Vector3f top = new Vector3f(d).mul(ioR * 1.25f).add(ioPos);
            c.sprite(Tex.GLOW, top, ioR * 0.35f, 0, 0xC8B0FF, 0.4f);
        }
        // flux tubes from Io curving to Jupiter's north and south poles
        for (int dir = -1; dir <= 1; dir += 2) {
            // Poles are offset along world Y, not along Jupiter's own slightly tilted axis.
            Vector3f pole = new Vector3f(jPos).add(0, dir * jR * 0.92f, 0);
            // Midpoint pushed further towards the chosen pole so each tube bows out before
            // landing.
            Vector3f ctl = new Vector3f(ioPos).lerp(pole, 0.5f).add(0, dir * jR * 0.6f, 0);
            Fx.bezier(c, ioPos, ctl, pole, 40, 0xFFE070, 0.4f + 0.6f * tubeGlow, 2.5f + 3f * tubeGlow, 1);
            c.sprite(Tex.GLOW, pole, jR * 0.25f, 0, 0x9AD8FF, 0.6f + tubeGlow * 0.4f);
            for (int k = 0; k < 6; k++) { // charged particles streaming along the tube
                // Six particles spaced 1/6 apart along the curve, wrapping from pole back to Io.
                float q = (s * 0.8f + k / 6f) % 1f;
                c.sprite(Tex.GLOW, Fx.bezierAt(ioPos, ctl, pole, q), ioR * 0.25f, 0, 0xFFF0B0, tubeGlow);
            }
        }
    }

    /** Pluto and Charon. */
    public static void pluto(Canvas c, Vector3f centre, float plutoR, Vector3f charonPos, float charonR, Vector3f light, float s) {
        Quaternionf tilt = new Quaternionf().rotateX(-0.25f);
        Bodies.planet(c, Bodies.Planet.PLUTO, centre, plutoR, tilt, 0.62f + s * 0.002f, light, 1, 96);
        Bodies.planet(c, Bodies.Planet.CHARON, charonPos, charonR, new Quaternionf(), 0.5f, light, 1, 64);
    }

    /** Sirius A and its small white companion B. */
    public static void sirius(Canvas c, Vector3f aPos, float aR, Vector3f bPos, float bR, float s) {
        Bodies.star(c, Tex.SUN, aPos, aR, s * 0.01f, 0xBFD8FF, 1, 64, 2.5f, 0.4f);
        c.sprite(Tex.GLOW, aPos, aR * 16f, 0, 0xA8C8FF, 0.3f);
        c.sphere(Tex.SUN, bPos, bR, new Quaternionf(), null, 1f, 0xFFFFFF, 1f, 24, 12, 0, 0.2f, 0);
        c.sprite(Tex.GLOW, bPos, bR * 9f, 0, 0xFFFFFF, 0.9f);
        c.sprite(Tex.FLARE, bPos, bR * 14f, s * 0.2f, 0xE8F0FF, 0.8f);
    }

    /** Tabby's Star: an F-type star whose colour and glow dim with dim. */
    public static void tabby(Canvas c, Vector3f pos, float r, float s, float dim) {
        // At dim 1 the tint is scaled to 60% and the glow factor to 0.64 of its base.
        Bodies.star(c, Tex.STAR_F, pos, r, s * 0.01f, Canvas.scale(0xFFF4DC, 1f - dim * 0.4f), 1, 64, 1.6f * (1f - dim * 0.6f), 0.5f);
    }

    /** Pleiades: twinkling stars (screen-plane offsets x, y and a size weight per entry) over the reflection nebula. */
    public static void pleiades(Canvas c, Vector3f sector, float width, float s, float[][] sisters) {
        Vector3f[] b = {Canvas.X, Canvas.Y};
        // The nebula is pushed along world -z, whatever the camera faces, while its plane follows
        // the camera's right and up.
        c.plane(Tex.PLEIADES_NEBULA, new Vector3f(sector).add(0, 0, -width * 0.2f), new Vector3f(c.right), new Vector3f(c.up), width * 1.4f, 0x9AB8FF, 0.7f);
        for (int i = 0; i < sisters.length; i++) {
            // Each sisters row needs at least three values: x and y in units of width, then a size
            // weight.
            Vector3f p = new Vector3f(c.right).mul(sisters[i][0] * width).add(new Vector3f(c.up).mul(sisters[i][1] * width)).add(sector);
            float r = width * (0.05f + 0.06f * sisters[i][2]);
            // Twinkle ranges over 0.7..1.0, phase-shifted per star by its index.
            float tw = 0.85f + 0.15f * Mth.sin(s * 3f + i);
            c.sprite(Tex.GLOW, p, r * 3f, 0, 0xA8C8FF, 0.8f * tw);
            c.sprite(Tex.FLARE, p, r * 5f, 0.1f * i, 0xFFFFFF, 0.9f * tw);
        }
    }

    /**
     * Great Red Spot placement: the texture phase and latitude at which the spot sits on the planet.
     */
    public static final float GRS_U = 0.367f, GRS_LAT = -0.34557518f; // latitude ~-19.8 deg

    /**
     * Orientation that puts the Great Red Spot on the given direction, with the planet's pole tilted towards the up hint. Returns a
     * quaternion so spin can continue from it.
     */
    public static Quaternionf grs(Vector3f spotDir, Vector3f upHint) {
        Vector3f n = new Vector3f(spotDir).normalize();
        // Removes the part of upHint that lies along the spot direction, leaving a reference axis
        // perpendicular to it.
        Vector3f eastRef = new Vector3f(upHint).sub(new Vector3f(n).mul(upHint.dot(n)));
        // If upHint is parallel to spotDir nothing is left to normalize, so any perpendicular is
        // used instead.
        if (eastRef.lengthSquared() < 1e-6f) {
            eastRef = Canvas.perpendicular(n);
        }
        eastRef.normalize();
        // With GRS_LAT negative (sin about -0.339), the pole leans away from the spot direction.
        // Dot(n, pole) = sin(GRS_LAT), so n sits at that latitude.
        Vector3f pole = new Vector3f(eastRef).mul(Mth.cos(GRS_LAT)).add(new Vector3f(n).mul(Mth.sin(GRS_LAT)));
        // Perpendicular to pole. The spot direction equals f*cos(GRS_LAT) + pole*sin(GRS_LAT),
        // i.e. local (0, sin lat, cos lat) in this frame.
        Vector3f f = new Vector3f(n).mul(Mth.cos(GRS_LAT)).sub(new Vector3f(eastRef).mul(Mth.sin(GRS_LAT)));
        Vector3f r = new Vector3f(pole).cross(f).normalize();
        // JOML's nine-float constructor is column-major, so local X, Y and Z map to r, pole and f.
        // setFromNormalized needs all three columns unit length and orthogonal, which the steps
        // above guarantee.
        Matrix3f m = new Matrix3f(r.x, r.y, r.z, // columns: right, up(pole), forward
                pole.x, pole.y, pole.z, f.x, f.y, f.z);
        return new Quaternionf().setFromNormalized(m);
    }

    /** Jupiter with the Great Red Spot turned towards the camera and highlighted by swirling arcs; draw01 fades the highlight in. */
    public static void jovian(Canvas c, Vector3f pos, float r, Vector3f light, float s, float draw01) {
        Vector3f toward = new Vector3f(c.eye).sub(pos).normalize();
        // spot tilted a third of the way towards the screen's downward direction
        Vector3f down = new Vector3f(c.up).sub(new Vector3f(toward).mul(c.up.dot(toward))).normalize().negate();
        Vector3f spotDir = new Vector3f(toward).add(new Vector3f(down).mul(0.33f)).normalize();
        Bodies.planet(c, Bodies.Planet.JUPITER, pos, r, grs(spotDir, c.up), GRS_U, light, 1, 128);
        Vector3f spot = new Vector3f(spotDir).mul(r).add(pos);
        Vector3f along = new Vector3f(c.up).cross(spotDir).normalize(); // east-ish within the disk
        Vector3f perp = new Vector3f(spotDir).cross(along).normalize();
        c.sprite(Tex.GLOW, spot, r * 0.22f, 0, 0xE08A5A, 0.3f + 0.5f * draw01);
        for (int i = 0; i < 3; i++) { // shrinking rotating arcs ringing the spot
            // The arc shrinks from 0.13r to 0.05r and then jumps back. Its alpha (1 - phase) is 0
            // at the jump.
            float rr = r * (0.13f - 0.08f * ((s * 0.3f + i / 3f) % 1f));
            c.arc(spot, rr, along, perp, s * 1.4f + i * 2f, s * 1.4f + i * 2f + 4.2f, 40, 0xFFC090, 0.6f * (1 - (s * 0.3f + i / 3f) % 1f) * draw01, 1.4f, false);
        }
        Vector3f core = new Vector3f(spotDir).mul(r * 0.3f).add(spot);
        c.circle(core, r * 0.12f, along, perp, 64, 0xFFD8B0, 0.5f + 0.4f * draw01, 2f); // ring floating above the spot
        for (int i = 0; i < 20; i++) { // spiral from the spot up to the ring
            float q = i / 20f;
            float ang = s * 3f + q * 9f;
            // Offset radius tapers to zero, so the spiral closes onto the floating ring.
            Vector3f p = new Vector3f(spot).lerp(core, q).add(new Vector3f(along).mul(Mth.cos(ang) * r * 0.05f * (1 - q))).add(new Vector3f(perp).mul(Mth.sin(ang) * r * 0.05f * (1 - q)));
            c.sprite(Tex.GLOW, p, r * 0.05f, 0, 0xE0A080, 0.6f * draw01);
        }
    }

    public static void saturn(Canvas c, Vector3f pos, float r, Vector3f light, float s, float tilt) {
        // Rings are drawn by default.
        saturn(c, pos, r, light, s, tilt, true);
    }

    /** Saturn tilted by tilt (radians) about X; rings are drawn by the planet renderer when rings is set. */
    public static void saturn(Canvas c, Vector3f pos, float r, Vector3f light, float s, float tilt, boolean rings) {
        Quaternionf face = new Quaternionf().rotateX(tilt).rotateZ(0.12f);
        Bodies.planet(c, Bodies.Planet.SATURN, pos, r, face, 0.4f + s * 0.003f, light, 1, 128, rings);
    }

    /** Comet: rotating nucleus, coma, jets towards the light, straight ion tail along tail and a curved dust tail. */
    public static void comet(Canvas c, Vector3f nucleus, float r, Vector3f tail, Vector3f light, float s, float activity) {
        c.sphere(Tex.COMET_NUCLEUS, nucleus, r, new Quaternionf().rotateY(s * 0.2f).rotateZ(0.4f), light, 0.02f, 0xB8B0A8, 1, 32, 16, 0, 0, 0);
        Vector3f tailDir = new Vector3f(tail).normalize();
        c.sprite(Tex.GLOW, nucleus, r * 9f, 0, 0xBFEFFF, 0.55f * activity); // coma
        c.sprite(Tex.GLOW, nucleus, r * 22f, 0, 0x8FD0E8, 0.22f * activity); // outer coma
        for (int i = 0; i < 4; i++) { // jets streaming from the activity sites
            // Jets centre on the light direction with a time-varying wobble. The normalize makes
            // the result independent of light's length.
            Vector3f jd = new Vector3f(light).add((float) Math.sin(i * 2.1 + s) * 0.4f, (float) Math.cos(i * 1.7) * 0.4f, 0).normalize();
            c.beam(new Vector3f(nucleus).add(new Vector3f(jd).mul(r)), new Vector3f(nucleus).add(new Vector3f(jd).mul(r * 5f)), r * 0.4f, 0xE8F8FF, 0.35f * activity);
        }
        Vector3f ionEnd = new Vector3f(tailDir).mul(r * 220f).add(nucleus);
        c.beam(nucleus, ionEnd, r * 2.2f, 0x6AB8FF, 0.35f * activity);
        c.beam(nucleus, ionEnd, r * 0.7f, 0xC8E8FF, 0.5f * activity);
        Vector3f bend = Canvas.perpendicular(tailDir).mul(r * 40f); // the curved dust tail
        for (int i = 0; i < 40; i++) {
            float q = i / 40f;
            // The q squared bend leaves the nucleus along tailDir and curves off sideways further
            // out, reaching 40r at the far end.
            Vector3f p = new Vector3f(tailDir).mul(r * 160f * q).add(new Vector3f(bend).mul(q * q)).add(nucleus);
            c.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, p, r * (3f + 26f * q), i + s * 0.3f, 0xF4ECD8, 0.3f * activity * (1 - q));
        }
    }

    /**
     * WR 104: two stars orbiting in the screen plane with an outward dust spiral whose colour fades from hot inner to cool outer;
     * charge brightens the main star and the dust.
     */
    public static void wr104(Canvas c, Vector3f system, float r, float s, float charge) {
        Vector3f toward = new Vector3f(c.eye).sub(system).normalize();
        Vector3f[] b = Canvas.basis(toward);
        float th = s * 0.6f;
        Vector3f donor = new Vector3f(b[0]).mul(Mth.cos(th) * r * 0.5f).add(new Vector3f(b[1]).mul(Mth.sin(th) * r * 0.5f)).add(system);
        // Reflection of donor through system: 2 * system - donor.
        Vector3f comp = new Vector3f(system).mul(2f).sub(donor); // companion mirrored through the centre
        Bodies.star(c, Tex.SUN, donor, r * 0.3f, s * 0.01f, 0xD8E0FF, 1, 32, 1.6f + 3f * charge, 0.4f);
        Bodies.star(c, Tex.STAR_F, comp, r * 0.2f, s * 0.01f, 0xBFD0FF, 1, 24, 1f, 0.4f);
        for (int i = 0; i < 160; i++) { // the outward spiral: bright inside, faded outside
            float q = i / 160f;
            // 2.6 turns that start at the orbit angle th, so the spiral rotates with the pair.
            // Radius grows from 0.6r to nearly 9.6r.
            float ang = th + q * 6.2831855f * 2.6f;
            float a = r * (0.6f + 9f * q);
            Vector3f p = new Vector3f(b[0]).mul(Mth.cos(ang) * a).add(new Vector3f(b[1]).mul(Mth.sin(ang) * a)).add(system);
            int col = Canvas.mix(0xFFD8A0, 0xC86A3A, q);
            c.sprite(Tex.GLOW, p, r * (0.5f + 1.2f * q), 0, col, (0.7f - 0.5f * q) * (0.5f + 0.5f * charge));
        }
        c.sprite(Tex.GLOW, system, r * 6f, 0, 0xE0E0FF, 0.3f + 0.5f * charge);
    }

    /**
     * Neutron star merger: as merge rises the two stars spiral closer and faster, and expanding rings ripple out more often.
     */
    public static void merger(Canvas c, Vector3f system, float r, float s, float merge) {
        Vector3f toward = new Vector3f(c.eye).sub(system).normalize();
        Vector3f[] b = Canvas.basis(toward);
        // Mth.lerp(t, start, end): the separation goes from 3r towards 0.15r. At merge 0.5, t =
        // 0.25, so sep is about 2.29r.
        float sep = r * Mth.lerp(merge * merge, 3f, 0.15f);
        // Angular rate rises from 1.5 to 19.5 as merge goes from 0 to 1.
        float phase = s * (1.5f + 18f * merge * merge * merge);
        for (int i = 0; i < 2; i++) { // the two neutron stars on opposite sides
            float a = phase + i * 3.1415927f;
            // The minor axis is scaled by 0.4, so the orbit is drawn as an ellipse in the screen
            // plane.
            Vector3f p = new Vector3f(b[0]).mul(Mth.cos(a) * sep).add(new Vector3f(b[1]).mul(Mth.sin(a) * sep * 0.4f)).add(system);
            c.sphere(Tex.NEUTRON_STAR, p, r * 0.18f, new Quaternionf().rotateY(s * 9f), null, 1, 0xE0E8FF, 1, 16, 8, 0, 0.2f, 0);
            c.sprite(Tex.GLOW, p, r * 1.4f, 0, 0xB8D0FF, 0.7f);
            c.sprite(Tex.FLARE, p, r * 1.2f, s, 0xFFFFFF, 0.6f);
        }
        // Ring spacing in time: at merge 1, gap 0.12 makes the rings cycle about 8.3 times faster
        // than at merge 0.
        float gap = Mth.lerp(merge, 1f, 0.12f);
        for (int i = 0; i < 6; i++) { // expanding rings, closer together as the merge nears
            float q = (s / gap * 0.4f + i / 6f) % 1f;
            c.circle(system, sep + r * 9f * q, b[0], b[1], 72, 0xFFC890, 0.45f * (1f - q) * (0.4f + 0.6f * merge), 1.4f);
        }
    }

    /**
     * Andromeda in the sky: a patch centred on dir at distance aheadDist from the eye. halfDeg is the apparent half-size, roll turns the
     * patch about dir, and face crossfades from the edge-on view (0) to the face-on view (1).
     */
    public static void skyGalaxy(Canvas c, Vector3f dir, float aheadDist, float halfDeg, float roll, float face, float alpha) {
        if (alpha <= 0.01f) {
            return;
        }
        Vector3f n = new Vector3f(dir).normalize();
        Vector3f u0 = Canvas.perpendicular(n), v0 = new Vector3f(n).cross(u0).normalize();
        // Roll turns u0 towards v0 about n, and v is rebuilt from the cross product so u, v and n
        // stay orthonormal.
        Vector3f u = new Vector3f(u0).mul(Mth.cos(roll)).add(new Vector3f(v0).mul(Mth.sin(roll))), v = new Vector3f(n).cross(u).normalize();
        // 76 degrees is about 1.326 rad, where tan is about 4.0. Larger halfDeg values would
        // stretch the outer grid cells towards infinity.
        float eu = Math.min(76f, halfDeg) * 0.017453292f; // clamped below 90 deg, where the gnomonic projection degenerates
        // Between the two thresholds both layers are drawn, with alphas that sum to alpha. Outside
        // them the invisible layer is skipped.
        if (face < 0.99f) { // edge-on view, squashed along v
            // The edge-on view keeps the same u extent and shrinks the tangent along v by 2.9. At
            // eu = 20 degrees, tan 0.364 / 2.9 = 0.126, so ev is about 7.2 degrees.
            galaxyPatch(c, Tex.M31_SKY, n, u, v, aheadDist, eu, (float) Math.atan(Math.tan(eu) / 2.9), alpha * (1f - face));
        }
        if (face > 0.01f) { // face-on view, symmetric
            galaxyPatch(c, Tex.M31_FACE, n, u, v, aheadDist, eu, eu, alpha * face);
        }
    }

    /** One far-field galaxy patch: a gnomonic grid spanning half-angles eu/ev along u/v around n, drawn at aheadDist from the eye. */
    private static void galaxyPatch(Canvas c, ResourceLocation tex, Vector3f n, Vector3f u, Vector3f v, float aheadDist, float eu, float ev, float alpha) {
        // The caller's alpha is combined with the canvas fade and clamped to 0..1 before it
        // becomes vertex colour.
        float a = Mth.clamp(alpha * c.fade, 0, 1);
        VertexConsumer vc = c.src.getBuffer(DoomRenderTypes.glow(tex, c.depth));
        Matrix4f m = c.pose.last().pose();
        int gu = 32, gv = 20;
        float tu = (float) Math.tan(eu), tv = (float) Math.tan(ev);
        Vector3f eye = c.eye;
        for (int j = 0; j < gv; j++) {
            for (int i = 0; i < gu; i++) {
                // Four corners per cell in winding order, emitted for every cell: 32 x 20 cells
                // make 640 quads and 2560 vertices per patch.
                int[][] q = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                for (int[] ij : q) {
                    float fu = (float) ij[0] / gu * 2f - 1f, fv = (float) ij[1] / gv * 2f - 1f;
                    // atan(tu) recovers eu (eu stays below 90 degrees), so this is tan(eu * fu):
                    // grid lines are spaced by equal angle, not equal tangent. With eu = 20
                    // degrees, fu = 0.5 gives tan(10 degrees), about 0.176.
                    float au = (float) Math.tan(Math.atan(tu) * fu), av = (float) Math.tan(Math.atan(tv) * fv);
                    // Each corner is pushed to exactly aheadDist from the eye, so the patch lies
                    // on a sphere around the camera and keeps its apparent size as the eye moves.
                    Vector3f d = new Vector3f(n).add(new Vector3f(u).mul(au)).add(new Vector3f(v).mul(av)).normalize().mul(aheadDist).add(eye);
                    // Brightness goes into the colour channels with alpha fixed at 1. The v
                    // coordinate is flipped so grid row 0 samples the bottom edge of the texture.
                    vc.addVertex(m, d.x, d.y, d.z).setUv((float) ij[0] / gu, 1f - ij[1] / (float) gv).setColor(a, a, a, 1f);
                }
            }
        }
    }

    /** Warp effect: streaking star field, tracer lines and rings rushing past along -z, ramping with k. */
    public static void warp(Canvas c, float s, float k, int tint) {
        // sin(pi * k) is 0 at both ends, so the speed is 60 at k = 0 and k = 1 and 1460 at k =
        // 0.5.
        float speed = 60f + 1400f * Mth.sin(3.1415927f * Mth.clamp(k, 0, 1)); // peaks mid-ramp
        // The field offset wraps within one 50-unit span along -z, so the star positions never run
        // off.
        WARP.draw(c, new Vector3f(0, 0, -(speed * s) % 50f), s, 1f, new Vector3f(0, 0, -speed * 0.04f));
        Random r = new Random(9);
        for (int i = 0; i < 220; i++) { // tracer lines on a cylinder around the view axis
            float a = r.nextFloat() * 6.2831855f, rad = 3f + r.nextFloat() * 22f;
            // Tracers start between z = -20 and z = -320 and wrap every 300 units.
            float z = -20f - ((r.nextFloat() * 300f + s * speed) % 300f);
            float len = 6f + speed * 0.06f; // longer with speed
            int col = i % 3 == 0 ? tint : 0xFFFFFF;
            // The colour fades to zero alpha at the end nearer the camera, giving a streak.
            c.line(Mth.cos(a) * rad, Mth.sin(a) * rad, z, Mth.cos(a) * rad, Mth.sin(a) * rad, z + len, col, 0.5f + 0.5f * k, col, 0, 2f);
        }
        for (int i = 0; i < 10; i++) { // rings rushing past, fading with distance
            float z = -((i * 30 + s * speed * 0.5f) % 300f);
            // 1 at z = 0 down to 0 at z = -300, just before a ring wraps back.
            float fade = 1f - (-z / 300f);
            c.circle(new Vector3f(0, 0, z), 18f + 4f * Mth.sin(i + s), Canvas.X, Canvas.Y, 48, tint, 0.35f * fade, 2f);
        }
        c.sprite(Tex.FLARE, new Vector3f(0, 0, -400f), 40f + 120f * k * k, s, 0xFFFFFF, 0.3f + 0.7f * k * k);
    }
}
