/*
 * Renders a two-act strike film. In the source act, two stars orbit a fixed pole inside a rotating
 * spiral of glow sprites, and a collimator model tilts into line with the pole and then fires a
 * beam along it. In the impact act, a beam comes in along a fixed incoming direction and lights
 * bands, a smog cap, a glassing glow and a shock dome over the earth stage. The constructor fixes
 * the pole, its plane basis and the incoming direction, and schedules sound cues at film times.
 * The rest are overrides of the StrikeFilm camera, scene, shake and HUD hooks. align() drives both
 * the collimator tilt and the inclination readout, and lightCurve() drives both the impact
 * brightness and the plotted HUD curve.
 */
package dev.doomsday.client.film.reel;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.film.Film3D;
import dev.doomsday.client.film.Overlay;
import dev.doomsday.client.film.StrikeFilm;
import dev.doomsday.client.fx.Screen2D;
import dev.doomsday.client.render.Bodies;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.core.Sky;
import dev.doomsday.core.Weapon;
import dev.doomsday.network.FilmPacket;

import java.util.Locale;
import java.util.Random;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PinwheelFilm extends StrikeFilm {

    private static final int WHITE = 0xE8E2FF;
    private static final int VIOLET = 0xA898FF;
    private static final int DUST = 0xFFC890;
    private static final int SMOG = 0x7A5A3A;

    private final Vector3f pole = new Vector3f(0.12f, 0.2f, 1f).normalize();
    /**
     * Derived once from pole by Canvas.basis; star() and pinwheel() use its two vectors as the
     * in-plane axes, and sourceCam offsets the eye along them.
     */
    private final Vector3f[] plane = Canvas.basis(pole);
    private final Vector3f in;
    private final Quaternionf facing;

    public PinwheelFilm(FilmPacket p) {
        super(p, 4.8f, 1f, 7.2f, 0.9f);
        double az = Sky.azimuth(seed);
        float el = Sky.elevation(Weapon.WR104_BURST);
        in = new Vector3f((float) (Math.cos(el) * Math.cos(az)),
                (float) (-Math.cos(el) * Math.sin(az)), (float) Math.sin(el));
        // Rotates +Z onto in, so the bands and cap that impactScene draws around +Z end up centred
        // on the incoming direction.
        facing = new Quaternionf().rotationTo(new Vector3f(0, 0, 1), in);

        // The first cues sit at fixed seconds of the source act; the later ones are placed
        // relative to the source and impact times held by the base class, so they follow any
        // change to those durations.
        cue(0.3f, SoundEvents.BEACON_AMBIENT, 0.5f, 1f);
        cue(1.6f, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.6f, 1f);
        cue(2.6f, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.8f, 1f);
        cue(3.6f, SoundEvents.WARDEN_HEARTBEAT, 0.6f, 1f);
        cue(4.1f, SoundEvents.WARDEN_HEARTBEAT, 0.5f, 1f);
        cue(source - 0.1f, SoundEvents.END_PORTAL_SPAWN, 1.2f, 1f);
        cue(impact, SoundEvents.BEACON_DEACTIVATE, 0.5f, 1f);
        cue(impact + 0.05f, SoundEvents.END_PORTAL_SPAWN, 0.6f, 0.7f);
        cue(impact + 1.6f, SoundEvents.AMBIENT_BASALT_DELTAS_MOOD.value(), 0.6f, 1f);
    }

    // Collimator alignment progress, easing from 0 to 1 between 1.4 s and 3.6 s.
    private float align(float s) {
        return smooth(ramp(s, 1.4f, 3.6f));
    }

    /** Primary starts on +plane[0], secondary on -plane[0]; both orbit about the pole. */
    private Vector3f star(float s, int which) {
        // Both stars turn at 0.6 rad/s, the same rate as the spiral's turn in pinwheel(), so the
        // stars and the envelope rotate together; the pi offset keeps the secondary diametrically
        // opposite.
        float a = s * 0.6f + (which == 0 ? 0f : (float) Math.PI);
        float r = which == 0 ? 13f : 19f;
        return new Vector3f(plane[0]).mul(Mth.cos(a) * r).add(new Vector3f(plane[1]).mul(Mth.sin(a) * r));
    }

    @Override
    protected Film3D.Cam sourceCam(float s) {
        // There are three camera phases: a wide shot down the pole that closes from 1500 to 900
        // units over 1.8 s, a flank shot on the primary until 3.6 s, and a rise away from it until
        // source. The last phase divides by source - 3.6, so it assumes source exceeds 3.6.
        if (s < 1.8f) {
            float k = smooth(s / 1.8f);
            Vector3f eye = new Vector3f(pole).mul(Mth.lerp(k, 1500f, 900f))
                    .add(new Vector3f(plane[0]).mul(Mth.lerp(k, 200f, 300f)));
            return new Film3D.Cam(eye, ORIGIN, plane[1], 46f);
        }
        Vector3f wr = star(s, 0);
        if (s < 3.6f) {
            float k = smooth((s - 1.8f) / 1.8f);
            Vector3f eye = new Vector3f(wr).add(new Vector3f(plane[0]).mul(70f - 10f * k))
                    .add(new Vector3f(plane[1]).mul(-40f + 10f * k))
                    .add(new Vector3f(pole).mul(18f + 12f * k));
            return new Film3D.Cam(eye, new Vector3f(wr).add(new Vector3f(pole).mul(18f + 8f * k)), pole, 54f);
        }
        float k = smooth((s - 3.6f) / (source - 3.6f));
        Vector3f eye = new Vector3f(wr).add(new Vector3f(plane[0]).mul(56f + 20f * k)).add(new Vector3f(pole).mul(70f + 40f * k));
        return new Film3D.Cam(eye, new Vector3f(wr).add(new Vector3f(pole).mul(30f + 30f * k)), pole, 58f);
    }

    @Override
    protected void sourceScene(Canvas c, float s) {
        Cosmos.sky(c, s, 1f);
        float align = align(s);
        // Climbs from 0 to 1 over the 0.2 s that ends 0.4 s before source; the jet block below
        // draws only once this is above zero.
        float fire = ramp(s, source - 0.6f, source - 0.4f);

        Vector3f wr = star(s, 0);
        Vector3f ob = star(s, 1);

        // Spiral envelope rotating about the pole; fainter and redder outward.
        pinwheel(c, s, fire);

        // WR 104, pulsing and whitening as the collapse nears.
        float beat = ramp(s, 3.4f, source - 0.6f) * (0.5f + 0.5f * Mth.sin(s * 14f));
        Bodies.star(c, Tex.SUN, wr, 6f * (1f - 0.15f * beat), s * 0.02f,
                Canvas.mix(0xD8E0FF, 0xFFFFFF, beat), 1f, 48, 1.8f + 2f * beat, 0.4f);
        Bodies.star(c, Tex.STAR_F, ob, 9f, s * 0.01f, 0xBFD0FF, 1f, 48, 1.2f, 0.4f);

        // Dust arc bowed between the two stars.
        Vector3f mid = new Vector3f(wr).lerp(ob, 0.62f);
        Vector3f across = new Vector3f(ob).sub(wr).normalize();
        Vector3f bow = new Vector3f(across).cross(pole).normalize();
        Vector3f[] arc = new Vector3f[25];
        for (int i = 0; i < arc.length; i++) {
            // t runs from -1 to 1 over the 25 points. At i = 0 the point is mid - 22·bow -
            // 9·across, and at i = 12 it is mid itself, so the ends are pulled back toward the
            // primary into a bow.
            float t = (i - 12) / 12f;
            arc[i] = new Vector3f(mid).add(new Vector3f(bow).mul(t * 22f)).sub(new Vector3f(across).mul(t * t * 9f));
        }
        c.lightLine(arc, arc.length, 1.2f, DUST, 0.5f, false);

        // Collimator tilting into line with the pole, with glowing rings along its axis.
        Vector3f axis = new Vector3f(pole).add(new Vector3f(plane[0]).mul(0.21f * (1f - align))).normalize();
        Vector3f base = new Vector3f(axis).mul(9f).add(wr);
        Quaternionf rot = new Quaternionf().rotationTo(new Vector3f(0, 1, 0), axis);
        Cosmos.model("burst_collimator", base, rot, 0.5f, new Vector3f(ob).sub(wr).normalize(),
                0xE8F0FF, 1.3f, 1f + 3f * align);
        for (int k = 0; k < 7; k++) {
            // The seven rings sit every 4.5 units from the collimator base, out to 27 units. The
            // -k term in the sine phase makes the brightness pulse travel along the axis.
            Vector3f ring = new Vector3f(axis).mul(k * 4.5f).add(base);
            c.sprite(Tex.GLOW, ring, 6f + k * 1.3f, 0f, 0xE8E2FF, 0.15f * align * (0.6f + 0.4f * Mth.sin(s * 6f - k)));
        }

        if (fire > 0f) {
            // Jet fired along the pole.
            Vector3f end = new Vector3f(pole).mul(4000f).add(wr);
            c.beam(wr, end, 9f * fire, VIOLET, 0.6f);
            c.beam(wr, end, 3f * fire, 0xFFFFFF, 1f);
            c.sprite(Tex.FLARE, wr, 200f * fire, s, 0xFFFFFF, fire);
            c.sprite(Tex.GLOW, new Vector3f(pole).mul(32f).add(wr), 90f * fire, 0f, 0xE8E2FF, 0.8f * fire);
            Film3D.bloom(2.6f);
        }
    }

    private void pinwheel(Canvas c, float s, float lit) {
        float turn = s * 0.6f;
        // The fixed seed gives every frame the same particle layout, and only turn changes, so the
        // spiral rotates rigidly instead of flickering. Each particle draws exactly five floats,
        // so adding or reordering a draw reshuffles the whole pattern.
        Random r = new Random(104);
        for (int i = 0; i < 520; i++) {
            // k in [0, 1) places a particle along 3.4 turns of the arm from radius 30 to 590; the
            // same k shifts its colour toward rust and lowers its alpha outward.
            float k = r.nextFloat();
            float ang = turn + k * 6.2831853f * 3.4f + (r.nextFloat() - 0.5f) * 0.25f;
            float rr = 30f + 560f * k + (r.nextFloat() - 0.5f) * 18f * (0.4f + k);
            Vector3f p = new Vector3f(plane[0]).mul(Mth.cos(ang) * rr)
                    .add(new Vector3f(plane[1]).mul(Mth.sin(ang) * rr))
                    .add(new Vector3f(pole).mul((r.nextFloat() - 0.5f) * 10f * k));
            int col = Canvas.mix(0xFFE8C0, 0xA8482A, k);
            c.sprite(Tex.GLOW, p, 14f + 60f * k * r.nextFloat(), 0f,
                    Canvas.mix(col, 0xFFFFFF, lit * 0.6f), (0.55f - 0.35f * k) * (1f + 1.5f * lit));
        }
        c.sprite(Tex.GLOW, ORIGIN, 160f, 0f, 0xE0E0FF, 0.25f + 0.5f * lit);
    }

    @Override
    protected Film3D.Cam impactCam(float s) {
        // impact - arrive is the moment the strike lands in this act's clock; growth() and
        // impactScene() measure from the same point. The camera holds close for 0.6 s, then blends
        // over 2.6 s to a wide view between in and +Z.
        float hit = impact - arrive;
        if (s < hit + 0.6f) return impactCamera(s, 0.5f, 0.2f);
        float k = smooth(ramp(s, hit + 0.6f, hit + 3.2f));
        Film3D.Cam near = impactCamera(s, 0.5f, 0.2f);
        Vector3f wide = new Vector3f(in).add(new Vector3f(0, 0, 1)).normalize()
                .mul(Mth.lerp(ramp(s, hit + 3.2f, impactAct), 520f, 560f));
        return new Film3D.Cam(new Vector3f(near.eye()).lerp(wide, k),
                new Vector3f(near.target()).lerp(new Vector3f(ORIGIN), k), UP, Mth.lerp(k, near.fov(), 40f));
    }

    @Override
    protected float growth(float s) {
        // Growth eases from 0 to 1 over the 1.4 s after the strike lands.
        return easeOut(ramp(s, impact - arrive, impact - arrive + 1.4f));
    }

    @Override
    protected float shake(float s) {
        float d = since(s);
        // Starts at 0.9 and decays by e^(-2.4d); at d = 1 the shake is about 0.082.
        return d < 0f ? 0f : 0.9f * (float) Math.exp(-d * 2.4f);
    }

    @Override
    protected float flash() {
        return 1f;
    }

    /**
     * The curve rises quadratically to 1 at t = 0.25 and then decays with a 1.1 s time constant.
     * Five Gaussian pulses, each 0.09 s wide and damped by e^(-t/2.5), are added on top. At t =
     * 0.35 the base 0.913 plus the pulse 0.522 gives 1.435, which is clamped to 1.4.
     */
    private static float lightCurve(float t) {
        if (t < 0f) return 0f;
        float base = t < 0.25f ? t / 0.25f * (t / 0.25f) : (float) Math.exp(-(t - 0.25f) / 1.1f);
        float pulses = 0f;
        float[][] p = {{0.35f, 0.6f}, {0.8f, 0.45f}, {1.3f, 0.7f}, {2.1f, 0.35f}, {2.9f, 0.25f}};
        for (float[] q : p) {
            float x = (t - q[0]) / 0.09f;
            pulses += q[1] * (float) Math.exp(-x * x) * (float) Math.exp(-t / 2.5f);
        }
        return Mth.clamp(base + pulses, 0f, 1.4f);
    }

    @Override
    protected void impactScene(Canvas c, float s) {
        earthStage(c, s);
        float d = s - (impact - arrive);
        // Before the strike lands, only the earth stage is drawn.
        if (d < 0f) return;
        float u = unit();
        float lc = lightCurve(d);

        // Lit bands and smog cap, oriented along the incoming direction.
        c.pose.pushPose();
        c.pose.mulPose(facing);
        band(c, 0f, 90f, 1.2f, Canvas.mix(VIOLET, 0xFFFFFF, 0.4f), 0.55f * lc, 0.35f * lc);
        band(c, 0f, 90f, 3.5f, VIOLET, 0.25f * lc, 0.12f * lc);
        float smog = ramp(d, 1.0f, 5.5f);
        cap(c, 90f, 26f, 2.4f, SMOG, 0.42f * smog);
        c.pose.popPose();

        Vector3f from = new Vector3f(in).mul(2000f).add(target(0f));
        // Saturates at 1 once lc reaches about 0.714.
        float core = Math.min(1f, lc * 1.4f);
        c.beam(from, target(0f), u * 0.06f, VIOLET, 0.5f * core);
        c.beam(from, target(0f), u * 0.02f, 0xFFFFFF, 1f * core);
        c.sprite(Tex.FLARE, target(0.5f), u * (0.2f + 0.4f * core), s, 0xFFFFFF, core);

        // Rises from 0.2 s to 1 s, then fades to half strength between 3 s and 7 s.
        float glass = ramp(d, 0.2f, 1f) * (1f - 0.5f * ramp(d, 3f, 7f));
        c.sprite(Tex.GLOW, target(0.4f), u * 0.2f, 0f, 0xFFE8D0, 0.8f * glass);
        cap(c, scarDegrees() * 0.11f, scarDegrees() * 0.04f, 0.3f, 0xFFF4E8, 0.6f * glass);
        shockDome(c, d - 0.1f, scarDegrees() * 0.5f, 0xC8C0FF, 1.6f, 0.6f);
        Film3D.bloom(1.4f + 2.2f * lc);
    }

    @Override
    protected void hud(float s) {
        caption(s, 0.5f, 1.8f, "film.doomsday.wr104_burst.pinwheel", DUST);
        caption(s, 1.8f, 3.6f, "film.doomsday.wr104_burst.axis", WHITE);
        caption(s, 3.6f, source, "film.doomsday.wr104_burst.collapse", 0xFFFFFF);
        caption(s, impact + 0.3f, impact + 2.6f, "film.doomsday.wr104_burst.hemisphere", VIOLET);
        caption(s, impact + 2.6f, length - 0.4f, "film.doomsday.wr104_burst.ozone", 0xC8A070);

        // Inclination readout counting down to zero, then a blinking lock notice.
        float a = window(s, 1.6f, source - 0.2f, 0.3f, 0.3f);
        if (a > 0f) {
            // The readout goes from 12 degrees at 1.4 s down to 0 at 3.6 s, following align().
            float deg = 12f * (1f - align(s));
            String text = I18n.get("film.doomsday.wr104_burst.inclination")
                    + String.format(Locale.ROOT, "  %4.1f", deg) + "\u00b0";
            Overlay.textRight(text, Screen2D.width() - 10f, Screen2D.height() * 0.5f,
                    0.85f, deg < 0.5f ? WHITE : 0xC0C0C0, a);
            // (int)(s·4) % 2 toggles every 0.25 s, so the notice blinks at 2 Hz once the angle
            // falls below 0.5 degrees.
            if (deg < 0.5f && (int) (s * 4f) % 2 == 0) {
                Overlay.textRight(I18n.get("film.doomsday.lock"), Screen2D.width() - 10f,
                        Screen2D.height() * 0.5f + 12f, 0.7f, WHITE, a);
            }
        }

        float b = window(s, impact - 0.1f, length - 0.4f, 0.2f, 0.4f);
        if (b > 0f) curve(s, b);
    }

    private void curve(float s, float a) {
        float w = Screen2D.width(), h = Screen2D.height();
        // The panel is 176 px wide and 56 px tall, with its baseline at 62% of screen height. The
        // 40 px scale times the 1.4 clamp of lightCurve reaches exactly the top.
        float x0 = w - 200f, x1 = w - 24f, y0 = h * 0.62f, top = y0 - 56f;
        float span = 6f, d = since(s);
        Overlay.text(I18n.get("film.doomsday.wr104_burst.curve"), x0, top - 12f, 0.6f, 0xA0A0A0, a, false);
        Overlay.line(x0, y0, x1, y0, 0.8f, 0x909090, a);
        Overlay.line(x0, y0, x0, top, 0.8f, 0x909090, a);
        // Seven ticks divide the 6 s span into one-second intervals.
        for (int i = 0; i <= 6; i++) {
            float x = x0 + (x1 - x0) * i / 6f;
            Overlay.line(x, y0, x, y0 + 3f, 0.8f, 0x909090, a);
        }
        float px = x0, py = y0;
        // The plot is revealed progressively in 120 segments across the span; for example, 3 s in,
        // 60 segments are drawn.
        int n = (int) (Mth.clamp(d / span, 0f, 1f) * 120f);
        for (int i = 1; i <= n; i++) {
            float t = span * i / 120f;
            float x = x0 + (x1 - x0) * i / 120f;
            float y = y0 - 40f * lightCurve(t);
            Overlay.line(px, py, x, y, 1.2f, 0xE8E2FF, a);
            px = x;
            py = y;
        }
        // The column falls from 300 to 140 DU, eased between 0.8 s and 5.5 s, and the text changes
        // colour once it drops below 200.
        float ozone = 300f - 160f * easeOut(ramp(d, 0.8f, 5.5f));
        Overlay.textRight(I18n.get("film.doomsday.wr104_burst.column") + String.format(Locale.ROOT, "  %3.0f DU", ozone),
                x1, y0 + 10f, 0.75f, ozone < 200f ? 0xD8A060 : 0xFFFFFF, a);
    }
}
