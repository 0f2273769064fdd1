/*
 * Plays the Sirius Lance strike as two acts driven by seconds. In the source act, charge() drives
 * the rail gun's glow, the chase lights along the barrel and the muzzle, while a feed stream from
 * Sirius B runs into the breech. In the last 0.4 s before source the beam fires along aim. In the
 * impact act the beam falls onto the target, leaves a glowing mouth with spokes and ripples, and
 * then exits at exit() along -Z with a spark cone. side(), muzzle() and breech() derive every gun
 * point from gunAt and aim, so changing either moves cameras and effects together.
 */
package dev.doomsday.client.film.reel;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.film.Film3D;
import dev.doomsday.client.film.StrikeFilm;
import dev.doomsday.client.fx.effects.Fx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FilmPacket;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * The Sirius Lance. A rail gun fed from Sirius B charges up stage by stage and fires;
 * at the impact site the beam punches through and leaves out the far side.
 */
public class SiriusFilm extends StrikeFilm {
    private static final int BLUE = 0x9CC8FF;

    private final Vector3f siriusA  = new Vector3f(-420, 120, -700);
    private final Vector3f siriusB  = new Vector3f(-160, 30, -330);
    private final Vector3f gunAt    = new Vector3f(0, 0, 0);
    /**
     * Normalized so muzzle/breech offsets are in world units; side() crosses it with UP to get the
     * gun's sideways axis.
     */
    private final Vector3f aim      = new Vector3f(0.35f, 0.05f, 1f).normalize();

    public SiriusFilm(FilmPacket p) {
        super(p, 4.4f, 1.1f, 6.4f, 0.4f);

        cue(0.4f, SoundEvents.BEACON_ACTIVATE, 0.6f, 1.0f);
        // Seven beeps 0.3 s apart from 1.6 to 3.4 s, volume climbing from 0.6 to 1.5 as the charge
        // builds.
        for (int i = 0; i < 7; i++)
            cue(1.6f + i * 0.3f, SoundEvents.NOTE_BLOCK_BIT.value(), 0.6f + i * 0.15f, 0.8f);
        cue(source - 0.35f, SoundEvents.WARDEN_SONIC_BOOM, 0.5f, 1.0f);
        cue(impact + 0.2f, SoundEvents.WARDEN_SONIC_BOOM, 0.4f, 1.0f);
    }

    /**
     * Charge level, 0 until 1.5 s and full at source - 0.6.
     */
    private float charge(float s) { return smooth(ramp(s, 1.5f, source - 0.6f)); }
    private Vector3f side() { return new Vector3f(aim).cross(UP).normalize(); }
    /**
     * The muzzle sits 55 units ahead of gunAt along aim and the breech 62 behind.
     */
    private Vector3f muzzle() { return new Vector3f(aim).mul(55).add(gunAt); }
    private Vector3f breech() { return new Vector3f(aim).mul(-62).add(gunAt); }

    @Override
    protected Film3D.Cam sourceCam(float s) {
        Vector3f s0 = side();
        // Opening leg: a side-front view that closes in over 1.6 s.
        if (s < 1.6f) {
            float k = smooth(s / 1.6f);
            Vector3f e = new Vector3f(gunAt).add(new Vector3f(aim).mul(Mth.lerp(k, 112f, 92f)))
                .add(new Vector3f(s0).mul(Mth.lerp(k, 125f, 105f))).add(0, Mth.lerp(k, 48f, 36f), 0);
            return look(e, new Vector3f(gunAt).sub(new Vector3f(aim).mul(8)), 50);
        }
        if (s < source - 0.6f) {
            // The divisor source - 2.2 is the length of this leg, from 1.6 s to source - 0.6.
            float k = smooth((s - 1.6f) / (source - 2.2f));
            // The eye tracks from 70 behind the gun to 40 ahead along the barrel, beside it at 52,
            // following the chase lights.
            Vector3f e = new Vector3f(gunAt).add(new Vector3f(aim).mul(Mth.lerp(k, -70f, 40f)))
                .add(new Vector3f(s0).mul(52f)).add(0, 24, 0);
            return look(e, new Vector3f(gunAt).add(new Vector3f(aim).mul(Mth.lerp(k, -15f, 80f))), 56);
        }
        // beside the muzzle for the shot
        Vector3f m = muzzle();
        // For the shot the eye sits 30 units to the other side, 12 up and 22 behind the muzzle,
        // looking 40 ahead along the line of fire.
        return look(new Vector3f(m).add(new Vector3f(s0).mul(-30f)).add(0, 12, 0).sub(new Vector3f(aim).mul(22f)),
            new Vector3f(m).add(new Vector3f(aim).mul(40f)), 58);
    }

    @Override
    protected void sourceScene(Canvas c, float s) {
        Cosmos.sky(c, s, 1f);
        Cosmos.sirius(c, siriusA, 70f, siriusB, 4.0f, s);
        Vector3f sunDir = new Vector3f(siriusA).sub(gunAt).normalize();
        float ch = charge(s);

        // The gun itself, brightening with charge
        Cosmos.model("sirius_railgun", gunAt, aim, UP, 2.2f, sunDir, 0xC8DCFF, 1.6f, 1f + ch * 3f);

        // Feed stream from Sirius B into the breech, cut off just before firing
        Vector3f bk = breech();
        Vector3f ctl = new Vector3f(siriusB).lerp(bk, 0.5f).add(0, 70, 0);
        // The feed fades in over 0.2 to 1.0 s and is cut 0.5 to 0.3 s before source, just ahead of
        // the shot.
        float feed = ramp(s, 0.2f, 1.0f) * (1f - ramp(s, source - 0.5f, source - 0.3f));
        Fx.bezier(c, siriusB, ctl, bk, 48, 0xE8F0FF, 0.5f * feed, 2.4f, 1f);
        for (int i = 0; i < 28; i++) {
            // 28 beads phase-offset by 1/28 cycle along the stream every 2 s and swell from 3 to 7
            // toward the breech.
            float t = (s * 0.5f + i / 28f) % 1f;
            c.sprite(Tex.GLOW, Fx.bezierAt(siriusB, ctl, bk, t), 3f + 4f * t, 0f, 0xE8F0FF, 0.7f * feed);
        }
        c.sprite(Tex.GLOW, bk, 14f + 10f * ch, 0f, 0xE8F0FF, 0.6f * feed);

        // Chase lights step along the barrel as the charge builds
        Vector3f[] bs = Canvas.basis(aim);
        for (int i = 0; i < 14; i++) {
            // Fourteen stages from t = -16 to 22 in steps of 38/13; times 2.2 that spans about -35
            // to 48 units along the barrel.
            float t = -16f + i * 38f / 13f;
            // Stage i lights as charge passes i/15; at charge 0.5, stages 0 to 6 are full and
            // stage 7 is half on.
            float on = ramp(ch * 15f - i, 0f, 1f);
            Vector3f at = new Vector3f(aim).mul(t * 2.2f).add(gunAt);
            c.sprite(Tex.GLOW, at, 14f * on, 0f, BLUE, 0.6f * on);
            // pulsing ring on each lit stage
            if (on > 0) {
                // Each lit stage pulses twice a second, slightly staggered by its index.
                float ph = (s * 2f + i * 0.13f) % 1f;
                c.circle(at, 9f + 6f * ph, bs[0], bs[1], 40, BLUE, 0.6f * on * (1f - ph), 1.6f);
            }
        }

        // Muzzle glow grows with the charge
        Vector3f m = muzzle();
        c.sprite(Tex.GLOW, m, 8f + 30f * ch, 0f, BLUE, ch);
        c.sprite(Tex.FLARE, m, 6f + 40f * ch * ch, s, 0xFFFFFF, ch);

        // The beam switches on over 0.1 s starting 0.4 s before source.
        float fire = ramp(s, source - 0.4f, source - 0.3f);   // the lance crosses the field
        if (fire > 0) {
            Vector3f away = new Vector3f(aim).mul(3000f).add(m);
            c.beam(m, away, 9f * fire, BLUE, 0.6f);
            c.beam(m, away, 3f * fire, 0xFFFFFF, 1f);
            c.sprite(Tex.FLARE, m, 260f * fire, 0f, 0xFFFFFF, 1f);
            c.sprite(Tex.GLOW, m, 120f * fire, 0f, BLUE, 0.8f);
            // shock rings expanding ahead of the muzzle
            float bl = s - (source - 0.4f);
            for (int i = 0; i < 4; i++) {
                // Four rings staggered by 0.25, each crossing its 200-unit travel in a third of a
                // second.
                float t = Mth.clamp(bl * 3f - i * 0.25f, 0f, 1f);
                c.circle(new Vector3f(aim).mul(20f + 200f * t).add(m), 10f + 50f * t, bs[0], bs[1], 48,
                    0xFFFFFF, 0.8f * (1f - t), 2f);
            }
            Film3D.bloom(2.8f);
        } else {
            // Before firing, bloom follows the charge from 1.3 to 2.3.
            Film3D.bloom(1.3f + ch);
        }
    }

    /** Where the beam leaves on the far side. */
    private static Vector3f exit() { return new Vector3f(0, 0, -R); }

    @Override
    protected Film3D.Cam impactCam(float s) {
        float hit = impact - arrive;
        // For 1.4 s past the hit the shared impact camera follows the beam in.
        if (s < hit + 1.4f) return impactCamera(s, -0.5f, 0.12f);
        // swing round and pull back to frame the exit
        float k = smooth(ramp(s, hit + 1.4f, hit + 3.0f));
        float pull = smooth(ramp(s, hit + 3.4f, impactAct));
        // Yaw swings from -0.47 to -2.22 during k, then back to -1.25 as the final pull-out runs.
        float yaw = -0.47f + k * -1.75f + pull * 0.97f;
        float dist = Mth.lerp(k, 218f, 340f) + 70f * pull;   // backing off so the far end stays in frame
        float pitch = 0.12f + 0.1f * pull;
        // The look-at point slides from z = 80 to -20 during the swing and returns to 0 on the
        // pull-out.
        Vector3f at = new Vector3f(0, 0, 80 * (1f - k) - 20 * k * (1f - pull));
        return orbit(yaw, pitch, dist, at, Mth.lerp(k, 46f, 44f));
    }
    @Override protected float growth(float s) { return easeOut(ramp(s, impact - arrive, impact - arrive + 2.4f)); }
    /**
     * A single jolt of 1.8 from the hit, decaying as e^(-2.2t).
     */
    @Override protected float shake(float s) { float t = since(s); return t < 0 ? 0 : 1.8f * (float) Math.exp(-t * 2.2f); }
    @Override protected float flash() { return 1f; }

    @Override
    protected void impactScene(Canvas c, float s) {
        earthStage(c, s);
        float hit = impact - arrive;
        float u = unit();
        float th = scarDegrees();
        Vector3f m = exit();
        // Runs along -Z like exit(), so the outgoing beam continues past the far-side point.
        Vector3f bore = new Vector3f(0, 0, -1f);

        // --- The incoming beam ---
        Vector3f start = target(900f);
        // The tip eases in from 900 out, so the beam accelerates onto the target by the hit.
        float arrive2 = easeIn(ramp(s, 0f, hit));
        Vector3f tip = new Vector3f(start).lerp(target(0f), arrive2);
        // Both incoming beams fade out between 1.5 and 2.5 s after the hit.
        float out = 1f - ramp(s, hit + 1.5f, hit + 2.5f);
        c.beam(start, tip, u * 0.05f, BLUE, 0.6f * out);
        c.beam(start, tip, u * 0.015f, 0xFFFFFF, out);
        if (s < hit) {
            c.sprite(Tex.FLARE, tip, u * 0.3f, s, 0xFFFFFF, 1f);
            c.sprite(Tex.GLOW, tip, u * 0.2f, 0f, BLUE, 0.8f);
            for (int i = 0; i < 5; i++) {
                float t = (s * 3f + i / 5f) % 1f;
                // Five rings cycle three times a second, growing as they trail up to 0.4u back
                // along +Z from the tip.
                c.circle(new Vector3f(tip).add(0, 0, u * 0.4f * t), u * (0.04f + 0.12f * t),
                    Canvas.X, Canvas.Y, 40, BLUE, 0.7f * (1f - t), 1.6f);
            }
            return;
        }
        float d = s - hit;

        // --- Aftermath: the glowing mouth, radial wound, and the beam running out the far side ---
        float hole = th * 48f / 650f;
        blast(c, d, BLUE, 0xFFFFFF, th * 1.5f, u * 0.3f);
        shockDome(c, d, th * 0.8f, BLUE, 2f, 1f);
        // The mouth dims to 40% between 1 and 5 s after the hit.
        float glow = 1f - 0.6f * ramp(d, 1f, 5f);
        band(c, 0f, hole, 0.15f, 0xFFFFFF, 0.9f * glow, 0.7f * glow);
        ring(c, hole, 0.3f, BLUE, 0.9f * glow, 3f);
        c.sprite(Tex.GLOW, target(0.3f), u * 0.12f, 0f, BLUE, 0.9f * glow);

        // radial spokes racing out from the mouth, each to its own length
        float reach = easeOut(ramp(d, 0.2f, 2.4f));
        float wound = 1f - 0.5f * ramp(d, 3.5f, 6f);
        for (int i = 0; i < 36; i++) {
            float a = 6.2831855f * i / 36f;
            // (i*7)%11 gives each spoke a fixed length fraction; for example i = 2 gives 3/11,
            // about 0.64 of th. The max keeps a spoke from being shorter than the mouth.
            float rr = Math.max(hole, th * (0.5f + 0.5f * ((i * 7) % 11) / 11f) * reach);
            c.glowLine(around(hole, a, 0.3f), around(rr, a, 0.3f), 0xFF8A3A, 0.8f * wound, 2.4f);
            // Spoke tips stay full bright while still reaching out and drop to half once reach is
            // complete.
            c.sprite(Tex.GLOW, around(rr, a, 0.4f), u * 0.03f, 0f, 0xFFB060,
                (reach < 1f ? 1f : 0.5f) * wound);
        }

        // ripples closing in from the crater rim to the mouth
        for (int i = 0; i < 4; i++) {
            // Each ripple cycles in about 2.9 s, moving from the rim toward the mouth and
            // brightening as it closes.
            float t = (d * 0.35f + i / 4f) % 1f;
            ring(c, th * (1f - t) + hole, 0.3f, BLUE, 0.35f * t * ramp(d, 0.5f, 1.5f), 1.6f);
        }
        // the crater lip
        debrisRing(c, d, th * 1.1f, 2.4f, 0x6A6A78, 0.5f, u * 0.08f);

        // the beam running out the far side
        float bl = ramp(d, 0.15f, 0.5f) * (1f - ramp(d, 3.4f, 5.0f));
        // The outgoing beam's far end races out to 800 units along the bore by 1.4 s.
        Vector3f far = new Vector3f(m).add(new Vector3f(bore).mul(800f * easeOut(ramp(d, 0.15f, 1.4f))));
        c.beam(m, far, u * 0.16f, BLUE, 0.55f * bl);
        c.beam(m, far, u * 0.05f, 0xFFFFFF, bl);
        c.sprite(Tex.FLARE, m, u * 2.5f * bl, d, 0xFFFFFF, bl);
        c.sprite(Tex.GLOW, m, u * 1.2f * bl, 0f, BLUE, bl);

        // Exit burst: an expanding shell and a cone of sparks streaming out along the bore
        float exitDelay = 0.15f;
        // The exit burst starts 0.15 s after the hit, when the beam reaches the far side.
        float e = d - exitDelay;
        if (e > 0) {
            float shockR = u * (0.1f + 0.6f * easeOut(Math.min(1f, e / 1.6f)));
            c.atmosphere(m, shockR, null, BLUE, 1.4f * (1f - ramp(e, 0.6f, 1.6f)), 48);
            // A fixed seed and four draws per spark in fixed order keep every spark on the same
            // path each frame.
            Random br = new Random(seed + 5);
            for (int i = 0; i < 90; i++) {
                float speed = 0.4f + br.nextFloat();
                float spread = br.nextFloat() * 0.35f;         // cone spread
                float ang = br.nextFloat() * 6.2831855f;
                float bright = 0.5f + 0.5f * br.nextFloat();
                // Speeds range 0.4 to 1.4, so at e = 1 a spark has run 64 to 224 units back along
                // -Z, spreading sideways up to 0.35 of 120 per unit of te.
                float te = e * speed;
                Vector3f p = new Vector3f(m)
                    .add(Mth.cos(ang) * spread * te * 120f,
                         Mth.sin(ang) * spread * te * 120f,
                         -te * 160f);
                c.sprite(Tex.GLOW, p, u * 0.04f + te * 2.5f, 0f,
                    i % 3 == 0 ? 0xFFFFFF : 0xFF9A50,
                    bright * (1f - ramp(e, 2.5f, 4.5f)));
            }
        }
        // Bloom starts at 3.5 at the hit and settles to 1.5 by 1.2 s.
        Film3D.bloom(1.5f + 2f * (1f - ramp(d, 0f, 1.2f)));
    }

    @Override
    protected void hud(float s) {
        caption(s, 0.6f, 1.5f, "film.doomsday.sirius_railgun.load", BLUE);
        // The load, charge and fire captions run back to back, so their end and start times must
        // stay matched.
        caption(s, 1.5f, source - 0.4f, "film.doomsday.sirius_railgun.charge", 0xFFFFFF);
        caption(s, source - 0.4f, source, "film.doomsday.sirius_railgun.fire", BLUE);
        caption(s, impact + 0.3f, impact + 2.8f, "film.doomsday.sirius_railgun.through", 0xFFFFFF);
    }
}
