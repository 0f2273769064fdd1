/*
 * Renders the Jovian storm film: an approach over Jupiter's spot, where particles churn, a siphon
 * model spins and a beam fires a storm seed upward, then an impact stage where the seed falls onto
 * the target and a hypercane opens. The constructor schedules sound cues, and draw(s) sets how
 * hard the approach scene churns. The camera, scene, growth and shake overrides plug this content
 * into the StrikeFilm hooks. The HUD adds captions and a Saffir–Simpson wind gauge. Every frame is
 * rebuilt from the scene time alone, using fixed random seeds, so nothing depends on earlier
 * frames.
 */
package dev.doomsday.client.film.reel;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.film.Film3D;
import dev.doomsday.client.film.Overlay;
import dev.doomsday.client.film.StrikeFilm;
import dev.doomsday.client.render.Bodies;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FilmPacket;
import dev.doomsday.terra.shape.JovianStorm;

import java.util.Locale;
import java.util.Random;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Jovian Storm — the Great Red Spot raising a hypercane, progressing from
 * the storms you can survive, through the Saffir–Simpson scale, and beyond
 * the category system entirely.
 */
public class JovianFilm extends StrikeFilm {

    private static final int STORM   = 0xE0905A;
    private static final int RED     = 0xC0603A;
    private static final int SALMON  = 0xE8A878;
    private static final int CLOUD   = 0xF4F0EA;
    private static final int BOLT    = 0xE0E8FF;

    private static final float PI  = (float) Math.PI;   // half a turn
    private static final float TAU = PI * 2;            // a full turn

    private static final float JR  = 170;  // Jupiter's render radius
    /**
     * Uses the same radial units as open in hypercane, which grows to 1. The eye is about a fifth
     * of the fully opened storm, and each spiral arm runs from radius 1 at q = 0 down to EYE at q
     * = 1.
     */
    private static final float EYE = 0.19444445f; // eye radius of the hypercane
    // Direction of the spot on the disc.
    private final Vector3f spotN = new Vector3f(0.16f, 0.12f, 1).normalize();
    /**
     * Passed to Bodies.planet as the planet's orientation, derived from spotN and UP.
     */
    private final org.joml.Quaternionf face = Cosmos.grs(spotN, UP);
    /**
     * With spotN, east and north form a right-handed orthonormal frame: east is perpendicular to
     * both UP and spotN, and north completes it. overSpot and the approach cameras place
     * everything through this frame.
     */
    private final Vector3f east = new Vector3f(UP).cross(spotN).normalize();
    private final Vector3f north = new Vector3f(spotN).cross(east).normalize();
    /**
     * The spot sits on the surface at JR, and the ring floats 16 units above it. The siphon, beam
     * and approach camera's last phase are all anchored to the ring.
     */
    private final Vector3f spot = new Vector3f(spotN).mul(JR);
    private final Vector3f ring = new Vector3f(spotN).mul(186);
    /**
     * The same light direction shades both the planet and the siphon model.
     */
    private final Vector3f light = new Vector3f(0.6f, 0.3f, 0.74f).normalize();

    public JovianFilm(FilmPacket m) {
        super(m, 4.6f, 1.5f, 7.4f, 1);
        cue(0.3f, SoundEvents.BEACON_AMBIENT, 0.6f, 1f);
        cue(1.0f, SoundEvents.ELYTRA_FLYING, 0.5f, 0.7f);
        // Four thunder cues at 0.9, 1.7, 2.5 and 3.3, with the second argument stepping from 1.5
        // to 1.8.
        for (int i = 0; i < 4; i++)
            cue(0.9f + i * 0.8f, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.5f + 0.1f * i, 0.35f);
        cue(3.4f, SoundEvents.WARDEN_SONIC_CHARGE, 0.7f, 1);
        cue(impact + 0.1f, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.6f, 1);
        cue(impact + 0.4f, SoundEvents.ELYTRA_FLYING, 0.4f, 1);
        cue(impact + 1.0f, SoundEvents.WEATHER_RAIN, 0.6f, 1);
        // Five post-impact thunders at impact plus 0.7, 1.6, 2.5, 3.4 and 4.3.
        for (int i = 0; i < 5; i++)
            cue(impact + 0.7f + i * 0.9f, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.7f + 0.05f * i, 0.8f);
    }

    // ---- shape helpers ----------------------------------------------------

    /** Storm revival factor as churning and seeding build. */
    private float draw(float s) { return smooth(ramp(s, 0.6f, 3.8f)); }

    /** Point over the spot: r from the eye, phi from east, alt along the spot normal. */
    private Vector3f overSpot(float r, float phi, float alt) {
        // Cylindrical coordinates in the east/north/spotN frame: r and phi give the horizontal
        // offset and alt the height. overSpot(0, any, 0) is the spot itself.
        return new Vector3f(spot)
                .add(new Vector3f(east).mul(r * Mth.cos(phi)))
                .add(new Vector3f(north).mul(r * Mth.sin(phi)))
                .add(new Vector3f(spotN).mul(alt));
    }

    // ---- approach ----------------------------------------------------------

    @Override
    protected Film3D.Cam sourceCam(float s) {
        // Three camera phases split at 1.8 and 3.4; the last runs until source.
        if (s < 1.8f) {                  // survey in from space
            // As k eases from 0 to 1, the eye drops from 620 to 360 above the spot. The look
            // target slides from 0.55 to 0.85 of the way from the origin to the spot.
            float k = smooth(s / 1.8f);
            Vector3f eye = new Vector3f(spot).add(new Vector3f(spotN).mul(Mth.lerp(k, 620, 360)))
                    .add(new Vector3f(east).mul(Mth.lerp(k, -150, -70)))
                    .add(new Vector3f(north).mul(Mth.lerp(k, 90, 40)));
            return look(eye, new Vector3f(spot).mul(Mth.lerp(k, 0.55f, 0.85f)), 44);
        }
        if (s < 3.4f) {                  // swoop in low over the spot
            float k = smooth((s - 1.8f) / 1.6f);
            Vector3f eye = new Vector3f(spot).add(new Vector3f(spotN).mul(10 + 6 * k))
                    .add(new Vector3f(east).mul(-70 + 22 * k))
                    .add(new Vector3f(north).mul(-26 + 8 * k));
            return new Film3D.Cam(eye, new Vector3f(spot).add(new Vector3f(spotN).mul(12 + 4 * k)),
                    spotN, 52);
        }
        // beside the ring, then tilting up along the beam
        float k = smooth((s - 3.4f) / (source - 3.4f));
        // The eye moves from 34 to 28 units east of the ring, 12 north and 4 below it. The target
        // climbs from 10 to 60 along spotN, following the beam. This phase needs source above 3.4
        // so the divisor is positive.
        Vector3f eye = new Vector3f(ring).add(new Vector3f(east).mul(34 - 6 * k))
                .add(new Vector3f(north).mul(12)).add(new Vector3f(spotN).mul(-4));
        return new Film3D.Cam(eye, new Vector3f(ring).add(new Vector3f(spotN).mul(10 + 50 * k)), spotN, 56);
    }

    @Override
    protected void sourceScene(Canvas c, float s) {
        Cosmos.sky(c, s, 1);
        float draw = draw(s);

        Bodies.planet(c, Bodies.Planet.JUPITER, ORIGIN, JR, face, 0.367f, light, 1, 192);

        // the restless spot under the churning above it
        c.sprite(Tex.GLOW, spot, 40, 0, RED, 0.15f + 0.30f * draw);
        // A fixed seed gives each particle the same base values every frame; motion comes only
        // from the s terms. Every iteration draws exactly four values, so the particles never swap
        // identities.
        Random r = new Random(3);
        for (int i = 0; i < 220; i++) {
            // q is each particle's life phase and wraps at 1; its speed rises from 0.04 to 0.30
            // per second with draw. q moves the particle inward from radius 22 to 4.5 and up from
            // 0.6 to 7.6. Its fade, sin(PI q), is zero at both ends, which hides the wrap.
            float q = (r.nextFloat() + s * (0.04f + 0.26f * draw)) % 1;
            float a0 = r.nextFloat() * TAU;
            float rad = Mth.lerp(q * q, 22, 4.5f) * (0.8f + 0.4f * r.nextFloat());
            // Scaling by 22 / rad makes inner particles spin faster; at rad 4.5 they turn about
            // 4.9 times as fast as at the rim.
            float a = a0 + s * (0.3f + 1.2f * draw) * 22 / rad;   // differential roil
            float dim = (0.15f + 0.85f * draw) * Mth.sin(PI * q);
            c.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, overSpot(rad, a, Mth.lerp(q, 0.6f, 7.6f)),
                    2.5f + 5 * (1 - q), a0 + s * 0.3f, Canvas.mix(RED, SALMON, r.nextFloat()), 0.6f * dim);
        }
        // the streams feeding the eye
        for (int i = 0; i < 30; i++) {
            // Thirty evenly phased motes climb from 7 to 15 while closing from radius 5.5 to 2.2.
            // With draw at 0 they stand still and are invisible.
            float q = (i / 30f + s * 0.6f * draw) % 1;
            float a = q * 14 + s * 6;
            c.sprite(Tex.GLOW, overSpot(Mth.lerp(q, 5.5f, 2.2f), a, Mth.lerp(q, 7f, 15f)),
                    1.6f, 0, SALMON, 0.6f * draw * Mth.sin(PI * q));
        }
        // lightning in the eye wall as the churn deepens
        if (draw > 0.1f) {
            // The seed changes every twelfth of a second, so the bolts hold still within a slice
            // and re-roll twelve times a second.
            Random b = new Random(seed * 7L + (long) (s * 12));
            for (int i = 0; i < 4; i++) {
                // Each of the four slots holds a bolt with probability 0.3 + 0.4 draw, up to 0.7
                // at full churn.
                if (b.nextFloat() > 0.3f + 0.4f * draw) continue;
                float q = b.nextFloat();
                Vector3f p = overSpot(Mth.lerp(q, 20, 5), b.nextFloat() * TAU, Mth.lerp(q, 1, 7));
                Vector3f[] pts = new Vector3f[7];
                pts[0] = p;
                // A six-step random walk in which each step moves at most 2 units per axis.
                for (int j = 1; j < pts.length; j++) pts[j] = new Vector3f(pts[j - 1])
                        .add((b.nextFloat() - 0.5f) * 4, (b.nextFloat() - 0.5f) * 4, (b.nextFloat() - 0.5f) * 4);
                c.lightLine(pts, pts.length, 0.3f, BOLT, 0.9f, false);
                c.sprite(Tex.GLOW, p, 7, 0, 0xC8D8FF, 0.5f);
            }
            // the spot's retinue of smaller churns orbiting the great storm
            for (int i = 0; i < 3; i++) {
                // These glows draw from the same generator as the bolts, so their layout depends
                // on how many bolts were rolled first.
                if (b.nextFloat() < 0.5f) {
                    c.sprite(Tex.GLOW, overSpot(18 + b.nextFloat() * 40, b.nextFloat() * TAU, 0.3f),
                            8 + b.nextFloat() * 8, 0, 0xD0DCFF, 0.35f);
                }
            }
        }

        // the ascent beam and the siphon holding it up
        Quaternionf rot = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), spotN)
                .rotateY(s * (0.15f + 0.9f * draw));
        // rot turns the model's +Y onto spotN, then spins it about that axis at a rate rising from
        // 0.15 to 1.05 radians per second as draw grows.
        Cosmos.model("storm_siphon", ring, rot, 1, light, 0xFFF0E0, 1.3f, 1 + 3 * draw);

        Vector3f tip = new Vector3f(spotN).mul(7.6f).add(ring);  // beam emerges at its top
        c.sprite(Tex.GLOW, ring, 20 + 26 * draw, 0, STORM, 0.2f + 0.35f * draw);
        // The flare grows with draw squared, so it stays small until late: at draw 0.5 it is 11.5
        // across, against 34 at full.
        c.sprite(Tex.FLARE, tip, 4 + 30 * draw * draw, s, 0xFFFFFF, draw);

        // fire climbs during the last 0.55 s before source and launches the beam.
        float fire = ramp(s, source - 0.55f, source);
        if (fire > 0) {
            // The beam head starts 8 units above the ring and ends 708 units out; easeIn gives a
            // slow start. Its width halves as fire reaches 1.
            Vector3f at = new Vector3f(spotN).mul(8 + 700 * easeIn(fire)).add(ring);
            c.beam(tip, at, 2.4f * (1 - fire * 0.5f), STORM, 0.5f);
            seed(c, at, spotN, 7.0f, s, 1);
            Film3D.bloom(2.0f);
        }
    }

    /** The storm seed: cloud arms curling around a glowing core.
     *  Used in approach and impact. */
    private void seed(Canvas c, Vector3f at, Vector3f n, float size, float s, float alpha) {
        // b[0] and b[1] span the plane in which the arms curl around n.
        Vector3f[] b = Canvas.basis(n);
        c.atmosphere(at, size * 1.3f, null, 0xFFD0A8, 1.4f * alpha, 48);
        for (int arm = 0; arm < 4; arm++) {
            for (int i = 0; i < 18; i++) {
                // Four arms sit a quarter turn apart; each winds back 4.5 radians from core to
                // tip, and the whole seed turns at 6 radians per second.
                float k = i / 18f, a = arm * PI * 0.5f - k * 4.5f + s * 6;
                // k stops at 17/18, so the last puff sits at about 0.95 size and the arms never
                // quite reach size.
                float rr = size * (0.15f + 0.85f * k);
                Vector3f p = new Vector3f(b[0]).mul(rr * Mth.cos(a))
                        .add(new Vector3f(b[1]).mul(rr * Mth.sin(a))).add(at);
                c.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, p, size * (0.25f + 0.3f * k), a,
                        Canvas.mix(CLOUD, SALMON, k), 0.8f * alpha * (1 - k * 0.5f));
            }
        }
        c.sprite(Tex.GLOW, at, size * 3, 0, STORM, 0.5f * alpha);
        c.sprite(Tex.FLARE, at, size * 1.5f, s, 0xFFFFFF, 0.7f * alpha);
    }

    // ---- a hypercane undressing the sky ------------------------------------

    @Override
    protected Film3D.Cam impactCam(float s) { return impactCamera(s, 0.3f, 0.14f); }

    @Override
    protected float growth(float s) {
        // Growth starts 0.2 s after the hit, which on this stage's clock is at impact − arrive,
        // and finishes 4 s later.
        return easeOut(ramp(s, impact - arrive + 0.2f, impact - arrive + 4.2f));
    }

    @Override
    protected float shake(float s) {
        float since = since(s);
        // Before impact, a light tremor rises to 0.15. After it, a fast and a slow decay combine:
        // 1.28 at the hit and about 0.33 one second later.
        return since < 0 ? 0.15f * ramp(s, arrive, impact)
                : 1.1f * (float) Math.exp(-since * 1.6f) + 0.18f * (float) Math.exp(-since * 0.5f);
    }

    @Override
    protected void impactScene(Canvas c, float s) {
        earthStage(c, s);
        float hit = impact - arrive, u = unit();

        // the seed dropping out of the clouds onto the island
        if (s < hit + 0.12f) {
            // The seed starts 900 units from target(0) along a fixed slanted direction, and easeIn
            // accelerates it toward target(3).
            Vector3f from = new Vector3f(0.25f, 0.55f, 1).normalize().mul(900).add(target(0));
            Vector3f at = new Vector3f(from).lerp(target(3), easeIn(ramp(s, 0, hit)));
            // The seed's arms lie across its fall direction and scale with unit().
            seed(c, at, new Vector3f(from).sub(target(0)).normalize(), u * 0.12f, s, 1);
            c.beam(from, at, u * 0.015f, SALMON, 0.3f);
        }

        float d = s - hit;
        // Nothing past this point appears before the hit.
        if (d < 0) return;

        c.sprite(Tex.FLARE, target(2), u * (1.2f - 0.9f * ramp(d, 0, 0.5f)), 0, 0xFFFFFF,
                1 - ramp(d, 0.2f, 1));
        // Three rings start 0.35 s apart and each lives 2.4 s. Each expands to 1.25 × scarDegrees
        // with its inner edge at 86 % of its outer edge, fading linearly; only the first ring is
        // white.
        for (int i = 0; i < 3; i++) {
            float t = d - i * 0.35f;
            if (t <= 0 || t >= 2.4f) continue;
            float r = scarDegrees() * 1.25f * easeOut(t / 2.4f);
            band(c, r * 0.86f, r, 0.6f, i == 0 ? 0xFFFFFF : CLOUD, 0, 0.5f * (1 - t / 2.4f));
        }
        shockDome(c, d, scarDegrees() * 0.6f, 0xE8E0D8, 1.6f, 0.6f);
        hypercane(c, s, d);
        // Bloom starts at 2.5 at the hit and eases to 1.3 over 1.2 s.
        Film3D.bloom(1.3f + 1.2f * (1 - ramp(d, 0, 1.2f)));
    }

    /** Polar point around the scar centre at the given altitude. */
    private Vector3f stormPoint(float rr, float phi, float alt) {
        return scarPoint(rr * Mth.cos(phi), rr * Mth.sin(phi), alt);
    }

    private void hypercane(Canvas c, float s, float d) {
        float u = unit();
        // open is the current outer radius of the storm, growing from 0 to 1 over 2.8 s.
        float open = easeOut(ramp(d, 0, 2.8f));                 // the born hole in the overcast
        float a = ramp(d, 0, 0.4f);
        // Log spiral: phi = −ln(rr / EYE) / tan − base. At the eye phi equals −base, and the swing
        // toward the rim grows as the pitch's tangent shrinks.
        float tan = (float) Math.tan(JovianStorm.PITCH);
        float logEye = (float) Math.log(EYE);

        // logarithmic spiral arms of cloud reaching out from the eye
        int arms = 4;
        // The cloud loops, wisp loops, overcast and outflow share this generator. Arm puffs always
        // draw seven values and wisps three before any skip, so the overcast starts at draw 2832
        // in every frame.
        Random r = new Random(seed + 21);
        for (int arm = 0; arm < arms; arm++) {
            // The four arms are spaced a quarter turn apart, offset by 0.17 of a quarter turn.
            float base = TAU * (arm + 0.17f) / arms;
            for (int i = 0; i < 90; i++) {
                // q drifts 0.12 per second, so a puff travels from the rim (q = 0, rr = 1) to the
                // eye in about 8.3 s, then wraps.
                float q = (r.nextFloat() + d * 0.12f) % 1;
                float rr = (float) Math.exp(logEye * q) * (0.94f + 0.12f * r.nextFloat());
                float spread = (r.nextFloat() - 0.5f) * 0.26f * TAU / arms;
                float jitter = r.nextFloat() * 6f;
                // every draw happens before the skip so the random sequence
                // stays the same whatever part of the storm is open
                float size = u * (0.05f + 0.12f * rr) * (0.7f + 0.6f * r.nextFloat());
                int col = Canvas.mix(0xB4B0AC, CLOUD, 0.35f + 0.65f * r.nextFloat());
                float lift = r.nextFloat();
                // Puffs beyond the current edge are hidden, so the storm appears to spread outward
                // from the eye.
                if (rr > open) continue;
                float phi = -(float) Math.log(rr / EYE) / tan - base + spread;
                // Puffs fade across the outermost 18 % of the opened disc, softening the growing
                // edge.
                float edge = 1 - ramp(rr, open * 0.82f, open);
                float alt = 1.2f + 1.8f * q + 1.6f * (1 - q) * lift;
                // Clamping sin(PI q) × 3 keeps alpha full for q between about 0.108 and 0.892,
                // with quick fades only at each end of the cycle.
                c.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, stormPoint(rr, phi, alt),
                        size, jitter + d * 0.2f, col, a * 0.85f * edge * Mth.clamp(Mth.sin(PI * q) * 3, 0, 1));
            }
            // low dark wisps along each arm
            for (int i = 0; i < 26; i++) {
                float q = (r.nextFloat() + d * 0.12f) % 1;
                float rr = (float) Math.exp(logEye * q);
                float spread = (r.nextFloat() - 0.5f) * 0.3f;
                float roll = r.nextFloat() * 6f;
                if (rr > open) continue;
                float phi = -(float) Math.log(rr / EYE) / tan - base + spread;
                c.smoke(Tex.SMOKE_B, stormPoint(rr, phi, 0.5f), u * 0.03f, roll, 0x4A3E34,
                        0.6f * a * Mth.sin(PI * q));
            }
        }

        // the central dense overcast around the eye
        float cdo = ramp(d, 0.3f, 1.6f);
        for (int i = 0; i < 80; i++) {
            float ang = r.nextFloat() * TAU + d * 0.5f;
            // Overcast puffs fill the ring from 1.08 to 2.38 times EYE; the square root biases
            // them toward its outer part.
            float rr = EYE * (1.08f + 1.3f * (float) Math.sqrt(r.nextFloat()));
            c.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, stormPoint(rr, ang, 2.6f + r.nextFloat()),
                    u * (0.06f + 0.05f * r.nextFloat()), ang, Canvas.mix(0xD8D4D0, CLOUD, r.nextFloat()), 0.8f * cdo);
        }
        // the eyewall towering around the open sky

        for (int i = 0; i < 44; i++) {
            // Forty-four puffs are evenly spaced at 1.12 times EYE and turn at 0.9 radians per
            // second.
            float ang = TAU * i / 44 + d * 0.9f;
            c.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, stormPoint(EYE * 1.12f, ang, 3.6f),
                    u * 0.045f, ang, 0xFFFFFF, 0.9f * cdo);
        }
        if (cdo > 0.2f) {                   // lightning fringing the column
            // Reseeded ten times a second; each of the five slots flashes with probability 0.55.
            Random b = new Random(seed * 13L + (long) (s * 10));
            for (int i = 0; i < 5; i++) {
                if (b.nextFloat() > 0.55f) continue;
                Vector3f p = stormPoint(EYE * (1.1f + b.nextFloat() * 2.6f), b.nextFloat() * TAU, 3.4f);
                c.sprite(Tex.GLOW, p, u * 0.12f, 0, 0xD8E4FF, 0.7f * cdo);
                c.sprite(Tex.FLARE, p, u * 0.05f, b.nextFloat() * 6, 0xFFFFFF, 0.8f * cdo);
            }
        }

        // high outflow streaming away from the whirl
        float out = ramp(d, 1.4f, 4.2f);
        for (int i = 0; i < 50; i++) {
            float k = r.nextFloat(), ang = r.nextFloat() * TAU - d * 0.1f + k * 1.4f;
            // The outflow sits at 0.45 to 1.35 times open, so it spreads as the storm opens; the
            // outermost puffs (high k) are the faintest.
            c.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, stormPoint((0.45f + 0.9f * k) * open, ang, 6.0f + 1.5f * k),
                    u * (0.1f + 0.12f * k), ang, 0xFFFFFF, 0.16f * out * (1 - k));
        }
    }

    // ---- the gauges ---------------------------------------------------------

    @Override
    protected void hud(float s) {
        // Four captions run in turn: three during the approach and one after impact.
        caption(s, 0.6f, 2.4f, "film.doomsday.jovian_storm.spot", SALMON);
        caption(s, 2.4f, 3.9f, "film.doomsday.jovian_storm.siphon", STORM);
        caption(s, 3.9f, source, "film.doomsday.jovian_storm.seed", 0xFFFFFF);
        caption(s, impact + 0.6f, impact + 4.2f, "film.doomsday.jovian_storm.landfall", STORM);

        float a = window(s, impact + 0.2f, length - 0.4f, 0.3f, 0.4f);
        if (a > 0) gauge(s, a);
    }

    /** The Saffir–Simpson dial: 5 steps then off the chart. */
    private void gauge(float s, float a) {
        float w = dev.doomsday.client.fx.Screen2D.width(), h = dev.doomsday.client.fx.Screen2D.height();
        float x0 = w - 200, x1 = w - 24, y = h * 0.52f, max = 900;
        // The wind reading eases toward 860 km/h between 0.1 and 3.4 s after impact.
        float wind = 860 * easeOut(ramp(since(s), 0.1f, 3.4f));
        Overlay.text(I18n.get("film.doomsday.jovian_storm.wind"), x0, y - 22, 0.65f, 0xA0A0A0, a, false);
        dev.doomsday.client.fx.Screen2D.rect(x0, y - 2, x1, y + 2, 0.15f, 0.15f, 0.18f, 0.8f * a);
        // cat holds six boundaries for five bands, so band i spans cat[i] to cat[i+1]. With a
        // scale of 900 over 176 px, category 1 begins about 23 px from the left end.
        int[] cat = {119, 154, 178, 209, 252, 300}; int[] col = {0x5EC8FF, 0x7AE07A, 0xFFE070, 0xFFA040, 0xFF5050};
        for (int i = 0; i < 5; i++) {
            float xa = x0 + (x1 - x0) * cat[i] / max, xb = x0 + (x1 - x0) * cat[i + 1] / max;
            dev.doomsday.client.fx.Screen2D.rect(xa, y - 2, xb, y + 2, Canvas.r(col[i]), Canvas.g(col[i]), Canvas.b(col[i]), 0.7f * a);
            Overlay.line(xa, y - 5, xa, y + 5, 1, 0xFFFFFF, 0.6f * a);
            Overlay.textCentre(String.valueOf(i + 1), (xa + xb) / 2, y + 7, 0.55f, col[i], a);
        }
        // The needle is clamped to the scale's end, 900.
        float xn = x0 + (x1 - x0) * Math.min(wind, max) / max;
        dev.doomsday.client.fx.Screen2D.rect(x0, y - 1, xn, y + 1, 1, 1, 1, 0.9f * a);
        Overlay.line(xn, y - 8, xn, y + 8, 1.5f, 0xFFFFFF, a);
        Overlay.textRight(String.format(Locale.ROOT, "%3.0f km/h", wind), x1, y - 22, 0.8f,
                wind > 252 ? STORM : 0xFFFFFF, a);
        // Above 300, the top of band 5, a label blinks: (int)(s × 3) % 2 toggles every third of a
        // second.
        if (wind > 300 && (int) (s * 3) % 2 == 0)
            Overlay.textRight(I18n.get("film.doomsday.jovian_storm.beyond"), x1, y + 18, 0.65f, STORM, a);
    }
}
