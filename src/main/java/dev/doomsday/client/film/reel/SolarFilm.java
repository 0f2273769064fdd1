/*
 * Stages a two-act strike film in which a ring of mirrors around a sun at the origin turns from
 * facing the sun to bouncing light onto a lens, which then fires a beam; in the impact act that
 * beam falls onto the ground target and leaves a blast, burn and debris. One focus curve drives
 * both the staggered mirror turning and the lens glow. The timing fields source, impact, arrive
 * and impactAct, which this class does not declare, set when the beam fires, lands and fades.
 * Every camera, scene, growth, shake and hud override is handed the film time s, and the sound
 * cues are queued once in the constructor.
 */
package dev.doomsday.client.film.reel;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.film.Film3D;
import dev.doomsday.client.film.StrikeFilm;
import dev.doomsday.client.fx.effects.Clouds;
import dev.doomsday.client.fx.effects.Fx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FilmPacket;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** THE SOLAR LANCE — «Гелиос»: a ring of focusing mirrors nails the sun and fires a stellar beam at Earth. */
public class SolarFilm extends StrikeFilm {
    private static final int GOLD = 0xFFC24A, HOT = 0xFFF4D0;
    /**
     * Mirrors sit at 2.5 sun radii, so 150 units from the sun's centre.
     */
    private static final float SUN_R = 60f, RING = SUN_R * 2.5f;
    /**
     * Besides the mirror count, this also scales how far the focus sweep reaches in sourceScene.
     */
    private static final int MIRRORS = 40;

    /**
     * A tilted normal for the mirror ring; mirror() uses ringB[0] and ringB[1] as the ring's
     * in-plane axes.
     */
    private final Vector3f ringN = new Vector3f(0.18f, 1f, 0.12f).normalize();
    private final Vector3f[] ringB = Canvas.basis(ringN);
    /**
     * The point every reflected beam converges on, and where the stellar beam starts.
     */
    private final Vector3f lens = new Vector3f(170f, 40f, 210f);
    private final Vector3f shot = new Vector3f(0.55f, 0.12f, 0.83f).normalize();
    private final Clouds clouds = new Clouds();

    public SolarFilm(FilmPacket pkt) {
        super(pkt, 4.2f, 1.4f, 6.4f, 1.1f);
        clouds.frame = StrikeFilm::upright;
        cue(0.4f, SoundEvents.BEACON_POWER_SELECT, 0.5f, 1f);
        cue(1.6f, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 1f);
        cue(2.4f, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1f);
        cue(3.2f, SoundEvents.BEACON_AMBIENT, 1.4f, 1f);
        // This is the only cue keyed to impact, so it moves with the impact time.
        cue(impact + 0.3f, SoundEvents.FIRE_AMBIENT, 0.6f, 1f);
    }

    private Vector3f mirror(int i, float s) {
        // Mirrors are evenly spaced and drift 0.02 rad per time unit; for example, i=10 at s=0
        // gives a=π/2, which places the mirror at RING along ringB[1].
        float a = 6.2831855f * i / MIRRORS + s * 0.02f;
        return new Vector3f(ringB[0]).mul(RING * Mth.cos(a)).add(new Vector3f(ringB[1]).mul(RING * Mth.sin(a)));
    }

    private float focus(float s) {
        // The focus runs from s=1 to s=3.4, and sourceScene samples it once per frame.
        return smooth(ramp(s, 1f, 3.4f));
    }

    @Override
    protected Film3D.Cam sourceCam(float s) {
        // There are three shots: a dolly toward the sun before 1.6, a ride beside mirror 3 until
        // 3.2, and then a view beside the lens.
        if (s < 1.6f) {
            float k = smooth(s / 1.6f);
            return look(new Vector3f(-60f, 120f, 560f).lerp(new Vector3f(40f, 90f, 470f), k),
                    new Vector3f(30f, 10f, 40f), 44f);
        }
        if (s < 3.2f) { // tour the mirror ring
            float k = smooth((s - 1.6f) / 1.6f);
            Vector3f m = mirror(3, s);
            // The eye sits 28 units above mirror 3 along the ring normal and 55 units outward from
            // the centre, then rises 30 units (SUN_R/2) in z as k reaches 1.
            Vector3f eye = new Vector3f(m).add(new Vector3f(ringN).mul(28f)).add(new Vector3f(m).normalize().mul(55f)).add(0, 0, SUN_R * .5f * k);
            // The lerp factor falls from 0.6 to 0.3, so the aim slides from near the sun back
            // toward the lens.
            return look(eye, new Vector3f(lens).lerp(ORIGIN, 0.6f - .3f * k), 50f);
        }
        // Dividing by 1 makes k reach 1 one unit into this shot, at s=4.2.
        float k = smooth((s - 3.2f) / 1f); // lens → the beam
        // This vector is perpendicular to both the beam and UP, and it offsets the eye sideways.
        Vector3f side = new Vector3f(shot).cross(UP).normalize();
        // The eye starts 60 units beside the lens, closing to 40, and sits 22 units up and 30
        // units back along the beam.
        Vector3f eye = new Vector3f(lens).add(new Vector3f(side).mul(SUN_R - 20f * k)).add(0, 22f, 0).sub(new Vector3f(shot).mul(SUN_R * .5f));
        return look(eye, new Vector3f(lens).add(new Vector3f(shot).mul(SUN_R * .5f * k)), 54f);
    }

    @Override
    protected void sourceScene(Canvas c, float s) {
        Cosmos.sky(c, s, 1f);
        Cosmos.sun(c, ORIGIN, SUN_R, s, 2.2f);
        float f = focus(s);
        for (int i = 0; i < MIRRORS; i++) {
            Vector3f p = mirror(i, s);
            Vector3f toSun = new Vector3f(p).negate().normalize();
            Vector3f toLens = new Vector3f(lens).sub(p).normalize();
            // Mirror i starts turning once f*52 passes i and finishes 6 later; at f=0.5 (26),
            // mirrors 0–20 are fully turned, 21–25 are partly turned and the rest still face the
            // sun.
            float mine = smooth(ramp(f * MIRRORS * 1.3f - i, 0, 6f));
            // The normal blends from facing the sun to the bisector of the sun and lens
            // directions, and that bisector reflects sunlight onto the lens.
            Vector3f n = new Vector3f(toSun).lerp(new Vector3f(toSun).add(toLens).normalize(), mine).normalize();
            // Maps the model's +Y onto n.
            Quaternionf rot = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), n);
            Cosmos.model("helios_mirror", p, rot, 3.2f, toSun, 0xFFE8C0, 1.6f, 1f + mine * 2f);
            if (mine > 0.05f) { // the reflected beam converging on the lens
                c.glowLine(p, lens, GOLD, 0.35f * mine, 1.6f);
                c.sprite(Tex.GLOW, p, 14f, 0, GOLD, 0.6f * mine);
            }
        }
        Cosmos.model("helios_lens", lens, shot, UP, 2.4f, new Vector3f(lens).negate().normalize(), 0xFFE8C0, 1.5f, 1f + f * 3f);
        c.sprite(Tex.GLOW, lens, 20f + 70f * f, 0, GOLD, 0.4f + 0.6f * f);
        // The flare size grows with f squared, from 10 at f=0 to 130 at f=1.
        c.sprite(Tex.FLARE, lens, 10f + SUN_R * 2f * f * f, s, HOT, f);
        // The beam fades in between source-0.45 and source-0.3, just before the act ends.
        float fire = ramp(s, source - 0.45f, source - 0.3f);
        if (fire > 0) { // the stellar laser lancing out
            // The beam is 3000 units long (SUN_R*50).
            Vector3f end = new Vector3f(shot).mul(SUN_R * 50f).add(lens);
            c.beam(lens, end, 22f * fire, GOLD, 0.6f);
            c.beam(lens, end, 8f * fire, 0xFFFFFF, 1f);
            c.sprite(Tex.FLARE, lens, SUN_R * 5f * fire, 0, 0xFFFFFF, 1f);
            Film3D.bloom(2.2f);
        }
    }

    @Override
    protected Film3D.Cam impactCam(float s) {
        return impactCamera(s, -0.35f, 0.12f);
    }

    @Override
    protected float growth(float s) {
        // Spread starts 0.1 after the beam lands (impact-arrive) and eases in over the next 2.7.
        return easeOut(ramp(s, impact - arrive + 0.1f, impact - arrive + 2.8f));
    }

    @Override
    protected float shake(float s) {
        float d = since(s);
        // For negative since(s), a tremor builds to 0.2 between arrive and impact; afterwards a
        // fast and a slow decay add up, so d=0 gives 2.0 and d=1 gives about 0.30+0.12=0.42.
        return d < 0 ? 0.2f * ramp(s, arrive, impact) : 1.8f * (float) Math.exp(-d * 1.8f) + 0.2f * (float) Math.exp(-d * 0.5f);
    }

    @Override
    protected void impactScene(Canvas c, float s) {
        earthStage(c, s);
        float hit = impact - arrive; // time at which the beam head reaches the ground
        float u = unit();
        Vector3f ground = target(0f);
        // The beam's origin is fixed 1400 units from the ground along a set direction.
        Vector3f from = new Vector3f(0.35f, 0.5f, 1f).normalize().mul(1400f).add(ground);
        // head eases the tip from the origin at s=0 to the ground at hit, while on fades every
        // beam out between impactAct-2 and impactAct-1.2.
        float head = easeIn(ramp(s, 0, hit)), on = 1f - ramp(s, impactAct - 2f, impactAct - 1.2f);
        Vector3f tip = new Vector3f(from).lerp(ground, head);
        // The width wobbles by ±10%.
        float wob = 1f + 0.1f * Mth.sin(s * 40f);
        c.beam(from, tip, u * 0.32f * wob, GOLD, 0.35f * on);
        c.beam(from, tip, u * 0.14f * wob, 0xFFE8A0, 0.6f * on);
        c.beam(from, tip, u * 0.05f * wob, 0xFFFFFF, 1f * on);
        Fx.dashes(c, from, tip, 40, s * 3f, 0xFFFFFF, 0.6f * on, 3f);
        c.sprite(Tex.FLARE, tip, u * 0.6f, s, HOT, on);
        float d = s - hit;
        // Until the tip lands, only the descending beam is drawn.
        if (d < 0) {
            return;
        }
        blast(c, d, 0xFF8A30, GOLD, scarDegrees() * 1.8f, u * 0.35f);
        shockDome(c, d, scarDegrees() * 0.9f, 0xFFB050, 2.4f, 1f);
        // The heat climbs from 0.6 to 1 over the first unit after landing.
        float heat = 0.6f + 0.4f * ramp(d, 0, 1f);
        c.sprite(Tex.GLOW, target(.5f), u * (0.4f + 0.5f * heat), 0, 0xFF9A40, on * heat);
        c.sprite(Tex.FLARE, target(.5f), u * (0.5f + 0.6f * heat), s * .5f, HOT, on * heat);
        // The burn radius follows easeOut(d/2.6) times scarDegrees, and both firestorm and band
        // use it.
        float burn = scarDegrees() * easeOut(d / 2.6f);
        firestorm(c, s, burn, 0.8f * (1f - ramp(s, impactAct - 0.6f, impactAct)), 0xFF7A2A);
        band(c, 0, burn * 0.85f, 0.35f, 0xFF5A20, 0.35f * (1f - ramp(d, 2.5f, 5f)), 0.1f);
        debrisRing(c, d, scarDegrees() * 1.3f, 2.6f, 0x5A4638, 0.55f, u * .12f);
        column(c, d, u * 0.6f, u * 0.12f, 0x3A2A22, 0x8A8078, ramp(d, 0.3f, 1.2f) * (1f - ramp(s, impactAct - 0.8f, impactAct)));
        // Bloom peaks at 3.1 on landing and settles to 1.5 after 1.5 units.
        Film3D.bloom(1.5f + 1.6f * (1f - ramp(d, 0, 1.5f)));
    }

    @Override
    protected void hud(float s) {
        // The align caption covers the same 1–3.4 window as the focus sweep, and the fire caption
        // runs until the source act ends.
        caption(s, 1.0f, 3.4f, "film.doomsday.solar_lance.align", GOLD);
        caption(s, 3.4f, source, "film.doomsday.solar_lance.fire", 0xFFFFFF);
    }
}
