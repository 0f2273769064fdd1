package dev.doomsday.client.film;

import dev.doomsday.client.fx.Screen2D;
import dev.doomsday.client.render.Bodies;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.core.Celestial;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/// The scale-morphing map. One orbital camera pulls back from Earth in log space while the focus
/// drifts toward the target, and every layer - planets, Moon, Halley, Kuiper belt, Oort cloud,
/// Voyager, stars, the Milky Way and other galaxies - fades in and out by its apparent size at the
/// current scale, with a route drawn from Earth to the target.
final class MapScene {
    private static final float VIEW = 70f;    // scene units that the current view span maps to
    private static final float CAM_DIST = 170f;
    private static final float FOV = 50f;
    private static final float ROUTE_REACH = 400f; // route draws to here, then ends in an arrowhead
    private static final double LIGHT_KM_S = 299_792.458;

    private final Celestial body;
    private final double day;
    private final double[] earth, target;
    private final double[] dirToTarget;
    private final double distance;
    private final double v0, v1;
    /**
     * These are the timeline phases in the units of s: pause, pullback, then hold.
     */
    final float dwell, zoom, hold;

    private double[] focus;
    private double scale;
    private double view; // km covered by VIEW scene units

    private final List<Label> labels = new ArrayList<>();
    private final List<Label> priority = new ArrayList<>();
    record Label(Vector3f pos, String text, int color) {}

    // static layers, computed once
    private static final double[][] KUIPER = new double[500][];
    private static final double[][] HALLEY_PATH = new double[180][];
    private static final double[][] OORT = new double[1400][];
    private static final double[][] DIPPER = {
        {165.93, 61.75, 123}, {165.46, 56.38, 79.7}, {178.46, 53.69, 83.2}, {183.86, 57.03, 58.4},
        {193.51, 55.96, 82.6}, {200.98, 54.93, 82.9}, {206.89, 49.31, 103.9}
    };
    private static final int[][] DIPPER_LINKS = {
        {0, 1}, {1, 2}, {2, 3}, {3, 0}, {3, 4}, {4, 5}, {5, 6}
    };
    static {
        // A fixed seed keeps the Kuiper and Oort points identical across runs and scenes.
        Random r = new Random(1950);
        for (int i = 0; i < KUIPER.length; i++) {
            // Radius is uniform in 30..50 times 1.495978707e8 km. Thickness is Gaussian with a
            // sigma of 8% of the radius.
            double a = r.nextDouble() * Math.PI * 2, rad = (30 + r.nextDouble() * 20) * Ephemeris.AU;
            KUIPER[i] = Ephemeris.ecl(Math.cos(a) * rad, Math.sin(a) * rad, r.nextGaussian() * 0.08 * rad);
        }
        for (int i = 0; i < OORT.length; i++) { // log-uniform radii from 2 to 100 kAU
            // Uniform in log radius, so each decade between 2,000 and 100,000 gets an equal share
            // of points.
            double rad = Math.exp(Math.log(2000) + r.nextDouble() * (Math.log(100000) - Math.log(2000))) * Ephemeris.AU;
            // Uniform z with uniform azimuth spreads the points evenly over the sphere.
            double z = r.nextDouble() * 2 - 1, a = r.nextDouble() * Math.PI * 2, s = Math.sqrt(1 - z * z);
            OORT[i] = new double[] {Math.cos(a) * s * rad, z * rad, Math.sin(a) * s * rad};
        }
        for (int i = 0; i < HALLEY_PATH.length; i++)
            HALLEY_PATH[i] = Ephemeris.halleyAt(Math.PI * 2 * i / (HALLEY_PATH.length - 1));
    }

    MapScene(Celestial body) {
        this.body = body;
        this.day = Ephemeris.days();
        earth = Ephemeris.earth(day);
        target = Ephemeris.target(body, day);
        double[] d = Ephemeris.sub(target, earth);
        // Floored at 1 km so the direction below never divides by zero, even when the target
        // coincides with Earth.
        distance = Math.max(1.0, Ephemeris.len(d));
        dirToTarget = new double[] {d[0] / distance, d[1] / distance, d[2] / distance};

        v0 = 16_000.0; // starting view span, km
        // A target 1.5e8 km away gives v1 = 1.125e8 km. A close target still gets 192,000 km.
        v1 = Math.max(v0 * 12, distance * 0.75); // at least a 12x pullback, otherwise most of the route
        dwell = 0.6f;
        // The zoom time grows with the decades crossed. A 12x pullback gives 1.36, clamped up to
        // 1.6. A 1e6x pullback gives 2.1.
        zoom = Mth.clamp(1.2f + 0.15f * (float) Math.log10(v1 / v0), 1.6f, 3.0f);
        hold = 0.6f;
    }

    float duration() { return dwell + zoom + hold; }
    float reached() { return dwell + zoom; } // when the camera stops moving
    double distance() { return distance; }

    /// Advances the scale and draws everything for one frame. Returns the camera for the overlay.
    Film3D.Cam render(float s) {
        float k = Mth.clamp((s - dwell) / zoom, 0f, 1f);
        // Smoothstep of k, so the pullback eases in and out instead of starting and stopping
        // abruptly.
        float e = k * k * (3f - 2f * k);
        // Log-space travel: with v0 = 16,000 km and v1 = 192,000 km, e = 0.5 gives 16,000 × √12 ≈
        // 55,400 km. Each equal step in e multiplies the span by the same factor.
        view = v0 * Math.pow(v1 / v0, e); // log-space travel
        // At the start this is 70 / 16,000 scene units per km.
        scale = VIEW / view;

        // Shift the focus toward the target as the view widens, at most halfway.
        double offset = Math.min(distance * 0.5, view * 0.6) * Mth.clamp(e * 1.4f, 0f, 1f);
        focus = Ephemeris.add(earth, new double[] {
            dirToTarget[0] * offset, dirToTarget[1] * offset, dirToTarget[2] * offset});

        // View basis: up = ecliptic pole close in, galactic pole far out. The camera sweeps slowly
        // around the focus instead of holding one static frame.
        double lv = Math.log10(view);
        // Up blends from the ecliptic pole to the galactic pole while log10(view) runs from 13.3
        // to 14.7.
        float gal = Mth.clamp((float) (lv - 13.3) / 1.4f, 0f, 1f);
        Vector3f up = vec(Ephemeris.N_ECL).lerp(vec(Ephemeris.N_GAL), gal * gal * (3 - 2 * gal)).normalize();
        Vector3f u = vec(dirToTarget);
        if (distance < 1.0e6) u = vec(Ephemeris.E1); // target too close to give a direction
        Vector3f side = new Vector3f(u).cross(up);
        // If u is parallel to up the cross product vanishes, so another axis supplies a side
        // vector.
        if (side.lengthSquared() < 1.0e-4f) side = new Vector3f(1, 0, 0).cross(up);
        side.normalize();
        float phi = 0.62f; // elevation above the plane
        Vector3f dir = new Vector3f(side).mul(Mth.cos(phi)).add(new Vector3f(up).mul(Mth.sin(phi))).normalize();
        dir.rotate(new Quaternionf().rotationAxis(0.25f + 0.40f * k, up.x, up.y, up.z)); // gentle living sweep
        Vector3f sunward = vec(earth).negate().normalize();
        // Close in, the camera sits on the sunward side so Earth's visible face is lit. It swings
        // to the orbital view by e ≈ 0.45.
        Vector3f day = new Vector3f(sunward).mul(0.8f).add(new Vector3f(up).mul(0.35f))
                .add(new Vector3f(side).mul(0.3f)).normalize();
        float swing = Mth.clamp(e * 2.2f, 0f, 1f);
        Vector3f blend = new Vector3f(day).lerp(dir, swing * swing * (3 - 2 * swing));
        // If day and dir nearly cancel, the blend has no usable direction and dir is kept.
        if (blend.lengthSquared() > 0.04f) dir = blend.normalize();
        Vector3f eye = new Vector3f(dir).mul(CAM_DIST);
        Film3D.Cam cam = new Film3D.Cam(eye, new Vector3f(), up, FOV);

        // The lists are rebuilt each frame, so overlay() must run after render() for the same
        // frame.
        labels.clear();
        priority.clear();
        // end() runs in finally, so every begin() is paired with an end() even if drawing throws.
        Canvas c = Film3D.begin(cam);
        try {
            draw(c, s, (float) lv);
        } finally {
            Film3D.end();
        }
        return cam;
    }

    private void draw(Canvas c, float s, float lv) {
        // Milky Way backdrop, fading out with altitude.
        float dome = 1f - Mth.clamp((lv - 15.3f) / 1.5f, 0f, 1f);
        c.skyDome(Tex.MILKY_WAY, 9000f, new Quaternionf().rotateX(-0.9f).rotateY(0.6f), 0xFFFFFF, 0.25f + 0.55f * dome);

        Vector3f ex = vec(Ephemeris.E1), ey = vec(Ephemeris.E2);
        Vector3f sun = at(new double[] {0, 0, 0});
        float sunR = (float) Mth.clamp(696_000.0 * scale, 0.35, 8.0);
        if (inView(sun)) {
            Bodies.sun(c, sun, sunR, s * 0.01f, 0xFFF4E0, 1f, 32, 0.4f);
            // 7.479893535e8 km is five times the km-per-AU factor. The label shows while that span
            // is visible and the 1 AU span has faded.
            if (vis(7.479893535e8, 2, 900) > 0.3f && vis(Ephemeris.AU, 0.01, 6) < 0.5f)
                label(sun, "sun", 0xFFE0A0);
        }

        // Planet orbits and bodies, each faded by the apparent size of its orbit.
        for (Ephemeris.Planet p : Ephemeris.PLANETS) {
            double orbitKm = p.au() * Ephemeris.AU;
            float a = vis(orbitKm, 1.2, 900);
            if (a <= 0.01f) continue;
            float orbit = (float) (orbitKm * scale);
            boolean isEarth = p.key().equals("earth");
            c.circle(sun, orbit, ex, ey, 160, isEarth ? 0x8FE3FF : 0x9C9CC8, a * (isEarth ? 0.6f : 0.35f), 1f);

            Vector3f pos = at(Ephemeris.planet(p, day));
            // Planets stay at least 2.8% of their orbit radius so they remain visible when far
            // out, then are clamped to 0.12..3.6 units.
            float r = Mth.clamp((float) Math.max(p.radiusKm() * scale, orbit * 0.028f), 0.12f, 3.6f);
            if (!inView(pos)) continue;
            Vector3f light = new Vector3f(sun).sub(pos).normalize();
            // Earth is drawn here only while its disk is at most 0.15 units. Above that the
            // dedicated sphere below takes over, so Earth is never drawn twice.
            if (!isEarth || 6371 * scale <= 0.15f)
                Bodies.planet(c, p.kind(), pos, r, Bodies.orient(p.kind(), 0f), 0.5f + s * 0.01f, light, a, r > 1.5f ? 48 : 20);
            if (p.kind() == Bodies.Planet.SATURN) { // the rings, always
                Quaternionf tilt = new Quaternionf().rotateZ(0.47f).rotateX(0.35f);
                Vector3f ru = tilt.transform(new Vector3f(1, 0, 0)), rv = tilt.transform(new Vector3f(0, 0, 1));
                c.circle(pos, r * 1.7f, ru, rv, 48, 0xE8D8B0, a * 0.7f, 1.2f);
                c.circle(pos, r * 2.2f, ru, rv, 48, 0xC8B890, a * 0.45f, 1f);
            }
            if (isEarth) {
                priority.add(new Label(new Vector3f(pos), I18n.get("film.doomsday.map.earth"), 0x8FE3FF));
            } else if (orbit > 4 && orbit < 260) {
                label(pos, p.key(), 0xD0D0E8);
            }
        }

        // Earth as a lit sphere once its disk is large enough.
        Vector3f earthPos = at(earth);
        float earthR = (float) (6371 * scale);
        if (earthR > 0.15f) {
            Vector3f light = new Vector3f(sun).sub(earthPos).normalize();
            Bodies.planet(c, Bodies.Planet.EARTH, earthPos, earthR, Bodies.orient(Bodies.Planet.EARTH, 0), 0.5f + s * 0.02f, light, 1f, 96);
            // The label is placed on the upper-right limb at 92% of the radius, not at the centre.
            Vector3f limb = new Vector3f(c.right).add(c.up).normalize().mul(earthR * 0.92f).add(earthPos);
            priority.add(new Label(limb, I18n.get("film.doomsday.map.earth"), 0x8FE3FF));
        }

        // The Moon in its 384,400 km orbit.
        float moonOrbit = (float) (384_400.0 * scale);
        // The Moon appears only while its orbit spans 1.5 to 400 scene units.
        if (moonOrbit > 1.5f && moonOrbit < 400) {
            float a = vis(384_400, 1.5, 400);
            c.circle(earthPos, moonOrbit, ex, ey, 96, 0xC8C8D8, 0.45f * a, 1f);
            Vector3f moon = at(Ephemeris.add(earth, Ephemeris.moonFromEarth(day)));
            float mr = Mth.clamp((float) (1737 * scale), 0.1f, 3f);
            Bodies.planet(c, Bodies.Planet.MOON, moon, mr, new Quaternionf(), 0.5f, new Vector3f(sun).sub(moon).normalize(), a, 32);
            label(moon, "moon", 0xFFE79A);
        }
        // Halley's orbit and current position, brighter when it is the target.
        float ha = vis(2.6679284260638e9, 2, 900) * (body == Celestial.HALLEY ? 1f : 0.4f);
        if (ha > 0.01f) {
            Vector3f prev = null;
            for (double[] p : HALLEY_PATH) {
                Vector3f q = at(p);
                if (prev != null) c.line(prev, q, 0xA8E8FF, ha * 0.45f, 1f);
                prev = q;
            }
            Vector3f hal = at(Ephemeris.halleyAt(Ephemeris.halleyMeanAnomaly(day)));
            c.sprite(Tex.GLOW, hal, 0.6f, 0f, 0xA8E8FF, ha);
            if (body != Celestial.HALLEY) label(hal, "halley", 0xA8E8FF);
        }
        // Io's orbit around Jupiter when Io is the target.
        if (body == Celestial.IO) {
            double[] jup = Ephemeris.planet(Ephemeris.PLANETS[4], day);
            float ioOrbit = (float) (421_700.0 * scale);
            if (ioOrbit > 1 && ioOrbit < 400)
                c.circle(at(jup), ioOrbit, ex, ey, 64, 0xFFC24A, 0.4f * vis(421_700, 1, 400), 1f);
        }

        // Kuiper belt and beyond.
        float kb = vis(5.983914828e9, 3, 600);
        if (kb > 0.01f) {
            // Under half opacity, only every other point is drawn.
            for (int i = 0; i < KUIPER.length; i += kb > 0.5f ? 1 : 2) {
                Vector3f p = at(KUIPER[i]);
                c.sprite(Tex.GLOW, p, 0.25f, 0, 0xC8D8FF, kb * 0.8f);
            }
            label(at(KUIPER[0]), "kuiper", 0xC8D8FF);
        }
        float oc = vis(7.479893534999999e12, 2.5, 1200);
        if (oc > 0.01f) {
            for (double[] p : OORT) {
                Vector3f q = at(p);
                if (inView(q)) c.sprite(Tex.GLOW, q, 0.32f, 0, 0xBFD8FF, oc * 0.7f);
            }
            label(at(new double[] {7.479893534999999e12, 0, 0}), "oort", 0xBFD8FF);
        }

        float vg = vis(2.51324422776e10, 2, 300);
        if (vg > 0.01f) {
            Vector3f voy = at(Ephemeris.eq(258.3, 12.0, 2.51324422776e10));
            c.sprite(Tex.FLARE, voy, 0.6f, 0f, 0xFFFFFF, vg);
            label(voy, "voyager", 0xFFFFFF);
        }

        // Catalogue stars, near then far.
        for (Ephemeris.Star st : Ephemeris.NEAR) star(c, st, s);
        for (Ephemeris.Star st : Ephemeris.FAR) star(c, st, s);

        // The Big Dipper at its stars' real distances.
        float dip = vis(9.4607e14, 3, 900);
        if (dip > 0.05f) {
            Vector3f[] p = new Vector3f[DIPPER.length];
            for (int i = 0; i < DIPPER.length; i++) {
                // The third column is multiplied by km per light-year. All three columns go to
                // Ephemeris.eq.
                p[i] = at(Ephemeris.eq(DIPPER[i][0], DIPPER[i][1], DIPPER[i][2] * Ephemeris.LY));
                c.sprite(Tex.FLARE, p[i], 0.8f, 0.1f, 0xF0F0FF, dip);
            }
            for (int[] l : DIPPER_LINKS) c.line(p[l[0]], p[l[1]], 0xC6A2FF, dip * 0.5f, 1f);
            if (dip > 0.35f) label(p[3], "dipper", 0xC6A2FF);
        }

        // The galactic disk, once far enough out to see whole.
        float mw = vis(4.73035e17, 1, 9000) * Mth.clamp((lv - 16.6f) / 0.5f, 0f, 1f);
        if (mw > 0.01f) {
            double[] gc = {Ephemeris.GC_DIR[0] * 26_700 * Ephemeris.LY,
                Ephemeris.GC_DIR[1] * 26_700 * Ephemeris.LY, Ephemeris.GC_DIR[2] * 26_700 * Ephemeris.LY};
            Vector3f centre = at(gc);
            Vector3f gu = vec(Ephemeris.GC_DIR);
            Vector3f gv = vec(Ephemeris.N_GAL).cross(gu).normalize();
            float half = (float) (4.919564e17 * scale); // roughly the 100k-ly disk
            // Dimmed when Sgr A* is the target.
            float glare = body == Celestial.SAGITTARIUS_A ? 0.4f : 1f;
            c.plane(Tex.GALAXY, centre, gu, gv, half, 0xFFFFFF, mw * 0.62f * glare);
            c.plane(Tex.GALAXY, centre, gu, gv, half * 1.05f, 0xB0B8FF, mw * 0.15f * glare);
            label(centre, "milky_way", 0xE8E0FF);
            // ...with Sol marked, 26,700 ly from the centre.
            float here = Mth.clamp((float) (2.5260069e17 * scale) / 12f, 0f, 1f) * mw;
            c.circle(sun, 1.4f, c.right, c.up, 32, 0x8FE3FF, here, 1.4f);
            if (here > 0.4f) priority.add(new Label(new Vector3f(sun), I18n.get("film.doomsday.map.here"), 0x8FE3FF));
        }

        // Other galaxies.
        for (Ephemeris.Star gal : Ephemeris.GALAXIES) {
            float a = vis(gal.ly() * Ephemeris.LY, 6, 2500);
            if (a <= 0.01f) continue;
            Vector3f p = at(gal.pos());
            // At least 0.8 units, so distant galaxies remain visible.
            float half = Math.max(0.8f, (float) (gal.size() * Ephemeris.LY * scale));
            if (gal.key().equals("andromeda")) {
                // The sprite's height is its width divided by 2.9.
                c.plane2(Tex.M31_SKY, p, c.right, c.up, half * 1.4f, half * 1.4f / 2.9f, 0xFFFFFF, a);
            } else if (gal.key().equals("triangulum")) {
                c.plane(Tex.GALAXY, p, c.right, c.up, half, gal.colour(), a * 0.8f);
            } else {
                c.sprite(Tex.GLOW, p, half * 1.5f, 0, gal.colour(), a * 0.8f);
            }
            // No label for a galaxy that is itself the target.
            if (!(gal.key().equals("ngc4993") && body == Celestial.KILONOVA)
                    && !(gal.key().equals("andromeda") && body == Celestial.ANDROMEDA))
                label(p, gal.key(), 0xE8E0FF);
        }

        // Far out, mark where the Milky Way is.
        if (lv > 18.3f) {
            // Fades in while log10(view) goes from 18.3 to 18.8.
            float here = Mth.clamp((lv - 18.3f) / 0.5f, 0f, 1f);
            c.circle(sun, 1.6f, c.right, c.up, 32, 0x8FE3FF, here, 1.4f);
            c.sprite(Tex.GLOW, sun, 1.2f, 0f, 0xE8E0FF, here);
            if (here > 0.4f) priority.add(new Label(new Vector3f(sun), I18n.get("film.doomsday.map.milky_way_here"), 0x8FE3FF));
        }

        // The route from Earth to the target.
        path(c, earthPos, at(target), s);
    }

    /// A star at its catalogue position, with special forms for the Pleiades, Sgr A* and the magnetar.
    private void star(Canvas c, Ephemeris.Star st, float s) {
        double km = st.ly() * Ephemeris.LY;
        float a = vis(km, 2, 1500);
        if (a <= 0.01f) return;
        Vector3f p = at(st.pos());
        if (!inView(p)) return;
        float size = 0.9f * st.size();
        switch (st.key()) {
            case "pleiades" -> c.sprite(Tex.PLEIADES_NEBULA, p, size * 2f, 0, 0xFFFFFF, a * 0.8f);
            case "sgr_a" -> c.sprite(Tex.ACCRETION, p, size * 1.8f, s * 0.6f, 0xFFC090, a);
            case "magnetar" -> c.sprite(Tex.CORONA, p, size * 2.2f, -s * 0.8f, 0x7FD8FF, a * 0.7f);
            default -> {}
        }
        c.sprite(Tex.FLARE, p, size, 0.1f, st.colour(), a);
        c.sprite(Tex.GLOW, p, size * 1.4f, 0, st.colour(), a * 0.5f);
        if (a > 0.35f) label(p, st.key(), st.colour());
    }

    /// A dashed, flowing route toward the target. Beyond ROUTE_REACH it ends in an arrowhead;
    /// otherwise the target gets a pulsing mark and brackets closing in on it.
    private void path(Canvas c, Vector3f from, Vector3f to, float s) {
        float len = from.distance(to);
        // Far targets can scale to overflowed coordinates, so a non-finite length skips the route.
        // Under half a unit there is nothing to draw.
        if (len < 0.5f || !Float.isFinite(len)) return;

        int col = body.color;
        boolean reached = len <= ROUTE_REACH;
        // Past ROUTE_REACH the route is cut to that length along the same direction.
        Vector3f end = reached ? to : new Vector3f(to).sub(from).mul(ROUTE_REACH / len).add(from);
        float shown = Math.min(len, ROUTE_REACH);
        // One dash per 3 units, clamped to 6..200. A full 400-unit reach gives 133 dashes.
        int dashes = Mth.clamp((int) (shown / 3f), 6, 200);
        float flow = (s * 1.6f) % 1f;
        for (int i = 0; i < dashes; i++) { // flow toward the target reads as motion
            // Each dash fills 55% of its slot and shifts forward by flow, so the pattern appears
            // to move toward the target.
            float t0 = (i + flow) / dashes, t1 = t0 + 0.55f / dashes;
            // A dash that would run past the end is dropped rather than clipped.
            if (t1 > 1f) continue;
            Vector3f a = new Vector3f(from).lerp(end, t0), b = new Vector3f(from).lerp(end, t1);
            c.glowLine(a, b, col, 0.85f, 1.4f);
        }
        // The distance label sits mid-route when the target is in reach, otherwise 16% along, near
        // Earth.
        priority.add(new Label(new Vector3f(from).lerp(end, reached ? 0.5f : 0.16f),
                Overlay.formatDistance(distance), 0xFFFFFF));
        if (!reached) { // an arrowhead at the horizon
            Vector3f dir = new Vector3f(to).sub(from).normalize();
            Vector3f side = new Vector3f(dir).cross(c.up);
            if (side.lengthSquared() < 1.0e-6f) side.set(c.right);
            side.normalize().mul(4f);
            Vector3f back = new Vector3f(end).sub(new Vector3f(dir).mul(6f));
            c.glowLine(end, new Vector3f(back).add(side), col, 0.9f, 1.6f);
            c.glowLine(end, new Vector3f(back).sub(side), col, 0.9f, 1.6f);
            return;
        }
        // Mark the destination with a pulsing flare and rings.
        float pulse = 0.8f + 0.2f * Mth.sin(s * 6f);
        // The brackets begin at 85% of the zoom and close in over 0.4.
        float lock = Mth.clamp((s - dwell - zoom * 0.85f) / 0.4f, 0f, 1f);
        c.sprite(Tex.FLARE, to, 2.2f * pulse, s, col, 1f);
        c.circle(to, 2.6f, c.right, c.up, 40, col, 0.9f, 1.4f);
        c.circle(to, 3.4f * pulse, c.right, c.up, 40, 0xFFFFFF, 0.4f, 1f);
        if (lock > 0f) {
            // The smoothstepped radius shrinks from 14 to 4.4 units.
            float rr = Mth.lerp(lock * lock * (3f - 2f * lock), 14f, 4.4f);
            for (int i = 0; i < 4; i++) { // four brackets closing in on the mark
                float an = (float) (Math.PI / 4) + (float) (Math.PI / 2) * i + s * 0.8f;
                Vector3f d = new Vector3f(c.right).mul(Mth.cos(an)).add(new Vector3f(c.up).mul(Mth.sin(an)));
                c.glowLine(new Vector3f(d).mul(rr).add(to), new Vector3f(d).mul(rr + 2.4f).add(to), col, lock, 1.4f);
            }
        }
        // Inserted at index 0, the target's title is placed first and wins every overlap test.
        priority.add(0, new Label(new Vector3f(to), body.title().getString(), col));
    }

    private Vector3f at(double[] p) {
        // The focus is subtracted in double before narrowing to float, so positions light-years
        // out still keep precision near the focus.
        return new Vector3f((float) ((p[0] - focus[0]) * scale),
                (float) ((p[1] - focus[1]) * scale), (float) ((p[2] - focus[2]) * scale));
    }
    private static Vector3f vec(double[] p) { return new Vector3f((float) p[0], (float) p[1], (float) p[2]); }
    /**
     * Anything beyond 20,000 scene units is skipped. That also keeps huge float coordinates out of
     * the canvas.
     */
    private static boolean inView(Vector3f p) { return p.lengthSquared() < 4.0e8f; }

    /// Opacity from the apparent size {@code km * scale}: fades in above lo, and out as it
    /// grows from half of hi to hi.
    private float vis(double km, double lo, double hi) {
        double r = km * scale;
        // For lo = 2, opacity runs from 0 at 2 units to 1 at 5 units.
        float in = Mth.clamp((float) ((r - lo) / (lo * 1.5)), 0f, 1f);
        // For hi = 900, it fades out from 450 units to 0 at 900.
        float out = 1f - Mth.clamp((float) ((r - hi * 0.5) / (hi * 0.5)), 0f, 1f);
        return in * out;
    }

    private void label(Vector3f p, String key, int colour) {
        // Only the first 18 ordinary labels are kept, so drawing order decides which survive.
        // Priority labels have no cap.
        if (labels.size() < 18)
            labels.add(new Label(new Vector3f(p), I18n.get("film.doomsday.map." + key), colour));
    }

    /// Projects the labels, priority ones first, and draws each whose screen box does not overlap an
    /// earlier one, with a leader line to its object; then the heading, distance and scale bar.
    void overlay(float s, float bar) {
        // The labels fade in over the first 0.35 and out over the last 0.2.
        float a = Mth.clamp(s / 0.35f, 0f, 1f) * Mth.clamp((duration() - s) / 0.2f, 0f, 1f);
        List<float[]> placed = new ArrayList<>(); // x0, y0, x1, y1
        // Priority labels claim screen space before ordinary ones. A later label that overlaps is
        // dropped entirely.
        for (List<Label> list : List.of(priority, labels)) {
            for (Label l : list) {
                float[] pr = Film3D.toScreen(l.pos());
                // Labels are dropped when off screen by more than 20 px or behind the top and
                // bottom bars.
                if (pr == null || pr[0] < -20 || pr[1] < bar - 10 || pr[0] > Screen2D.width() + 20 || pr[1] > Screen2D.height() - bar + 10) continue;
                float tw = Overlay.width(l.text(), 0.6f);
                // The label flips to the left of its point when it would run past the right edge.
                boolean left = pr[0] + 14 + tw > Screen2D.width() - 6;
                float x0 = left ? pr[0] - 14 - tw : pr[0] + 8, y0 = pr[1] - 17;
                float x1 = x0 + tw + 6, y1 = y0 + 10;
                boolean clash = false; // a single collision box per label
                for (float[] r : placed) if (x0 < r[2] && x1 > r[0] && y0 < r[3] && y1 > r[1]) { clash = true; break; }
                if (clash) continue;
                placed.add(new float[] {x0, y0, x1, y1});
                float lx = left ? pr[0] - 8 : pr[0] + 8;
                Overlay.line(pr[0], pr[1], lx, pr[1] - 8, 0.8f, l.color(), a * 0.8f);
                Overlay.text(l.text(), left ? pr[0] - 10 - tw : pr[0] + 10, pr[1] - 15, 0.6f, 0xFFFFFF, a, true);
            }
        }

        float head = Mth.clamp((s - 0.1f) / 0.3f, 0f, 1f) * Mth.clamp((duration() - s) / 0.25f, 0f, 1f);
        Overlay.text(I18n.get("film.doomsday.map.locating"), 12, bar + 8, 0.7f, 0xA0A0A0, head, false);

        String name = body.title().getString().toUpperCase(Locale.ROOT);
        // The name types out at 22 characters per unit of s, starting at 0.25.
        Overlay.text(Overlay.typed(name, (s - 0.25f) * 22f), 12, bar + 18, 1.5f, body.color, head, true);

        // Beyond half a light-year (4.73035e12 km) the text shows distance only.
        String light = distance >= 4.73035e12
                ? I18n.get("film.doomsday.map.from_earth", Overlay.formatDistance(distance))
                : lightTime() + "  ·  " + Overlay.formatDistance(distance);
        Overlay.text(Overlay.typed(light, (s - 0.6f) * 50f), 12, bar + 34, 0.75f, 0xD0D0D0, head, false);

        // Scale bar for the current view.
        float h = Screen2D.height();
        float px = 54;
        // This is half the 50° FOV over half the screen height, giving scene units per pixel at
        // the focus. Dividing by scale converts a 54 px bar to km.
        double unitsPerPx = CAM_DIST * Math.tan(Math.toRadians(25)) / (h / 2f);
        double km = px * unitsPerPx / scale;
        float y = h - bar - 12;
        Overlay.line(12, y, 12 + px, y, 1.2f, 0xFFFFFF, head * 0.9f);
        Overlay.line(12, y - 3, 12, y + 3, 1.2f, 0xFFFFFF, head * 0.9f);
        Overlay.line(12 + px, y - 3, 12 + px, y + 3, 1.2f, 0xFFFFFF, head * 0.9f);
        Overlay.text(Overlay.formatDistance(km), 12 + px + 6, y - 3, 0.6f, 0xC0C0C0, head, false);
    }

    private String lightTime() {
        // At 1.495978707e8 km, light takes about 499 s, which is shown as 8.3 min.
        double sec = distance / LIGHT_KM_S;
        if (sec < 120) return I18n.get("film.doomsday.map.light.s", String.format(Locale.ROOT, "%.1f", sec));
        if (sec < 7_200) return I18n.get("film.doomsday.map.light.min", String.format(Locale.ROOT, "%.1f", sec / 60));
        // Hours are used up to 48 h, days below one Julian year, then years.
        if (sec < 172_800) return I18n.get("film.doomsday.map.light.h", String.format(Locale.ROOT, "%.1f", sec / 3_600));
        double days = sec / 86_400;
        if (days < 365.25) return I18n.get("film.doomsday.map.light.d", String.format(Locale.ROOT, "%.0f", days));
        double years = days / 365.25;
        // From 100 years up, no decimal is shown, with grouping separators.
        return I18n.get("film.doomsday.map.light.y", String.format(Locale.ROOT, years >= 100 ? "%,.0f" : "%,.1f", years));
    }
}
