/*
 * Renders a two-act disaster film: a source act around a pulsing star at ORIGIN with a resonator
 * at rig, then an impact act on the earth stage where a fissure tears open along a meandering
 * curve. The constructor passes timings to StrikeFilm and schedules sound cues. sourceCam and
 * sourceScene are driven by the tremor envelope quake and the expanding shell radius. In the
 * impact act, open(s) is the shared progress value read by impactScene, crust and growth, so the
 * fissure line, beads, tip flares, shards and dust all stop at the same ±open along the rift.
 * riftPoint maps a rift coordinate and altitude to a scar point, and riftDir differences it.
 */
package dev.doomsday.client.film.reel;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.film.Film3D;
import dev.doomsday.client.film.ScarArt;
import dev.doomsday.client.film.StrikeFilm;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FilmPacket;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Magnetar Quake. A neutron star hums, resonates, and finally breaks with a
 * starquake whose ripple opens a fracture across the full diameter of the world.
 */
public class MagnetarFilm extends StrikeFilm {

    private static final int CYAN = 0x7AD0FF;
    private static final int LAVA = 0xFF8A2A;
    private static final float STAR_R = 9f;

    private final Vector3f rig = new Vector3f(40, 20, 220);  // resonator stand on the approach
    /**
     * Rotation angle of the rift, fixed per seed; riftPoint rotates every sample by it.
     */
    private final float phi = ScarArt.riftAngle(seed);

    public MagnetarFilm(FilmPacket p) {
        super(p, 4.2f, 1.6f, 7.0f, 0.9f);
        // Cue times are film seconds; the last two are offsets from impact so they follow the
        // break.
        cue(0.4f, SoundEvents.BEACON_AMBIENT, 1.6f, 1f);
        cue(2.2f, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.4f, 1f);
        cue(2.6f, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 1f);
        cue(3.4f, SoundEvents.WARDEN_SONIC_CHARGE, 0.7f, 1f);   // resonance answers
        cue(impact + 0.6f, SoundEvents.ANVIL_LAND, 0.4f, 1f);   // the break groans
        cue(impact + 1.8f, SoundEvents.LAVA_AMBIENT, 0.6f, 1f);
    }

    /** Star tremor envelope across the source phase. */
    private float quake(float s) {
        // The tremor rises between 2.1 and 2.4 s; multiplying by one minus the second ramp fades
        // it from 3.6 s to the end of the source act.
        return ramp(s, 2.1f, 2.4f) * (1 - ramp(s, 3.6f, source));
    }

    /** The resonance shockwave ring radius. */
    private float shell(float s) {
        // Grows 160 units per second from 2.1 s, so s = 2.6 gives 80; before 2.1 s it is negative,
        // which sourceScene uses to skip the shock.
        return (s - 2.1f) * 160f;
    }

    private Vector3f riftPoint(float u, float alt) {
        float m = ScarArt.riftMeander(seed, u);
        // Rotates (u along the rift, m off it) by phi; with phi = 0 this reduces to w = u, t = m.
        float w = u * Mth.cos(phi) - m * Mth.sin(phi);
        float t = u * Mth.sin(phi) + m * Mth.cos(phi);
        return scarPoint(w, t, alt);
    }

    @Override
    protected Film3D.Cam sourceCam(float s) {
        if (s < 2f) {
            // For the first 2 s the orbit's first argument moves from -0.7 to -0.2 and its
            // distance from 170 to 130, aimed a fifth of the way toward the rig.
            float k = smooth(s / 2f);
            return look(Film3D.orbit(ORIGIN, -0.7f + 0.5f * k, 0.25f, 170 - 40 * k),
                    new Vector3f(rig).mul(0.2f), 46f);
        }
        // After 2 s the eye rides near the rig, its offset blending from (-60, 30, 50) to (-40,
        // 18, 70).
        float k = smooth((s - 2f) / (source - 2f));
        Vector3f eye = new Vector3f(rig).add(new Vector3f(-60, 30, 50)
                .lerp(new Vector3f(-40, 18, 70), k));
        return look(eye, new Vector3f(rig).lerp(ORIGIN, 0.15f), 52f);
    }

    @Override
    protected void sourceScene(Canvas c, float s) {
        Cosmos.sky(c, s, 1f);
        float q = quake(s);
        Cosmos.magnetar(c, ORIGIN, STAR_R, s, q);

        float sh = shell(s);
        if (sh > 0f) {
            // The basis comes from the eye direction, so the ring lies in a plane facing the
            // camera.
            Vector3f[] b = Canvas.basis(new Vector3f(cam.eye()).normalize());
            // The inner edge trails the outer by 30 and is clamped at zero; alpha fades as sh goes
            // from 300 to 600.
            c.shockRing(ORIGIN, Math.max(0f, sh - 30f), sh, b[0], b[1], 96,
                    0xC8F0FF, 0f, 0.6f * (1 - ramp(sh, 300f, 600f)));
            c.sprite(Tex.CORONA, ORIGIN, sh * 1.1f, s * 0.3f, 0xA8E8FF, 0.25f * (1 - ramp(sh, 200f, 600f)));
        }

        // resonator on its stand
        Vector3f toStar = new Vector3f(rig).negate().normalize();
        // rig.length() is about 224.5, so lit ramps while sh passes roughly 204.5 to 264.5, near s
        // = 3.38 to 3.75.
        float lit = ramp(sh, rig.length() - 20f, rig.length() + 40f);  // shock reaches it
        Cosmos.model("resonator", rig, toStar, UP, 1.7f, toStar, 0xC8E8FF, 1.4f, 1f + 3.5f * lit);
        if (lit > 0f) {
            c.sprite(Tex.GLOW, rig, 40f * lit, 0, CYAN, 0.6f * lit);
            float send = ramp(s, source - 0.5f, source - 0.2f);
            // A point 3000 units further out along the line from the star through the rig.
            Vector3f away = new Vector3f(rig).normalize().mul(3000).add(rig);
            Vector3f[] b = Canvas.basis(new Vector3f(rig).normalize());
            for (int i = 0; i < 8; i++) {     // ripple packets racing down the beam
                // Eight packets cycle 2.4 times per second with phases 1/8 apart; multiplying by
                // send holds them at the rig until send rises, and they cover only 8% of the beam.
                float k = ((s * 2.4f + i / 8f) % 1f) * send;
                Vector3f p = new Vector3f(rig).lerp(away, k * 0.08f);
                c.circle(p, 14f - 8f * k, b[0], b[1], 48, CYAN, (1 - k) * send, 2.4f);
            }
            c.beam(rig, away, 6f * send, CYAN, 0.5f * send);
            Film3D.bloom(1.5f + lit);
        }
    }

    // -- impact: the full-diameter tear --------------------------------

    /** Tear-open envelope along the meander curve, 0..1 to the rim. */
    private float open(float s) {
        // The tear eases open from 0.5 s to 3.6 s after the hit time impact - arrive.
        return easeOut(ramp(s, impact - arrive + 0.5f, impact - arrive + 3.6f));
    }

    /** Unit direction along the rift, for perpendicular motion. */
    private Vector3f riftDir(float u) {
        // Central difference over ±0.02 in u at zero altitude.
        Vector3f a = riftPoint(u - 0.02f, 0), b = riftPoint(u + 0.02f, 0);
        return b.sub(a).normalize();
    }

    @Override
    protected Film3D.Cam impactCam(float s) {
        float hit = impact - arrive;
        // The first 0.4 s after the hit uses the shared impact camera.
        if (s < hit + 0.4f) return impactCamera(s, 0.35f, 0.15f);

        float flyEnd = hit + 4.0f;
        if (s < flyEnd) {
            // glide ALONG the meander fissure - hugging its walls
            float k = ramp(s, hit + 0.4f, flyEnd);
            // Over the glide u runs from -0.3 to 0.7; the eye sits 22 shrinking to 18 units along
            // the local normal, 16 to the side and 26 back along the rift, looking 0.35 ahead,
            // capped at 1.1.
            float u = -0.3f + 1.0f * easeOut(k);
            Vector3f over = riftPoint(u, 0);
            Vector3f n = new Vector3f(over).normalize();
            Vector3f side = new Vector3f(n).cross(riftDir(u)).normalize();
            Vector3f eye = new Vector3f(over)
                    .add(new Vector3f(n).mul(22 - 4 * k))
                    .add(new Vector3f(side).mul(16))
                    .sub(new Vector3f(riftDir(u)).mul(26));
            return new Film3D.Cam(eye, riftPoint(Math.min(1.1f, u + 0.35f), 0),
                    n, 58f);
        }

        float k = ramp(s, flyEnd, impactAct);
        // The final pull-back starts 50 units above rift point 0.7 and heads to (70, 70, 360),
        // while the up vector blends from the local normal to UP and fov narrows from 56 to 40.
        Vector3f near = riftPoint(0.7f, 0).add(new Vector3f(riftPoint(0.7f, 0)).normalize().mul(50));
        Vector3f up = new Vector3f(riftPoint(0.7f, 0)).normalize().lerp(UP, smooth(k)).normalize();
        return new Film3D.Cam(near.lerp(new Vector3f(70, 70, 360), easeOut(k)),
                target(0).lerp(new Vector3f(0, 10, 60), smooth(k)),
                up, Mth.lerp(k, 56f, 40f));
    }

    @Override
    protected float growth(float s) {
        return open(s);
    }

    @Override
    protected float shake(float s) {
        float d = since(s);
        // Zero before impact; after it a spike of 1.2 decays at rate 1.2, about 0.36 at d = 1,
        // plus a later windowed rumble.
        if (d < 0) return 0;
        return 1.2f * (float) Math.exp(-d * 1.2f) + 0.45f * window(d, 0.5f, 3.6f, 0.2f, 0.6f);
    }

    @Override
    protected void impactScene(Canvas c, float s) {
        earthStage(c, s);
        float hit = impact - arrive;

        // Before the hit, six rings cycle with a shrinking first argument and alpha 0.8k; the
        // return skips all fissure drawing.
        if (s < hit) {  // tremor rings walking across the globe
            for (int i = 0; i < 6; i++) {
                float k = ((s * 1.6f + i / 6f) % 1f);
                ring(c, scarDegrees() * 1.6f * (1 - k), 2f + 8f * (1 - k),
                        CYAN, 0.8f * k, 2.4f);
            }
            return;
        }

        float d = s - hit;
        float u = unit();
        // Six bands launch 0.4 s apart, each living 3 s and alternating cyan and orange.
        for (int i = 0; i < 6; i++) {
            float t = d - i * 0.4f;
            if (t <= 0 || t >= 3f) continue;
            float th = scarDegrees() * 2.6f * easeOut(t / 3f);
            band(c, th * 0.9f, th, 0.5f, i % 2 == 0 ? CYAN : 0xFF6A3D, 0f, 0.6f * (1 - t / 3f));
        }
        shockDome(c, d, scarDegrees() * 0.5f, CYAN, 1.6f, 0.8f);
        c.sprite(Tex.GLOW, target(0.5f), u * 0.4f * (1 - ramp(d, 0, 2f)), 0, LAVA, 0.9f);

        float open = open(s);
        if (open <= 0) return;
        float glow = 0.8f + 0.2f * Mth.sin(s * 9);
        Vector3f prev = null;
        // 181 samples from u = -1 to 1; samples beyond ±open reset prev so no segment bridges the
        // gap, and taper 1 - uu² makes the middle widest, e.g. uu = 0.5 gives width 7.5.
        for (int i = -90; i <= 90; i++) {  // full-diameter fissure
            float uu = i / 90f;
            if (Math.abs(uu) > open) { prev = null; continue; }
            Vector3f p = riftPoint(uu, 0.35f);
            if (prev != null) {
                float taper = 1 - uu * uu;
                c.glowLine(prev, p, LAVA, glow * (0.4f + 0.6f * taper), 3f + 6f * taper);
            }
            prev = p;
        }
        for (int i = -12; i <= 12; i++) {  // glowing magma beads
            float uu = (i / 12f) * open;
            c.sprite(Tex.GLOW, riftPoint(uu, 0.5f), u * 0.08f * (1 - uu * uu),
                    0, LAVA, 0.6f * glow);
        }
        // flares at both advancing tips while the tear is still opening
        if (open < 1f) {
            // Opposite spin signs make the two tip flares turn in opposite directions.
            c.sprite(Tex.FLARE, riftPoint(open, 0.6f), u * 0.25f, s, 0xFFF0D0, 1f);
            c.sprite(Tex.FLARE, riftPoint(-open, 0.6f), u * 0.25f, -s, 0xFFF0D0, 1f);
        }

        crust(c, s, open);

        // colossal rising dust & ember cloud
        float dust = ramp(d, 0.8f, 2f) * (1 - ramp(s, impactAct - 1f, impactAct));
        // Reseeding every frame keeps the 120 plumes in place; rise advances 0.15 per second and
        // wraps at 1.
        Random r = new Random(seed);
        for (int i = 0; i < 120; i++) {
            float uu = (r.nextFloat() * 2 - 1) * open;
            float rise = (r.nextFloat() + d * 0.15f) % 1f;
            c.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B,
                    riftPoint(uu, 0.6f + rise * u * 0.25f),
                    u * (0.06f + 0.1f * rise), r.nextFloat() * 6, 0x6A5A4C, 0.5f * dust * (1 - rise));
        }
        Film3D.bloom(1.5f);
    }

    /** Crust shards flipping away from the newly opened meander fissure. */
    private void crust(Canvas c, float s, float open) {
        // All four random draws for a shard happen before the open check, so each shard keeps the
        // same values as open grows; seed + 1 keeps this stream apart from the dust.
        Random r = new Random(seed + 1);
        float hit = impact - arrive;
        float u = unit();
        for (int i = 0; i < 70; i++) {
            float uu = r.nextFloat() * 2 - 1, sideSign = r.nextBoolean() ? 1f : -1f;
            float size = u * (0.022f + 0.02f * r.nextFloat());
            float spin = r.nextFloat() * 3f, out = r.nextFloat();
            if (Math.abs(uu) > open) continue;
            // Lift starts 3 s later per unit of |uu|; at uu = 0.5 it runs from hit + 2.0 to hit +
            // 2.8.
            float lift = easeOut(ramp(s, hit + 0.5f + Math.abs(uu) * 3f, hit + 1.3f + Math.abs(uu) * 3f));
            if (lift <= 0) continue;
            Vector3f on = riftPoint(uu, 0);
            Vector3f normal = new Vector3f(on).normalize();
            Vector3f dir = riftDir(uu);
            Vector3f across = new Vector3f(normal).cross(dir).normalize().mul(sideSign);
            // Shards sit 0.12 size below the surface at lift 0 and rise to 0.06 size above at lift
            // 1.
            Vector3f p = new Vector3f(on)
                    .add(new Vector3f(across).mul(u * 0.03f + size * (1.2f + 2.5f * out)))
                    .add(new Vector3f(normal).mul(size * (0.18f * lift - 0.12f)));
            // Turns the slab's y axis to the local normal, then tips it about the rift direction
            // by up to 0.5 rad, opposite per side and less for shards thrown further out.
            Quaternionf rot = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), normal)
                    .rotateAxis(-0.5f * lift * sideSign * (1 - 0.6f * out), dir.x, dir.y, dir.z);
            Matrix4f mat = new Matrix4f().translate(p).rotate(rot).rotateY(spin)
                    .scale(size, size * 0.55f, size);
            Cosmos.model("rock_slab", mat, new Vector3f(SUN), 0xFFF0D8, 1.4f, 1f);
        }
    }

    @Override
    protected void hud(float s) {
        // Caption windows are in seconds; the last is tied to impact so it tracks the break.
        caption(s, 0.8f, 2.1f, "film.doomsday.magnetar_quake.tune", CYAN);
        caption(s, 2.1f, 3.4f, "film.doomsday.magnetar_quake.starquake", 0xFFFFFF);
        caption(s, 3.4f, source, "film.doomsday.magnetar_quake.resonate", CYAN);
        caption(s, impact + 0.5f, impact + 3.6f, "film.doomsday.magnetar_quake.split", LAVA);
    }
}
