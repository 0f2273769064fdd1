/*
 * Stages a strike in which one seed leaves a swarm ring around a dimming star and, in the impact
 * act, falls onto the target and spreads a colonised disc. seedPos feeds the source camera, the
 * seed's drawing and its trail, while fall feeds the impact camera and the seed before landing.
 * growth sets the radius f that the front, bands, rings and spokes all scale from. Fixed Random
 * seeds (17 and the film's seed) recreate the same scatter every frame, so sparks twinkle in place
 * instead of jumping.
 */
package dev.doomsday.client.film.reel;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.film.Film3D;
import dev.doomsday.client.film.StrikeFilm;
import dev.doomsday.client.fx.effects.Flight;
import dev.doomsday.client.fx.effects.Fx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FilmPacket;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** TABBY'S STAR: a self-replicating seed launched from the swarm around Tabby's Star. */
public class TabbyFilm extends StrikeFilm {
    private static final int GREY = 0xC0C8D0, SPARK = 0xBFFFFF;
    private static final float STAR_R = 42f;

    public TabbyFilm(FilmPacket pkt) {
        super(pkt, 4.4f, 1.6f, 7.2f, 1.4f);
        cue(0.4f, SoundEvents.BEACON_AMBIENT, 0.8f, 1f);
        cue(2f, SoundEvents.IRON_DOOR_CLOSE, 0.6f, 1f);
        cue(3.4f, SoundEvents.PISTON_EXTEND, 0.6f, 1f);
        cue(impact + 0.6f, SoundEvents.SCULK_BLOCK_SPREAD, 0.6f, 1f);
        cue(impact + 1.8f, SoundEvents.SCULK_BLOCK_SPREAD, 0.5f, 1f);
        cue(impact + 3.2f, SoundEvents.SCULK_CATALYST_BLOOM, 0.5f, 1f);
    }

    /** the swarm's orbital frame — a tilted ring slowly spinning */
    private Quaternionf swarmRot(float s) {
        // rotateX then rotateY applies the spin of 0.12 rad per unit in the ring's own plane
        // before the 0.35 rad tilt.
        return new Quaternionf().rotateX(0.35f).rotateY(s * 0.12f);
    }

    // the seed rides the swarm edge as one of the crowd, then gets launched
    private Vector3f seedPos(float s) {
        // The seed starts at radius 96 (48*2), inside the 80–120 band where sourceScene scatters
        // the crowd.
        Vector3f start = swarmRot(s).transform(new Vector3f(48f, 0, 0)).mul(2.0f);
        // Before 2.6 the seed only rides the swarm's spin; from 2.6 to source it accelerates 400
        // units along a fixed direction.
        float k = easeIn(ramp(s, 2.6f, source));
        return new Vector3f(start).add(new Vector3f(0.4f, 0.3f, 1f).normalize().mul(400f * k));
    }

    @Override
    protected Film3D.Cam sourceCam(float s) {
        // The first two units hold a wide shot of the star; after that the camera chases the seed.
        if (s < 2f) {
            float k = smooth(s / 2f);
            return look(new Vector3f(-160f, 140f, 330f).lerp(new Vector3f(-100f, 90f, 260f), k), ORIGIN, 46f);
        }
        Vector3f at = seedPos(s);
        // k goes from 0 at s=2 to 1 at source.
        float k = smooth((s - 2f) / (source - 2f));
        Vector3f eye = new Vector3f(at).add(new Vector3f(-40f, 25f, -30f).lerp(new Vector3f(-25f, 12f, -40f), k));
        return look(eye, at, 50f);
    }

    @Override
    protected void sourceScene(Canvas c, float s) {
        Cosmos.sky(c, s, 1f);
        // The star's dimming oscillates between 0.2 and 0.8.
        float dim = 0.5f + 0.3f * Mth.sin(s * 0.8f);
        Cosmos.tabby(c, ORIGIN, STAR_R, s, dim);
        Vector3f ctr = new Vector3f();
        Cosmos.model("swarm_cloud", ORIGIN, swarmRot(s), 2f, new Vector3f(0, 0, 1), 0xFFF4DC, 1.4f, 1.5f);
        // dense self-replicating crowd — twinkling daughter-seeds
        Random r = new Random(17);
        for (int i = 0; i < 60; i++) {
            float a = r.nextFloat() * 6.2831855f, rr = (40f + r.nextFloat() * 20f) * 2f;
            Vector3f p = swarmRot(s).transform(new Vector3f(Mth.cos(a) * rr, (r.nextFloat() - 0.5f) * 20f, Mth.sin(a) * rr));
            float tw = Mth.sin(s * (2f + r.nextFloat() * 3f) + i);
            // Sparks show only when the sine exceeds 0.6, peaking at an alpha of 0.8.
            if (tw > 0.6f) {
                c.sprite(Tex.FLARE, p, 4f, s, SPARK, (tw - 0.6f) * 2f);
            }
        }
        if (s > 2f) { // the seed streaking away from the swarm
            Vector3f at = seedPos(s);
            // The heading comes from a 0.02-unit finite difference, with +Z used if the step is
            // near zero.
            Vector3f dir = new Vector3f(seedPos(s + 0.02f)).sub(at);
            Vector3f toStar = new Vector3f(at).negate().normalize();
            Flight.missile(c, Flight.FILM, "swarm_seed", at, dir.lengthSquared() > 1e-6f ? dir : new Vector3f(0, 0, 1), 20f, s, 0.9f, 0f, SPARK, toStar, 0xFFF4DC, 2.5f);
            // Passes the seedPos function itself, not a single point.
            Fx.trail(c, this::seedPos, s, 0.5f, 12, SPARK, 0.4f, 3f);
            Film3D.bloom(1.4f);
        }
    }

    // the seed arcs down onto the target
    private Vector3f fall(float s) {
        // Squaring k makes the seed accelerate along the curve, arriving at the target at hit.
        float k = ramp(s, 0, impact - arrive);
        return Fx.bezierAt(new Vector3f(-60f, 120f, 280f),
                new Vector3f(-40f, 60f, 180f), target(0f), k * k);
    }

    @Override
    protected float growth(float s) {
        float k = ramp(s, impact - arrive + 0.3f, impactAct - 0.6f);
        // k=0.5 gives 0.4 and k=1 gives 1; the slope rises from 0.6 to 1.4, so the spread speeds
        // up.
        return k * (0.6f + 0.4f * k); // accelerating spread
    }

    @Override
    protected Film3D.Cam impactCam(float s) {
        float hit = impact - arrive;
        // Before landing the camera trails the falling seed, swinging its aim onto the target over
        // the final 0.8.
        if (s < hit) {
            Vector3f at = fall(s);
            return look(new Vector3f(at).add(10f, 9f, 16f),
                    new Vector3f(at).lerp(target(0f), ramp(s, hit - 0.8f, hit)), 52f);
        }
        return impactCamera(s, -.25f, .22f);
    }

    @Override
    protected float flash() {
        return 0.3f; // low-energy
    }

    @Override
    protected void impactScene(Canvas c, float s) {
        earthStage(c, s);
        float hit = impact - arrive;
        if (s < hit) {
            Vector3f at = fall(s);
            Vector3f dir = new Vector3f(target(0f)).sub(at);
            // heat rises from 0 to 1 over the last 0.9 before the hit.
            float heat = ramp(s, hit - 0.9f, hit);
            Flight.missile(c, Flight.FILM, "swarm_seed", at, dir, 5f, s, 0.6f * (1f - heat), heat, SPARK, new Vector3f(SUN), 0xFFF0D8, 2f);
            return;
        }
        float d = s - hit, u = unit();
        // The flash shrinks to size 1 over 0.4 and fades out between 0.2 and 1.2 after landing.
        c.sprite(Tex.FLARE, target(0.4f), u * 0.6f * (1f - ramp(d, 0, 0.4f)) + 1f, 0, SPARK, 1f - ramp(d, 0.2f, 1.2f));
        float f = scarDegrees() * growth(s);
        // the advancing front — twinkling seeds along the edge, biting outward
        Random r = new Random(seed);
        for (int i = 0; i < 320; i++) {
            float a = r.nextFloat() * 6.2831855f;
            // Sparks scatter from 0.82 to 1.12 of f, straddling the edge band drawn below.
            float edge = f * (0.82f + 0.3f * r.nextFloat());
            Vector3f p = around(edge, a, 0.4f);
            float tw = Mth.sin(s * (8f + r.nextFloat() * 10f) + i);
            if (tw > 0.3f) {
                c.sprite(Tex.FLARE, p, 0.7f + 0.8f * r.nextFloat(), s * 3f, SPARK, (tw - 0.3f) * 1.3f);
            }
        }
        band(c, f * 0.86f, f * 1.02f, 0.35f, SPARK, 0f, 0.6f); // the advancing edge
        band(c, 0, f * 0.9f, 0.3f, GREY, 0.18f, 0.12f); // darkened ring behind the front
        // flickering rings and spokes across the colonised area
        float flicker = 0.5f + 0.5f * Mth.sin(s * 5f);
        // Nine rings at tenths of f, from 0.1f to 0.9f.
        for (int ring = 1; ring <= 9; ring++) {
            ring(c, f * ring / 10f, 0.3f, SPARK, 0.28f * flicker, 1.2f);
        }
        for (int spoke = 0; spoke < 36; spoke++) {
            // The 36 spokes turn slowly and run from 8% to 90% of f.
            float a = (float) (Math.PI * 2 * spoke / 36f) + s * 0.05f;
            c.line(around(f * .08f, a, .3f), around(f * .9f, a, .3f), GREY, 0.25f * flicker, 1f);
        }
        // and at the kill-site, a compact coloniser spire climbing into the sky
        float spire = u * 0.5f * easeOut(ramp(d, 0.5f, 4.5f));
        if (spire > 0.05f) {
            c.hull(target(spire * 0.5f), u * .02f, u * .02f, spire * .5f, new Quaternionf(), 0x8A9098, 1f, SUN);
            c.beam(target(0f), target(spire), u * .02f, SPARK, 0.6f); // the pillar
            c.sprite(Tex.GLOW, target(spire), u * 0.12f, 0, SPARK, .9f);
            c.sprite(Tex.FLARE, target(spire), u * 0.2f, s, 0xFFFFFF, 0.6f + 0.4f * Mth.sin(s * 6f));
            for (int i = 0; i < 6; i++) { // corona arm-beams
                float a = (float) (Math.PI * 2 * i / 6f), hh = spire * .45f;
                // The arms stand at a fixed radius of a quarter of scarDegrees, independent of f,
                // and rise to 45% of the spire's height.
                Vector3f b = around(scarDegrees() * .25f, a, 0), t = around(scarDegrees() * .25f, a, hh);
                c.beam(b, t, u * .012f, SPARK, 0.5f);
                c.sprite(Tex.GLOW, t, u * .05f, 0, SPARK, 0.7f);
            }
        }
        Film3D.bloom(1.4f);
    }

    @Override
    protected void hud(float s) {
        // The captions follow in order: swarm, seed until source, replication, then a red
        // containment notice until half a unit before the end.
        caption(s, 0.8f, 2.4f, "film.doomsday.tabby_swarm.swarm", GREY);
        caption(s, 2.4f, source, "film.doomsday.tabby_swarm.seed", 0xFFFFFF);
        caption(s, impact + 0.6f, impact + 3.0f, "film.doomsday.tabby_swarm.replicate", GREY);
        caption(s, impact + 3.0f, length - .5f, "film.doomsday.tabby_swarm.containment", 0xFF6060);
    }
}
