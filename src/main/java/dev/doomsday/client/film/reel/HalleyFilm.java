package dev.doomsday.client.film.reel;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.film.Film3D;
import dev.doomsday.client.film.Overlay;
import dev.doomsday.client.film.StrikeFilm;
import dev.doomsday.client.fx.Screen2D;
import dev.doomsday.client.fx.effects.Fx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.core.Sky;
import dev.doomsday.core.Weapon;
import dev.doomsday.network.FilmPacket;

import java.util.Random;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Halley's Comet strike. In space a tug pushes the comet off its orbit, the
 * comet then falls to Earth, and the impact throws out a butterfly of ejecta
 * and a steam column.
 *
 * <p>The arrival direction comes from {@link dev.doomsday.core.Sky}.
 */
public class HalleyFilm extends StrikeFilm {
    private static final int ICE      = 0x9EDCF2;
    private static final int DUST     = 0xF4ECD8;
    private static final int FIRE     = 0xFFB070;
    private static final int HOT      = 0xFFF0D0;

    /** Scale of the nucleus model in the space shots. */
    private static final float NUCLEUS = 2.0F;

    /** Direction of the sun in the space shots. */
    private final Vector3f sun = new Vector3f(-0.55F, 0.25F, 0.8F).normalize();

    /** The tail points away from the sun. */
    private final Vector3f tail = new Vector3f(sun).negate();

    /** Direction of arrival at Earth. */
    private final Vector3f in;
    private final float downrange;

    private final Vector3f start;
    private final Vector3f ctl;

    public HalleyFilm(FilmPacket packet) {
        super(packet, 4.4F, 2.2F, 7.4F, 0.6F);

        double az = Sky.azimuth(this.seed);
        float el = Sky.elevation(Weapon.HALLEY_COMET);
        // Unit vector pointing from the target back up the approach, with z up and el the
        // elevation above the horizon.
        this.in = new Vector3f(
                (float) (Math.cos(el) * Math.cos(az)),
                (float) (-Math.cos(el) * Math.sin(az)),
                (float) Math.sin(el));
        // Heading of (-cos az, sin az), the horizontal direction of travel, which is opposite to
        // the horizontal part of in. Slant angles are measured from it.
        this.downrange = (float) Math.atan2(Math.sin(az), -Math.cos(az));

        // The path starts off to the side of and above the approach line, so it
        // curves in towards the target.
        Vector3f side = new Vector3f(this.in).cross(new Vector3f(0.0F, 0.0F, 1.0F));
        // Crossing with straight up gives a zero vector when the arrival is vertical. The fixed x
        // axis keeps normalize from producing NaN.
        if (side.lengthSquared() < 1.0E-4F) side.set(1.0F, 0.0F, 0.0F);
        side.normalize();
        this.start = target(0.0F).add(new Vector3f(this.in).mul(1900.0F))
                .add(new Vector3f(side).mul(420.0F)).add(0.0F, 0.0F, 300.0F);
        // ctl lies on the approach line, so the final leg of the curve heads into the target along
        // -in, matching the entry streak drawn along in.
        this.ctl = target(0.0F).add(new Vector3f(this.in).mul(700.0F));

        // Deep space ambience.
        cue(0.3F, SoundEvents.AMBIENT_CAVE.value(), 0.6F, 1.0F);

        // The mass driver firing.
        for (int i = 0; i < 8; i++) cue(1.7F + i * 0.3F, SoundEvents.PISTON_EXTEND, 1.4F, 0.4F);

        // The tug burn.
        cue(3.3F, SoundEvents.WARDEN_SONIC_CHARGE, 0.9F, 0.8F);
        // The crossing.
        cue(this.source + 1.0F, SoundEvents.ELYTRA_FLYING, 0.7F, 1.0F);

        // Entry and impact.
        cue(this.arrive - 0.3F, SoundEvents.FIRECHARGE_USE, 0.5F, 1.0F);
        cue(this.impact + 0.5F, SoundEvents.WITHER_SPAWN, 0.5F, 0.6F);
        // Steam and the falling water afterwards.
        cue(this.impact + 1.4F, SoundEvents.FIRE_EXTINGUISH, 0.5F, 1.0F);
        cue(this.impact + 2.6F, SoundEvents.WEATHER_RAIN, 0.7F, 1.0F);
    }

    // --- the object -----------------------------------------------------

    /** A slow end-over-end roll, shared by every shot so it reads as one body. */
    private Quaternionf tumble(float s) {
        // Depends only on s, so the space shots and the fall all see the nucleus at the same angle
        // for the same time.
        return new Quaternionf().rotateY(0.5F + s * 0.03F).rotateZ(0.25F);
    }

    /** Tug thrust, easing up between 1.2 s and 3.4 s and then held. */
    private float push(float s) {
        return smooth(ramp(s, 1.2F, 3.4F));
    }

    @Override
    protected Film3D.Cam sourceCam(float s) {
        if (s < 1.6F) {
            float k = smooth(s / 1.6F);
            return look(new Vector3f(-260.0F, 90.0F, 420.0F).lerp(new Vector3f(-120.0F, 50.0F, 230.0F), k),
                    new Vector3f(this.tail).mul(60.0F * (1.0F - k)), 46.0F);
        }
        if (s < 3.2F) {
            // Close on the tug at the tip of the nucleus, moving with its roll.
            float k = smooth((s - 1.6F) / 1.6F);
            Quaternionf rot = tumble(s);
            // The factor 2.0 matches NUCLEUS, the scale sourceScene draws the comet at. Change
            // them together or the camera stops tracking the tug.
            Vector3f tip = rot.transform(new Vector3f(10.2F, 0.0F, 0.0F)).mul(2.0F);
            Vector3f eye = rot.transform(new Vector3f(
                    14.0F + 10.0F * k, 13.0F - 3.0F * k, 26.0F - 6.0F * k)).mul(2.0F);
            return look(eye, new Vector3f(tip).lerp(ORIGIN, 0.3F), 52.0F);
        }
        // A three-quarter view sliding gently until the crossing begins.
        float k = smooth((s - 3.2F) / (this.source - 3.2F));
        return look(new Vector3f(140.0F, 40.0F, 120.0F).lerp(new Vector3f(190.0F, 70.0F, 70.0F), k),
                new Vector3f(-20.0F * k, 0.0F, 0.0F), 50.0F);
    }

    @Override
    protected void sourceScene(Canvas c, float s) {
        Cosmos.sky(c, s, 1.0F);
        c.sprite(Tex.FLARE, new Vector3f(this.sun).mul(6000.0F), 160.0F, 0.0F, 0xFFF4E0, 1.0F);
        c.sprite(Tex.GLOW, new Vector3f(this.sun).mul(6000.0F), 700.0F, 0.0F, 0xFFE8C0, 0.4F);

        float push = push(s);
        // driver never drops below 0.3 here, so the tug is always drawn in space.
        comet(c, ORIGIN, s, this.sun, NUCLEUS, 0.3F + 0.7F * push, 1.0F);

        // Bloom builds in the last 0.4 s before the crossing.
        if (s > this.source - 0.4F) Film3D.bloom(1.6F);
    }

    /**
     * The comet, used both in space and while it falls: the nucleus, jets from
     * vents on its sunward side, the coma, a straight ion tail and a curved dust
     * tail away from the sun, and, while {@code driver} is above zero, the tug at
     * the tip of the nucleus firing its mass driver.
     */
    private void comet(Canvas c, Vector3f at, float s, Vector3f toSun, float scale,
                       float driver, float active) {
        Quaternionf rot = tumble(s);
        Cosmos.model("halley_nucleus", at, rot, scale, toSun, 0xFFF4E0, 1.25F, 0.4F);

        float r = 11.0F * scale;

        // Jets from fixed vents on the nucleus surface, strongest where the vent
        // faces the sun and flickering over time.
        Random rnd = new Random(23);
        for (int i = 0; i < 6; i++) {
            Vector3f d = new Vector3f(
                    (float) rnd.nextGaussian(), (float) rnd.nextGaussian(), (float) rnd.nextGaussian()).normalize();
            // d is a unit vector, so scaling it by the semi-axes puts the vent on the surface of
            // the nucleus ellipsoid.
            Vector3f vent = rot.transform(new Vector3f(d).mul(new Vector3f(9.5F, 5.0F, 4.8F))).mul(scale).add(at);
            Vector3f n = rot.transform(new Vector3f(d)).normalize();
            // A jet is at full strength once its vent is within 60 degrees of the sun (dot at
            // least 0.5) and is absent when it faces away. The flicker swings between 0.2 and 1.0,
            // with each vent out of phase.
            float lit = Mth.clamp(n.dot(toSun) * 2.0F, 0.0F, 1.0F) * (0.6F + 0.4F * Mth.sin(s * 3.0F + i * 1.7F));
            Vector3f out = new Vector3f(n).add(new Vector3f(toSun).mul(0.6F)).normalize();
            // A broad dust jet with a thin bright core.
            c.beam(vent, new Vector3f(out).mul(r * 1.6F).add(vent), r * 0.12F, DUST, 0.5F * lit * active);
            c.beam(vent, new Vector3f(out).mul(r * 0.9F).add(vent), r * 0.05F, 0xFFFFFF, 0.6F * lit * active);
        }
        c.sprite(Tex.GLOW, at, r * 6.0F, 0.0F, 0xBFEFFF, 0.4F * active);
        c.sprite(Tex.GLOW, at, r * 16.0F, 0.0F, 0x8FD0E8, 0.18F * active);

        // The ion tail: blue and straight, pointing away from the sun.
        Vector3f t = new Vector3f(toSun).negate();
        Vector3f end = new Vector3f(t).mul(r * 90.0F).add(at);
        c.beam(at, end, r * 0.9F, 0x6AB8FF, 0.3F * active);
        c.beam(at, end, r * 0.3F, 0xC8E8FF, 0.45F * active);
        // The dust tail: shorter, widening and bending off to one side.
        Vector3f bend = Canvas.perpendicular(t).mul(r * 16.0F);
        for (int i = 0; i < 40; i++) {
            float k = i / 40.0F;
            // The k squared bend keeps the tail leaving along t and curving off further along.
            Vector3f p = new Vector3f(t).mul(r * 70.0F * k).add(new Vector3f(bend).mul(k * k)).add(at);
            c.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, p, r * (1.2F + 10.0F * k), i + s * 0.3F, DUST,
                    0.28F * active * (1.0F - k));
        }

        if (driver > 0.0F) {
            // Local X is the thrust line; the tug sits on the tip of the nucleus
            // along it, facing back into the comet.
            Vector3f axis = rot.transform(new Vector3f(1.0F, 0.0F, 0.0F));
            Vector3f tip = rot.transform(new Vector3f(10.2F, 0.0F, 0.0F)).mul(scale).add(at);
            Vector3f base = new Vector3f(axis).mul(10.5F * scale * 0.5F).add(tip);
            Cosmos.model("comet_tug", base, new Vector3f(axis).negate(),
                    rot.transform(new Vector3f(0.0F, 1.0F, 0.0F)), scale * 0.5F, toSun, 0xFFF4E0, 1.3F, 1.0F + 3.0F * driver);
            // The glow at the muzzle.
            Vector3f muzzle = new Vector3f(axis).mul(34.0F * scale * 0.5F).add(base);
            c.sprite(Tex.GLOW, muzzle, r * 0.3F, 0.0F, ICE, 0.6F * driver);
            // The mass driver: slugs streaming out of the muzzle, fading as they go.
            for (int i = 0; i < 6; i++) {
                // Each slug cycles out to 14 r five times a second, and the six are spaced a sixth
                // of a cycle apart.
                float q = (s * 5.0F + i / 6.0F) % 1.0F;
                Vector3f slug = new Vector3f(axis).mul(r * 14.0F * q).add(muzzle);
                Vector3f back = new Vector3f(axis).mul(-r * 0.8F).add(slug);
                c.beam(back, slug, r * 0.04F, ICE, driver * (1.0F - q));
                c.sprite(Tex.FLARE, slug, r * 0.15F, i, 0xFFFFFF, driver * (1.0F - q));
            }
        }
    }

    // --- the crossing ---------------------------------------------------

    private Vector3f path(float k) {
        return Fx.bezierAt(this.start, this.ctl, target(0.0F), k);
    }

    /** Progress along the path from source to impact, speeding up towards the end. */
    private float k(float s) {
        float t = ramp(s, this.source, this.impact);
        // Starts at 0 with zero speed and ends at 1. At t = 0.5 it is only about 0.17, so most of
        // the path is covered close to impact.
        return t * t * (0.35F + 0.65F * t);
    }

    @Override
    protected Film3D.Cam transitCam(float kk) {
        // kk runs from 0 to 1 across the transit and is mapped back to film time here.
        float s = this.source + kk * this.transit;
        Vector3f at = path(k(s));
        Vector3f back = path(Math.max(0.0F, k(s) - 0.05F));
        Vector3f dir = new Vector3f(at).sub(back).normalize();

        // Chase from behind, above and to the side, turning towards the target.
        Vector3f eye = new Vector3f(at).sub(new Vector3f(dir).mul(50.0F)).add(0.0F, 0.0F, 14.0F)
                .add(new Vector3f(dir).cross(new Vector3f(0.0F, 0.0F, 1.0F)).mul(12.0F));
        return look(eye, new Vector3f(at).lerp(target(0.0F), 0.3F + 0.4F * kk), Mth.lerp(kk, 48.0F, 56.0F));
    }

    @Override
    protected void transitScene(Canvas c, float s, float kk) {
        // earthStage takes time relative to arrive, the same clock impactScene passes it.
        earthStage(c, s - this.arrive);
        falling(c, s);
    }

    /**
     * The comet along its path. In the last moments before impact it fades and
     * is replaced by an entry streak and flare along the arrival direction.
     */
    private void falling(Canvas c, float s) {
        Vector3f at = path(k(s));
        float air = ramp(s, this.impact - 0.45F, this.impact);
        // A driver of 0 leaves the tug out of the fall, and active drops to 0 over the last 0.45 s
        // as the entry streak takes over.
        comet(c, at, s, new Vector3f(SUN), 0.22F, 0.0F, 1.0F - air);

        if (air > 0.0F) {
            Vector3f back = new Vector3f(this.in).mul(180.0F * air).add(at);
            c.beam(back, at, 2.4F * air, FIRE, 0.7F);
            c.beam(back, at, 0.8F * air, HOT, 0.9F);
            c.sprite(Tex.GLOW, at, 14.0F * air, 0.0F, FIRE, 0.8F);
            c.sprite(Tex.FLARE, at, 20.0F * air, s, HOT, air);
        }
    }

    @Override
    protected Film3D.Cam impactCam(float s) {
        // Stay on the falling comet until it hits.
        float hit = this.impact - this.arrive;
        // Holds the final transit framing until the hit, so the cut into the impact scene does not
        // jump.
        if (s < hit) return transitCam(1.0F);
        return impactCamera(s, -0.4F, 0.16F);
    }

    @Override
    protected float growth(float s) {
        // The fireball grows from just after the hit.
        return easeOut(ramp(s, this.impact - this.arrive + 0.1F, this.impact - this.arrive + 3.8F));
    }

    @Override
    protected float shake(float s) {
        // A light rumble during entry, then a strong jolt after the hit that decays.
        float d = since(s);
        // Before the hit this ramps up to 0.3 by impact. After it, the shake is 3 e^(-1.3 d),
        // about 0.82 one second in.
        return d < 0.0F ? 0.3F * ramp(s, this.arrive - 0.4F, this.impact) : 3.0F * (float) Math.exp(-d * 1.3F);
    }

    @Override
    protected float flash() {
        return 1.0F;
    }

    // --- the impact -----------------------------------------------------

    /** A point around the impact, with the angle measured from downrange. */
    private Vector3f slant(float dist, float psi, float alt) {
        return around(dist, this.downrange + psi, alt);
    }

    @Override
    protected void impactScene(Canvas c, float s) {
        earthStage(c, s);
        float hit = this.impact - this.arrive;

        if (s < hit) {
            // Impact-scene time counts from arrive, while falling takes film time, so arrive is
            // added back.
            falling(c, s + this.arrive);
            return;
        }

        float d = s - hit;
        float deg = scarDegrees();
        float u = unit();

        // --- blast, scar and ember ---------------------------------------
        blast(c, d, FIRE, HOT, deg * 1.5F, u * 0.35F);

        shockDome(c, d, deg * 0.95F, FIRE, 2.6F, 0.9F);
        // A hot plume running downrange, fanning out to both sides, then thinning.
        float plume = 1.0F - ramp(d, 1.2F, 3.0F);
        for (int i = 0; i < 24; i++) {
            float k = i / 24.0F;
            float run = deg * 1.6F * easeOut(d / 1.8F) * (0.3F + 0.7F * k);
            float spread = (i % 2 == 0 ? 1 : -1) * k * 0.18F;
            // k (1 - k) peaks at 0.25 mid-plume, lifting the middle sprites highest.
            c.sprite(Tex.GLOW, slant(run, spread, u * (0.05F + 0.25F * k * (1.0F - k))),
                    u * (0.2F + 0.2F * (1.0F - k)), 0.0F, Canvas.mix(HOT, FIRE, k), 0.6F * plume * (1.0F - k * 0.5F));
        }

        // Molten glow along the scar, dimming over time.
        float melt = ramp(d, 0.05F, 0.6F) * (1.0F - 0.6F * ramp(d, 2.5F, 6.0F));
        for (int i = 0; i < 9; i++) {
            // k runs from -1 to 1 across the nine sprites, centred slightly downrange by deg *
            // 0.03.
            float k = (i - 4) / 4.0F;
            c.sprite(Tex.GLOW, slant(deg * 0.12F * k + deg * 0.03F, 0.0F, 0.4F), u * 0.16F, 0.0F,
                    0xFFC890, 0.5F * melt);
        }

        // --- the butterfly ejecta ----------------------------------------
        butterfly(c, d);

        // --- debris ring -------------------------------------------------
        debrisRing(c, d, deg * 1.3F, 3.0F, 0x5A524C, 0.5F, u * 0.1F);

        // --- steam column ------------------------------------------------
        float steam = ramp(d, 0.4F, 1.6F) * (1.0F - ramp(s, this.impactAct - 0.6F, this.impactAct));
        column(c, d, u * 0.75F, u * 0.15F, 0xB8BCC4, 0xF8FAFF, 0.75F * steam);

        // --- spreading cloud deck ----------------------------------------
        float deck = deg * 3.2F * easeOut(ramp(d, 1.8F, 6.5F));
        cap(c, deck, deck * 0.45F, 3.2F, 0xC4C8D0, 0.5F * ramp(d, 1.8F, 4.0F));

        // Bloom starts at 3.9 at the hit and settles to 1.5 by 1.4 s.
        Film3D.bloom(1.5F + 2.4F * (1.0F - ramp(d, 0.0F, 1.4F)));
    }

    /**
     * Ejecta arcs thrown out of the strike point. The uprange sector is left
     * empty and the sides are favoured over downrange, which gives the butterfly
     * pattern; each arc leaves a glow where it lands.
     */
    private void butterfly(Canvas c, float d) {
        // Reseeded on every frame, so the same 240 candidate arcs come back each time and each one
        // moves smoothly with d.
        Random r = new Random(this.seed + 13);
        float deg = scarDegrees();
        for (int i = 0; i < 240; i++) {
            // All five numbers are drawn before either skip test, so every arc uses the same slots
            // of the seeded sequence. Moving a draw below a continue would reshuffle every later
            // arc.
            float psi = (r.nextFloat() * 2.0F - 1) * (float) Math.PI;
            float keep = r.nextFloat();
            float dist = deg * (0.4F + 1.2F * r.nextFloat());
            float launch = r.nextFloat() * 0.4F;
            float dur = 1.0F + r.nextFloat() * 1.6F;
            // Skips the uprange wedge. 2.3719 rad is about 136 degrees, so roughly 88 degrees
            // centred on uprange gets no arcs.
            if (Math.abs(psi) > 2.3719025F) continue;
            // The keep threshold is 1.0 at the sides, where |sin psi| is 1, so side arcs always
            // stay. Straight downrange it is about 0.46, so a little under half survive there.
            if (keep > (0.55F + 0.65F * Math.abs(Mth.sin(psi))) / 1.2F) continue;

            float t = (d - launch) / dur;
            if (t <= 0.0F || t >= 1.25F) continue;
            float tc = Math.min(1.0F, t);
            // The trailing point lags 0.07 of the flight and is clamped at the launch point.
            float back = Math.max(0.0F, tc - 0.07F);

            // A parabolic arc whose height grows with its range.
            float lift = dist * DEG * 0.4F;
            // 4 tc (1 - tc) peaks at 1 when tc = 0.5, so each arc tops out at lift halfway along.
            Vector3f p = slant(dist * tc, psi, lift * 4.0F * tc * (1.0F - tc));
            Vector3f q = slant(dist * back, psi, lift * 4.0F * back * (1.0F - back));
            // Full until landing, then falls linearly to zero at t = 1.25, the cutoff above.
            float fade = (t < 1.0F ? 1.0F : 1.0F - (t - 1.0F) / 0.25F);
            c.line(q, p, FIRE, 0.8F * fade, 2.2F);
            c.sprite(Tex.GLOW, p, 1.1F, 0.0F, HOT, fade);
            // The landing glow, fading out after touchdown.
            if (t >= 1.0F) {
                c.sprite(Tex.GLOW, slant(dist, psi, 0.4F), 2.6F, 0.0F, 0x8A7A6A, 0.7F * fade);
            }
        }
    }

    // --- cutaways -------------------------------------------------------

    @Override
    protected void hud(float s) {
        caption(s, 0.5F, 1.9F, "film.doomsday.halley_comet.nucleus", ICE);
        caption(s, 1.9F, 3.2F, "film.doomsday.halley_comet.driver", 0xFFFFFF);
        caption(s, 3.2F, this.source, "film.doomsday.halley_comet.course", ICE);
        caption(s, this.arrive - 0.4F, this.impact, "film.doomsday.halley_comet.entry", FIRE);
        caption(s, this.impact + 1.6F, this.length - 0.4F, "film.doomsday.halley_comet.steam", 0xC0C8D0);

        // The orbit plate is shown while the tug works and the comet sets off.
        float a = window(s, 1.9F, this.source - 0.1F, 0.3F, 0.3F);
        if (a > 0.0F) orbit(s, a);
    }

    /**
     * An inset on the right showing the sun, Earth's orbit and the comet's
     * orbit being bent from the old one to one that meets Earth, with the comet
     * moving along it.
     */
    private void orbit(float s, float a) {
        float w = Screen2D.width();
        float h = Screen2D.height();
        float au = 30.0F;              // pixels per AU
        float cx = w - 30.0F - au * 1.6F;
        float cy = h * 0.6F;

        Overlay.text(I18n.get("film.doomsday.halley_comet.orbit"), cx - au * 1.6F, cy - au * 2.0F,
                0.6F, 0xA0A0A0, a, false);
        Overlay.disc(cx, cy, 3.0F, 0xFFE8A0, a);
        Overlay.textCentre(I18n.get("film.doomsday.map.sun"), cx, cy + 5.0F, 0.5F, 0xFFE8A0, a);
        Overlay.circle(cx, cy, au, 0.8F, 72, 0.0F, 1.0F, 0x6BA4FF, 0.7F * a);

        // Earth, at a fixed point on its orbit.
        float ea = 2.3F;
        float ex = cx + Mth.cos(ea) * au;
        float ey = cy - Mth.sin(ea) * au;
        Overlay.disc(ex, ey, 2.2F, 0x6BA4FF, a);
        Overlay.textCentre(I18n.get("film.doomsday.map.earth"), ex, ey - 9.0F, 0.5F, 0x6BA4FF, a);

        // The old orbit, dashed, and the orbit being bent towards one whose
        // path crosses Earth's position.
        float e = 0.967F, q = 0.98F;
        // Solving r = 1 AU in r = q(1+e)/(1+e cos nu) gives the true anomaly where the orbit
        // crosses Earth's circle: about 0.286 rad for q 0.98 and e 0.967. Subtracting it from ea
        // puts that crossing on Earth, at roughly 2.014 rad.
        float omega1 = ea - (float) Math.acos((q * (1.0F + e) - 1.0F) / e);
        float bend = smooth(ramp(s, 2.6F, this.source - 0.4F));
        conic(cx, cy, au, 0.586F, e, omega1 - 0.5F, 0x8890A0, 0.5F * a, true);
        float q1 = Mth.lerp(bend, 0.586F, q);
        float om = Mth.lerp(bend, omega1 - 0.5F, omega1);
        conic(cx, cy, au, q1, e, om, ICE, a, false);

        // And the comet tracing it as it goes.
        float nu = Mth.lerp(ramp(s, 3.4F, this.source), -1.6F,
                (float) Math.acos((q * (1.0F + e) - 1.0F) / e));
        float rr = q1 * (1.0F + e) / (1.0F + e * Mth.cos(nu));
        Overlay.disc(cx + Mth.cos(om + nu) * rr * au, cy - Mth.sin(om + nu) * rr * au, 2.0F, 0xFFFFFF, a);
    }

    /** Draws an orbit from its perihelion distance and eccentricity, leaving out the part beyond 2 AU. */
    private static void conic(float cx, float cy, float au, float q, float e, float omega,
                              int rgb, float a, boolean dashed) {
        float px = 0.0F, py = 0.0F;
        boolean has = false;
        for (int i = 0; i <= 90; i++) {
            float nu = Mth.lerp(i / 90.0F, -2.5F, 2.5F);
            float r = q * (1.0F + e) / (1.0F + e * Mth.cos(nu));
            // Points past 2 AU are dropped, and has is cleared so no segment is drawn across the
            // gap when the orbit comes back in.
            if (r > 2.0F) { has = false; continue; }
            float x = cx + Mth.cos(omega + nu) * r * au;
            float y = cy - Mth.sin(omega + nu) * r * au;
            // In dashed mode only every other segment is drawn.
            if (has && (!dashed || i % 2 == 0)) Overlay.line(px, py, x, y, 1.0F, rgb, a);
            px = x;
            py = y;
            has = true;
        }
    }
}
