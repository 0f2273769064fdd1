package dev.doomsday.client.film.reel;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.film.Film3D;
import dev.doomsday.client.film.Overlay;
import dev.doomsday.client.film.StrikeFilm;
import dev.doomsday.client.fx.Screen2D;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FilmPacket;

import java.util.Locale;
import java.util.Random;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * <b>Kilonova Forge.</b>
 *
 * <p>Two neutron stars spiral in while their gravitational waves ripple
 * outward, then merge. The cage around them catches the ejecta and fires a
 * slug at the target, which lands as a pool of molten gold.</p>
 */
public class KilonovaFilm extends StrikeFilm {

    private static final int GOLD = 0xFFB45A;
    private static final int HOT = 0xFFF0C8;
    private static final int BLUE = 0x9AC8FF;
    private static final int RED = 0xFF6A3A;

    private static final float CAGE = 3.0F;
    private static final float START = 0.6F;
    private static final float MERGE = 3.5F;
    private static final float SEP = 34.0F;

    private static final float OMEGA = 5.5F;    // orbital rate in rad/s before the inspiral speeds up

    private static final float WAVE = 130.0F;   // gravitational-wave speed in render units per second

    // Newtonian inspiral: f = (5 Tc / τ)^(3/8) / (8π Tc), τ the time left to merger.
    private static final double T_CHIRP = 5.8509e-6;   // chirp mass as a time, Gℳ/c³, in seconds

    private final Vector3f galaxy = new Vector3f(-900, -260, -2600);

    public KilonovaFilm(FilmPacket packet) {
        super(packet, 4.8F, 1.6F, 7.2F, 0.7F);

        cue(0.2F, SoundEvents.BEACON_AMBIENT, 0.5F, 1.0F);
        // The chirp: 14 bass notes, closer together and higher as the merger nears.
        for (int i = 0; i < 14; i++) {
            float k = i / 14F;
            // The times ease out: i = 0 plays at 0.6 and i = 13 at about 3.485, just before MERGE,
            // with gaps shrinking toward the end. Pitch rises from 0.5 to about 1.71.
            cue(0.6F + 2.9F * (1F - (1 - k) * (1 - k)),
                SoundEvents.NOTE_BLOCK_BASS.value(), 0.5F + 1.4F * k * k, 0.7F);
        }
        cue(MERGE, SoundEvents.GENERIC_EXPLODE.value(), 0.6F, 1.0F);
        cue(MERGE + 0.05F, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5F, 1.0F);
        cue(4.1F, SoundEvents.ANVIL_LAND, 0.5F, 0.6F);
        // This plays when the slug fires, in kilonova().
        cue(source - 0.5F, SoundEvents.WARDEN_SONIC_BOOM, 0.9F, 0.8F);
        cue(impact + 0.3F, SoundEvents.LAVA_EXTINGUISH, 0.5F, 1.0F);
        cue(impact + 0.8F, SoundEvents.LAVA_AMBIENT, 0.5F, 1.0F);
        cue(impact + 1.4F, SoundEvents.ANVIL_PLACE, 0.5F, 0.6F);
    }

    // ── The dance ──────────────────────────────────────────────────────────

    // Inspiral progress [0,1] at this time. It drives both the frequency and
    // everything visible.
    private static float progress(float s) {
        return Mth.clamp((s - START) / (MERGE - START), 0.0F, 1.0F);
    }

    // Separation, falling to zero at the merger.
    private static float separation(float s) {
        // The quarter power keeps the stars wide for most of the inspiral and closes the last gap
        // fast. At p = 0.9375 the separation is still 34 · 0.5 = 17.
        return SEP * (float) Math.pow(1.0F - progress(s), 1.0 / 4.0);
    }

    // Orbital phase: the rate starts at OMEGA and grows as (1 - progress)^(-3/8);
    // this is its integral.
    private static float phase(float s) {
        float d = MERGE - START;
        // Before START the phase runs linearly at OMEGA and reaches 0 at START, where the integral
        // below also starts at 0, so there is no jump.
        if (s < START) return OMEGA * (s - START);
        float left = 1.0F - progress(s);
        // The rate OMEGA·(1 - p)^(-3/8) integrated over s gives OMEGA·d·(1 - (1 - p)^(5/8))/(5/8),
        // and 1/0.625 = 1.6. The rate becomes infinite at the merger but the integral stays
        // finite: 5.5 · 2.9 · 1.6 = 25.52 rad.
        return OMEGA * d * 1.6F * (1 - (float) Math.pow(left, 0.625));
    }

    private static Vector3f neutronStar(float s, int which) {
        float angle = phase(s) + which * Mth.PI;                       // antipodal orbit
        // The factors sum to 2, so the two antipodal stars always sit exactly separation(s) apart.
        // At the start their radii are 15.81 and 17.19.
        float radius = separation(s) * 0.5F * (which == 0 ? 0.93F : 1.07F);  // unequal masses, unequal orbit radii
        return new Vector3f(Mth.cos(angle) * radius, Mth.sin(angle) * radius, 0);
    }

    // ── The camera story ───────────────────────────────────────────────────

    @Override
    protected Film3D.Cam sourceCam(float s) {
        if (s < 1.4F) {
            float k = smooth(s / 1.4F);
            return look(new Vector3f(220, 140, 1000).lerp(new Vector3f(100, 70, 250), k),
                galaxy.mul(0.06F * (1 - k), new Vector3f()), 44);
        }
        if (s < 3.6F) {
            float k = smooth((s - 1.4F) / (3.6F - 1.4F));
            // Orbit the pair, closing in.
            float yaw = 0.5F + 0.7F * k;
            return look(Film3D.orbit(ORIGIN, yaw, 0.5F - 0.15F * k, Mth.lerp(k, 230, 150)),
                ORIGIN, 48);
        }
        // This segment picks up at s = 3.6 with the yaw 1.2 and pitch 0.35 the orbit ended on.
        // source must exceed MERGE + 0.1.
        float k = smooth((s - MERGE - 0.1F) / (source - MERGE - 0.1F));
        return look(Film3D.orbit(ORIGIN, 1.2F + 0.3F * k, 0.35F, Mth.lerp(k, 170, 300)),
            new Vector3f(0, 0, 40 * k), 52);
    }

    @Override
    protected void sourceScene(Canvas c, float s) {
        Cosmos.sky(c, s, 1.0F);
        c.plane(Tex.GALAXY, galaxy, new Vector3f(c.right), new Vector3f(c.up),
            1400, 0xFFD8A8, 0.75F);
        c.sprite(Tex.GLOW, galaxy, 900, 0, 0xFFE0B8, 0.30F);

        float after = s - MERGE;

        waves(c, s);

        // The cage brightens as the stars close in, and again as it catches the ejecta.
        Vector3f light = new Vector3f(0.3F, 0.5F, 0.8F).normalize();
        float catchK = smooth(ramp(after, 0.3F, 1.0F));
        // squeeze stays in [0,1], so the cage intensity runs from 1 to 4.
        float squeeze = Math.max(progress(s) * progress(s), catchK);
        Cosmos.model("merger_cage", ORIGIN, new Vector3f(0, 0, 1), UP,
            CAGE, light, 0xFFF0E0, 1.3F, 1.0F + 3.0F * squeeze);

        // kilonova runs only from the merger on. Each branch sets bloom once.
        if (after < 0) {
            float k = progress(s);
            for (int i = 0; i < 2; i++) {
                Vector3f p = neutronStar(s, i);
                Vector3f toward = new Vector3f(neutronStar(s, 1 - i)).sub(p).normalize();
                float stretch = 1.0F + 0.5F * k * k * k;   // tidal cigars at the end
                Quaternionf rot = new Quaternionf()
                    .rotationTo(new Vector3f(1, 0, 0), toward);
                c.sphere(Tex.NEUTRON_STAR, p, 2.4F,
                    rot, null, 1.0F, 0xE0E8FF, 1.0F, 24, 12,
                    s * 3.0F, 0.25F, 0);
                c.sprite(Tex.GLOW, new Vector3f(toward).mul(1.2F * (stretch - 1)).add(p),
                    16 * stretch, 0, 0xB8D0FF, 0.70F);
                c.sprite(Tex.FLARE, p, 12 + 20 * k * k, s, 0xFFFFFF, 0.6F + 0.4F * k);
            }
            Film3D.bloom(1.3F + 0.8F * k * k);
            return;
        }

        kilonova(c, s, after);
    }

    // Gravitational waves: two spiral arms leaving the binary at WAVE units per
    // second, each point showing the orbital phase at the moment it left.
    private void waves(Canvas c, float s) {
        int n = 70;
        for (int arm = 0; arm < 2; arm++) {
            Vector3f[] pts = new Vector3f[n];
            float[] alphas = new float[n];
            for (int i = 0; i < n; i++) {
                float r = Mth.lerp(i / (float) (n - 1), 8, 420);
                // This is retarded time: the point at radius r shows what the binary did r/WAVE
                // seconds ago. At r = 420 that is 3.23 s.
                float left = s - r / WAVE;             // the wave is late
                // The phase stops advancing at the merger.
                float angle = phase(Math.min(left, MERGE)) + arm * Mth.PI;
                pts[i] = new Vector3f(Mth.cos(angle) * r, Mth.sin(angle) * r, 0);
                float loud = 0.25F + 0.75F * progress(left) * progress(left);  // goes much louder when closest
                // Points emitted after the merger get zero alpha, so the last wavefront leaves the
                // binary and travels outward. Beyond r = 60 brightness falls as 60/r, and it fades
                // to nothing between 300 and 420.
                alphas[i] = left > MERGE ? 0 : loud * Mth.clamp(60 / r, 0, 1) * (1 - ramp(r, 300, 420));
            }
            c.lightLine(pts, n, 1.6F, GOLD, alphas, 0.8F, false);
        }
    }

    // ── The kilonova ───────────────────────────────────────────────────────

    private void kilonova(Canvas c, float s, float after) {
        // Merger flash, fading over the first 0.8 s.
        float flash = 1.0F - ramp(after, 0.05F, 0.8F);
        c.sprite(Tex.FLARE, ORIGIN, 60 + 260 * flash, s, 0xFFFFFF, flash);
        c.sprite(Tex.GLOW, ORIGIN, 120, 0, 0xFFF4E0, 0.5F + 0.5F * flash);

        float grow = easeOut(ramp(after, 0.0F, 1.4F));
        // The fixed seed replays the same ejecta every frame, so blobs keep their places and only
        // scale with grow. Every nextFloat below draws from this one stream, so adding a draw or
        // changing a loop count reshuffles every particle after it.
        Random r = new Random(1708);

        // Blue ejecta along the poles...
        for (int i = 0; i < 70; i++) {
            // Sides alternate, giving 35 blobs per pole.
            float side = i % 2 == 0 ? 1 : -1;
            float k = r.nextFloat();
            float sp = (0.4F + 0.6F * r.nextFloat()) * 140 * grow;
            Vector3f d = new Vector3f((r.nextFloat() - 0.5F) * 0.9F,
                (r.nextFloat() - 0.5F) * 0.9F, side).normalize();
            c.sprite(Tex.GLOW, new Vector3f(d).mul(sp), 14 + 30 * k * grow,
                0, BLUE, 0.35F * (1 - 0.6F * ramp(after, 0.6F, 1.4F)));
        }
        // ...red across the equator.
        for (int i = 0; i < 110; i++) {
            float a = r.nextFloat() * Mth.TWO_PI;
            float sp = (0.5F + 0.5F * r.nextFloat()) * 90 * grow;
            float z = (r.nextFloat() - 0.5F) * 18 * grow;
            c.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B,
                new Vector3f(Mth.cos(a) * sp, Mth.sin(a) * sp, z),
                10 + 22 * grow, a, Canvas.mix(RED, GOLD, r.nextFloat() * 0.5F),
                0.55F * ramp(after, 0.1F, 0.4F));
        }

        // Plasma dump into the cage mouths.
        float catchK = ramp(after, 0.3F, 1.1F);
        // The +z axis is left out; the muzzle sits there.
        Vector3f[] mouths = {
            new Vector3f(1, 0, 0), new Vector3f(-1, 0, 0),
            new Vector3f(0, 1, 0), new Vector3f(0, -1, 0),
            new Vector3f(0, 0, -1)
        };
        for (int i = 0; i < 150; i++) {
            Vector3f mouth = new Vector3f(mouths[i % mouths.length]).mul(55.199997F);
            // Each blob cycles at 0.8 per second, with a period of 1.25 s, from a random offset.
            // The sin(qπ) fade is zero at both ends, so the jump from mouth back to start is
            // hidden.
            float q = (r.nextFloat() + after * 0.8F) % 1.0F;
            Vector3f from = new Vector3f(r.nextFloat() - 0.5F, r.nextFloat() - 0.5F, r.nextFloat() - 0.5F)
                .mul(60 * grow);
            Vector3f p = from.lerp(mouth, smooth(q));
            c.sprite(Tex.GLOW, p, 3.5F, 0, GOLD, 0.8F * catchK * Mth.sin(q * Mth.PI));
            c.sprite(Tex.FLARE, p, 4.0F, i, HOT, 0.6F * catchK * Mth.sin(q * Mth.PI));
        }

        // The muzzle charges up after the merger, then fires the slug.
        Vector3f muzzle = new Vector3f(0, 0, 95.700005F);
        // The charge is full exactly when firing begins, at s = source - 0.5.
        float charge = ramp(after, 0.6F, source - MERGE - 0.5F);
        c.sprite(Tex.GLOW, muzzle, 10 + 30 * charge, 0, GOLD, 0.4F + 0.6F * charge);
        float fire = ramp(s, source - 0.5F, source);
        if (fire > 0) {
            // The slug starts 4 units ahead of the muzzle, so the beam has length from the first
            // frame. It covers 1400 units by s = source.
            Vector3f slug = new Vector3f(0, 0, 1).mul(4 + 1400 * easeIn(fire)).add(muzzle);
            c.beam(muzzle, slug, 3.0F * (1 - fire * 0.5F), GOLD, 0.6F);
            c.sphere(Tex.SUN, slug, 3.0F, new Quaternionf(), null, 1.0F,
                0xFFD890, 1.0F, 20, 10, s, 0.3F, 0);
            c.sprite(Tex.FLARE, slug, 30, s, 0xFFFFFF, 0.9F);
            Film3D.bloom(2.0F);
        } else {
            Film3D.bloom(1.4F + 2.0F * flash);
        }
    }

    // ── Receiving the Star ─────────────────────────────────────────────────

    @Override
    protected Film3D.Cam impactCam(float s) {
        return impactCamera(s, -0.25F, 0.15F);
    }

    @Override
    protected float growth(float s) {
        return easeOut(ramp(s, impact - arrive + 0.1F, impact - arrive + 3.6F));
    }

    @Override
    protected float shake(float s) {
        // Rising rumble before the hit, then a sharp jolt with a long tail.
        float d = since(s);
        // Before impact the shake rises to 0.20. At the hit it jumps to 2.55, and 2 s later it is
        // about 0.18.
        return d < 0 ? 0.20F * ramp(s, arrive, impact)
            : 2.4F * (float) Math.exp(-d * 1.5F) + 0.15F * (float) Math.exp(-d * 0.5F);
    }

    @Override
    protected void impactScene(Canvas c, float s) {
        earthStage(c, s);
        float hit = impact - arrive;
        float u = unit();

        Vector3f from = new Vector3f(0.2F, 0.5F, 1).normalize().mul(1000).add(target(0));
        rain(c, s - hit);

        if (s < hit) {
            float k = easeIn(ramp(s, 0, hit));
            Vector3f at = new Vector3f(from).lerp(target(1), k);
            // The trail covers the last 40% of the distance travelled.
            c.beam(new Vector3f(from).lerp(at, 0.6F), at, u * 0.03F, GOLD, 0.5F);
            c.sprite(Tex.GLOW, at, u * 0.12F, 0, GOLD, 0.9F);
            c.sprite(Tex.FLARE, at, u * 0.2F, s, HOT, 1.0F);
            return;
        }

        float d = s - hit;
        float deg = scarDegrees();
        blast(c, d, GOLD, HOT, deg * 1.5F, u * 0.33F);
        shockDome(c, d, deg * 0.85F, GOLD, 2.2F, 0.9F);

        // The molten gold pool over the scar, cooling over time.
        float pool = deg * 110 / 700F;
        // The heat falls from 1 to 0.4 between d = 1 and 6, so the mix moves from 0.6 toward HOT
        // down to pure GOLD.
        float heat = 1.0F - ramp(d, 1.0F, 6.0F) * 0.6F;
        band(c, 0, pool, 0.3F,
            Canvas.mix(GOLD, HOT, heat - 0.4F), 0.9F * ramp(d, 0, 0.3F), 0.6F * ramp(d, 0, 0.3F));
        ring(c, pool, 0.5F, HOT, 0.8F * heat, 3.0F);
        c.sprite(Tex.GLOW, target(0.5F), u * 0.25F, 0, GOLD, 0.45F * heat);

        veins(c, d);

        spatter(c, d);

        debrisRing(c, d, deg * 1.25F, 2.8F, 0x5A4A3A, 0.55F, u * 0.10F);

        // Smoke column over the scar.
        float smoke = ramp(d, 0.3F, 1.4F) * (1 - ramp(s, impactAct - 0.8F, impactAct));
        column(c, d, u * 0.55F, u * 0.12F, 0x3A2A1E, 0x8A7A6A, 0.6F * smoke);

        Film3D.bloom(1.3F + 1.4F * (1 - ramp(d, 0, 1.2F)));
    }

    private void rain(Canvas c, float d) {
        // No drop is visible outside this window; the latest splash ends near d = 1.17.
        if (d < -0.5F || d > 1.6F) return;
        float u = unit();
        Random r = new Random(seed + 47);
        for (int i = 0; i < 220; i++) {
            // The square root spreads the drops evenly over the disc's area rather than bunching
            // them at its centre.
            float rr = (float) Math.sqrt(r.nextFloat());
            float a = r.nextFloat() * Mth.TWO_PI;
            // Each drop falls for 0.55 s, with starts staggered by up to 0.9 s. Values of t from 1
            // to 1.4 are the splash, which fades over 0.22 s.
            float t = (d + 0.5F - r.nextFloat() * 0.9F) / 0.55F;
            // All random draws for this drop happen before the skip, so each drop keeps its
            // sequence whether or not it is drawn this frame. The same holds for the skip in
            // spatter.
            if (t <= 0 || t > 1.4F) continue;
            float tc = Math.min(1, t);
            Vector3f p = scarPoint(rr * Mth.cos(a), rr * Mth.sin(a),
                u * 0.9F * (1 - tc) + 0.3F);
            if (t < 1) {
                // The streak tail is where the drop was 12% of its fall earlier.
                Vector3f q = scarPoint(rr * Mth.cos(a), rr * Mth.sin(a),
                    u * 0.9F * (1 - Math.max(0, tc - 0.12F)) + 0.3F);
                c.beam(q, p, u * 0.006F, GOLD, 0.8F);
                c.sprite(Tex.GLOW, p, u * 0.02F, 0, HOT, 0.9F);
            } else {
                c.sprite(Tex.GLOW, p, u * 0.035F, 0, GOLD, 0.8F * (1 - (t - 1) / 0.4F));
            }
        }
    }

    // Glowing veins running outward from the pool's edge.
    private void veins(Canvas c, float d) {
        float run = easeOut(ramp(d, 0.4F, 3.0F));
        if (run <= 0) return;
        // This is the same 110/700 fraction used for the pool radius in impactScene().
        float rim = 110F / 700F;
        Random r = new Random(seed + 41);
        int n = 28;
        for (int v = 0; v < 11; v++) {
            float a = Mth.TWO_PI * v / 11 + r.nextFloat() * 0.4F;
            float len = 0.45F + 0.4F * r.nextFloat();
            float wig = 0.15F + 0.2F * r.nextFloat();
            float ph = r.nextFloat() * 6;
            Vector3f[] pts = new Vector3f[n];
            float[] alphas = new float[n];
            for (int i = 0; i < n; i++) {
                float k = i / (float) (n - 1);
                float rr = rim + (len - rim) * k * run;   // starts AT the rim, outward
                float aa = a + wig * Mth.sin(k * 7 + ph) * k;
                pts[i] = scarPoint(rr * Mth.cos(aa), rr * Mth.sin(aa), 0.3F);
                alphas[i] = 1.0F - k * 0.8F;
            }
            c.lightLine(pts, n, unit() * 0.012F, GOLD, alphas,
                0.9F * (1 - 0.5F * ramp(d, 3.5F, 7)), false);   // fades as it cools
        }
    }

    // Molten spatter thrown out on arcs, then landing and cooling in place.
    private void spatter(Canvas c, float d) {
        Random r = new Random(seed + 43);
        float deg = scarDegrees();
        for (int i = 0; i < 130; i++) {
            float az = r.nextFloat() * Mth.TWO_PI;
            // The square root puts throws between 0.25·deg and deg, weighted toward the far end.
            float dist = deg * (0.25F + 0.75F * (float) Math.sqrt(r.nextFloat()));
            float launch = r.nextFloat() * 0.3F;
            float dur = 0.8F + r.nextFloat() * 1.0F;
            float t = (d - launch) / dur;
            if (t <= 0) continue;
            if (t < 1) {
                // Farther throws arc higher.
                float lift = dist * DEG * 0.35F;
                // The throw follows a parabola that peaks at lift at t = 0.5 and returns to the
                // ground at t = 1.
                Vector3f p = around(dist * t, az, lift * 4 * t * (1 - t));
                c.sprite(Tex.GLOW, p, 1.0F, 0, HOT, 0.9F);
            } else {
                // Landed spatter dims to 30% over the 3.5 flight-times after it lands.
                float cool = 1.0F - ramp(t, 1.0F, 4.5F) * 0.7F;
                c.sprite(Tex.GLOW, around(dist, az, 0.35F), 1.8F, 0, GOLD, 0.7F * cool);
            }
        }
    }

    @Override
    protected void hud(float s) {
        caption(s, 0.4F, 1.6F, "film.doomsday.kilonova_forge.inspiral", BLUE);
        caption(s, 1.6F, 3.5F, "film.doomsday.kilonova_forge.chirp", 0xFFFFFF);
        caption(s, 3.5F, 4.4F, "film.doomsday.kilonova_forge.kilonova", GOLD);
        caption(s, 4.4F, source, "film.doomsday.kilonova_forge.cast", HOT);
        caption(s, impact + 1.2F, length - 0.4F, "film.doomsday.kilonova_forge.pool", GOLD);

        // Chirp plot while the inspiral plays.
        float a = window(s, 0.8F, MERGE + 1.2F, 0.3F, 0.4F);
        if (a > 0) chirp(s, a);
    }

    // Gravitational-wave frequency with τ seconds left to the merger.
    private static double frequency(double tau) {
        // The 1e-4 floor keeps the value finite when τ reaches 0 at the merger. τ = 30 gives about
        // 38 Hz; τ = 1e-4 gives about 4.3 kHz.
        double raw = Math.pow(5.0 * T_CHIRP / Math.max(tau, 1.0e-4), 3.0 / 8.0);
        return raw / (8.0 * Math.PI * T_CHIRP);
    }

    private static double tau(float s) {
        double left = 1.0F - progress(s);

        // Time to merger is 30 s at the start and 0 at the merger, quadratic in what is left. At p
        // = 0.5 it is 7.5 s, so the plot is already 75% across.
        return 30.0 * left * left;
    }

    private void chirp(float s, float a) {
        float w = Screen2D.width(), h = Screen2D.height();
        float x0 = w - 200, x1 = w - 24;
        float y0 = h * 0.64F, y1 = y0 - 64;
        double lo = Math.log10(20), hi = Math.log10(2000);
        Overlay.text(I18n.get("film.doomsday.kilonova_forge.plot"),
            x0, y1 - 12, 0.6F, 0xA0A0A0, a, false);
        Overlay.line(x0, y0, x1, y0, 0.8F, 0x909090, a);
        Overlay.line(x0, y0, x0, y1, 0.8F, 0x909090, a);
        // Frequency ticks on a log scale.
        int[] marks = {30, 100, 300, 1000};
        for (int f : marks) {
            // Frequency maps logarithmically: 20 Hz sits on the axis and 2000 Hz is 64 px above
            // it. For example, 100 Hz sits 22.4 px up.
            float y = (float) (y0 + (y1 - y0) * (Math.log10(f) - lo) / (hi - lo));
            Overlay.line(x0 - 3, y, x0, y, 0.8F, 0x909090, a);
            Overlay.textRight(String.valueOf(f), x0 - 5, y - 3, 0.5F, 0x909090, a);
        }
        // The curve, linear in time, drawn up to the current moment.
        double now = tau(s);
        float px = 0, py = 0;
        for (int i = 0; i <= 160; i++) {
            double tau = 30.0 * (1 - i / 160.0);
            // The curve stops at the present, so it grows across the plot as τ shrinks.
            if (tau < now) break;
            float x = x0 + (x1 - x0) * i / 160F;
            float y = y0 + (y1 - y0) * Mth.clamp((float) ((Math.log10(frequency(tau)) - lo) / (hi - lo)), 0, 1);
            // The last 10 segments, under 1.875 s to merger, turn HOT.
            if (i > 0) Overlay.line(px, py, x, y, 1.4F, i > 150 ? HOT : GOLD, a);
            px = x;
            py = y;
        }
        boolean merged = s >= MERGE;
        String reading = merged ? I18n.get("film.doomsday.kilonova_forge.merged")
            : String.format(Locale.ROOT, "f  %4.0f Hz", Math.min(frequency(now), 1500));
        Overlay.textRight(reading, x1, y0 + 6, 0.75F,
            merged ? GOLD : 0xFFFFFF, a);
        Overlay.text("1.46 + 1.27 M☉", x0, y0 + 6, 0.6F, 0xC0C0C0, a, false);
    }
}
