package dev.doomsday.client.film.reel;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.film.Film3D;
import dev.doomsday.client.film.StrikeFilm;
import dev.doomsday.client.fx.effects.Fx;
import dev.doomsday.client.render.Bodies;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FilmPacket;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * {@code apophis_impact} — a tumbling planetoid pushed by a ring of thruster
 * pods, coasting along a curved course toward Earth, burning up on entry and
 * striking with a fireball, shock rings and a spreading dust pall.
 */
public class ApophisFilm extends StrikeFilm {

    /**
     * FIRE colours the entry glow and impact fire, HOT the flares and melt ring, and BLUE the pod
     * exhaust and the first caption.
     */
    private static final int FIRE = 0xFF8A3D, HOT = 0xFFE0A0, BLUE = 0x8AB8FF;
    private final Vector3f start = new Vector3f(-420, 180f, 520f);
    private final Vector3f ctl = new Vector3f(-160, 120f, 300f);

    public ApophisFilm(FilmPacket p) {
        super(p, 4.2f, 2.2f, 7.0f, 0.6f);
        cue(0.3f, SoundEvents.AMBIENT_CAVE.value(), 0.5f, 1f);
        cue(1.6f, SoundEvents.FIRECHARGE_USE, 0.5f, 1f);
        cue(source + 1.2f, SoundEvents.BLAZE_SHOOT, 0.4f, 1f);
        cue(impact + 0.6f, SoundEvents.WITHER_SPAWN, 0.5f, 0.7f);
        cue(impact + 2.0f, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.3f, 0.8f);
    }

    private Quaternionf tumble(float s) {
        // slow tumble about all three axes
        return new Quaternionf().rotateXYZ(s * 0.25f, s * 0.14f, s * 0.05f);
    }

    private Vector3f path(float k) {
        // bezier course from the start point to the impact target
        return Fx.bezierAt(start, ctl, target(0), k);
    }
    /** Course progress at reel time s: eases in and accelerates toward impact. */
    private float k(float s) { float t = ramp(s, source, impact); return t * t * (.35f + .65f * t); }

    private void rock(Canvas c, Vector3f at, float s, Vector3f light, float heat, float scale) {
        Quaternionf q = tumble(s);
        // the planetoid itself — dark, rubble-pile
        Cosmos.model("apophis_rock", at, q, scale, light, 0xFFF0D8, 1.3f, 1f);
        // four booster pods around the waist, fading out as the rock heats up
        for (int i = 0; i < 4; i++) {
            // Each pod offset is 9.4 units from the centre. The 0.4 rad tilt about X is applied to
            // the vector first, then one of four quarter turns about Y.
            Vector3f local = new Quaternionf().rotateY(i * Mth.HALF_PI)
                .rotateX(.4f).transform(new Vector3f(0, 0, 9.4f));
            // JOML's transform writes into its argument, so local is copied here; local is reused
            // below for the pod heading and the exhaust direction.
            Vector3f pos = q.transform(new Vector3f(local)).mul(scale).add(at);
            // Turns -Z onto the pod's outward offset, then applies the tumble, so each pod's -Z
            // axis keeps pointing away from the centre as the rock turns.
            Quaternionf qp = new Quaternionf(q).mul(
                new Quaternionf().rotationTo(new Vector3f(0, 0, -1), new Vector3f(local).normalize()));
            Cosmos.model("thruster_pod", pos, qp, scale * .9f, light, 0xFFF0D8, 1.3f, 2f);
            // Exhaust flickers between 70% and 100% and is scaled by 1 - heat, so the pods go dark
            // once heat reaches 1.
            float burn = (1f - heat) * (.7f + .3f * Mth.sin(s * 30f + i));
            Vector3f out = q.transform(new Vector3f(local).normalize());
            c.beam(pos, new Vector3f(out).mul(14f * scale).add(pos),
                1.2f * scale, BLUE, .6f * burn);
            c.sprite(Tex.GLOW, new Vector3f(out).mul(2.5f * scale).add(pos),
                4f * scale, 0, BLUE, burn);
        }
    }

    @Override protected Film3D.Cam sourceCam(float s) {
        Vector3f at = new Vector3f(0, 0, 0);
        if (s < 2) {
            float k = smooth(s / 2);
            return look(Film3D.orbit(at, .8f + .6f * k, .25f, 90 - 15 * k), at, 46);
        }
        // This phase divides by source - 2, so source must exceed 2 s. The look point drifts from
        // the origin to (-10, 2, -15) at k = 1.
        float k = smooth((s - 2) / (source - 2));
        return look(Film3D.orbit(at, 1.4f + .4f * k, -.1f, 60 - 10 * k),
            new Vector3f(-200, 40, -300).mul(.05f * k), 50);
    }

    @Override protected void sourceScene(Canvas c, float s) {
        Cosmos.sky(c, s, 1);
        Vector3f light = new Vector3f(-.4f, .3f, .85f).normalize();
        c.sprite(Tex.FLARE, new Vector3f(light).mul(6000), 120, 0,
            0xFFF4E0, 1f);
        Bodies.planet(c, Bodies.Planet.MOON, new Vector3f(-260, 60, -500), 54,
            new Quaternionf(), .5f, light, 1f, 64);
        Bodies.planet(c, Bodies.Planet.EARTH, new Vector3f(-900, 160, -1700), 200,
            new Quaternionf(), .3f, light, 1f, 96);
        // Heat 0 keeps the pod exhaust at full strength out in space.
        rock(c, ORIGIN, s, light, 0, 3.2f);            // object framed large
        Film3D.bloom(1.3f);
    }

    @Override protected Film3D.Cam transitCam(float kk) {
        float s = source + kk * transit;
        // Course progress eases in. With t = 0.5, k gives 0.25 × (0.35 + 0.325) ≈ 0.17. At t = 1
        // it reaches 1 with slope 2.65, so the rock moves fastest at impact.
        Vector3f at = path(k(s));
        // Heading comes from a point 0.05 further back along the course. max keeps that progress
        // from going below 0.
        Vector3f back = path(Math.max(0, k(s) - .05f));
        Vector3f dir = new Vector3f(at).sub(back).normalize();
        Vector3f eye = new Vector3f(at).sub(new Vector3f(dir).mul(55))
            .add(0, 18, 0);                            // trailing chase cam
        return look(eye, new Vector3f(at).lerp(target(0), .3f + .4f * kk),
            Mth.lerp(kk, 48, 56));
    }

    @Override protected void transitScene(Canvas c, float s, float kk) {
        // earthStage runs on time measured from arrive, the same clock impactScene uses.
        earthStage(c, s - arrive);
        falling(c, s);
    }

    private void falling(Canvas c, float s) {
        Vector3f at = path(k(s));
        // Heat climbs from 0.4 s before arrive to 1 at impact. The same start bounds the smoke
        // trail below.
        float heat = ramp(s, arrive - .4f, impact);
        rock(c, at, s, new Vector3f(SUN), heat, 1.0f);
        if (heat > 0) {
            // entry fire: additive glow plus a hot core flare
            c.sprite(Tex.GLOW, at, 22f * (.6f + heat), 0, FIRE, .4f + .5f * heat);
            c.sprite(Tex.FLARE, at, 26f * heat, s * .4f, HOT, .7f * heat);
            // smoke trail along the recent path since entry began
            for (int i = 1; i < 30; i++) {
                // Samples step back 0.05 s each, up to 29 of them (1.45 s), and stop at the moment
                // entry began.
                float back = s - i * .05f;
                if (back < arrive - .4f) break;
                float fade = 1f - i / 30f;
                // Older puffs grow and dim: the newest (i = 1) is about 5.3 wide and the oldest (i
                // = 29) about 18.7. Colour shifts toward grey as fade² × heat drops.
                c.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B,
                    path(k(back)), 6f * (.8f + (1 - fade) * 2.4f),
                    i * .9f, Canvas.mix(0x4A4440, 0xFF9A50, fade * fade * heat), .75f * fade);
            }
        }
        // fiery trail along the course, brightening with heat
        Fx.trail(c, t -> path(k(t)), s, 1, 24, FIRE, .2f + .6f * heat, 4);
    }

    @Override protected Film3D.Cam impactCam(float s) {
        // hit is the impact moment on the impact-scene clock, which starts at arrive.
        float hit = impact - arrive;
        if (s < hit) return transitCam(1);             // pursuit holds on the fall
        return impactCamera(s, -.45f, .16f);
    }

    @Override protected float growth(float s) { return easeOut(ramp(s, impact - arrive + .1f, impact - arrive + 3.6f)); }

    @Override protected float shake(float s) {
        // light rumble during entry, then a sharp decaying jolt after impact
        float d = since(s);
        // The jump from at most 0.3 to 3.2 marks impact. After that, exp(-1.3d) halves about every
        // 0.53 s, giving roughly 0.87 at d = 1.
        return d < 0 ? .3f * ramp(s, arrive - .4f, impact) : 3.2f * (float) Math.exp(-d * 1.3f);
    }

    @Override protected float flash() { return 1f; }

    @Override protected void impactScene(Canvas c, float s) {
        earthStage(c, s);
        float hit = impact - arrive;
        if (s < hit) { falling(c, s + arrive); return; }   // pre-growth tail, seam-continuous
        float d = s - hit;
        float th0 = scarDegrees();
        float u = unit();
        blast(c, d, FIRE, HOT, th0 * 1.7f, u * .42f);
        // initial flash fading over the first 1.6 s
        c.sprite(Tex.GLOW, ORIGIN, 280, 0, 0xFFE0C0, .4f * (1 - ramp(d, 0, 1.6f)));
        shockDome(c, d, th0 * 1.1f, FIRE, 2.8f, 1f);
        // short-lived melt pool at the impact site
        float melt = ramp(d, .1f, .8f) * (1 - .85f * ramp(d, 1.4f, 4.2f));
        // Melt peaks between d = 0.8 and 1.4, then falls to a 15% floor from d = 4.2 on.
        band(c, 0, th0 * .32f, .3f, 0xFF6A20, .6f * melt, .3f * melt);
        ring(c, th0 * .32f, .5f, HOT, .8f * melt, 3);
        firestorm(c, s, th0 * .95f, .9f * ramp(d, .4f, 1.4f), FIRE);
        ejecta(c, d, th0 * .9f, 160, FIRE, HOT);
        // dark rock debris raining out around the crater
        debrisRing(c, d, th0 * 1.45f, 3.0f, 0x5A4A40, .65f, u * .12f);
        // three staggered shock rings sweeping outward
        for (int i = 0; i < 3; i++) {
            // Rings start at d = 0.3, 0.8 and 1.3 and each lives 2.6 s. Radius eases from 0.4 to
            // 1.6 times th0 while opacity falls linearly to zero.
            float t = d - .3f - i * .5f;
            if (t > 0 && t < 2.6f) {
                float r = th0 * (.4f + 1.2f * easeOut(t / 2.6f));
                // The inner edge at 94% of r keeps each ring thin.
                band(c, r * .94f, r, .4f, 0xFFB070, 0, .5f * (1 - t / 2.6f));
            }
        }
        // ash column rising over the site, with a glowing head
        float col = ramp(d, .3f, 1.5f) * (1 - ramp(s, impactAct - .8f, impactAct));
        // The column fades out over the last 0.8 s before impactAct.
        column(c, d, u * .55f, u * .14f, 0x4A3A30, 0x9A9088, .75f * col);
        float rise = easeOut(ramp(d, .2f, 3.5f));
        Vector3f head = target(u * .45f * rise);
        c.sprite(Tex.GLOW, head, u * (.25f + .35f * rise), 0,
            0xFF9A50, .7f * (1 - ramp(d, 2.5f, 5f)));
        c.sprite(Tex.GLOW, head, u * (.12f + .2f * rise), 0,
            HOT, .8f * (1 - ramp(d, 1.5f, 3.5f)));
        // spreading pall of dust
        float pall = th0 * 4 * easeOut(ramp(d, 1.6f, 6f));
        // Pall radius reaches 4 × th0 at d = 6, with a cap 40% as high. Its opacity levels off
        // earlier, at d = 4.
        cap(c, pall, pall * .4f, 3, 0x2A2420, .55f * ramp(d, 1.6f, 4f));
        // Bloom starts at 4.2 on impact and settles to 1.6 by d = 1.4.
        Film3D.bloom(1.6f + 2.6f * (1 - ramp(d, 0, 1.4f)));
    }

    @Override protected void hud(float s) {
        caption(s, .6f, 2.4f, "film.doomsday.apophis_impact.thrust", BLUE);
        caption(s, 2.4f, source, "film.doomsday.apophis_impact.course", 0xFFFFFF);
        caption(s, arrive - .4f, impact, "film.doomsday.apophis_impact.entry", HOT);
        caption(s, impact + 2, length - .4f, "film.doomsday.apophis_impact.winter", 0xA0A0A0);
    }
}
