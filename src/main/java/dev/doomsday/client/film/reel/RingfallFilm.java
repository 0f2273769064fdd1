package dev.doomsday.client.film.reel;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.film.Film3D;
import dev.doomsday.client.film.Overlay;
import dev.doomsday.client.film.StrikeFilm;
import dev.doomsday.client.fx.Screen2D;
import dev.doomsday.client.render.Bodies;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.DoomRenderTypes;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FilmPacket;
import dev.doomsday.terra.Cataclysm;

import java.util.Locale;
import java.util.Random;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Saturn's rings: a shepherd moon pulls on the ice at the edge of its gap, the ring system lifts off the
 *  plane and leaves along the shot, and the ring then falls onto Earth as a tilted annulus whose segments
 *  land one after another around the scar, ending in a blast at the centre. */
public class RingfallFilm extends StrikeFilm {
    private static final int GOLD = 0xE6D49A, ICE = 0xE8F0FF, HOT = 0xFFC890;
    private static final float SR = 110f;
    private static final int SHEPHERDS = 8;
    private static final float OUTER = 240f / 360f;
    private static final float INNER = 0.33993116f;
    private static final float UNZIP = 3f;                   // how long the landing takes from first to last segment
    private static final float TILT = 0.15707964f;           // tilt of the falling ring against the ground
    private static final float GAP = 9f;                     // half width of the shepherd's gap in the ice

    /**
     * Field initialisers run in textual order, so face must stay above normal, ru and rv, which
     * are derived from it.
     */
    private final org.joml.Quaternionf face = new org.joml.Quaternionf().rotateZ(0.1f).rotateX(0.38f);
    private final Vector3f normal = face.transform(new Vector3f(0, 1, 0));
    private final Vector3f ru = face.transform(new Vector3f(1, 0, 0));
    private final Vector3f rv = face.transform(new Vector3f(0, 0, 1));
    private final Vector3f radial, along;
    private final Vector3f craft;
    private final Vector3f shot;
    private final Vector3f light = new Vector3f(-0.5f, 0.45f, 0.74f).normalize();

    private final float contact;                  // ring angle that touches the ground first

    public RingfallFilm(FilmPacket p) {
        super(p, 4.8f, 1.5f, 7.8f, 1.4f);
        float psi = 1.2f;
        radial = new Vector3f(ru).mul(Mth.cos(psi)).add(new Vector3f(rv).mul(Mth.sin(psi))).normalize();
        along = new Vector3f(normal).cross(radial).normalize();
        craft = new Vector3f(radial).mul(249.15001f).add(new Vector3f(normal).mul(4f));
        shot = new Vector3f(0.35f, 0.25f, 1f).normalize();
        // The first contact angle comes from the seed
        contact = -(float) (Cataclysm.hash(seed, 3, 5, 81) * Math.PI * 2);

        cue(0.3f, SoundEvents.BEACON_AMBIENT, 0.8f, 1.0f);
        cue(1.4f, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 1.0f);
        cue(2.2f, SoundEvents.GLASS_BREAK, 0.5f, 0.5f);
        cue(3.0f, SoundEvents.WARDEN_SONIC_CHARGE, 0.8f, 1.0f);
        cue(3.4f, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.5f, 1.0f);
        // Lands just before the flare at the end of the source act.
        cue(source - 0.2f, SoundEvents.WARDEN_SONIC_BOOM, 0.7f, 0.8f);
        for (int i = 0; i < 12; i++) {
            // Same curve as landing() at θ = π i / 11, so the twelve blasts run from 0 to UNZIP,
            // bunched at the first and last contact, and grow louder from 0.55 to 0.88.
            cue(impact + UNZIP * (1 - Mth.cos(Mth.PI * i / 11)) / 2, SoundEvents.GENERIC_EXPLODE.value(), 0.55f + 0.03f * i, 0.5f);
            cue(impact + UNZIP * (1 - Mth.cos(Mth.PI * i / 11)) / 2 + 0.05f, SoundEvents.GLASS_BREAK, 0.6f, 0.4f);
        }
        cue(impact + UNZIP + 1.4f, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5f, 1f);
    }

    /** How strongly the shepherd is pulling on the ice */
    private float draw(float s) { return smooth(ramp(s, 0.6f, 3.2f)); }
    /** Progress of the ring system leaving the planet */
    private float lift(float s) { return ramp(s, 3.2f, source); }
    /** A point in the shepherd's frame: across the gap, along the gap, off the plane */
    private Vector3f local(float x, float y, float z) {
        // craft sits 4 above the ring plane, so subtracting 4 puts z = 0 on the ring itself.
        return new Vector3f(craft).add(new Vector3f(radial).mul(x)).add(new Vector3f(along).mul(y)).add(new Vector3f(normal).mul(z - 4f));
    }

    private Vector3f ringCentre(float s) {
        float k = lift(s);
        // Rises off the plane first, then accelerates away along the shot
        return new Vector3f(normal).mul(60f * smooth(Math.min(1f, k * 3f)))
                .add(new Vector3f(shot).mul(2400f * k * k * k));
    }

    @Override
    protected Film3D.Cam sourceCam(float s) {
        if (s < 1.5f) {
            float k = smooth(s / 1.5f);
            Vector3f eye = new Vector3f(60, 170, 760).lerp(new Vector3f(craft).add(new Vector3f(normal).mul(90)).add(new Vector3f(along).mul(-180)).add(new Vector3f(radial).mul(120)), k);
            return look(eye, new Vector3f(ORIGIN).lerp(craft, 0.3f + 0.6f * k), 44);
        }
        if (s < 3f) {
            float k = smooth((s - 1.5f) / 1.5f);
            Vector3f eye = local(-34 + 10 * k, -62 + 14 * k, 7 - 2 * k);
            return new Film3D.Cam(eye, local(0, 4, 2), normal, 54);
        }
        // Divides by source - 3, so source must exceed 3; lift() likewise needs it above 3.2.
        float k = smooth((s - 3f) / (source - 3f));
        Vector3f eye = new Vector3f(-520, 260, 700).lerp(new Vector3f(-380, 300, 900), k);
        return look(eye, new Vector3f(ringCentre(s)).mul(0.35f), 46);
    }

    @Override
    protected void sourceScene(Canvas c, float s) {
        Cosmos.sky(c, s, 1f);
        float draw = draw(s);
        float k = lift(s);
        Bodies.planet(c, Bodies.Planet.SATURN, ORIGIN, SR, face, 0.4f, light, 1f, 160, false);

        // The ring system, spinning faster as it lifts and glowing once it has left the planet
        Vector3f centre = ringCentre(s);
        // Slow drift plus a spin that grows with the square of the lift.
        float rot = s * 0.02f + k * k * 0.6f;
        Vector3f u = new Quaternionf().rotationAxis(rot, normal).transform(new Vector3f(ru));
        Vector3f v = new Vector3f(normal).cross(u).normalize().negate();
        c.ringSystem(Tex.SATURN_RINGS, centre, k < 0.02f ? SR : 0.01f, 130.34999f, 255.63998f, u, v, light, 256, 6, 1f);
        if (k > 0) {
            c.sprite(Tex.GLOW, centre, 385f, 0, GOLD, 0.25f * k);
            c.circle(centre, 258.19638f, u, v, 160, 0xFFE8C0, 0.6f * k, 2f);
        }

        // UNZIP is reused here as a time; the ice and the first shepherd leave the craft together
        // at 3 s.
        if (s < UNZIP) ice(c, s, draw);

        for (int i = 0; i < SHEPHERDS; i++) {
            float a = Mth.TWO_PI * i / (float) SHEPHERDS;
            Vector3f rad = new Vector3f(u).mul(Mth.cos(a)).add(new Vector3f(v).mul(Mth.sin(a))).normalize();
            Vector3f fwd = new Vector3f(normal).cross(rad).normalize();
            // The first shepherd stays at the craft until the rings lift
            Vector3f at = i == 0 && s < UNZIP ? craft : new Vector3f(rad).mul(259.59998f).add(new Vector3f(normal).mul(4f)).add(centre);
            Cosmos.model("ring_shepherd", at, i == 0 && s < UNZIP ? along : fwd, normal, 1f, light, 0xFFF4E0, 1.3f, 1f + 3f * draw);
            c.sprite(Tex.GLOW, at, 14f + 30f * draw, 0, GOLD, 0.15f + 0.4f * draw);
            // Two beams, one on each side of the shepherd, down onto the ring
            for (int sx = -1; sx <= 1; sx += 2) {
                Vector3f mass = new Vector3f(rad).mul(sx * 25.5f).add(at);
                // Each beam ends 12 units toward the gap and 4 units down, on the ring plane,
                // since the shepherds ride 4 above it.
                Vector3f onRing = new Vector3f(rad).mul(sx * (25.5f - 12f)).add(at).sub(new Vector3f(normal).mul(4f));
                c.beam(mass, onRing, 1.6f, GOLD, 0.35f * draw);
            }
        }

        // The flare takes the last 0.35 s before the cut.
        float jump = ramp(s, source - 0.35f, source);
        if (jump > 0f) {
            c.sprite(Tex.FLARE, centre, 400f * jump, s, 0xFFFFFF, jump);
            Film3D.bloom(2.2f);
        } else Film3D.bloom(1.2f + 0.8f * k);
    }

    /** Ice particles on both sides of the shepherd's gap, sheared along the gap and lifted into waves
     *  behind the shepherd as it pulls. */
    private void ice(Canvas c, float s, float draw) {
        // A fixed seed redraws the same particles every frame; their motion comes only from s.
        Random r = new Random(5L);
        float lift = 0.4f + 3.2f * draw;                              // wave height
        for (int i = 0; i < 460; i++) {
            // Magnitudes run from 9 to 79, so no particle sits inside the gap, and the power
            // biases them toward its edge.
            float x = (r.nextBoolean() ? 1 : -1) * (GAP + (float) Math.pow(r.nextFloat(), 1.4f) * 70f);
            float y0 = (r.nextFloat() - 0.5f) * 240f;
            float z0 = (r.nextFloat() - 0.5f) * 1f;
            float size = 0.2f + 1.3f * (float) Math.pow(r.nextFloat(), 3.0);
            float spin = r.nextFloat() * 6f;
            int shade = Canvas.mix(0xC8BEB0, 0xF4EEE6, r.nextFloat());
            // shear: lanes drift along the gap by their distance from it, wrapped to the strip
            float y = y0 - 0.075f * x * s;
            // Java's % keeps the sign, so the double modulo wraps into [-120, 120); y = -130
            // becomes 110.
            y = ((y + 120f) % 240f + 240f) % 240f - 120f;
            // Reaches full height 12 units into the trailing side; the leading side is clamped to
            // zero.
            float down = Mth.clamp(-Math.signum(x) * y / 12f, 0f, 1f);   // only the trailing side is lifted
            // fades out toward the ends of the strip
            float near = 1f - ramp(Math.abs(y), 90f, 120f);
            // Height decays away from the gap edge, and the wavelength grows in proportion to the
            // distance from it.
            float wave = lift * (float) Math.exp(-(Math.abs(x) - GAP) / 7f) * down
                    * Mth.sin(Mth.TWO_PI * y / (9.424778f * Math.abs(x)) - s * 0.5f);
            Vector3f p = local(x, y, z0 + wave);
            Quaternionf rot = new Quaternionf().rotateXYZ(spin + s * 0.3f, spin * 1.7f, spin * 0.6f);
            c.hull(p, size, size * 0.7f, size * 0.85f, rot, shade, near, light);
        }

    }

    @Override
    protected Film3D.Cam impactCam(float s) { return impactCamera(s, 0.55f, 0.32f); }

    @Override
    protected float growth(float s) { return ramp(s, impact - arrive, impact - arrive + 5f); }

    @Override
    protected float shake(float s) {
        float d = since(s);
        if (d < 0) return 0.15f * ramp(s, arrive, impact);
        // Rumble while the ring lands, then a kick when the blast reaches the centre
        float rumble = d < 3f ? 0.6f : 0.6f * (float) Math.exp(-(d - 3f) * 2f);
        // 4.3 is UNZIP plus the 1.3 s the inner edge needs to close, when the flash starts; at
        // that moment focus jumps to 1.3, then decays.
        float focus = d > 4.3f ? 1.3f * (float) Math.exp(-(d - 3f - 1.3f) * 2.2f) : 0f;
        return rumble + focus;
    }

    // Landing delay for ring angle phi: zero at the contact angle, UNZIP on the opposite side
    private float landing(float phi) { return UNZIP * (1 - Mth.cos(phi - contact)) / 2; }

    /**
     * Equals UNZIP + 1.3, the start of the central flash.
     */
    private float converge() { return 4.3f; }

    @Override
    protected void impactScene(Canvas c, float s) {
        earthStage(c, s);
        float hit = impact - arrive;
        float u = unit();
        float d = s - hit;

        fallingRing(c, s, d, u);
        if (d < 0) return;

        // Seeded from the film seed, so radii and jitter stay fixed from frame to frame.
        Random r = new Random(seed + 29);
        for (int i = 0; i < 160; i++) {
            float phi = Mth.TWO_PI * i / 160f;
            float rr = Mth.lerp(r.nextFloat(), INNER, OUTER);
            float jit = r.nextFloat();
            float t = d - landing(phi);
            // Sites that have not landed yet get no flash or steam.
            if (t < 0) continue;
            Vector3f g = scarPoint(rr * Mth.cos(phi), rr * Mth.sin(phi), 0.3f);
            c.sprite(Tex.FLARE, g, u * 0.07f * (1 - ramp(t, 0f, 0.4f)), i, 0xFFFFFF, 0.7f * (1 - ramp(t, 0.1f, 0.45f)));
            c.sprite(Tex.GLOW, g, u * 0.045f, 0, 0xBFE4FF, 0.45f * (1 - ramp(t, 0.3f, 2f)));
            // Steam also fades over the last second of the impact act.
            float steam = ramp(t, 0.05f, 0.4f) * (1 - ramp(s, impactAct - 1f, impactAct));
            // steam from the sublimating ice
            c.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, scarPoint(rr * Mth.cos(phi), rr * Mth.sin(phi), 0.6f + u * 0.07f * Math.min(t, 2f)),
                    u * (0.04f + 0.03f * Math.min(t, 2f)), jit * 6f + t * 0.3f, 0xF0F4F8, 0.28f * steam * (1 - 0.6f * ramp(t, 1.5f, 4f)));
        }

        // Faint ice sheet over the whole landing annulus
        float ringIn = INNER * scarDegrees(), ringOut = OUTER * scarDegrees();
        band(c, ringIn, ringOut, 0.3f, 0xBFE4FF, 0.35f * ramp(d, 0f, 0.6f) * (1 - 0.5f * ramp(d, 3f, 7f)), 0.35f * ramp(d, 0f, 0.6f) * (1 - 0.5f * ramp(d, 3f, 7f)));

        float t = d - UNZIP;
        if (t > 0) {
            // Once everything has landed: a front races outward, the inner edge closes on the centre,
            // then a flash, a shock dome and a column at the centre
            float out = easeOut(Math.min(1f, t / 2f));
            // The front travels from the outer edge to 1.15 times the scar radius over 2 s.
            float th = ringOut + (scarDegrees() * 1.15f - ringOut) * out;
            band(c, th * 0.9f, th, 0.5f, 0xFFFFFF, 0f, 0.5f * (1 - ramp(t, 1.2f, 2.2f)));
            float in = Math.min(1f, t / 1.3f);
            float ti = ringIn * (1 - in);
            // Once ti reaches 0 at t = 1.3, the floor of 0.2 keeps the band's outer radius from
            // collapsing to zero.
            band(c, ti * 0.9f, Math.max(ti, 0.2f), 0.6f, 0xFFFFFF, 0.6f * (1 - in * 0.5f), 0f);
            if (t > 1.3f) {
                float f = t - 1.3f;
                c.sprite(Tex.FLARE, target(1), u * (0.35f - 0.25f * ramp(f, 0f, 0.6f)), 0, 0xFFFFFF, 0.85f * (1 - ramp(f, 0.15f, 0.8f)));
                shockDome(c, f, ringIn * 0.6f, 0xD8ECFF, 1.4f, 0.8f);
                column(c, f, u * 0.5f, u * 0.08f, 0xD8D8E0, 0xF4F8FF, 0.6f * (1 - ramp(s, impactAct - 0.8f, impactAct)));
            }
        }

        // Brighter for the 3 s of landing.
        Film3D.bloom(1.2f + 0.3f * (d < 3f ? 1 : 0));
    }

    /** The falling ring: a tilted annulus that shrinks as it descends onto the scar; segments vanish as
     *  they land, and the edges are traced with glowing lines. */
    private void fallingRing(Canvas c, float s, float d, float u) {
        float hit = impact - arrive;
        float k = smooth(ramp(s, 0f, hit));
        // Radius scales from 2.6 times the scar annulus at the start down to 1 at the hit.
        float wide = 1f + 1.6f * (1 - k);                         // the radius narrowing as it descends
        float outer = OUTER * wide, inner = INNER * wide;
        // Falls quadratically, reaching zero exactly at the hit.
        float hc = u * (2.4f * (1 - k) * (1 - k));                // height above the scar, falling to zero at the hit
        // The rate is chosen so the outer edge touches down exactly as it lands: a point at angle
        // offset θ lands when 1 - cos θ = 2d / UNZIP, where its altitude is u sin(TILT) d / UNZIP
        // (2r - 4/3), which is zero for r = OUTER = 2/3.
        float sinkRate = (4f / 3f) * u * Mth.sin(TILT) / UNZIP;
        float sink = d > 0 ? sinkRate * d : 0f;                   // the ring keeps sinking at a steady rate after the hit

        // Pass 1: the annulus itself
        VertexConsumer vc = c.src.getBuffer(DoomRenderTypes.veil(Tex.SATURN_RINGS));
        Matrix4f m = c.pose.last().pose();
        int segs = 192;
        // The ring fades out between 3.0 and 3.3 s after the hit, just after the last segment
        // lands.
        float alpha = Mth.clamp(c.fade, 0f, 1f) * (1 - ramp(d, 3f, 3.3f));
        // Returning here also skips the edge lines once the ring has faded after the hit.
        if (alpha <= 0.01f) return;
        float cr = 0.9f, cg = 0.86f, cb = 0.8f;   // the ring colour
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs, a1 = Mth.TWO_PI * (i + 1) / segs;
            // Segments that have already landed are not drawn
            if (d >= 0 && d >= landing((a0 + a1) / 2f)) continue;
            Vector3f i0 = ringPoint(inner, a0, hc, sink, u), o0 = ringPoint(outer, a0, hc, sink, u);
            Vector3f o1 = ringPoint(outer, a1, hc, sink, u), i1 = ringPoint(inner, a1, hc, sink, u);
            vc.addVertex(m, i0.x, i0.y, i0.z).setUv(0, 0.5f).setColor(cr, cg, cb, alpha);
            vc.addVertex(m, o0.x, o0.y, o0.z).setUv(1, 0.5f).setColor(cr, cg, cb, alpha);
            vc.addVertex(m, o1.x, o1.y, o1.z).setUv(1, 0.5f).setColor(cr, cg, cb, alpha);
            vc.addVertex(m, i1.x, i1.y, i1.z).setUv(0, 0.5f).setColor(cr, cg, cb, alpha);
        }

        // Pass 2: glowing inner and outer edges, hidden where the ring has landed
        float air = ramp(s, hit * 0.4f, hit);
        if (air > 0.01f) {
            for (float rr : new float[]{inner, outer}) {
                // 97 points for 96 steps; the last repeats the first angle so the loop closes.
                Vector3f[] pts = new Vector3f[97];
                float[] alphas = new float[97];
                for (int i = 0; i <= 96; i++) {
                    float a = Mth.TWO_PI * i / 96f;
                    pts[i] = ringPoint(rr, a, hc, sink, u);
                    alphas[i] = d >= 0 && d >= landing(a) ? 0f : 1f;
                }
                c.lightLine(pts, 97, u * 0.012f, HOT, alphas, 0.9f * air, true);
            }
        }
    }

    /** A point of the tilted falling ring at radius r and angle a, lowest at the contact angle, kept above the ground */
    private Vector3f ringPoint(float r, float a, float hc, float sink, float u) {
        float alt = hc + u * r * Mth.sin(TILT) * (1 - Mth.cos(a - contact)) - sink;
        // The floor of 0.35 keeps the ring just above the ice sheet and flashes drawn at 0.3.
        return scarPoint(r * Mth.cos(a), r * Mth.sin(a), Math.max(0.35f, alt + 0.35f));
    }

    // hud
    @Override
    protected void hud(float s) {
        caption(s, 0.5f, 1.6f, "film.doomsday.saturn_ringfall.gap", GOLD);
        caption(s, 1.6f, 3.1f, "film.doomsday.saturn_ringfall.wake", 0xFFFFFF);
        caption(s, 3.1f, source, "film.doomsday.saturn_ringfall.stream", GOLD);
        caption(s, impact, impact + UNZIP + 1.6f, "film.doomsday.saturn_ringfall.fall", ICE);

        float a = window(s, 0.4f, source - 0.2f, 0.3f, 0.3f);
        if (a > 0) profile(s, a);

        float b = window(s, impact - 0.1f, length - 0.5f, 0.2f, 0.4f);
        if (b > 0) {
            float d = Mth.clamp(since(s) / 3f, 0f, 1f);
            // Share of the ring that has landed, from the landing angle reached at this time
            float down = (float) (Math.acos(Mth.clamp(1f - 2f * d, -1f, 1f)) / Math.PI);
            float h = dev.doomsday.client.fx.Screen2D.height();
            // Locale.ROOT keeps the number format independent of the user's locale.
            String text = I18n.get("film.doomsday.saturn_ringfall.impacts") + String.format(Locale.ROOT, "  %3.0f%%", down * 100);
            // The colour turns gold once the whole ring is down.
            Overlay.textRight(text, dev.doomsday.client.fx.Screen2D.width() - 10, h * 0.5f, 0.85f, down < 1f ? ICE : GOLD, b);
        }
    }

    private void profile(float s, float a) {
        float w = dev.doomsday.client.fx.Screen2D.width(), h = dev.doomsday.client.fx.Screen2D.height();
        float x0 = w - 230, x1 = w - 20, y = h * 0.62f;
        float lo = 1.2f, hi = 2.36f;
        Overlay.text(I18n.get("film.doomsday.saturn_ringfall.profile"), x0, y - 24, 0.62f, 0xA0A0A0, a, false);
        // C, B and A rings, bar height by density
        float[][] bands = {{1.239f, 1.527f, 0.35f}, {1.527f, 1.951f, 0.9f}, {2.027f, 2.269f, 0.65f}};
        String[] names = {"C", "B", "A"};
        for (int i = 0; i < bands.length; i++) {
            // Linear map from lo..hi to x0..x1: 1.2 maps to x0 and 2.36 to x1.
            float xa = x0 + (x1 - x0) * (bands[i][0] - lo) / (hi - lo), xb = x0 + (x1 - x0) * (bands[i][1] - lo) / (hi - lo), k = bands[i][2];
            dev.doomsday.client.fx.Screen2D.rect(xa, y - 6 * k, xb, y + 6 * k, 0.9f, 0.85f, 0.7f, 0.6f * a);
            Overlay.textCentre(names[i], (xa + xb) / 2, y + 10, 0.6f, 0xE0D8C0, a);
        }
        // Named gaps with label ticks
        float[] gaps = {1.99f, 2.214f, 2.265f};
        String[] gapKeys = {"cassini", "encke", "keeler"};
        for (int i = 0; i < gaps.length; i++) {
            float xg = x0 + (x1 - x0) * (gaps[i] - lo) / (hi - lo);
            // Cassini gets no notch, because 1.99 already falls in the empty stretch between the B
            // and A bars.
            if (i > 0) dev.doomsday.client.fx.Screen2D.rect(xg - 0.6f, y - 5, xg + 0.6f, y + 5, 0, 0, 0, a);
            // Ticks and labels step up 7 pixels each so the close gaps do not overlap.
            Overlay.line(xg, y - 8, xg, y - 14 - i * 7, 0.8f, 0xC0C0C0, 0.8f * a);
            Overlay.textCentre(I18n.get("film.doomsday.saturn_ringfall." + gapKeys[i]), xg, y - 22 - i * 7, 0.5f, 0xC0C0C0, a);
        }
        // F ring and the blinking shepherd marker
        float xf = x0 + (x1 - x0) * (2.326f - lo) / (hi - lo);
        dev.doomsday.client.fx.Screen2D.rect(xf - 0.5f, y - 3, xf + 0.5f, y + 3, 0.9f, 0.85f, 0.7f, 0.8f * a);
        Overlay.textCentre("F", xf, y + 10, 0.6f, 0xE0D8C0, a);
        // The shepherd marker shares its position with the Keeler gap.
        float xs = x0 + (x1 - x0) * (2.265f - lo) / (hi - lo);
        // Toggles every 0.25 s.
        if ((int) (s * 4) % 2 == 0) Overlay.disc(xs, y, 2.2f, GOLD, a);
        Overlay.circle(xs, y, 5, 0.8f, 20, s, 0.6f, GOLD, a);

    }
}
