/*
 * Stages a two-phase cinematic on Io: in the source phase a flux tap on Io's surface charges from
 * Jupiter's current and fires a lance, and in the impact phase the lance drills into the target
 * and a cone rises through four vents with lava, ejecta, a plume and lightning. The helpers cone,
 * depth and summitHeight are shared by the camera, the shake and the scene, so all three stay in
 * step. The sound cues, cone steps, shake pulses and lava sheets all use the same vent offsets of
 * 1.2 + 0.7·i. The HUD adds captions and a section-view overlay whose drill marker follows depth.
 */
package dev.doomsday.client.film.reel;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.film.Film3D;
import dev.doomsday.client.film.Overlay;
import dev.doomsday.client.film.ScarArt;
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

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Io beside Jupiter: a flux tap charges from Jupiter's current and fires a
 * lance; at the target the lance drills in and a volcano rises, venting lava,
 * ejecta and a lightning-lit plume, with a section view of the drill depth.
 */
public class IoFilm extends StrikeFilm {

    /**
     * Packed RGB colours; opacity is passed separately in each draw call.
     */
    private static final int YELLOW = 0xFFB040;
    private static final int LAVA = 0xFF8A2A;
    private static final int HOT = 0xFFD070;

    /**
     * Io's radius in scene units; site lies on a sphere of this radius about the origin.
     */
    private static final float IO_R = 26f;

    /**
     * Jupiter's centre, which the opening camera also aims at after scaling it by 0.25.
     */
    private final Vector3f jupiter = new Vector3f(-260f, 60f, -460f);
    /**
     * Because site sits on a sphere about the origin, site normalized serves as the surface normal
     * there in the source-phase methods.
     */
    private final Vector3f site = new Vector3f(0.2f, 0.5f, 0.85f).normalize().mul(IO_R);

    public IoFilm(FilmPacket p) {
        super(p, 4.4f, 1.5f, 7.0f, 1.1f);

        cue(0.4f, SoundEvents.BEACON_AMBIENT, 0.7f, 1.0f);
        cue(1.4f, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.6f, 0.6f);
        cue(3.2f, SoundEvents.WARDEN_SONIC_CHARGE, 0.6f, 1.0f);

        cue(impact + 0.2f, SoundEvents.GRINDSTONE_USE, 0.5f, 1.0f);
        // Four hiss cues at impact + 1.2, 1.9, 2.6 and 3.3, the vent times used by cone and shake,
        // getting slightly louder (0.5 to 0.65).
        for (int i = 0; i < 4; i++) {
            cue(impact + 1.2f + i * 0.7f, SoundEvents.LAVA_EXTINGUISH, 0.5f + i * 0.05f, 1f);
        }
        cue(impact + 1.4f, SoundEvents.LAVA_AMBIENT, 0.5f, 1f);
    }

    /**
     * Eased charge level: 0 before 0.8, 1 after 3.6; it drives Jupiter's current, the tap's
     * emission, the arcs and the glow sizes.
     */
    private float current(float s) {
        return smooth(ramp(s, 0.8f, 3.6f));
    }

    @Override
    protected Film3D.Cam sourceCam(float s) {
        Vector3f n = new Vector3f(site).normalize();
        // The opening orbit drifts toward Io over 1.8 while looking at Jupiter; after that the
        // camera cuts to the tap.
        if (s < 1.8f) {
            float k = smooth(s / 1.8f);
            return look(new Vector3f(140f, 40f, 170f).lerp(new Vector3f(90f, 30f, 130f), k),
                    new Vector3f(jupiter).mul(0.25f), 50f);
        }
        // k runs from 0 at 1.8 to 1 at source, so source must exceed 1.8.
        float k = smooth((s - 1.8f) / (source - 1.8f));
        Vector3f side = new Vector3f(n).cross(UP).normalize();
        // As k runs 0 to 1 the eye rises from 18 to 32 along the normal and closes sideways from
        // 36 to 28, aiming IO_R above the surface with the normal as up.
        Vector3f eye = new Vector3f(site).add(new Vector3f(n).mul(18f + 14f * k))
                .add(new Vector3f(side).mul(36f - 8f * k));
        return new Film3D.Cam(eye, new Vector3f(site).add(new Vector3f(n).mul(IO_R)), n, 54f);
    }

    @Override
    protected void sourceScene(Canvas c, float s) {
        Cosmos.sky(c, s, 1f);
        Vector3f light = new Vector3f(0.5f, 0.3f, 0.8f).normalize();
        float cur = current(s);
        Cosmos.jupiter(c, jupiter, 240f, ORIGIN, IO_R, light, s, cur);

        Vector3f n = new Vector3f(site).normalize();
        // Sunk 0.3 into the ground and rotated so the model's Y axis follows the surface normal;
        // emission climbs from 1 to 4 with the charge.
        Cosmos.model("flux_tap", new Vector3f(site).add(new Vector3f(n).mul(-0.3f)),
                new Quaternionf().rotationTo(new Vector3f(0, 1, 0), n), 1f, light,
                0xFFF4E0, 1.2f, 1f + 3f * cur);
        Vector3f top = new Vector3f(site).add(new Vector3f(n).mul(38f));
        // Seeding from s·20 holds the arc pattern steady and reshuffles it 20 times per unit of s.
        Random r = new Random((long) (s * 20));
        for (int i = 0; i < 4; i++) {
            // Each arc starts 4 to 34 units up the normal and reaches up to ±4 on each axis.
            Vector3f a = new Vector3f(site).add(new Vector3f(n).mul(4f + r.nextFloat() * 30f));
            Vector3f b = new Vector3f(a).add((r.nextFloat() - 0.5f) * 8f,
                    (r.nextFloat() - 0.5f) * 8f, (r.nextFloat() - 0.5f) * 8f);
            c.glowLine(a, b, 0xFFF0B0, cur * 0.8f, 1.6f);
        }
        c.sprite(Tex.GLOW, top, 10f + 50f * cur, 0f, YELLOW, 0.4f + 0.6f * cur);
        // The flare grows with the square of the charge, so at cur 0.5 it is 10 + 90·0.25 = 32.5
        // wide.
        c.sprite(Tex.FLARE, top, 10f + 90f * cur * cur, s, 0xFFFFFF, cur);

        // The lance ramps in between 0.5 and 0.25 before source and stays full after that; both
        // beams run 2500 units out along the normal.
        float fire = ramp(s, source - 0.5f, source - 0.25f);
        if (fire > 0f) {
            Vector3f end = new Vector3f(n).mul(2500f).add(top);
            c.beam(top, end, 16f * fire, YELLOW, 0.55f);
            c.beam(top, end, 5f * fire, 0xFFFFFF, 0.95f);
            Film3D.bloom(2.2f);
        }
    }

    /** Progress of the cone: grows a quarter more per vent. */
    private float cone(float s) {
        // impact − arrive puts the impact moment on this phase's clock, which the impact-phase
        // methods use.
        float hit = impact - arrive;
        float k = 0f;
        for (int i = 0; i < 4; i++) {
            // Vent i grows over 0.3 from hit + 1.2 + 0.7·i, so the cone steps to 0.25, 0.5, 0.75
            // and 1 by hit + 3.8.
            k += 0.25f * easeOut(ramp(s, hit + 1.2f + i * 0.7f, hit + 1.5f + i * 0.7f));
        }
        return k;
    }

    /** Drilling depth into Io, 0..1. */
    private float depth(float s) {
        float hit = impact - arrive;
        // Reaches full depth at hit + 1.2, the moment the first vent begins.
        return smooth(ramp(s, hit, hit + 1.2f));
    }

    /** The volcano's base radius. */
    private float base() {
        return unit() * 0.34f;
    }

    private float summitHeight(float s) {
        // Uses the same 1.5·g·baseR vertical stretch as the cone model, times 0.55; at full growth
        // that is 0.825·baseR.
        return base() * 0.55f * 1.5f * cone(s);
    }

    @Override
    protected Film3D.Cam impactCam(float s) {
        float hit = impact - arrive;
        Film3D.Cam wide = impactCamera(s, 0.35f, 0.15f);
        // Until hit + 1.0 only the inherited framing is used.
        if (s < hit + 1.0f) return wide;

        // Once the cone has begun to rise, dip in toward the growing summit,
        // returning to the standard impact camera near the end.
        float k = ramp(s, hit + 1.0f, impactAct);
        // Blends toward the close view over 0.8 and back out from hit + 4.2 to impactAct.
        float blend = smooth(ramp(s, hit + 1.0f, hit + 1.8f))
                * (1f - smooth(ramp(s, hit + 4.2f, impactAct)));
        float u = unit();
        // The close eye orbits 1.25·u from the site as a goes from −0.9 to 0.1 rad, rising from
        // 0.32·u to 0.42·u.
        float a = -0.9f + 1.0f * k;
        Vector3f close = target(0f).add(Mth.sin(a) * u * 1.25f, -Mth.cos(a) * u * 1.25f, u * (0.32f + 0.10f * k));
        Vector3f at = target(summitHeight(s) * 0.55f + u * 0.05f);
        // The close view's up is +Z, the axis the impact scene raises the summit and plume along.
        Vector3f up = new Vector3f(0, 0, 1).lerp(wide.up(), 1f - blend).normalize();
        return new Film3D.Cam(new Vector3f(wide.eye()).lerp(close, blend),
                new Vector3f(wide.target()).lerp(at, blend), up,
                Mth.lerp(blend, wide.fov(), 52f));
    }

    @Override
    protected float growth(float s) {
        return easeOut(ramp(s, impact - arrive + 1.0f, impact - arrive + 4.4f));
    }

    @Override
    protected float shake(float s) {
        // Nothing before since(s) reaches zero.
        float d = since(s);
        if (d < 0f) return 0f;
        // The cone venting: ragged impulses under a rumble.
        float pulses = 0f;
        for (int i = 0; i < 4; i++) {
            float t = d - (1.2f + i * 0.7f);
            // Each pulse starts at 0.55 and decays at rate 4, so 0.25 later it is about 0.20.
            if (t > 0f) pulses += 0.55f * (float) Math.exp(-t * 4.0f);
        }
        // The base rumble starts at 0.8 and halves roughly every 0.35.
        return 0.8f * (float) Math.exp(-d * 2.0f) + pulses;
    }

    @Override
    protected void impactScene(Canvas c, float s) {
        earthStage(c, s);
        float hit = impact - arrive;
        float u = unit();

        Vector3f from = new Vector3f(0.3f, 0.6f, 1f).normalize().mul(900f).add(target(0f));
        // The lance drills in, then fades while the vents open.
        float drill = ramp(s, hit - 0.4f, hit) * (1f - ramp(s, hit + 1.2f, hit + 1.6f));
        if (drill > 0f) {
            float wob = 1f + 0.15f * Mth.sin(s * 50f);
            float dep = depth(s);
            c.beam(from, target(0f), u * 0.12f * wob, YELLOW, 0.6f * drill);
            c.beam(from, target(0f), u * 0.035f, 0xFFFFFF, 0.95f * drill);
            c.sprite(Tex.GLOW, target(0.4f), u * (0.2f + 0.3f * dep), 0f, LAVA, drill);
            c.sprite(Tex.FLARE, target(0.4f), u * (0.3f + 0.5f * dep), s, HOT, drill);

            // Rings sliding down the bolt axis into the bore, and lava rings
            // closing in on the site.
            Vector3f axis = new Vector3f(from).sub(target(0f)).normalize();
            Vector3f[] b = Canvas.basis(axis);
            for (int i = 0; i < 8; i++) {
                // Each ring cycles every 1/1.6 = 0.625; the i/8 offset spaces eight rings evenly
                // as each slides from 3·u down the axis, widening and brightening.
                float k = (s * 1.6f + i / 8f) % 1f;
                c.circle(new Vector3f(axis).mul(u * 3.0f * (1f - k)).add(target(0f)),
                        u * (0.15f + 0.1f * k), b[0], b[1], 40, YELLOW, 0.6f * drill * k, 2f);
            }
            for (int i = 0; i < 4; i++) {
                // Lava rings shrink from scarDegrees·0.25 + 0.3 down to 0.3, fading as they close.
                float k = (s * 1.2f + i / 4f) % 1f;
                ring(c, scarDegrees() * 0.25f * (1f - k) + 0.3f, 0.3f, LAVA,
                        0.7f * drill * (1f - k), 2.4f);
            }
        }

        // Before the first vent: just the drilling and a shock dome of heat.
        if (s < hit + 1.0f) {
            shockDome(c, s - hit, scarDegrees() * 0.35f, LAVA, 1f, 0.8f);
            Film3D.bloom(2f);
            // Returning here skips the cone, lava and plume entirely before hit + 1.0.
            return;
        }
        // d counts from hit + 1.0, so the first vent opens at d = 0.2 and vent i at 0.2 + 0.7·i.
        float d = s - hit - 1.0f;
        float g = cone(s);
        float baseR = base();
        float h = summitHeight(s);
        Vector3f summit = target(h);

        // The cone, stretched upward as it grows.
        Matrix4f mat = new Matrix4f().translate(target(-0.3f))
                .rotateX(Mth.HALF_PI)
                .scale(baseR, Math.max(0.02f, 1.5f * g) * baseR, baseR);
        // mat sinks the cone 0.3 below the site, turns model Y into scene Z, and floors the
        // vertical scale at 0.02·baseR so it never collapses while g is still 0.
        Cosmos.model("volcano_cone", mat, new Vector3f(SUN), 0xFFF0D8, 1.2f,
                1.5f + 1.5f * g);

        float glow = 0.8f + 0.2f * Mth.sin(s * 9f);
        c.sprite(Tex.GLOW, summit, u * 0.3f, 0f, LAVA, 0.9f * glow);
        c.sprite(Tex.FLARE, summit, u * 0.22f, s * 0.3f, HOT, 0.6f + 0.3f * Mth.sin(s * 9f));
        // Lava spatter thrown out over the rim.
        Random r = new Random(seed + 2);
        for (int i = 0; i < 160; i++) {
            float life = 0.8f + r.nextFloat() * 0.8f;
            // t is the phase 0..1 through each particle's life, randomly offset so the particles
            // don't move in sync.
            float t = ((d + r.nextFloat() * life) % life) / life;
            float az = r.nextFloat() * Mth.TWO_PI;
            float out = baseR * 0.6f * r.nextFloat() * t;
            // 4t(1−t) is a parabola that peaks at 1 when t is 0.5, so a particle tops out at up to
            // 2·u.
            float up = u * 0.5f * r.nextFloat() * 4f * t * (1f - t);
            c.sprite(Tex.GLOW, new Vector3f(summit).add(Mth.cos(az) * out, Mth.sin(az) * out, up),
                    u * 0.02f, 0f, t < 0.5f ? HOT : LAVA, 0.9f * (1f - t * 0.6f)
                            * ramp(d, 0f, 0.3f));
        }

        // Ejecta in arching ballistic trajectories, falling back to Io.
        for (int i = 0; i < 70; i++) {
            float dur = 1.1f + r.nextFloat() * 0.9f;
            float period = dur + 0.4f + r.nextFloat();
            // period exceeds dur by 0.4 to 1.4, and t passes 1 in that gap, hiding the particle
            // until its next arc.
            float t = ((d + r.nextFloat() * period) % period) / dur;
            float az = r.nextFloat() * Mth.TWO_PI;
            // Shares the DEG divisor with the sheets and flood band, so all three scale
            // alike from baseR.
            float far = baseR * (0.6f + 1.8f * r.nextFloat()) / DEG;
            float peak = u * (0.25f + 0.45f * r.nextFloat());
            // Skipping only after all six draws keeps the random stream aligned across frames.
            if (t >= 1f || d < 0.2f) continue;
            // A point 0.06 behind in t gives each rock a short trailing streak.
            float tb = Math.max(0f, t - 0.06f);
            // Height slides from the summit to the ground while the parabolic arc adds up to peak
            // at mid-flight.
            Vector3f p = around(far * t, az, h * (1f - t) + peak * 4f * t * (1f - t));
            Vector3f q = around(far * tb, az, h * (1f - tb) + peak * 4f * tb * (1f - tb));
            c.line(q, p, LAVA, 0.85f, 2.2f);
            c.sprite(Tex.GLOW, p, u * 0.025f, 0f, HOT, 0.9f);
        }

        // Lava sheets fanning out with each vent.
        for (int i = 0; i < 4; i++) {
            // Sheet i starts with vent i at d = 0.2 + 0.7·i and lasts 1.8.
            float t = d - 0.2f - i * 0.7f;
            if (t > 0f && t < 1.8f) {
                float th = baseR / DEG
                        + scarDegrees() * 0.9f * easeOut(t / 1.8f);
                band(c, th * 0.8f, th, 0.4f, LAVA, 0f, 0.6f * (1f - t / 1.8f));
                c.atmosphere(target(0f), baseR * (1f + 2.5f * easeOut(t / 1.8f)),
                        null, 0xFFB070, 0.9f * (1f - t / 1.8f), 48);
            }
        }
        // The spreading lava flood, and its firestorm.
        float flood = easeOut(ramp(d, 0.5f, 4.5f));
        band(c, baseR / DEG * 0.9f,
                baseR / DEG + scarDegrees() * 0.35f * flood, 0.25f, LAVA, 0.7f, 0f);
        // The firestorm radius is floored at a fifth of its full reach so it never starts from
        // nothing.
        firestorm(c, s, scarDegrees() * 0.55f * Math.max(0.2f, flood), 0.8f * ramp(d, 0.4f, 1.4f), LAVA);
        debrisRing(c, d - 0.3f, scarDegrees() * 0.75f, 3.4f, 0x6A5A50, 0.6f, u * 0.07f);

        // The plume towering on a prevailing wind, lightning in its heart.
        float wind = ScarArt.windAngle(seed);
        // The plume fades out over the last 0.8 before impactAct.
        float plume = ramp(d, 0.3f, 1.2f) * (1f - ramp(s, impactAct - 0.8f, impactAct));
        for (int i = 0; i < 80; i++) {
            float k = i / 80f;
            float rise = u * 1.5f * Math.min(1f, k * 2f) * ramp(d, 0f, 3f);
            // Puffs below k 0.45 only rise; higher ones drift downwind, giving a bent column.
            float drift = Math.max(0f, k - 0.45f) * u * 2.2f * ramp(d, 1f, 5f);
            Vector3f p = new Vector3f(summit).add(Mth.cos(wind) * drift, Mth.sin(wind) * drift, rise);
            c.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, p, u * (0.08f + 0.22f * k),
                    i * 0.8f + d * 0.1f, Canvas.mix(0x2A2420, 0x7A706A, k), 0.75f * plume * (1f - k * 0.5f));
        }
        c.sprite(Tex.GLOW, new Vector3f(summit).add(0f, 0f, u * 0.12f), u * 0.4f, 0f,
                LAVA, 0.4f * plume);
        if (plume > 0.3f) {
            // The seed changes 14 times per unit of s, so the bolts flicker.
            Random bolt = new Random(seed * 31L + (long) (s * 14f));
            for (int i = 0; i < 3; i++) {
                // A bolt shows with a 0.45 chance, but its draws happen anyway, keeping the later
                // bolts stable.
                boolean on = bolt.nextFloat() < 0.45f;
                float k = 0.25f + bolt.nextFloat() * 0.5f;
                // Uses the same rise and drift formula as the plume puffs, so each bolt sits
                // inside the column.
                float rise = u * 1.5f * Math.min(1f, k * 2f) * ramp(d, 0f, 3f);
                float drift = Math.max(0f, k - 0.45f) * u * 2.2f * ramp(d, 1f, 5f);
                Vector3f p = new Vector3f(summit).add(Mth.cos(wind) * drift, Mth.sin(wind) * drift, rise);
                for (int j = 0; j < 6; j++) {
                    // Six jagged segments, each stepping downward.
                    Vector3f q = new Vector3f(p).add((bolt.nextFloat() - 0.5f) * u * 0.15f,
                            (bolt.nextFloat() - 0.5f) * u * 0.15f, -u * 0.08f * bolt.nextFloat());
                    if (on) c.glowLine(p, q, 0xE0E8FF, 0.9f * plume, 2f);
                    p = q;
                }
                if (on) c.sprite(Tex.GLOW, p, u * 0.1f, 0f, 0xC8D8FF, 0.5f * plume);
            }
        }
        Film3D.bloom(1.6f);
    }

    @Override
    protected void hud(float s) {
        caption(s, 0.8f, 3.4f, "film.doomsday.io_eruption.current", YELLOW);
        caption(s, 3.4f, source, "film.doomsday.io_eruption.lance", 0xFFFFFF);
        // impact + 1 on this absolute clock is hit + 1 on the impact clock, when the cone first
        // rises.
        caption(s, impact + 1f, impact + 4f, "film.doomsday.io_eruption.erupt", LAVA);
        // The section view fades in and out over 0.3 around impact − 0.2 to impact + 1.4.
        float a = window(s, impact - 0.2f, impact + 1.4f, 0.3f, 0.3f);
        if (a > 0f) cutaway(s, a);
    }

    /** The section view: the drill descending from the surface into the deep. */
    private void cutaway(float s, float a) {
        float w = Screen2D.width();
        float h = Screen2D.height();
        // The disc is 20% of the screen height in radius and sits 24 px from the right edge.
        float r = h * 0.20f;
        float cx = w - r - 24f;
        float cy = h * 0.5f + 6f;
        Overlay.disc(cx, cy, r, 0x3A2A22, 0.55f * a);
        Overlay.disc(cx, cy, r * 0.55f, 0x8A3A18, 0.6f * a);
        Overlay.disc(cx, cy, r * 0.2f, 0xFFB050, 0.7f * a);
        Overlay.circle(cx, cy, r, 1f, 64, 0f, 1f, 0xC0C0C0, a);
        Overlay.circle(cx, cy, r * 0.55f, 0.6f, 48, -s, 0.5f, 0xFF8A40, a * 0.8f);
        Overlay.circle(cx, cy, r * 0.2f, 0.8f, 32, s * 2f, 0.6f, 0xFFE0A0, a);

        // hud receives absolute time, so subtracting arrive converts it to the impact clock that
        // depth uses.
        float d = depth(s - arrive);
        // The marker descends from the rim to 0.8 of the diameter, so at d = 1 it sits at cy +
        // 0.6·r.
        float y = cy - r + 2f * r * 0.8f * d;
        Overlay.line(cx, cy - r - 10f, cx, y, 2f, YELLOW, a);
        Overlay.disc(cx, y, 3f, 0xFFFFFF, a);
        Overlay.textCentre(I18n.get("film.doomsday.io_eruption.section"), cx, cy - r - 22f, 0.7f, 0xC0C0C0, a);
        String layer = d < 0.15f ? "crust" : d < 0.5f ? "mantle"
                : d < 0.8f ? "outer_core" : "inner_core";
        // Depth is shown as d·6371 km; for example, d = 0.5 reads 3186 km, labelled mantle.
        Overlay.textCentre(I18n.get("film.doomsday.io_eruption." + layer)
                        + String.format(Locale.ROOT, "  %4.0f km", d * 6371f),
                cx, cy + r + 8f, 0.75f, d < 0.8f ? 0xFFFFFF : HOT, a);
    }
}
