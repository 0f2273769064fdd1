/*
 * Plays a two-act strike reel: star-space scenes where a station drains a collapsing star and
 * fires a shard into a gate, then an Earth act where the shard falls from a second gate and
 * detonates. The constructor hands timings to StrikeFilm and schedules sound cues, some tied to
 * its arrive and impact marks. In the source act collapse(s) drives the star, flash and station
 * glow, and shard(s) moves the shard. In the impact act fall(s) drives both the chase camera and
 * the falling shard until hit = impact - arrive. After that, every effect keys off d = s - hit,
 * and the shared Clouds instance collects mushroom and plume puffs before a single draw.
 */
package dev.doomsday.client.film.reel;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.film.Film3D;
import dev.doomsday.client.film.ScarArt;
import dev.doomsday.client.film.StrikeFilm;
import dev.doomsday.client.fx.effects.Clouds;
import dev.doomsday.client.fx.effects.Flight;
import dev.doomsday.client.fx.effects.Fx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FilmPacket;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * {@code betelgeuse_nova} — a harvester station draws plasma from the star
 * until it collapses; a shard is sent through a jump gate, emerges from a
 * second gate above Earth and falls, striking with a fireball, an EMP shell
 * and a mushroom cloud drifting downwind.
 */
public class BetelgeuseFilm extends StrikeFilm {

    private static final int RED = 0xFF5A3A, GREEN = 0xB8FF8A;
    /**
     * Used as the star's radius and as the sphere where the plasma streams start.
     */
    private static final float STAR_R = 95f;
    /**
     * station and gate bound the shard's straight run in star space; gateEarth is the start of the
     * fall curve in Earth space.
     */
    private final Vector3f station = new Vector3f(30, 25, 240);
    private final Vector3f gate = new Vector3f(140, -10, 330);
    private final Vector3f gateEarth = new Vector3f(70, 110, 250);
    private final Clouds clouds = new Clouds();
    { clouds.frame = StrikeFilm::upright; }

    public BetelgeuseFilm(FilmPacket p) {
        super(p, 4.4f, 1.6f, 6.6f, 1.7f);
        cue(0.5f, SoundEvents.FIRE_AMBIENT, 0.5f, 1f);
        cue(2.4f, SoundEvents.WARDEN_SONIC_CHARGE, 0.6f, 1f);
        cue(3.3f, SoundEvents.GENERIC_EXPLODE.value(), 0.4f, 1f);
        cue(3.6f, SoundEvents.PORTAL_TRIGGER, 1.2f, 0.8f);
        cue(arrive + 0.1f, SoundEvents.PORTAL_TRAVEL, 1.6f, 0.6f);
        cue(impact + 0.9f, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.4f, 0.8f);
    }

    /** Collapse fraction of the star, easing in between 2.4 s and 3.4 s. */
    private float collapse(float s) { return easeIn(ramp(s, 2.4f, 3.4f)); }

    /**
     * k eases from 0 at 3.4 s to 1 at source - 0.1 s, so the shard reaches the gate just before
     * the act ends.
     */
    private Vector3f shard(float s) {
        // shard travels from the station to the gate
        float k = easeIn(ramp(s, 3.4f, source - .1f));
        return new Vector3f(station).lerp(gate, k);
    }

    /**
     * Three camera phases: 0–1.6 s, 1.6–3.3 s and 3.3 s to source; each divides by its own span,
     * e.g. 1.7 = 3.3 - 1.6.
     */
    @Override protected Film3D.Cam sourceCam(float s) {
        if (s < 1.6f) {
            float k = smooth(s / 1.6f);
            return look(new Vector3f(-240, 60, 620).lerp(new Vector3f(-140, 70, 540), k),
                new Vector3f(20, 0, 60), 46);
        }
        if (s < 3.3f) {
            float k = smooth((s - 1.6f) / 1.7f);
            Vector3f eye = Film3D.orbit(station, .9f + .5f * k, .25f, 95 - 20 * k);
            return look(eye, new Vector3f(station).lerp(ORIGIN, .25f), 52);
        }
        float k = smooth((s - 3.3f) / (source - 3.3f));
        Vector3f eye = new Vector3f(gate).add(-70, 30, 60).lerp(new Vector3f(gate).add(-40, 15, 45), k);
        // Aims halfway between shard and gate so both stay in frame.
        return look(eye, new Vector3f(shard(s)).lerp(gate, .5f), 50);
    }

    @Override protected void sourceScene(Canvas c, float s) {
        Cosmos.sky(c, s, 1);
        float col = collapse(s);
        Cosmos.betelgeuse(c, ORIGIN, STAR_R, s, col);
        // The flash shows only in the last 15% of collapse; at col = 0.925 it is at half strength
        // before the 3.6 s fade-out.
        if (col > .85f) {
            float flash = ramp(col, .85f, 1f) * (1 - ramp(s, 3.6f, source));
            c.sprite(Tex.FLARE, ORIGIN, 1330 * flash, 0, 0xFFFFFF, flash);
            c.sprite(Tex.GLOW, ORIGIN, 570, 0, 0xFFF0E0, flash);
            Film3D.bloom(2.5f);
        }
        // the harvester station, scooping plasma from the star's surface
        Vector3f toStar = new Vector3f(station).negate().normalize();   // bow faces the star
        // toStar is both the facing and the light direction; glow climbs from 1.2 to 3.2 as col
        // goes 0 to 1.
        Cosmos.model("nova_harvester", station, toStar, UP, 2.6f,
            toStar, 0xFF9A70, 1.4f, 1.2f + 2 * col);
        for (int i = 0; i < 6; i++) {                                   // plasma streams
            float a = Mth.TWO_PI * i / 6;
            // Scoop points sit on a 46-unit ring around the station, 8 units back in z, 60° apart.
            Vector3f scoop = new Vector3f(station).add(Mth.cos(a) * 46, Mth.sin(a) * 46, -8);
            // Projects the scoop direction onto a sphere 5% above the star, radius 99.75.
            Vector3f surface = new Vector3f(scoop).normalize().mul(STAR_R * 1.05f);
            // Pushes the control point 40 units outward along the ring angle so each stream
            // arches.
            Vector3f ctl = new Vector3f(surface).lerp(scoop, .5f)
                .add(Mth.cos(a) * 40, Mth.sin(a) * 40, 0);              // arches off the face
            Fx.bezier(c, surface, ctl, scoop, 36, RED, .5f + .4f * Mth.sin(s * 6 + i), 3f, 1f);
            for (int k = 0; k < 4; k++) {                               // plasma droplets climbing in
                // Phase wraps mod 1; each stream's 4 droplets are a quarter apart, and at rate 0.6
                // each takes about 1.67 s to climb.
                float q = (s * .6f + k / 4f + i * .13f) % 1f;
                c.sprite(Tex.GLOW, Fx.bezierAt(surface, ctl, scoop, q), 6f, 0, 0xFFB080, .7f);
            }
        }
        Cosmos.model("jump_gate", gate, new Vector3f(gate).sub(station).normalize(), UP, 1.7f,
            toStar, 0xFF9A70, 1.2f, 1f + 2 * ramp(s, 3.4f, source));   // powers up as the shard approaches
        if (s > 3.4f) {
            Vector3f at = shard(s);
            Vector3f dir = new Vector3f(gate).sub(station).normalize();
            Flight.missile(c, Flight.FILM, "nova_shard", at, dir, 24f, s, 1f,
                0, 0xFF8A5A, toStar, 0xFF9A70, 2.5f);
            Fx.trail(c, t -> shard(t), s, .5f, 14, RED, .5f, 4);
            // Over the last 0.25 s the gate flare grows from 30 to 190.
            float enter = ramp(s, source - .25f, source);                // swallowed by the ring
            c.sprite(Tex.FLARE, gate, 30 + 160 * enter, s, 0xFFFFFF, enter);
        }
    }

    private Vector3f fall(float s) {                                    // shard path from the Earth-side gate to the target
        // Before 0.15 s the shard sits at gateEarth; it reaches the target exactly at hit.
        float k = easeIn(ramp(s, .15f, impact - arrive));
        return Fx.bezierAt(gateEarth, new Vector3f(50, 60, 190), target(0), k);
    }

    @Override protected Film3D.Cam impactCam(float s) {
        float hit = impact - arrive;
        if (s < hit) {
            // chase camera pulling back as the shard falls
            Vector3f at = fall(s);
            float k = ramp(s, 0, hit);
            // Offset widens from (-30,20,50) to (-70,60,150) while the aim slides from the
            // midpoint onto the target.
            Vector3f eye = new Vector3f(at).add(new Vector3f(-30, 20, 50).lerp(new Vector3f(-70, 60, 150), k));
            return look(eye, new Vector3f(at).lerp(target(0), .5f + .5f * k), 50);
        }
        return impactCamera(s, -.3f, .15f);
    }

    /**
     * Crater growth starts 0.2 s after the hit and runs 3.2 s.
     */
    @Override protected float growth(float s) { return easeOut(ramp(s, impact - arrive + .2f, impact - arrive + 3.4f)); }

    @Override protected float shake(float s) {
        float d = since(s);
        // Before impact a rumble builds to 0.1 over the last second; after it, 2.2·e^(-1.6d) gives
        // about 0.44 at d = 1.
        return d < 0 ? .1f * ramp(s, impact - 1, impact) : 2.2f * (float) Math.exp(-d * 1.6f);
    }

    @Override protected float flash() { return 1f; }

    @Override protected void impactScene(Canvas c, float s) {
        earthStage(c, s);
        Vector3f toSun = new Vector3f(SUN);
        Cosmos.model("jump_gate", gateEarth,                            // Earth-side gate
            new Vector3f(target(0)).sub(gateEarth).normalize(), UP, .9f, toSun, 0xFFF0D8, 1.2f,
            1 + 2 * (1 - ramp(s, .4f, 1.6f)));                          // it flashes as the shard exits
        // Exit flare shrinks from 60 to 0 over the first 0.5 s.
        c.sprite(Tex.FLARE, gateEarth, 60 * (1 - ramp(s, 0, .5f)), 0,
            0xFFFFFF, 1 - ramp(s, 0, .5f));
        float d = s - (impact - arrive);
        // Returns early so no blast effects draw before the hit.
        if (d < 0) {
            Vector3f at = fall(s);
            float heat = ramp(s, (impact - arrive) * .5f, impact - arrive);
            // Heading is a 0.02 s finite difference; it falls back to (0,0,-1) when fall(s) is not
            // moving, such as before 0.15 s.
            Vector3f dir = new Vector3f(fall(s + .02f)).sub(at);
            Flight.missile(c, Flight.FILM, "nova_shard", at, dir.lengthSquared() > 1e-6f ? dir : new Vector3f(0, 0, -1),
                6.5f, s, .7f * (1 - heat), heat, 0xFF8A5A, toSun, 0xFFF0D8, 2f);
            Fx.trail(c, this::fall, s, .6f, 16, Canvas.mix(RED, 0xFFB070, heat), .4f + .4f * heat, 3);
            return;
        }
        float u = unit();
        // impact fireball and shock shell
        blast(c, d, 0xFF9A40, GREEN, scarDegrees() * 1.9f, u * .4f);
        shockDome(c, d, scarDegrees() * 1.1f, 0xFFE0B0, 2.6f, 1.2f);
        // a second, green EMP shell trailing behind and reaching further
        shockDome(c, d - .3f, scarDegrees() * 1.5f, GREEN, 2.2f, .5f);
        // EMP band grows toward 2.4·scarDegrees() by d = 1.3 s and fades between 0.6 s and 1.6 s.
        float emp = scarDegrees() * 2.4f * easeOut(d / 1.3f);
        band(c, emp * .9f, emp, 5f, GREEN, 0, .45f * (1 - ramp(d, .6f, 1.6f)));
        firestorm(c, s, scarDegrees() * .9f * easeOut(d / 2f),
            .7f * (1 - ramp(s, impactAct - .6f, impactAct)), 0xFF8A3A);
        debrisRing(c, d, scarDegrees() * 1.4f, 2.8f, 0x6A5A48, .6f, u * .14f);     // debris fields
        ejecta(c, d, scarDegrees(), 40, 0xFF8A3A, 0xFFE0A0);
        // mushroom cloud plus an ash plume drifting downwind
        float cloud = ramp(d, .1f, .6f) * (1 - ramp(s, impactAct - .8f, impactAct));
        clouds.mushroom(new Vector3f(), u * .42f, d * 34, seed, cloud);
        float wind = ScarArt.windAngle(seed);
        float drift = ramp(d, 1.4f, 4.4f) * (1 - ramp(s, impactAct - .8f, impactAct));
        for (int i = 0; i < 36; i++) {
            // 36 puffs spread up to k = 1.6 along the wind; puff size grows with k, and alpha
            // factor 1 - k/1.7 leaves the farthest puff near 0.06.
            float k = (i + 1) / 36f * 1.6f * ramp(d, 1.4f, 4.4f);
            Vector3f p = scarPoint(Mth.cos(wind) * k, Mth.sin(wind) * k, 2.5f + k * 3f);
            // Reorders scarPoint's axes and shifts by R into the cloud frame.
            clouds.add(new Vector3f(p.x, p.z - R, -p.y), u * (.1f + .12f * k), i * 1.7f,
                0x6A7060, .5f * drift * (1 - k / 1.7f));
        }
        // Draws mushroom and plume together, after both have been added.
        clouds.draw(c);
        // Bloom starts at 3.5 on the hit and settles to 1.5 by 1.2 s.
        Film3D.bloom(1.5f + 2 * (1 - ramp(d, 0, 1.2f)));
    }

    /**
     * Captions are keyed to reel time; the reentry caption covers arrive to impact.
     */
    @Override protected void hud(float s) {
        caption(s, .8f, 2.4f, "film.doomsday.betelgeuse_nova.harvest", RED);
        caption(s, 2.4f, 3.4f, "film.doomsday.betelgeuse_nova.collapse", 0xFFFFFF);
        caption(s, 3.4f, source, "film.doomsday.betelgeuse_nova.jump", RED);
        caption(s, arrive, impact, "film.doomsday.betelgeuse_nova.reentry", 0xFFB070);
    }
}
