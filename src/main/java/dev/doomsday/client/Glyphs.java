/*
 * Draws a small animated emblem for each Weapon value around a centre point (cx, cy), with every
 * size a multiple of r. draw picks the shapes with a switch and builds them from Overlay lines,
 * discs and rings and Screen2D triangles; SIRIUS_RAILGUN and PLEIADES_FALL go to their own
 * helpers, and TABBY_SWARM uses hex. No state is kept between calls, so motion comes only from the
 * t passed in. rgb tints most strokes, a scales every alpha, and values with no case draw nothing.
 */
package dev.doomsday.client;

import dev.doomsday.client.film.Overlay;
import dev.doomsday.client.fx.Screen2D;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.core.Weapon;

import net.minecraft.util.Mth;

/**
 * Per-weapon sigils, drawn procedurally from overlay lines, discs and triangles.
 * {@code t} is an animation clock that drives the motion of each glyph.
 */
final class Glyphs {
    private static final float TWO_PI = 6.2831855f;
    private static final float HALF_PI = 1.5707964f;

    /**
     * The class holds only static methods, so the private constructor keeps it from being
     * instantiated.
     */
    private Glyphs() {}

    /**
     * Negative y offsets place shapes above the centre, which is why the upward arrow in
     * LUNAR_TIDE ends at cy - 0.9r.
     */
    static void draw(Weapon w, float cx, float cy, float r, float t, int rgb, float a) {
        // Stroke width is 9% of r but at least 1, so small glyphs still show a line: r = 20 gives
        // 1.8, while r = 8 gives 0.72, which is raised to 1.
        float lw = Math.max(1f, r * 0.09f);
        switch (w) {
            case SOLAR_LANCE -> {
                // star rays + drifting photons
                for (int i = 0; i < 8; i++) {
                    // Eight points 45 degrees apart turn at 0.3 rad per unit of t on a flattened
                    // ellipse (0.55r wide, 0.2r tall) above the centre; each point gets a short
                    // horizontal dash 0.16r long.
                    float ang = TWO_PI * i / 8 + t * 0.3f;
                    float px = cx + Mth.cos(ang) * r * 0.55f;
                    float py = cy - r * 0.45f + Mth.sin(ang) * r * 0.2f;
                    Overlay.line(px - r * 0.08f, py, px + r * 0.08f, py, lw, rgb, a);
                }
                Overlay.disc(cx, cy - r * 0.45f, r * 0.12f, 0xFFFFFF, a);
                // The beam's alpha swings between 0.4a and a as the sine runs from -1 to 1.
                Overlay.line(cx, cy - r * 0.35f, cx, cy + r * 0.75f, lw * 2.2f, rgb,
                        a * (0.7f + 0.3f * Mth.sin(t * 8)));
                Overlay.line(cx - r * 0.4f, cy + r * 0.8f, cx + r * 0.4f, cy + r * 0.8f, lw, rgb, a);
            }
            case BETELGEUSE_NOVA -> {
                // supernova remnant: ring + flaring cones
                Overlay.circle(cx, cy, r * 0.8f, lw, 40, 0f, 1f, rgb, a);
                for (int i = 0; i < 3; i++) {
                    // Cone i starts 0.5 rad before the direction -HALF_PI + i·TWO_PI/3 and spans 1
                    // rad, so the first cone points straight up and the other two sit 120 degrees
                    // away.
                    float a0 = TWO_PI * i / 3 - HALF_PI - 0.5f;
                    float a1 = a0 + 1f;
                    // The two triangles share the inner edge at a0 and the outer edge at a1, so
                    // together they fill one band from 0.18r to 0.68r; triangle takes separate
                    // colour channels, which is why Canvas splits rgb.
                    Screen2D.triangle(cx + Mth.cos(a0) * r * 0.18f, cy + Mth.sin(a0) * r * 0.18f,
                            cx + Mth.cos(a0) * r * 0.68f, cy + Mth.sin(a0) * r * 0.68f,
                            cx + Mth.cos(a1) * r * 0.68f, cy + Mth.sin(a1) * r * 0.68f,
                            Canvas.r(rgb), Canvas.g(rgb), Canvas.b(rgb), a);
                    Screen2D.triangle(cx + Mth.cos(a0) * r * 0.18f, cy + Mth.sin(a0) * r * 0.18f,
                            cx + Mth.cos(a1) * r * 0.68f, cy + Mth.sin(a1) * r * 0.68f,
                            cx + Mth.cos(a1) * r * 0.18f, cy + Mth.sin(a1) * r * 0.18f,
                            Canvas.r(rgb), Canvas.g(rgb), Canvas.b(rgb), a);
                }
                Overlay.disc(cx, cy, r * 0.12f, rgb, a);
            }
            case SAGITTARIUS_MAW -> {
                // rings shrinking inward onto a dark core
                for (int i = 0; i < 3; i++) {
                    // Each ring has its own phase k, offset by a third; as k grows the radius
                    // shrinks from 0.9r toward 0.35r while alpha a·k rises, and then it wraps. For
                    // t = 1, ring 0 has k = 0.5, radius 0.625r and alpha 0.5a.
                    float k = (t * 0.5f + i / 3f) % 1f;
                    Overlay.circle(cx, cy, r * (0.9f - 0.55f * k), lw, 36, t, 0.7f, rgb, a * k);
                }
                // The core is drawn after the rings so it sits on top, and the white ring at 0.32r
                // outlines it.
                Overlay.disc(cx, cy, r * 0.3f, 0x000000, a);
                Overlay.circle(cx, cy, r * 0.32f, lw, 36, 0f, 1f, 0xFFFFFF, a);
            }
            case MAGNETAR_QUAKE -> {
                // lightning bolt + seismic line
                float[] xs = {-0.9f, -0.5f, -0.25f, 0.05f, 0.3f, 0.6f, 0.9f};
                float[] ys = {0.5f, 0.2f, 0.45f, -0.1f, 0.15f, -0.35f, -0.2f};
                for (int i = 0; i < xs.length - 1; i++)
                    Overlay.line(cx + xs[i] * r, cy + ys[i] * r, cx + xs[i + 1] * r, cy + ys[i + 1] * r, lw * 2f, rgb, a);
                // A thinner fork leaves the fourth bolt point (0.05r, -0.1r) and climbs to (0.25r,
                // -0.7r) at 70% alpha.
                Overlay.line(cx + 0.05f * r, cy - 0.1f * r, cx + 0.25f * r, cy - 0.7f * r, lw, rgb, a * 0.7f);
                Overlay.line(cx - 0.9f * r, cy + 0.85f * r, cx + 0.9f * r, cy + 0.85f * r, lw, 0x808080, a);
            }
            case LUNAR_TIDE -> {
                // bobbing tide wedge under an upward arrow
                float lift = Mth.sin(t * 2) * r * 0.08f;
                Screen2D.triangle(cx - r * 0.6f, cy - r * 0.15f + lift, cx + r * 0.6f, cy - r * 0.15f + lift,
                        cx, cy + r * 0.45f + lift, Canvas.r(rgb), Canvas.g(rgb), Canvas.b(rgb), a);
                Overlay.line(cx - r * 0.6f, cy - r * 0.15f + lift, cx + r * 0.6f, cy - r * 0.15f + lift, lw * 1.5f, 0x6ACB60, a);
                // The arrow shaft and its two head strokes stay fixed above the wedge.
                Overlay.line(cx, cy - r * 0.35f, cx, cy - r * 0.9f, lw, 0xFFFFFF, a);
                Overlay.line(cx, cy - r * 0.9f, cx - r * 0.2f, cy - r * 0.7f, lw, 0xFFFFFF, a);
                Overlay.line(cx, cy - r * 0.9f, cx + r * 0.2f, cy - r * 0.7f, lw, 0xFFFFFF, a);
                // The ground line is drawn as two halves with a gap between -0.3r and 0.3r.
                Overlay.line(cx - r * 0.7f, cy + r * 0.85f, cx - r * 0.3f, cy + r * 0.85f, lw, 0x808080, a);
                Overlay.line(cx + r * 0.3f, cy + r * 0.85f, cx + r * 0.7f, cy + r * 0.85f, lw, 0x808080, a);
            }
            case PLUTO_WINTER -> {
                // snowflake with barbed arms
                for (int i = 0; i < 3; i++) {
                    // Three full diameters 60 degrees apart give six arms, and the whole flake
                    // turns at 0.2 rad per unit of t.
                    float ang = (float) Math.PI * i / 3 + t * 0.2f;
                    float dx = Mth.cos(ang) * r * 0.85f, dy = Mth.sin(ang) * r * 0.85f;
                    Overlay.line(cx - dx, cy - dy, cx + dx, cy + dy, lw * 1.4f, rgb, a);
                    for (int s = -1; s <= 1; s += 2) {
                        // s = -1 and s = 1 put a barb base 55% of the way along each half of the
                        // diameter.
                        float bx = cx + dx * 0.55f * s, by = cy + dy * 0.55f * s;
                        // (px, py) is (dx, dy) turned a quarter turn and scaled to 0.25, so the
                        // two barb strokes open into a V that leans outward by 0.2 of the arm.
                        float px = -dy * 0.25f, py = dx * 0.25f;
                        Overlay.line(bx, by, bx + dx * 0.2f * s + px, by + dy * 0.2f * s + py, lw, rgb, a);
                        Overlay.line(bx, by, bx + dx * 0.2f * s - px, by + dy * 0.2f * s - py, lw, rgb, a);
                    }
                }
            }
            case TABBY_SWARM -> {
                // hive of cells
                for (int k = 0; k < 7; k++) {
                    // Cell 0 sits at the centre and cells 1 to 6 lie 0.55r out at 60-degree steps,
                    // with the same fixed angle offset that hex adds to its vertices.
                    float hx = k == 0 ? 0 : Mth.cos(TWO_PI * k / 6 + 0.5235988f) * r * 0.55f;
                    float hy = k == 0 ? 0 : Mth.sin(TWO_PI * k / 6 + 0.5235988f) * r * 0.55f;
                    // Each cell's phase lags the last by 1 rad, so the glow moves round the hive;
                    // alpha stays between 0.4a and a, and the centre cell is white.
                    float pulse = 0.5f + 0.5f * Mth.sin(t * 3 - k);
                    hex(cx + hx, cy + hy, r * 0.3f, lw, k == 0 ? 0xFFFFFF : rgb, a * (0.4f + 0.6f * pulse));
                }
            }
            case APOPHIS_IMPACT -> {
                // cratered asteroid with streaking trail
                float ang = -0.7f;
                for (int i = 0; i < 4; i++) {
                    // off takes -0.21r, -0.07r, 0.07r and 0.21r and shifts each streak along (0.6,
                    // 1); alpha rises from 0.4a to 0.85a in steps of 0.15a.
                    float off = (i - 1.5f) * r * 0.14f;
                    Overlay.line(cx - r * 0.1f + off * 0.6f, cy + r * 0.1f + off,
                            cx + r * 0.85f + off * 0.6f, cy - r * 0.75f + off, lw, 0xFFB070, a * (0.4f + 0.15f * i));
                }
                // The asteroid, its crater and the ring around it are drawn after the streaks so
                // they cover the streak ends.
                Overlay.disc(cx - r * 0.25f, cy + r * 0.3f, r * 0.38f, rgb, a);
                Overlay.disc(cx - r * 0.33f, cy + r * 0.22f, r * 0.1f, 0x5A4030, a);
                Overlay.circle(cx - r * 0.25f, cy + r * 0.3f, r * 0.5f, lw, 24, t * 2 + ang, 0.5f, 0xFFE0A0, a * 0.8f);
            }
            case JOVIAN_STORM -> {
                // storm spiral around a dark eye
                for (int arm = 0; arm < 2; arm++) {
                    float px = cx, py = cy;
                    // Each arm has 25 points and 24 segments; i = 0 only seeds px and py, so
                    // nothing links the centre to the first point at 0.12r.
                    for (int i = 0; i <= 24; i++) {
                        float k = i / 24f;
                        // Adding arm·PI starts the second arm half a turn away, k·4.2 sets how far
                        // each arm winds, and -t·1.4 turns the spiral over time.
                        float ang = arm * (float) Math.PI + k * 4.2f - t * 1.4f;
                        float rr = r * (0.12f + 0.8f * k);
                        float x = cx + Mth.cos(ang) * rr, y = cy + Mth.sin(ang) * rr * 0.85f;
                        // Width tapers from 1.8·lw to 0.8·lw and alpha from a to 0.6a toward the
                        // outer end, and y is squashed to 85%.
                        if (i > 0) Overlay.line(px, py, x, y, lw * (1.8f - k), rgb, a * (1f - k * 0.4f));
                        px = x;
                        py = y;
                    }
                }
                Overlay.disc(cx, cy, r * 0.1f, 0x000000, a);
                Overlay.circle(cx, cy, r * 0.12f, lw, 20, 0f, 1f, 0xFFFFFF, a);
            }
            case SATURN_RINGFALL -> {
                // ringed planet over a row of blinking debris
                Overlay.disc(cx, cy - r * 0.15f, r * 0.36f, rgb, a);
                // The starting values of px and py are never drawn, because point 0 only seeds
                // them.
                float px = 0, py = 0;
                for (int i = 0; i <= 40; i++) {
                    float ang = TWO_PI * i / 40;
                    float x = cx + Mth.cos(ang) * r * 0.82f, y = cy - r * 0.15f + Mth.sin(ang) * r * 0.22f;
                    // skip the back arc of the ring that the planet hides
                    if (i > 0 && (Mth.sin(ang) > -0.1f || Math.abs(Mth.cos(ang)) > 0.45f))
                        Overlay.line(px, py, x, y, lw * 1.4f, 0xFFFFFF, a);
                    px = x;
                    py = y;
                }
                for (int i = 0; i < 8; i++) {
                    // Eight dots 0.2r apart run from -0.7r to 0.7r, each 0.8 rad behind the last,
                    // so the blink travels along the row with alpha between 0 and a.
                    float on = 0.5f + 0.5f * Mth.sin(t * 5 - i * 0.8f);
                    Overlay.disc(cx - r * 0.7f + i * r * 0.2f, cy + r * 0.72f, r * 0.05f, rgb, a * on);
                }
            }
            case HALLEY_COMET -> {
                // comet core with dust + gas tails
                float hx = cx + r * 0.45f, hy = cy + r * 0.45f;
                for (int i = 0; i < 3; i++) {
                    // sp takes -0.22, 0 and 0.22; tail ends lie 1.03r, 1.25r and 1.03r to the left
                    // and 0.88r, 1.1r and 1.32r up, and the middle tail is thicker and fully
                    // opaque.
                    float sp = (i - 1) * 0.22f;
                    Overlay.line(hx, hy, hx - r * (1.25f - Math.abs(sp)), hy - r * (1.1f + sp),
                            lw * (i == 1 ? 1.8f : 1f), rgb, a * (i == 1 ? 1f : 0.6f));
                }
                Overlay.disc(hx, hy, r * 0.16f, 0xFFFFFF, a);
                Overlay.circle(hx, hy, r * 0.26f, lw, 24, t, 0.8f, rgb, a * 0.7f);
            }
            case WR104_BURST -> {
                // spiral arm with a pulsing jet
                float px = cx, py = cy;
                for (int i = 0; i <= 30; i++) {
                    float k = i / 30f;
                    // The spiral makes 1.6 turns while its radius grows in step with k to 0.75r,
                    // and the whole arm turns at 0.8 rad per unit of t.
                    float ang = k * TWO_PI * 1.6f + t * 0.8f;
                    float x = cx + Mth.cos(ang) * r * 0.75f * k, y = cy + Mth.sin(ang) * r * 0.75f * k;
                    if (i > 0) Overlay.line(px, py, x, y, lw, rgb, a * (1f - k * 0.5f));
                    px = x;
                    py = y;
                }
                // The jet flickers between 0.2a and a.
                Overlay.line(cx, cy, cx, cy + r * 0.95f, lw * 2.2f, 0xFFFFFF, a * (0.6f + 0.4f * Mth.sin(t * 7)));
                Overlay.disc(cx, cy, r * 0.12f, 0xFFFFFF, a);
            }
            case MILKOMEDA_MERGER -> {
                // two orbiting galaxies shedding spiral tides
                for (int gal = 0; gal < 2; gal++) {
                    // The two galaxies sit half a turn apart on a 0.36r by 0.22r ellipse and
                    // circle at 0.9 rad per unit of t.
                    float orbit = t * 0.9f + gal * (float) Math.PI;
                    float gx = cx + Mth.cos(orbit) * r * 0.36f;
                    float gy = cy + Mth.sin(orbit) * r * 0.22f;
                    int col = gal == 0 ? 0xFFE2B0 : rgb;
                    float px = gx, py = gy;
                    // The loop starts at 1, so the first segment joins the galaxy centre to the
                    // first tail point; the radius grows from 0.05r to 0.65r and y is squashed to
                    // 60%.
                    for (int i = 1; i <= 16; i++) {
                        float q = i / 16f;
                        float ang = t * 2.2f + gal * (float) Math.PI + q * 3.6f;
                        float rad = r * (0.05f + 0.6f * q);
                        float x = gx + Mth.cos(ang) * rad, y = gy + Mth.sin(ang) * rad * 0.6f;
                        Overlay.line(px, py, x, y, lw * (1.6f - q), col, a * (1f - q * 0.7f));
                        px = x;
                        py = y;
                    }
                    Overlay.disc(gx, gy, r * 0.11f, gal == 0 ? 0xFFF0D0 : 0xFFFFFF, a);
                }
            }
            case ANDROMEDA_COLLISION -> {
                // two whirlpool arms colliding
                for (int arm = 0; arm < 2; arm++) {
                    float px = cx, py = cy;
                    // As in the merger case, each arm starts at the centre, and the second arm
                    // uses a fixed colour instead of rgb.
                    for (int i = 1; i <= 24; i++) {
                        float q = i / 24f;
                        float ang = t * 1.5f + arm * (float) Math.PI + q * 4.2f;
                        float rad = r * (0.12f + 0.83f * q);
                        float x = cx + Mth.cos(ang) * rad, y = cy + Mth.sin(ang) * rad * 0.62f;
                        Overlay.line(px, py, x, y, lw * (1.8f - q), arm == 0 ? rgb : 0xFF8AC8, a * (1f - q * 0.6f));
                        px = x;
                        py = y;
                    }
                }
                Overlay.disc(cx, cy, r * 0.16f, 0xFFF0D0, a);
            }
            case KILONOVA_FORGE -> {
                // neutron-star pair spiraling to merge
                float sep = r * (0.32f + 0.1f * Mth.sin(t * 2));
                for (int i = 0; i < 2; i++) {
                    float ang = t * 3f + i * (float) Math.PI;
                    Overlay.disc(cx + Mth.cos(ang) * sep, cy + Mth.sin(ang) * sep * 0.5f, r * 0.12f,
                            i == 0 ? 0xFFFFFF : rgb, a);
                }
                for (int i = 0; i < 3; i++) {
                    // Unlike the shrinking rings of SAGITTARIUS_MAW, these grow from 0.45r to
                    // 0.95r and fade out as q nears 1.
                    float q = (t * 0.6f + i / 3f) % 1f;
                    Overlay.circle(cx, cy, r * (0.45f + 0.5f * q), lw, 36, 0f, 0.5f, rgb, a * (1f - q));
                }
            }
            case SIRIUS_RAILGUN -> sirius(cx, cy, r, t, rgb, a, lw);
            case PLEIADES_FALL -> pleiades(cx, cy, r, t, rgb, a, lw);
            case IO_ERUPTION -> {
                // volcano cone with rising plume
                Screen2D.triangle(cx - r * 0.85f, cy + r * 0.8f, cx + r * 0.85f, cy + r * 0.8f, cx, cy - r * 0.15f,
                        0.35f, 0.25f, 0.2f, a);
                // The plume runs through the cone from -0.95r to 0.8r and flickers between 0.4a
                // and a at 10 rad per unit of t.
                Overlay.line(cx, cy - r * 0.95f, cx, cy + r * 0.8f, lw * 1.8f, rgb, a * (0.7f + 0.3f * Mth.sin(t * 10)));
                Overlay.disc(cx, cy - r * 0.15f, r * 0.14f, 0xFFD070, a);
                Overlay.line(cx, cy - r * 0.1f, cx - r * 0.4f, cy + r * 0.55f, lw, 0xFF8A2A, a);
                Overlay.line(cx, cy - r * 0.1f, cx + r * 0.35f, cy + r * 0.6f, lw, 0xFF8A2A, a);
            }
            default -> {
            }
        }
    }

    /**
     * Five rings 0.35r apart run from -0.7r to 0.7r between two barrels at ±0.35r, and a tracer
     * sweeps along the axis between them.
     */
    static void sirius(float cx, float cy, float r, float t, int rgb, float a, float lw) {
        // twin barrels + advancing shock rings
        Overlay.line(cx - r * 0.85f, cy - r * 0.35f, cx + r * 0.85f, cy - r * 0.35f, lw * 1.4f, 0x8A8E96, a);
        Overlay.line(cx - r * 0.85f, cy + r * 0.35f, cx + r * 0.85f, cy + r * 0.35f, lw * 1.4f, 0x8A8E96, a);
        for (int i = 0; i < 5; i++) {
            float px = cx - r * 0.7f + i * r * 0.35f;
            // Adding 1 and taking % 1 again keeps the phase in [0, 1) even when t·3 - i·0.2 is
            // negative: at t = 0 and i = 1, -0.2 % 1 is -0.2, and (-0.2 + 1) % 1 is 0.8; alpha
            // therefore stays between 0.3a and a.
            Overlay.circle(px, cy, r * 0.32f, lw, 16, 0f, 1f, rgb,
                    a * (0.3f + 0.7f * (((t * 3 - i * 0.2f) % 1f + 1f) % 1f)));
        }
        // t * 1.3f is taken % 1f before it is scaled by 2r, so for t ≥ 0 the tracer head sweeps
        // from cx - r to cx + r and trails a 0.4r line.
        float sx = cx - r + t * 1.3f % 1f * (r * 2);
        Overlay.line(sx - r * 0.4f, cy, sx, cy, lw * 2.2f, 0xFFFFFF, a);
    }

    static void pleiades(float cx, float cy, float r, float t, int rgb, float a, float lw) {
        // twinkling constellation
        float[][] p = {{-0.15f, 0.07f}, {-0.60f, 0.13f}, {0.52f, 0.06f}, {0.27f, -0.23f},
                {0.14f, 0.25f}, {0.43f, -0.34f}, {-0.61f, 0.04f}};
        // Each link holds two indices into p, all between 0 and 6; links are drawn first at 60%
        // alpha so the stars cover their ends.
        int[][] links = {{6, 1}, {1, 0}, {0, 4}, {4, 2}, {2, 5}, {5, 3}, {3, 0}};
        for (int[] l : links)
            Overlay.line(cx + p[l[0]][0] * r * 1.4f, cy + p[l[0]][1] * r * 1.8f,
                    cx + p[l[1]][0] * r * 1.4f, cy + p[l[1]][1] * r * 1.8f, lw, rgb, a * 0.6f);
        for (int i = 0; i < p.length; i++) {
            // Each star twinkles between 0.2a and a, with its phase 1.3 rad behind the star before
            // it; star 0 is drawn larger than the rest.
            float tw = 0.6f + 0.4f * Mth.sin(t * 4 + i * 1.3f);
            Overlay.disc(cx + p[i][0] * r * 1.4f, cy + p[i][1] * r * 1.8f, r * (i == 0 ? 0.13f : 0.09f),
                    0xFFFFFF, a * tw);
        }
    }

    private static void hex(float cx, float cy, float r, float lw, int rgb, float a) {
        for (int i = 0; i < 6; i++) {
            // Edge i runs from vertex i to vertex i + 1, so i = 5 ends back at vertex 0 and closes
            // the hexagon; r is the distance from centre to each vertex.
            float a0 = TWO_PI * i / 6 + 0.5235988f, a1 = TWO_PI * (i + 1) / 6 + 0.5235988f;
            Overlay.line(cx + Mth.cos(a0) * r, cy + Mth.sin(a0) * r,
                    cx + Mth.cos(a1) * r, cy + Mth.sin(a1) * r, lw, rgb, a);
        }
    }
}
