package dev.doomsday.client.render;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Figures drawn as real line geometry: the tesseract, the nested
 * Platonic solids, Metatron's cube, the spirograph, a torus knot, a
 * logarithmic spiral, a dipole field, Kepler's equal-area wedges and a
 * Sierpinski-style tetrahedron.
 */
public final class Geometry {

    /**
     * Not meant to be instantiated; every member is static.
     */
    private Geometry() {}

    // --- tesseract: the shadow of a hypercube (dimensional geometry) ---

    // A hypercube has sixteen corners and thirty-two edges; each edge
    // joins two corners that differ in exactly one coordinate. The edge
    // table stores each pair (i, i xor 1<<k) next to each other.
    private static final float[][] HYPER = new float[16][4];
    /**
     * Holds 32 edges as 64 ints, two per edge, read in pairs by tesseract().
     */
    private static final int[] HYPER_EDGES;
    static {
        // Bit k of the corner index picks coordinate k: 0 gives -1, 1 gives +1. The shift binds
        // tighter than &, so the test is i & (1 << k). For example, i = 5 (0101) gives (1, -1, 1,
        // -1).
        for (int i = 0; i < 16; i++)
            for (int k = 0; k < 4; k++)
                HYPER[i][k] = (i & 1 << k) == 0 ? -1f : 1f;
        int[] e = new int[64];
        int n = 0;
        for (int i = 0; i < 16; i++)
            for (int k = 0; k < 4; k++) {
                int j = i ^ (1 << k);
                // Each of the 16 corners has 4 neighbours, so there are 64 incidences. Keeping
                // only j > i stores each edge once, and n ends at exactly 64, filling e.
                if (j > i) { e[n++] = i; e[n++] = j; }
            }
        HYPER_EDGES = e;
    }

    /**
     * A hypercube turning in (x,y,z,w), projected twice: out of four
     * dimensions to three by a perspective along the fourth axis, and
     * then placed in the world by rotation and translation. The inner
     * cube is not a separate object; it is the far face of the same
     * hypercube.
     */
    public static void tesseract(Canvas c, Vector3f centre, float size,
                                 float xw, float yw, float zw, // turn in each four-axis plane
                                 Quaternionf rot, int rgb, float alpha,
                                 float width, boolean glow) {
        Vector3f[] p = new Vector3f[16];
        // The rotations keep every corner at length 2, so |w| <= 2 and wDist - w stays within
        // 1..5. That keeps the perspective factor finite and positive, between 0.6 and 3.
        float wDist = 3f; // the fourth dimension's own camera distance
        for (int i = 0; i < 16; i++) {
            float x = HYPER[i][0], y = HYPER[i][1], z = HYPER[i][2], w = HYPER[i][3];
            // rotate in xw, yw, zw: the coordinates that can turn into the fourth
            float t = x * Mth.cos(xw) - w * Mth.sin(xw);
            // t holds the new x because w must still be computed from the old x. The three plane
            // turns do not commute, so the xw, yw, zw order is part of the figure.
            w = x * Mth.sin(xw) + w * Mth.cos(xw);  x = t;
            t = y * Mth.cos(yw) - w * Mth.sin(yw);
            w = y * Mth.sin(yw) + w * Mth.cos(yw);  y = t;
            t = z * Mth.cos(zw) - w * Mth.sin(zw);
            w = z * Mth.sin(zw) + w * Mth.cos(zw);  z = t;
            // project the fourth axis out of our view
            float k = wDist / (wDist - w);
            // Corners sit at ±1, so the factor 0.5 makes an unprojected edge (k = 1) exactly size
            // long.
            p[i] = rot.transform(new Vector3f(x, y, z).mul(k * size * 0.5f)).add(centre);
        }
        for (int i = 0; i < HYPER_EDGES.length; i += 2) {
            Vector3f a = p[HYPER_EDGES[i]], b = p[HYPER_EDGES[i + 1]];
            if (glow) c.glowLine(a, b, rgb, alpha, width); else c.line(a, b, rgb, alpha, width);
        }
    }

    // --- the solar model ---

    /**
     * Kepler's nested Platonic solids around a common centre, each
     * drawn with the sphere it cradles.
     *
     * build in 0..1 grows the model inward from the outermost solid.
     */
    public static void kepler(Canvas c, Vector3f centre, float outer, float time,
                              float alpha, int rgb, float build) {
        // outermost first (cube), each next one nested inside the previous
        // by the given radius ratio
        Polyhedra.Shape[] solids = {
                Polyhedra.CUBE, Polyhedra.TETRA, Polyhedra.DODECA, Polyhedra.ICOSA, Polyhedra.OCTA};
        // ratio[i] takes solid i's radius to solid i+1's. With outer = 10 the radii run 10, 5.774,
        // 1.925, 1.529, 1.215.
        float[] ratio = {0.5774f, 0.3333f, 0.7947f, 0.7947f, 0.5774f};
        float r = outer;
        for (int i = 0; i < solids.length; i++) {
            // Each solid gets one fifth of build. With build = 0.3, the cube is whole (k = 1), the
            // tetrahedron half drawn (k = 0.5), and the loop stops at the dodecahedron. Stopping
            // there is valid because k only falls for later solids.
            float k = Mth.clamp(build * solids.length - i, 0f, 1f);
            if (k <= 0f) break;
            // each solid slowly tumbles at its own rate
            Quaternionf q = new Quaternionf()
                    .rotateXYZ(time * 0.11f * (i % 2 == 0 ? 1 : -1), time * (0.07f + i * 0.02f), 0.3f * i);
            int col = Canvas.mix(rgb, 0xFFFFFF, i / 6f);
            c.wire(solids[i], centre, r, q, col, alpha, 1.4f, i == 0, k);
            // and its sphere, drawn as three great circles
            for (int g = 0; g < 3; g++) {
                // g = 0 leaves the XZ circle, g = 1 turns it into XY, and g = 2 gives YZ. The
                // result is three mutually perpendicular circles in the solid's own frame, each
                // sweeping TWO_PI * k so it grows with the solid.
                Quaternionf gq = new Quaternionf(q).rotateX(g * Mth.HALF_PI)
                        .rotateZ(g == 2 ? Mth.HALF_PI : 0f);
                c.arc(centre, r, gq.transform(new Vector3f(1, 0, 0)),
                        gq.transform(new Vector3f(0, 0, 1)), 0f, Mth.TWO_PI * k,
                        48, col, alpha * 0.35f, 1f, false);
            }
            // Shrinks only after drawing, so solid i is drawn at the radius the ratios give it.
            r *= ratio[i];
        }
    }

    // --- Metatron's cube ---

    /**
     * Metatron's cube: thirteen circles (a centre, six at distance 2r,
     * six at 4r) joined by all (13·12)/2 = 78 straight lines.
     */
    public static void metatron(Canvas c, Vector3f centre, float size,
                                Vector3f u, Vector3f v, float spin, int rgb, float alpha, float draw) {
        Vector3f[] pts = new Vector3f[13];
        pts[0] = new Vector3f(centre);
        // r is a quarter of size, so the outer ring of centres at 4r lies at distance size.
        float r = size / 4f;
        for (int i = 0; i < 6; i++) {
            float a = spin + Mth.TWO_PI * i / 6;
            pts[1 + i] = Canvas.onCircle(centre, r * 2, u, v, a);
            pts[7 + i] = Canvas.onCircle(centre, r * 4, u, v, a);
        }
        // 78 lines, drawn in order so `draw` reveals the figure line by line
        int n = 0, total = 78;
        for (int i = 0; i < 13; i++)
            for (int j = i + 1; j < 13; j++) {
                // n advances for every pair, even hidden ones, so pair n is always revealed over
                // draw in [n/78, (n+1)/78]. draw = 0.5 shows 39 lines.
                float k = Mth.clamp(draw * total - n++, 0f, 1f);
                if (k > 0f) c.lineTo(pts[i], pts[j], k, rgb, alpha * 0.7f, 1f, false);
            }
        // and the thirteen circles themselves, the structure under the lines
        for (Vector3f p : pts)
            c.circle(p, r, u, v, 32, rgb, alpha * Mth.clamp(draw * 2, 0f, 1f), 1.2f);
    }

    // --- a spirograph: closed form from gearing ---

    /**
     * A hypotrochoid: a small wheel rolling inside a large one. The
     * ratio (R−r)/r decides how many petals there are and how many
     * turns the curve needs to close.
     */
    public static void spirograph(Canvas c, Vector3f centre, float scale,
                                  float bigR, float smallR, float d,
                                  Vector3f u, Vector3f v, float phase,
                                  int rgb, float alpha, float width, float draw) {
        // Radii are rounded to integers before the gcd. R = 5, r = 3 gives 3 turns; R = 6, r = 4
        // gives gcd 2 and 2 turns.
        int turns = Math.round(smallR / gcd(bigR, smallR));
        // 120 segments per turn. max(1, …) keeps steps positive when turns rounds to 0.
        int steps = 120 * Math.max(1, turns);
        int shown = (int) (steps * Mth.clamp(draw, 0f, 1f));
        Vector3f prev = null;
        for (int i = 0; i <= shown; i++) {
            float t = Mth.TWO_PI * turns * i / steps;
            float x = (bigR - smallR) * Mth.cos(t) + d * Mth.cos((bigR - smallR) / smallR * t);
            float y = (bigR - smallR) * Mth.sin(t) - d * Mth.sin((bigR - smallR) / smallR * t);
            float cs = Mth.cos(phase), sn = Mth.sin(phase);
            float rx = x * cs - y * sn, ry = x * sn + y * cs;
            Vector3f p = new Vector3f(centre).add(new Vector3f(u).mul(rx * scale))
                    .add(new Vector3f(v).mul(ry * scale));
            if (prev != null) c.line(prev, p, rgb, alpha, width);
            prev = p;
        }
    }

    /**
     * Euclid's algorithm on rounded values. The result is at least 1, so gcd(0, 0) returns 1 and
     * turns never divides by zero.
     */
    private static float gcd(float a, float b) {
        int x = Math.round(a), y = Math.round(b);
        while (y != 0) { int t = x % y; x = y; y = t; }
        return Math.max(1, x);
    }

    // --- a torus knot ---

    /**
     * A (p, q) torus knot: a curve wound p times around the torus's axis
     * and q times through its hole. It never self-intersects for coprime
     * p, q.
     */
    public static void torusKnot(Canvas c, Vector3f centre, float size, int p, int q,
                                 Quaternionf rot, float phase, int rgb, float alpha,
                                 float width, boolean glow) {
        Vector3f prev = null;
        int steps = 240;
        // Going to i == steps returns to t = 2π + phase. For integer p and q that is the starting
        // point, so the loop closes.
        for (int i = 0; i <= steps; i++) {
            float t = Mth.TWO_PI * i / steps + phase;
            // Tube centre radius 0.6 and tube radius 0.3, so the knot reaches at most 0.9 × size
            // from its centre.
            float r = 0.6f + 0.3f * Mth.cos(q * t);
            Vector3f pt = rot.transform(new Vector3f(
                    r * Mth.cos(p * t), 0.3f * Mth.sin(q * t), r * Mth.sin(p * t)))
                    .mul(size).add(centre);
            if (prev != null) {
                if (glow) c.glowLine(prev, pt, rgb, alpha, width);
                else c.line(prev, pt, rgb, alpha, width);
            }
            prev = pt;
        }
    }

    // --- the logarithmic spiral ---

    /**
     * A logarithmic spiral r = e^(bθ): every turn grows by the same
     * factor, so the curve is self-similar under scaling. Drawn from
     * radius r0 to radius r1.
     *
     * @param pitch the growth angle (b = tan pitch)
     */
    public static void logSpiral(Canvas c, Vector3f centre, float r0, float r1,
                                 float pitch, float phase, Vector3f u, Vector3f v,
                                 int rgb, float alpha, float width) {
        // b = tan(pitch). For example, pitch 0.2 rad gives b ≈ 0.203.
        float b = Mth.sin(pitch) / Mth.cos(pitch);
        // The angles at which e^(bθ) equals r0 and r1. Both radii must be positive; r0 = 1 gives
        // t0 = 0.
        float t0 = (float) Math.log(r0) / b, t1 = (float) Math.log(r1) / b;
        int steps = 64;
        Vector3f prev = null;
        for (int i = 0; i <= steps; i++) {
            // Steps are even in angle, so the radii form a geometric run: each step multiplies the
            // radius by (r1/r0)^(1/64).
            float t = Mth.lerp(i / (float) steps, t0, t1);
            float r = (float) Math.exp(b * t);
            // The same θ serves as the polar angle; phase only turns the whole spiral.
            Vector3f p = Canvas.onCircle(centre, r, u, v, t + phase);
            if (prev != null) {
                // k falls from 63/64 to 0, so alpha fades from about alpha down to 0.3 × alpha
                // toward r1.
                float k = 1f - i / (float) steps; // more opaque near the r0 end
                c.line(prev.x, prev.y, prev.z, p.x, p.y, p.z,
                        rgb, alpha * (0.3f + 0.7f * k), rgb, alpha * (0.3f + 0.7f * k), width);
            }
            prev = p;
        }
    }

    // --- the dipole field ---

    /**
     * A dipole magnetic field: field lines that leave one pole, arc
     * around and fall into the other; each line is a dipole shell
     * described by its equatorial distance L. {@code shells} picks which
     * L make the lines; a positive {@code flow} adds sprites travelling
     * along them.
     */
    public static void dipole(Canvas c, Vector3f centre, Vector3f axis, float starR,
                              float[] shells, int around, float spin, int rgb,
                              float alpha, float width, float flow) {
        Vector3f[] b = Canvas.basis(axis);
        Vector3f ax = new Vector3f(axis).normalize();
        for (float L : shells) {
            // the field line r = L sin²θ, starting where it leaves the star's surface
            float thetaMin = (float) Math.asin(Math.min(1, Math.sqrt(starR / L)));
            for (int k = 0; k < around; k++) {
                float phi = spin + Mth.TWO_PI * k / around;
                // radial direction within the plane containing the axis
                Vector3f radial = new Vector3f(b[0]).mul(Mth.cos(phi))
                        .add(new Vector3f(b[1]).mul(Mth.sin(phi)));
                Vector3f prev = null;
                int steps = 40;
                for (int i = 0; i <= steps; i++) {
                    // Symmetric about the equator, so both ends rest on the star's surface.
                    float th = Mth.lerp(i / (float) steps, thetaMin, Mth.PI - thetaMin);
                    float r = L * Mth.sin(th) * Mth.sin(th);
                    // θ is measured from the axis: the cos θ part runs along ax and the sin θ part
                    // along radial.
                    Vector3f p = new Vector3f(centre)
                            .add(new Vector3f(ax).mul(r * Mth.cos(th)))
                            .add(new Vector3f(radial).mul(r * Mth.sin(th)));
                    if (prev != null) c.line(prev, p, rgb, alpha, width);
                    // Every eighth sample carries a sprite, offset by (int)(flow·8) % 8. flow =
                    // 1.3 gives offset 2, marking samples 2, 10, 18, 26 and 34. As flow rises the
                    // sprites step along the line.
                    if (flow > 0 && (i % 8 == (int) (flow * 8) % 8))
                        c.sprite(Tex.GLOW, p, starR * 0.35f, 0f, 0xFFFFFF, alpha * 0.8f);
                    prev = p;
                }
            }
        }
    }

    // --- Kepler's second law: equal areas in equal times ---

    /**
     * A planet sweeps equal areas in equal times. Drawn here as the
     * orbit's ellipse and the equal-time wedges from its focus.
     *
     * @param e eccentricity (0 = circle)
     */
    public static void keplerWedges(Canvas c, Vector3f focus, float a, float e,
                                    Vector3f u, Vector3f v, int wedges,
                                    float time, int rgb, float alpha) {
        // Semi-minor axis; needs e < 1. e = 0.6 gives b = 0.8a.
        float b = a * Mth.sqrt(1 - e * e);
        // the ellipse itself
        Vector3f prev = null;
        for (int i = 0; i <= 96; i++) {
            float E = Mth.TWO_PI * i / 96f;
            Vector3f p = ellipse(focus, a, b, e, E, u, v);
            if (prev != null) c.line(prev, p, rgb, alpha * 0.6f, 1f);
            prev = p;
        }
        // equal mean-anomaly wedges = equal areas = equal times
        for (int k = 0; k < wedges; k++) {
            // Equal steps in mean anomaly mark equal times. The fractional part of time slides
            // every wedge one slot per unit of time.
            float M = Mth.TWO_PI * (k + (time % 1)) / wedges;
            float E = eccentric(M, e);
            Vector3f p = ellipse(focus, a, b, e, E, u, v);
            c.line(focus, p, rgb, alpha * 0.35f, 1f);
        }
    }

    /** Solve Kepler's equation M = E − e sin E (Newton). */
    public static float eccentric(float M, float e) {
        float E = M;
        // Starts from E = M. The denominator is at least 1 - e, so it stays positive for e < 1.
        // With e = 0 the first step already returns M.
        for (int it = 0; it < 7; it++)
            E -= (E - e * Mth.sin(E) - M) / (1 - e * Mth.cos(E));
        return E;
    }

    public static Vector3f ellipse(Vector3f focus, float a, float b, float e, float E,
                                   Vector3f u, Vector3f v) {
        // Subtracting e puts the focus at the origin: E = 0 lands at a(1 - e), the nearest point
        // of the orbit.
        float x = a * (Mth.cos(E) - e);
        float y = b * Mth.sin(E);
        return new Vector3f(u).mul(x).add(new Vector3f(v).mul(y)).add(focus);
    }

    // --- a Sierpinski pyramid ---

    /**
     * One level of a Sierpinski-style tetrahedron: for every pair of
     * seed vertices a smaller tetrahedron is drawn, each pulsing on its
     * own phase.
     */
    public static void sierpinski(Canvas c, Vector3f centre, float size, Quaternionf rot,
                                  float time, int rgb, float alpha) {
        Vector3f[] corners = Polyhedra.TETRA.verts(); // unit vertices of the seed simplex
        // All 16 ordered pairs are used, including a == b, where the point is 0.75a.
        for (Vector3f a : corners)
            for (Vector3f b : corners) {
                // half-way toward corner a, offset a quarter toward corner b
                Vector3f p = new Vector3f(a).mul(0.5f).add(new Vector3f(b).mul(0.25f));
                Vector3f world = rot.transform(p.mul(size)).add(centre);
                float pulse = 0.6f + 0.4f * Mth.sin(time * 3 + a.x * 2 + b.y * 3);
                // Each small tetrahedron has a quarter of the seed's size.
                c.wire(Polyhedra.TETRA, world, size * 0.25f, rot, rgb, alpha * pulse, 1f, false);
            }
    }
}
