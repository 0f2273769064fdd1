/*
 * Plays the Horizon Maw strike as two acts, each drawn from a time in seconds: a launch near the
 * galactic core, then the impact. sourceCam and sourceScene frame and draw the gate charging from
 * the disk stream and throwing a seed; impactCam and impactScene follow the seed down, grow the
 * hole and burst it. pop() and hole() tie the impact timing together on the impact act's clock,
 * where the hit falls at impact - arrive. shake, hud and the constructor's cues add arrive or
 * impact to land on the same burst.
 */
package dev.doomsday.client.film.reel;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.film.Film3D;
import dev.doomsday.client.film.StrikeFilm;
import dev.doomsday.client.fx.effects.Fx;
import dev.doomsday.client.render.Bodies;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FilmPacket;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Horizon Maw. A gate beside the galactic core seeds a small black hole and throws it;
 * at the impact site the horizon grows, swallows spiralling matter, then bursts.
 */
public class SagittariusFilm extends StrikeFilm {
    private static final int VIOLET = 0xB58CFF;
    private static final float HOLE = 16.0f;

    /** Where the aperture stands. */
    private final Vector3f gate = new Vector3f(60, 40, 260);

    public SagittariusFilm(FilmPacket p) {
        super(p, 4.4f, 1.8f, 7.0f, 1.0f);

        // Cues at fixed seconds, then two relative to impact; since pop() = impact - arrive + 3.8,
        // the last boom at impact + 3.8 coincides with the burst.
        cue(0.4f, SoundEvents.PORTAL_AMBIENT, 0.4f, 1.0f);
        cue(1.8f, SoundEvents.BEACON_POWER_SELECT, 0.5f, 1.0f);
        cue(3.0f, SoundEvents.WARDEN_SONIC_CHARGE, 0.5f, 1.0f);
        cue(impact + 0.3f, SoundEvents.PORTAL_AMBIENT, 0.5f, 1.0f);
        cue(impact + 3.8f, SoundEvents.WARDEN_SONIC_BOOM, 0.6f, 1.0f);
    }

    /** When the hole collapses and bursts. */
    private float pop() { return impact - arrive + 3.8f; }

    /** The horizon's size at a given second: rises after the hit, shrinks to nothing at the pop. */
    private float hole(float s) {
        // The rise fills over the 1.2 s after the hit, and the collapse runs over the last 0.5 s
        // before pop(); their product gives 0 before the hit, up to 2.8 in between, and 0 again
        // from the pop on.
        float rise = easeOut(ramp(s, impact - arrive, impact - arrive + 1.2f));
        float pop = easeIn(ramp(s, pop() - 0.5f, pop()));
        return 2.8f * rise * (1f - pop);
    }

    @Override
    protected Film3D.Cam sourceCam(float s) {
        // Three camera legs: a drift toward the core until 1.7 s, a closing orbit of the gate
        // until 3.4 s, then a push toward the gate until source.
        if (s < 1.7f) {
            float k = smooth(s / 1.7f);
            Vector3f from = new Vector3f(-200, 140, 520);
            return look(from.lerp(new Vector3f(-120, 70, 420), k),
                new Vector3f(10, 0, 30), 44f);
        }
        if (s < 3.4f) {
            float k = smooth((s - 1.7f) / 1.7f);
            // Orbit radius shrinks from 130 to 100 as k goes 0 to 1 while yaw swings from -0.7 to
            // -0.1.
            Vector3f e = Film3D.orbit(gate, -0.7f + 0.6f * k, 0.2f, 130 - 30 * k);
            // Aiming 35% of the way from the gate toward the core keeps both the gate and the
            // central black hole in frame.
            return look(e, new Vector3f(gate).lerp(ORIGIN, 0.35f), 50);
        }
        // Divides by source - 3.4, so this leg needs source later than 3.4 s.
        float k = smooth((s - 3.4f) / (source - 3.4f));
        Vector3f e = new Vector3f(gate).add(40, 25, 80).lerp(new Vector3f(gate).add(20, 10, 60), k);
        return look(e, gate, 46);
    }

    @Override
    protected void sourceScene(Canvas c, float s) {
        Cosmos.coreSky(c, s);
        Cosmos.blackHole(c, ORIGIN, 16, s, 1f);

        // Both directions point from the gate to the core at the origin, so the gate faces and is
        // lit from the core.
        Vector3f hitDir = new Vector3f(gate).negate().normalize();
        Vector3f lightDir = new Vector3f(gate).negate().normalize();
        // Charge level, 0 before 1.6 s and full by 3.6 s; it widens and brightens the stream and
        // raises the gate's glow factor from 1 to 3.5.
        float collapse = smooth(ramp(s, 1.6f, 3.6f));

        Cosmos.model("horizon_gate", gate, hitDir, UP, 1.5f, lightDir, 0xFFC890, 1.2f, 1f + collapse * 2.5f);

        // Stream drawn from the disk into the gate as it charges
        Vector3f plane = new Vector3f(70, 6, 40);
        // Control point halfway along, pushed 40 back in x and 50 up, so the stream arcs over
        // rather than running straight.
        Vector3f ctl = new Vector3f(plane).lerp(gate, 0.5f).add(-40, 50, 0);
        Fx.bezier(c, plane, ctl, gate, 48, 0xFFC890, 0.30f + collapse * 0.6f, 3f + collapse * 4f, collapse);
        for (int i = 0; i < 8; i++) {
            // Eight beads spaced 1/8 apart wrap round the curve; scaling t by collapse holds them
            // all at the disk end until charging starts.
            float t = (s * 0.7f + i / 8f) % 1f;
            c.sprite(Tex.GLOW, Fx.bezierAt(plane, ctl, gate, t * collapse), 6f, 0f, 0xFFE0C0, 0.8f * collapse);
        }

        // The seed hole forming inside the gate
        float lance = ramp(s, 3.0f, 3.8f) * (1f - ramp(s, source - 0.3f, source - 0.1f));
        // lance fades in from 3.0 to 3.8 s and out 0.3 to 0.1 s before source, so nothing draws
        // outside that span.
        if (lance > 0f) {
            Bodies.blackHole(c, gate, 2.5f * lance, new Quaternionf().rotateX(1.2f), s * 0.6f, lance);
            c.sprite(Tex.GLOW, gate, 40 * lance, 0f, VIOLET, 0.7f * lance);
        }

        // Release flare as the seed is thrown
        float burst = ramp(s, source - 0.3f, source);
        // The flare fills the final 0.3 s of the source act.
        if (burst > 0) {
            c.sprite(Tex.FLARE, gate, 200 * burst, s, 0xFFFFFF, burst);
            Film3D.bloom(2.4f);
        }
    }

    @Override
    protected Film3D.Cam impactCam(float s) {
        float hit = impact - arrive;
        // Before the hit the shared impact camera tracks the incoming seed.
        if (s < hit) return impactCamera(s, -0.3f, 0.15f);
        // k runs 0 at the hit to 1 at impactAct, turning yaw from 0.6 to 1.5 rad round a point 140
        // units out in z.
        float k = (s - hit) / (impactAct - hit);
        float yaw = 0.6f + k * 0.9f;
        Vector3f e = new Vector3f(Mth.sin(yaw) * 60, 30 + k * 16,
            110 + Mth.cos(yaw) * 60 + 30 * 1f);
        Vector3f at = target(1f);
        // From the pop to the act's end the eye eases to a fixed wide shot and the field of view
        // narrows from 50 to 40.
        float pull = smooth(ramp(s, pop(), impactAct));
        float fov = Mth.lerp(pull, 50f, 40f);
        return look(e.lerp(new Vector3f(-80, 65, 340), pull), at.lerp(new Vector3f(0, 10, 60), pull), fov);
    }

    @Override protected float growth(float s) { return smooth(ramp(s, impact - arrive + 0.3f, pop() + 0.6f)); }
    @Override protected float shake(float s) {
        float t = since(s);
        if (t < 0) return 0;
        // A light 0.35 rumble spans hit to pop; at the pop a 1.8 jolt decays as e^(-2.5t), about
        // 0.15 one second later.
        float pre = 0.35f * window(s - arrive, impact - arrive, pop(), 0.5f, 0.2f);
        float boom = s - arrive - pop() > 0 ? 1.8f * (float) Math.exp(-(s - arrive - pop()) * 2.5f) : 0;
        return pre + boom;
    }
    @Override protected float flash() { return 0.6f; }

    @Override
    protected void impactScene(Canvas c, float s) {
        earthStage(c, s);
        float hit = impact - arrive;
        if (s < hit) {
            // easeIn makes the seed accelerate from its start point onto the target.
            float k = easeIn(s / hit);
            Vector3f ball = new Vector3f(80, 140, 330).lerp(target(0f), k);
            c.sprite(Tex.GLOW, ball, 7f, 0f, VIOLET, 1f);
            c.sprite(Tex.FLARE, ball, 10f, s * 2f, 0xFFFFFF, 0.8f);
            return;
        }

        float u = unit();
        // At the peak hole size of 2.8 the radius is 0.14 of unit().
        float r = hole(s) * u / 20f;            // the hole's radius
        float grow = window(s, hit, pop(), 0.3f, 0.4f);
        Vector3f bh = target(1.4f);

        // accretion: spiral arms falling inward
        float th = scarDegrees();
        for (int arm = 0; arm < 5; arm++) {
            // Five arms 72 degrees apart, all turning at 2 rad/s.
            float base = arm * (float) Math.PI * 2 / 5 + (s - hit) * 2f;
            Vector3f prev = null;
            for (int i = 0; i <= 56; i++) {
                float t = i / 56f;
                // Each arm runs from 1.3 to 0.1 of the scar size, and its opacity grows with t so
                // the inner end is brightest.
                float rr = th * (1.3f - t * 1.2f);          // falls inward
                Vector3f p = around(rr, base + t * 6.5f, 0.6f + t * 1.2f);
                if (prev != null) c.line(prev, p, Canvas.mix(0xE8E0FF, VIOLET, t), 0.65f * grow * t, 3f);
                prev = p;
            }
        }
        // stuff diving in
        Random rr = new Random(seed);
        // The fixed seed gives each smoke puff the same rotation every frame; only every fourth
        // particle draws a value, so the sequence stays aligned.
        for (int i = 0; i < 160; i++) {
            // Golden-ratio phase offsets and golden-angle spacing spread the 160 particles evenly
            // in time and angle.
            float t = (i * 0.618f + (s - hit) * 0.35f) % 1f;
            float ang = i * 2.39996f + t * 8f;
            Vector3f p = around(th * 1.4f * (1f - t), ang, 0.8f + u * 0.2f * t);
            // Particles in the last fifth of their fall turn warm white.
            c.sprite(Tex.GLOW, p, 1f + 1.2f * (1f - t), 0f, t > 0.8f ? 0xFFE8C0 : VIOLET, 0.6f * grow);
            if (i % 4 == 0) c.smoke(i % 8 == 0 ? Tex.SMOKE : Tex.SMOKE_B,
                around(th * 1.2f * (1f - t), ang + 0.3f, 1f + u * 0.1f * t),
                u * 0.08f * (1.2f - t), rr.nextFloat() * 6, 0x3A2E4A, 0.5f * grow);
        }

        // The hole itself
        if (r > 0.05f) {
            // A quarter turn about X lays the hole's disk flat, then it spins slowly about its own
            // axis.
            Quaternionf face = new Quaternionf().rotationX(1.5707964f).rotateZ((s - hit) * 0.25f);
            Bodies.blackHole(c, bh, r, face, (s - hit) * 0.7f, grow);
            c.sprite(Tex.GLOW, bh, r * 12f, 0f, VIOLET, 0.45f * grow);
            Film3D.bloom(1.8f);
        }

        // The pop: flare, shock dome and an expanding band across the scar
        float after = s - pop();
        if (after >= 0) {
            // The flare shrinks from u*3+8 to 8 over 0.4 s after the pop and fades out by 0.9 s.
            float burst = 1f - ramp(after, 0f, 0.4f);
            c.sprite(Tex.FLARE, bh, u * 3f * burst + 8f, 0f, 0xFFFFFF, 1f - ramp(after, 0.2f, 0.9f));
            c.sprite(Tex.GLOW, bh, u * easeOut(after / 0.6f), 0f, VIOLET, 1f - ramp(after, 0.3f, 1.6f));
            shockDome(c, after, scarDegrees() * 1.3f, VIOLET, 1.8f, 1.4f);
            float scar = scarDegrees() * 2.4f * easeOut(after / 1.2f);
            band(c, scar * 0.8f, scar, 0.8f, VIOLET, 0f, 0.85f * (1f - ramp(after, 0.6f, 1.6f)));
            Film3D.bloom(2.5f * (1f - ramp(after, 0f, 1.2f)) + 1f);
        }
    }

    @Override
    protected void hud(float s) {
        caption(s, 1.6f, 3.0f, "film.doomsday.sagittarius_maw.siphon", VIOLET);
        caption(s, 3.0f, source, "film.doomsday.sagittarius_maw.splinter", 0xFFFFFF);
        // Ends at arrive + pop(), which is impact + 3.8, the burst.
        caption(s, impact + 0.4f, arrive + pop(), "film.doomsday.sagittarius_maw.horizon", VIOLET);
    }
}
