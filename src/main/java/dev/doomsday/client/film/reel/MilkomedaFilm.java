/*
 * Plays a two-part galaxy-merger film on top of StrikeFilm. The source half and the impact half
 * both draw from a MergerSim that is computed asynchronously. Each scene and the HUD check whether
 * the future is done and draw only sky or earth until it is. After that, they sample star
 * snapshots and core positions, interpolating between snapshots spaced 0.2 sim-time units apart.
 * simTime turns scene seconds into sim time for both the source scene and the merger clock. The
 * per-seed geom array ties the disc images, the overhead replay and the final landing positions to
 * one orientation.
 */
package dev.doomsday.client.film.reel;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.film.Film3D;
import dev.doomsday.client.film.Overlay;
import dev.doomsday.client.film.StrikeFilm;
import dev.doomsday.client.fx.Screen2D;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.core.MergerSim;
import dev.doomsday.network.FilmPacket;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * The Milky Way + Andromeda merger film. The source half plays a merger simulation computed
 * off-thread ({@link MergerSim}) while the camera moves in on the encounter and the print ray
 * fires; the impact half replays the approach overhead and then the stars landing on the planet
 * as a scar.
 */
public class MilkomedaFilm extends StrikeFilm {
    /** Particles shown per galaxy. */
    private static final int SHOWN = 1400;
    /**
     * 24-bit RGB colours. Stars whose start radius is under 0.45 use GOLD, and the rest use MW or
     * M31 by galaxy.
     */
    private static final int GOLD = 0xFFE2B0, PINK = 0xFF6EB4, MW = 0xFFF2E2, M31 = 0xDCE6FF;
    /** World units per simulation unit. */
    private static final float UNIT = 110f;

    /** Engine ignition (s). */
    private static final float ENGINES = 1.4f;
    /** Interpenetration begins (s). */
    private static final float COLLIDE = 2.6f;
    /** The print ray fires (s). */
    private static final float PRINT = 6.3f;

    /**
     * Callers check isDone before join, so join never waits for the simulation on the render
     * thread.
     */
    private final CompletableFuture<MergerSim> sim;

    /** Per-seed encounter geometry: disc orientations, landing rotation and mirror sign. */
    private final double[] geom;

    /**
     * seed is read after super returns, so the superclass must have set it from the packet by
     * then.
     */
    public MilkomedaFilm(FilmPacket p) {
        super(p, 7f, 1.6f, 8.6f, 1.1f);
        // The simulation starts at construction, so it can run while the opening wide shot plays.
        this.sim = MergerSim.async(seed, 5000, SHOWN);
        // Computed synchronously from the same seed, so disc orientations and the landing rotation
        // agree with the simulated encounter.
        this.geom = MergerSim.geometry(seed);
        // scores reads impact, so it can only run once the super constructor has set the timings.
        scores();
    }

    private void scores() {
        // The source half.
        cue(0.3f, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.45f, 0.9f);
        cue(ENGINES, SoundEvents.BEACON_ACTIVATE, 0.5f, 1.0f);
        cue(1.7f, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.5f, 0.9f);
        cue(COLLIDE, SoundEvents.BEACON_AMBIENT, 0.6f, 1.0f);
        // Ten chimes, 0.35 s apart, from 2.6 s to 5.75 s, with the third argument rising from 0.5
        // to 1.58.
        for (int i = 0; i < 10; i++) {                      // rising chimes through the collision
            cue(COLLIDE + i * 0.35f, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f + i * 0.12f, 0.55f);
        }
        cue(6.0f, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 0.6f, 1.0f);
        cue(PRINT, SoundEvents.BEACON_POWER_SELECT, 0.5f, 1.0f);
        // The impact half.
        cue(impact + 0.2f, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.5f, 1.0f);
        cue(impact + 0.6f, SoundEvents.BEACON_ACTIVATE, 0.6f, 0.9f);
        // Six chimes 0.5 s apart, from impact + 1.0 to impact + 3.5 s.
        for (int i = 0; i < 6; i++) {                       // rising chimes as the scar spreads
            cue(impact + 1.0f + i * 0.5f, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f + i * 0.2f, 0.5f);
        }
    }

    /** Source-scene time → simulation time, accelerating toward the print time. */
    private float simTime(float s, MergerSim m) {
        // k is 0 before COLLIDE and 1 from PRINT on. At s = 4.45, k = 0.5, 0.5^0.8 ≈ 0.574, and
        // the result is printTime × 0.608. Before the collision the sim holds at 8% of printTime.
        float k = Mth.clamp((s - COLLIDE) / (PRINT - COLLIDE), 0f, 1f);
        return (float) (m.printTime * (0.08 + 0.92 * Math.pow(k, 0.8)));
    }

    private static Vector3f point(double x, double y, double z) {
        // Sim z becomes world up and sim y becomes world −z. For example, (1, 2, 0.5) maps to
        // (110, 55, −220).
        return new Vector3f((float) x * UNIT, (float) z * UNIT, (float) -y * UNIT);
    }

    /** A sim-space axis as a world direction. */
    private static Vector3f dir(double[] d) {
        // Uses the same axis swap as point, but unscaled and normalized to unit length.
        return new Vector3f((float) d[0], (float) d[2], (float) -d[1]).normalize();
    }

    @Override
    protected Film3D.Cam sourceCam(float s) {
        // The camera has three phases: a wide approach, a push toward the Milky Way core, and an
        // orbit over the collision. Each phase is smoothed over its own interval.
        if (s < ENGINES) {                                  // wide view, closing in
            float k = smooth(s / ENGINES);
            return look(new Vector3f(-600, 2200, 3400).lerp(new Vector3f(-200, 1500, 2300), k),
                    new Vector3f(), 48f);
        }
        if (s < COLLIDE) {                                  // move in on the Milky Way core
            float k = smooth((s - ENGINES) / (COLLIDE - ENGINES));
            Vector3f mwCore = point(MergerSim.START[0], 0, 0);
            Vector3f eye = new Vector3f(mwCore).add(-260, 220, 320).lerp(new Vector3f(mwCore).add(-120, 420, 900), k);
            // The look target slides 60% of the way from the Milky Way core to the origin as the
            // push completes.
            return look(eye, new Vector3f(mwCore).lerp(new Vector3f(), 0.6f * k), 50f);
        }
        // From COLLIDE to the end of the source half, k drives all three orbit arguments at once.
        float k = smooth((s - COLLIDE) / (source - COLLIDE));
        Vector3f eye = Film3D.orbit(new Vector3f(), 0.4f + 0.9f * k, Mth.lerp(k, 0.75f, 1.1f), Mth.lerp(k, 1500f, 2300f));
        return look(eye, new Vector3f(), 50f);
    }

    @Override
    protected void sourceScene(Canvas c, float s) {
        Cosmos.sky(c, s, 1f);
        // Until the simulation finishes, only the sky is drawn.
        if (!sim.isDone()) return;
        MergerSim m = sim.join();
        float t = simTime(s, m);
        // Picks the snapshot pair. For t = 1.37, seg = 6.85, so k = 6 and f = 0.85. Capping k at
        // length − 2 keeps k + 1 in range. Past the end, f clamps to 1 and shows the last
        // snapshot.
        float seg = t / 0.2f;
        int k = Math.min(m.snaps.length - 2, (int) seg);
        float f = Mth.clamp(seg - k, 0f, 1f);
        // Interpolated cores (sim space).
        float[] core = new float[6];
        // Each cores row holds galaxy 0's xyz followed by galaxy 1's xyz.
        for (int i = 0; i < 6; i++) core[i] = Mth.lerp(f, m.cores[k][i], m.cores[k + 1][i]);

        // Background glows; the two near the Milky Way fade as the stars take over.
        float photo = 1f - smooth(ramp(t, 7.5f, 10.5f));
        // Stars fade in over sim time 6.5–9.5, while the disc images fade out over 7.5–10.5, so
        // the two overlap.
        float stars = smooth(ramp(t, 6.5f, 9.5f));
        c.sprite(Tex.GLOW, new Vector3f(1400, -300, -1900), 160f, 0f, 0xD8E0FF, 0.35f);
        // These two glows dim as the stars come in.
        c.sprite(Tex.GLOW, point(MergerSim.START[0], 0, 0).add(260, -60, 180), 60f, 0f, 0xE8E8FF, 0.30f * (1f - stars));
        c.sprite(Tex.GLOW, point(MergerSim.START[0], 0, 0).add(320, -40, 120), 36f, 0f, 0xE8E8FF, 0.25f * (1f - stars));

        // Face-on disc images of both galaxies, fading as the star field takes over.
        if (photo > 0.01f) {
            for (int g = 0; g < 2; g++) {
                // The disc axes come from geom[g] and geom[2+g]. They are then rotated in-plane by
                // the spin angle to make the disc image turn over time.
                double[][] ax = MergerSim.discAxes(geom[g], geom[2 + g]);
                float spin = t * (g == 0 ? 0.55f : 0.5f);   // spin of the disc image
                Vector3f ex = dir(ax[0]), ey = dir(ax[1]);
                Vector3f eu = new Vector3f(ex).mul(Mth.cos(spin)).add(new Vector3f(ey).mul(Mth.sin(spin)));
                Vector3f ev = new Vector3f(ey).mul(Mth.cos(spin)).sub(new Vector3f(ex).mul(Mth.sin(spin)));
                Vector3f at = point(core[g * 3], core[g * 3 + 1], core[g * 3 + 2]);
                // Fades the disc image as the camera nears its core. A distance of 750 gives 0.5,
                // and anything within 450 is held at the 0.25 floor.
                float near = Mth.clamp((cam.eye().sub(at, new Vector3f()).length() - 150f) / 1200f, 0.25f, 1f);
                c.plane(g == 0 ? Tex.MW_FACE : Tex.M31_FACE, at, eu, ev, 175f * 1.1f, 0xE4DCF0,
                        0.6f * photo * near);
            }
        }

        // The individual stars, once the simulation is far enough along.
        if (stars > 0.01f) stars(c, s, m, k, f, core, t, stars);

        // Engines on both cores with beams between them, fading out before the print.
        float wake = smooth(ramp(s, ENGINES, ENGINES + 0.8f)) * (1f - smooth(ramp(s, PRINT - 0.4f, PRINT)));
        Vector3f light = new Vector3f(0.4f, 0.7f, 0.5f).normalize();
        Vector3f a = point(core[0], core[1], core[2]);
        Vector3f b = point(core[3], core[4], core[5]);
        // wake ramps up over 0.8 s after ENGINES and fades over the 0.4 s before PRINT.
        if (wake > 0.01f) {
            Vector3f along = new Vector3f(b).sub(a);
            // Cores less than 1 unit apart are skipped, since normalizing a near-zero vector gives
            // no usable direction.
            if (along.lengthSquared() > 1f) {
                along.normalize();
                // The two engines face each other along the core-to-core line.
                Cosmos.model("tide_engine", a, along, UP, 1f, light, 0xFFF0E0, 1.4f, 1f + 3.0f * wake);
                Cosmos.model("tide_engine", b, new Vector3f(along).negate(), UP, 1f, light, 0xFFF0E0, 1.4f, 1f + 3.0f * wake);
                c.beam(a, b, 6.0f * wake, 0xFFD2B4, 0.25f * wake);
                c.beam(a, b, 2.0f * wake, 0xFFFFFF, 0.4f * wake);
            }
        }
        for (int g = 0; g < 2; g++) {                       // the cores
            Vector3f at = g == 0 ? a : b;
            c.sprite(Tex.GLOW, at, 60f + 40f * stars, 0f, g == 0 ? GOLD : 0xEEE6FF, 0.22f + 0.15f * stars);
            c.sprite(Tex.FLARE, at, 26f + 20f * stars, s * 0.3f, 0xFFFFFF, 0.35f + 0.3f * stars);
        }

        // The print ray: a flash at the origin, then beams shooting downward.
        float fire = ramp(s, PRINT, source);
        // fire runs from 0 to 1 between PRINT and the end of the source half. The flash shrinks
        // over its first 0.4 s, and the beam grows to 5000 units along a fixed downward slant.
        if (fire > 0f) {
            float flash = 1f - ramp(s, PRINT, PRINT + 0.4f);
            c.sprite(Tex.FLARE, new Vector3f(), 400f * flash + 60f, s, 0xFFFFFF, flash);
            Vector3f to = new Vector3f(0, -1, 0.3f).normalize().mul(5000f * easeIn(fire));
            c.beam(new Vector3f(), to, 30f, 0xFFD2B4, 0.4f * (1f - fire * 0.5f));
            c.beam(new Vector3f(), to, 10f, 0xFFFFFF, 0.6f);
        }
        // Bloom spikes during the 0.2 s before PRINT and falls away over the 0.7 s after it.
        Film3D.bloom(1.1f + 0.4f * wake + 1.2f * ramp(s, PRINT - 0.2f, PRINT)
                * (1f - ramp(s, PRINT, PRINT + 0.7f)));
    }

    /**
     * Snapshots are flat xyz arrays of 2·shown stars. The first shown stars belong to galaxy 0 and
     * the rest to galaxy 1.
     */
    private void stars(Canvas c, float s, MergerSim m, int k, float f, float[] core, float t, float stars) {
        float[] a = m.snaps[k], b = m.snaps[k + 1];
        int n = m.shown;
        for (int i = 0; i < 2 * n; i++) {
            float x = Mth.lerp(f, a[i * 3], b[i * 3]);
            float y = Mth.lerp(f, a[i * 3 + 1], b[i * 3 + 1]);
            float z = Mth.lerp(f, a[i * 3 + 2], b[i * 3 + 2]);
            int g = i < n ? 0 : 1;
            float r0 = m.startRadius[i];
            int col = r0 < 0.45f ? GOLD : (g == 0 ? MW : M31);
            Vector3f p = point(x, y, z);
            float ox = x - core[g * 3], oy = y - core[g * 3 + 1], oz = z - core[g * 3 + 2];
            // out is 0 within 0.5 sim units of the star's own core and 1 at 2.5 or beyond. A
            // distance of 1.5 gives 0.5, which makes the star larger and brighter.
            float out = Mth.clamp((Mth.sqrt(ox * ox + oy * oy + oz * oz) - 0.5f) / 2.0f, 0f, 1f);
            // The star index sets the sprite rotation and the flicker phase, so neighbouring stars
            // twinkle out of step.
            c.sprite(Tex.FLARE, p, 12f + 14f * out, i, col, stars * (0.22f + 0.7f * out) * (0.8f + 0.2f * Mth.sin(s * 3f + i)));
            // Every third star that has drifted out gets an extra faint halo, which keeps the
            // sprite count down.
            if (i % 3 == 0 && out > 0.3f) c.sprite(Tex.GLOW, p, 70f, 0f, g == 0 ? 0xC8A8E8 : 0xA8B8F0, 0.07f * stars * out);
            // Late in the merger, stars near the other galaxy's core glow pink.
            if (i % 4 == 0 && t > 9.0f) {
                // o indexes the other galaxy's core within the six-float row.
                int o = (1 - g) * 3;
                float dx = x - core[o], dy = y - core[o + 1], dz = z - core[o + 2];
                // near is 1 within 0.6 sim units of the other core and reaches 0 at 2.0.
                float near = 1f - Mth.clamp((Mth.sqrt(dx * dx + dy * dy + dz * dz) - 0.6f) / 1.4f, 0f, 1f);
                if (near > 0.05f) c.sprite(Tex.GLOW, p, 55f, 0f, 0xFF6EB4, 0.3f * near * stars);
            }
        }
    }

    @Override
    protected Film3D.Cam impactCam(float s) {
        return impactCamera(s, -0.2f, 0.24f);
    }

    @Override
    protected float growth(float s) {
        // Grows from just after the hit over 4.5 s.
        return easeOut(ramp(s, impact - arrive + 0.1f, impact - arrive + 4.6f));
    }

    @Override
    protected float shake(float s) {
        // Before the hit, a small rumble builds from arrive to impact. After it, two decaying
        // terms give 2.15 at d = 0 and about 0.69 at d = 1.
        float d = since(s);
        return d < 0f ? 0.25f * ramp(s, arrive, impact)
                : 2.0f * (float) Math.exp(-d * 1.2f) + 0.15f * (float) Math.exp(-d * 0.5f);
    }

    @Override
    protected void impactScene(Canvas c, float s) {
        // The earth stage is drawn even while the simulation is still running.
        earthStage(c, s);
        if (!sim.isDone()) return;
        MergerSim m = sim.join();
        // hit is the scene time at which the replay ends and the landing begins.
        float hit = impact - arrive;
        float u = unit();
        int peri = pericentre(m);
        int last = m.snaps.length - 1;
        int n = m.shown;
        float sc = u * 0.05f;
        if (s < hit) {
            // The encounter overhead, replayed up to pericentre while it descends.
            float k = s / hit;
            // The replay covers 55% to 100% of the way to pericentre. With peri = 20 and k = 0.5,
            // seg = 15.5, so kk = 15 and f = 0.5. The cap at peri − 1 keeps kk + 1 at or below
            // peri.
            float seg = peri * (0.55f + 0.45f * k);
            int kk = Math.min(peri - 1, (int) seg);
            float f = seg - kk;
            // easeIn keeps the altitude high at first, then drops it from 0.9u to 0.12u.
            float alt = Mth.lerp(easeIn(k), u * 0.9f, u * 0.12f);
            // Only every second star is drawn in the overhead replay.
            for (int i = 0; i < 2 * n; i += 2) {
                float x = Mth.lerp(f, m.snaps[kk][i * 3], m.snaps[kk + 1][i * 3]);
                float y = Mth.lerp(f, m.snaps[kk][i * 3 + 1], m.snaps[kk + 1][i * 3 + 1]);
                float z = Mth.lerp(f, m.snaps[kk][i * 3 + 2], m.snaps[kk + 1][i * 3 + 2]);
                int g = i < n ? 0 : 1;
                int col = m.startRadius[i] < 0.45f ? GOLD : (g == 0 ? MW : M31);
                c.sprite(Tex.FLARE, local(x, y, z, sc, alt), u * 0.012f + 0.5f, i, col, 0.7f);
            }
            for (int g = 0; g < 2; g++) {
                // Cores use snapshot kk without interpolation.
                float[] cs = m.cores[kk];
                Vector3f p = local(cs[g * 3], cs[g * 3 + 1], cs[g * 3 + 2], sc, alt);
                c.sprite(Tex.GLOW, p, u * (0.08f + 0.1f * k), 0f, g == 0 ? GOLD : 0xEEE6FF, 0.5f + 0.4f * k);
                c.sprite(Tex.FLARE, p, u * (0.04f + 0.06f * k), s, 0xFFFFFF, 0.6f + 0.4f * k);
            }
            Film3D.bloom(1.3f + ramp(s, 0f, hit));
            return;
        }
        float d = s - hit;
        float deg = scarDegrees();
        blast(c, d, 0xFFD2B4, 0xFFF0E0, deg * 1.3f, u * 0.05f);
        shockDome(c, d, deg * 0.9f, 0xFFD2B4, 2.8f, 0.85f);
        // Stars arc out from the centre and land at their final positions, outer ones later.
        for (int i = 0; i < 2 * n; i += 3) {
            // Landing uses the final xy position, the print centre of mass, the rotation geom[4],
            // and the mirror flag from geom[5].
            double[] l = MergerSim.land(m.snaps[last][i * 3], m.snaps[last][i * 3 + 1], m.print.comX, m.print.comY,
                    geom[4], geom[5] > 0);
            float lr = (float) Math.sqrt(l[0] * l[0] + l[1] * l[1]);
            // Stars landing farther out take longer to arrive. For lr = 0.5, landAt = 1.5 s.
            float landAt = 0.2f + 2.6f * lr;
            float t = Mth.clamp((d - 0.05f) / landAt, 0f, 1f);
            int g = i < n ? 0 : 1;
            int col = m.startRadius[i] < 0.45f ? GOLD : (g == 0 ? MW : M31);
            float rr = lr * easeOut(t);
            float a = (float) Math.atan2(-l[1], l[0]);
            // 4t(1−t) lifts each star in an arc that peaks at t = 0.5, at a height of 0.5 + 0.15u.
            Vector3f p = scarPoint(rr * Mth.cos(a), rr * Mth.sin(a), 0.5f + u * 0.15f * 4f * t * (1f - t));
            // Once landed, a star dims from 0.8 to 0.3 over 3 s.
            float fade = t < 1f ? 0.8f : 0.3f + 0.5f * (1f - ramp(d - landAt, 0f, 3f));
            c.sprite(Tex.FLARE, p, u * (t < 1f ? 0.02f : 0.014f) + 0.5f, i, col, fade);
        }
        // The two cores slide out to their landing points.
        for (int g = 0; g < 2; g++) {
            double[] l = g == 0 ? m.print.core1 : m.print.core2;
            float lr = (float) Math.sqrt(l[0] * l[0] + l[1] * l[1]);
            // Cores take 0.4 + 2.6·lr seconds to reach their landing points.
            float t = Mth.clamp(d / (0.4f + 2.6f * lr), 0f, 1f);
            float a = (float) Math.atan2(-l[1], l[0]);
            Vector3f at = scarPoint(lr * easeOut(t) * Mth.cos(a), lr * easeOut(t) * Mth.sin(a), 1f);
            c.sprite(Tex.GLOW, at, u * 0.1f, 0f, g == 0 ? GOLD : 0xEEE6FF,
                    0.4f * (1f - 0.6f * ramp(d, 2f, 5f)));
            c.sprite(Tex.FLARE, at, u * 0.05f, s, 0xFFFFFF, 0.5f * (1f - 0.6f * ramp(d, 2f, 5f)));
        }
        Film3D.bloom(1.2f + 1.6f * (1f - ramp(d, 0f, 1.6f)));
    }

    /** Pericentre index: the snapshot where the two cores are closest. */
    private static int pericentre(MergerSim m) {
        // The search starts at index 1, so the result is at least 1 and peri − 1 in impactScene is
        // never negative. On ties, the earliest snapshot wins.
        int best = 1;
        float bd = Float.MAX_VALUE;
        for (int k = 1; k < m.cores.length; k++) {
            float[] c = m.cores[k];
            float d = (c[3] - c[0]) * (c[3] - c[0]) + (c[4] - c[1]) * (c[4] - c[1]) + (c[5] - c[2]) * (c[5] - c[2]);
            if (d < bd) { bd = d; best = k; }
        }
        return best;
    }

    /**
     * Sim position in the impact's local frame: rotated by the landing angle, scaled by sc, and
     * raised to alt above the ground.
     */
    private Vector3f local(double x, double y, double z, float sc, float alt) {
        // A positive geom[5] mirrors y before rotating by the angle in geom[4].
        double dy = geom[5] > 0 ? -y : y;                    // mirror sign
        double ca = Math.cos(geom[4]), sa = Math.sin(geom[4]);
        float e = (float) (x * ca - dy * sa) * sc;
        float south = (float) (x * sa + dy * ca) * sc;
        // The result is lifted along z to R + alt, and the sim's own z is flattened to 40% of its
        // scale.
        return new Vector3f(e, -south, R + alt + (float) z * sc * 0.4f);
    }

    @Override
    protected void hud(float s) {
        // Caption windows follow the source-half timeline constants. The last caption runs from
        // impact + 1.2 s to 0.4 s before the end.
        caption(s, 0.3f, 1.4f, "film.doomsday.milkomeda_merger.group", 0xE8E0FF);
        caption(s, 1.4f, 2.6f, "film.doomsday.milkomeda_merger.collider", GOLD);
        caption(s, 2.6f, 4.0f, "film.doomsday.milkomeda_merger.time", 0xFFFFFF);
        caption(s, 4.0f, 5.1000004f, "film.doomsday.milkomeda_merger.passage", PINK);
        caption(s, 5.1000004f, 6.3f, "film.doomsday.milkomeda_merger.tails", 0xDCE6FF);
        caption(s, 6.3f, source, "film.doomsday.milkomeda_merger.print", 0xFFD2B4);
        caption(s, impact + 1.2f, length - 0.4f, "film.doomsday.milkomeda_merger.land", GOLD);

        // The merger clock over the interpenetration.
        float a = window(s, COLLIDE, source + 0.2f, 0.3f, 0.4f);
        // The clock appears only once the simulation is ready. Its fade follows window over
        // COLLIDE up to 0.2 s past the source half.
        if (a > 0 && sim.isDone()) {
            MergerSim m = sim.join();
            float t = simTime(s, m);
            float w = Screen2D.width(), h = Screen2D.height();
            Overlay.text(I18n.get("film.doomsday.milkomeda_merger.clock"), w - 200, h * 0.64f - 12, 0.6f, 0xA0A0A0, a, false);
            // Adds 0.06 per sim-time unit to a 4.0 base, so t = 10 shows +4.60 Gyr.
            Overlay.text(String.format(Locale.ROOT, "+%.2f Gyr", 4.0f + t * 0.06f), w - 200, h * 0.64f, 1f, 0xFFFFFF, a, false);
            // Uses the nearest earlier snapshot, capped at the last one, with no interpolation.
            int seg = Math.min(m.cores.length - 1, (int) (t / 0.2));
            float[] cs = m.cores[seg];
            float sep = Mth.sqrt((cs[3] - cs[0]) * (cs[3] - cs[0]) + (cs[4] - cs[1]) * (cs[4] - cs[1])
                    + (cs[5] - cs[2]) * (cs[5] - cs[2]));
            // Separation is scaled by 60. A separation of 2.5 sim units reads 150 kly.
            Overlay.text(String.format(Locale.ROOT, "%,d kly", (int) (sep * 60f)), w - 200, h * 0.64f + 14,
                    0.7f, 0xFFD2B4, a, false);
        }
    }
}
