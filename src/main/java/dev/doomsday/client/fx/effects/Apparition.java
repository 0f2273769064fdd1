/*
 * Draws the sky body tied to each weapon during a strike, as a set of static helpers. dir turns
 * Sky's per-weapon, per-seed direction into a float vector, distance picks how far out to place
 * the body from the renderer's far plane, and draw puts it there. draw scales every size by that
 * distance and dims the canvas by alpha for the length of the call. Each weapon case grows or
 * lights its extra sprites, lines and rings from a clamped charge, and animates them from age
 * divided by 20.
 */
package dev.doomsday.client.fx.effects;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.film.ScarArt;
import dev.doomsday.client.render.Bodies;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.core.MergerSim;
import dev.doomsday.core.Sky;
import dev.doomsday.core.Weapon;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Apparition {

    private Apparition() {}

    /**
     * Narrows Sky's double components to floats; the result is a new vector, so callers may change
     * it in place.
     */
    public static Vector3f dir(Weapon weapon, long seed) {
        double[] d = Sky.dir(weapon, seed);
        return new Vector3f((float) d[0], (float) d[1], (float) d[2]);
    }

    public static float distance() {
        // Seventy percent of the far plane, clamped to 300..1100: a far plane of 800 gives 560,
        // and one of 2000 gives 1100.
        return Mth.clamp(Minecraft.getInstance().gameRenderer.getDepthFar() * 0.7f, 300f, 1100f);
    }

    public static void draw(Canvas c, Weapon weapon, long seed, float age, float charge, float alpha) {
        // Overload that always draws the rings.
        draw(c, weapon, seed, age, charge, alpha, true);
    }

    /** Tilt of the ringed planet's face. */
    public static Quaternionf saturnFace() {
        // The 0.42 radian tilt about X is the same tilt that draw passes to Cosmos.saturn.
        return new Quaternionf().rotateX(0.42f).rotateZ(0.12f);
    }

    public static void draw(Canvas c, Weapon weapon, long seed, float age, float charge, float alpha, boolean renderRings) {
        // Returns before c.fade is touched, so a near-invisible call leaves nothing to restore.
        if (alpha <= 0.01f) return;
        float d = distance();
        Vector3f dir = dir(weapon, seed);
        Vector3f pos = new Vector3f(dir).mul(d);
        // The body sits at distance d and every size below is multiplied by k = d/1000, so its
        // apparent size stays the same for any far plane; at d = 560, k = 0.56.
        float k = d / 1000f;
        // Time base for every spin, drift and twinkle below.
        float s = age / 20f;
        charge = Mth.clamp(charge, 0f, 1f);
        float was = c.fade;
        // The canvas fade is multiplied by alpha for this call and set back at the end, so
        // everything drawn here takes the dimming.
        c.fade = was * Mth.clamp(alpha, 0f, 1f);
        // Light direction: back along dir, bent by a fixed offset, so lit bodies show the same
        // shaded side wherever they sit.
        Vector3f fromSun = new Vector3f(dir).negate().add(0.35f, 0.8f, 0.2f).normalize();
        // Copies of the canvas basis, so in-place JOML maths here cannot change c.right or c.up.
        Vector3f right = new Vector3f(c.right);
        Vector3f up = new Vector3f(c.up);

        switch (weapon) {
            case SOLAR_LANCE -> {
                float r = (55f + 45f * charge) * k;
                Cosmos.sun(c, pos, r, s, 1f + 2.5f * charge);
                // an elliptical ring that lights up flare by flare as the charge builds
                int n = 20;
                Vector3f prev = null;
                // 65 points give 64 segments, and point 64 falls on point 0, which closes the
                // loop.
                for (int i = 0; i <= 64; i++) {
                    float a = i * Mth.TWO_PI / 64f + s * 0.05f;
                    Vector3f p = ellipse(pos, right, up, r * 1.9f, 0.32f, a);
                    if (prev != null) c.line(prev, p, 0xFFD27A, 0.25f + 0.3f * charge, 1.2f);
                    prev = p;
                }
                for (int i = 0; i < n; i++) {
                    float a = i * Mth.TWO_PI / n + s * 0.05f;
                    // Flares light in index order with on = charge*24 - i: at charge 0.5, flares 0
                    // to 11 are full and 12 onward are dark, and all 20 are full by charge 20/24,
                    // about 0.83.
                    float on = Mth.clamp(charge * (n + 4) - i, 0f, 1f);
                    c.sprite(Tex.FLARE, ellipse(pos, right, up, r * 1.9f, 0.32f, a), r * (0.12f + 0.3f * on), s + i, 0xFFF4D0, 0.35f + 0.65f * on);
                }
            }
            case BETELGEUSE_NOVA -> {
                float r = 85f * k;
                Cosmos.betelgeuse(c, pos, r, s, charge * 0.75f);
                // the nova flare grows over the last quarter of the charge
                float nova = Mth.clamp((charge - 0.75f) * 4f, 0f, 1f);
                // Size grows with nova squared: at charge 0.875, nova is 0.5 and the flare is
                // 1.25r across.
                c.sprite(Tex.FLARE, pos, r * (0.5f + 3f * nova * nova), s * 0.3f, 0xFFFFFF, nova);
                c.sprite(Tex.GLOW, pos, r * 9f, 0f, 0xFF4A20, 0.25f + 0.3f * charge);
            }
            // The hole widens by up to 35% at full charge.
            case SAGITTARIUS_MAW -> Cosmos.blackHole(c, pos, 13f * k * (1f + 0.35f * charge), s, 1f);
            // Strength rises with charge squared, so it stays faint until late: a charge of 0.5
            // gives 0.2.
            case MAGNETAR_QUAKE -> Cosmos.magnetar(c, pos, 9f * k, s, 0.8f * charge * charge);
            case LUNAR_TIDE -> {
                float r = (34f + 46f * charge) * k;
                // Turns the model's +Z axis to point back along dir, toward the origin that pos is
                // measured from, so the same face shows wherever the moon sits.
                Quaternionf face = new Quaternionf().rotationTo(new Vector3f(0, 0, 1), new Vector3f(dir).negate());
                Bodies.planet(c, Bodies.Planet.MOON, pos, r, face, 0.5f, fromSun, 1f, 96);
                c.sprite(Tex.GLOW, pos, r * 3.4f, 0f, 0x9FC8FF, 0.12f + 0.45f * charge);
                c.sprite(Tex.CORONA, pos, r * (2.4f + 0.6f * charge), s * 0.2f, 0xC8D8FF, 0.5f * charge);
                // expanding rings that fade as they widen
                for (int i = 0; i < 4; i++) {
                    // Each ring's phase q runs from 0 to 1 and wraps, and the i/4 term staggers
                    // the four rings a quarter cycle apart, each one cycling every 2.5 units of s;
                    // at q = 0.75 a ring has radius 2.3r and a quarter of its peak alpha.
                    float q = (s * 0.4f + i / 4f) % 1f;
                    c.circle(pos, r * (1.1f + 1.6f * q), right, up, 72, 0xC8D8FF, 0.6f * charge * (1f - q), 1.6f);
                }
            }
            case PLUTO_WINTER -> {
                float r = 24f * k;
                // Charon sits to the right of Pluto and a little above it, at an offset scaled by
                // k.
                Vector3f charon = new Vector3f(pos).add(new Vector3f(right).mul(58f * k)).add(new Vector3f(up).mul(14f * k));
                Cosmos.pluto(c, pos, r, charon, 12f * k, fromSun, s);
                c.sprite(Tex.GLOW, pos, r * 5f, 0f, 0x9FE8FF, 0.2f + 0.4f * charge);
                // a cold flare on the viewer's side of the surface
                c.sprite(Tex.FLARE, new Vector3f(pos).sub(new Vector3f(dir).mul(r)), r * (0.4f + 1.6f * charge), s, 0xE8F8FF, charge);
            }
            case TABBY_SWARM -> {
                float r = 22f * k;
                // a ring of swarm specks that twinkle brighter with the charge
                Cosmos.tabby(c, pos, r, s, 0.5f + 0.35f * Mth.sin(s * 0.8f));
                // A fixed seed rebuilds the same 90 specks every frame, so the swarm keeps its
                // layout and moves only by the s term.
                Random rnd = new Random(17L);
                for (int i = 0; i < 90; i++) {
                    float a = rnd.nextFloat() * Mth.TWO_PI + s * 0.04f;
                    float rr = r * (1.8f + 0.9f * rnd.nextFloat());
                    float tw = Mth.sin(s * (1.5f + rnd.nextFloat() * 2f) + i);
                    Vector3f p = ellipse(pos, right, up, rr, 0.28f, a);
                    c.sprite(Tex.GLOW, p, r * 0.08f, 0f, 0x6A7480, 0.6f);
                    // Only the top of the sine flares: a tw of 0.75 maps to 0.5 before the charge
                    // factor.
                    if (tw > 0.5f) c.sprite(Tex.FLARE, p, r * 0.25f, s, 0xBFFFFF, (tw - 0.5f) * 2f * (0.4f + 0.6f * charge));
                }
            }
            case APOPHIS_IMPACT -> {
                float r = (5f + 30f * charge * charge) * k;
                // a hot rock, growing with the charge
                c.sprite(Tex.GLOW, pos, r * 4f, 0f, 0xFF8A3D, 0.5f + 0.4f * charge);
                c.sprite(Tex.FLARE, pos, r * 3f, s * 0.2f, 0xFFE0C0, 0.7f + 0.3f * charge);
            }
            case IO_ERUPTION -> {
                // Jupiter sits 22% farther out than Io and shifted left, so Io at pos is nearer
                // than it.
                Vector3f jupiter = new Vector3f(dir).mul(d * 1.22f).add(new Vector3f(right).mul(-90f * k));
                Cosmos.jupiter(c, jupiter, 150f * k, pos, 15f * k, fromSun, s, charge);
                // a flare on Io's near side, growing with the charge
                c.sprite(Tex.FLARE, new Vector3f(pos).sub(new Vector3f(dir).mul(15f * k)), (6f + 40f * charge * charge) * k, s, 0xFFE0A0, charge);
            }
            case SIRIUS_RAILGUN -> {
                // Sirius B is offset right of and slightly above Sirius A, which sits at pos.
                Vector3f b = new Vector3f(pos).add(new Vector3f(right).mul(46f * k)).add(new Vector3f(up).mul(10f * k));
                Cosmos.sirius(c, pos, 16f * k, b, 2.5f * k, s);
                // a muzzle flare between the pair, with a bolt leaving Sirius B
                Vector3f muzzle = new Vector3f(pos).lerp(b, 0.62f).add(new Vector3f(up).mul(-8f * k));
                c.sprite(Tex.FLARE, muzzle, (3f + 26f * charge * charge) * k, s, 0xE0F0FF, 0.3f + 0.7f * charge);
                c.line(new Vector3f(b), muzzle, 0xE8F0FF, 0.4f * charge, 1.4f);
            }
            case PLEIADES_FALL -> {
                float span = 150f * k;
                Cosmos.pleiades(c, pos, span, s, ScarArt.PLEIADES);
                // the stars light one after another as the charge builds
                for (int i = 0; i < ScarArt.PLEIADES.length; i++) {
                    float[] st = ScarArt.PLEIADES[i];
                    // Each pattern entry's x and y are scaled by span in the sky plane, then
                    // pulled 20k back along dir, in front of the cluster.
                    Vector3f p = new Vector3f(right).mul(st[0] * span).add(new Vector3f(up).mul(st[1] * span)).add(pos).add(new Vector3f(dir).mul(-20f * k));
                    // Nine units of charge per star: at charge 0.5, star 4 is half lit and every
                    // later star is dark.
                    float on = Mth.clamp(charge * 9f - i, 0f, 1f);
                    c.sprite(Tex.FLARE, p, span * (0.03f + 0.06f * on), s + i, 0xC8DCFF, 0.3f + 0.7f * on);
                }
            }
            case JOVIAN_STORM -> Cosmos.jovian(c, pos, (110f + 30f * charge) * k, fromSun, s, charge);
            case SATURN_RINGFALL -> {
                float r = 58f * k;
                Cosmos.saturn(c, pos, r, fromSun, s, 0.42f, renderRings);
                // glowing wakes circling along the ring
                if (renderRings) {
                    // Six wakes evenly spaced on an ellipse 2.35r wide and 0.85r tall, drawn only
                    // with the rings.
                    for (int i = 0; i < 6; i++) {
                        float a = i * Mth.TWO_PI / 6f + s * 0.05f;
                        Vector3f wake = new Vector3f(pos).add(new Vector3f(right).mul(Mth.cos(a) * r * 2.35f)).add(new Vector3f(up).mul(Mth.sin(a) * r * 0.85f));
                        c.sprite(Tex.GLOW, wake, r * (0.08f + 0.3f * charge), 0f, 0xE6D49A, 0.3f + 0.6f * charge);
                        c.sprite(Tex.FLARE, wake, r * (0.05f + 0.35f * charge * charge), s + i, 0xFFFFFF, charge);
                    }
                }
            }
            case HALLEY_COMET -> {
                float r = (2.2f + 3f * charge) * k;
                // The tail direction is not normalised: dir leaned to the right and upward.
                Vector3f tail = new Vector3f(dir).add(new Vector3f(right).mul(0.35f)).add(0f, 0.5f, 0f);
                Cosmos.comet(c, pos, r, tail, fromSun, s, 0.6f + 0.4f * charge);
            }
            case WR104_BURST -> Cosmos.wr104(c, pos, 13f * k, s, charge);
            case MILKOMEDA_MERGER -> {
                // the two galaxies placed from the merger sim's geometry, each tilted by its inclination
                double[] g = MergerSim.geometry((int) seed);
                // One sim unit in world units: 3.5% of the distance.
                float u = d * 0.035f;
                float ca = (float) Math.cos(g[4]), sa = (float) Math.sin(g[4]);
                for (int gal = 0; gal < 2; gal++) {
                    float off = (float) MergerSim.START[gal] * u;
                    Vector3f at = new Vector3f(pos).add(new Vector3f(right).mul(off * ca)).add(new Vector3f(up).mul(off * sa));
                    // rotate slowly in the sky plane
                    float spin = s * 0.05f + gal * 1.3f;
                    // eu and ev are right and up turned by spin, and stay perpendicular when right
                    // and up are; the second galaxy's spin is offset by 1.3 radians.
                    Vector3f eu = new Vector3f(right).mul(Mth.cos(spin)).add(new Vector3f(up).mul(Mth.sin(spin)));
                    Vector3f ev = new Vector3f(up).mul(Mth.cos(spin)).sub(new Vector3f(right).mul(Mth.sin(spin)));
                    float half = 1.75f * u * (0.85f + 0.3f * charge);
                    // Height is half times the cosine of the galaxy's tilt, so a tilt of pi/3
                    // draws it half as tall as it is wide.
                    c.plane2(gal == 0 ? Tex.MW_FACE : Tex.M31_FACE, at, eu, ev, half, half * (float) Math.cos(g[gal]), 0xFFFFFF, 0.8f + 0.2f * charge);
                    c.sprite(Tex.GLOW, at, u * (0.4f + 0.4f * charge), 0f, gal == 0 ? 0xFFE2B0 : 0xEEE6FF, 0.3f + 0.4f * charge);
                }
            }
            case ANDROMEDA_COLLISION -> {
                // the galaxy grows and brightens with the charge, with a flare near full charge
                Cosmos.skyGalaxy(c, dir, d, 4f + 2.5f * charge, 0.66f, 0f, Math.min(1f, 0.7f + 0.3f * charge));
                // Zero below charge 0.85, reaching full at about 0.99.
                float glow = Mth.clamp((charge - 0.85f) * 7f, 0f, 1f);
                c.sprite(Tex.FLARE, pos, 50f * k * glow, s, 0xF0E8FF, glow);
            }
            case KILONOVA_FORGE -> {
                Cosmos.merger(c, pos, 11f * k, s, charge);
                // Zero below charge 0.9, half at 0.95, full at 1.
                float glow = Mth.clamp((charge - 0.9f) * 10f, 0f, 1f);
                c.sprite(Tex.FLARE, pos, 60f * k * glow, s, 0xFFE8C0, glow);
            }
        }
        // Puts back the fade saved before the switch.
        c.fade = was;
    }

    private static Vector3f ellipse(Vector3f centre, Vector3f right, Vector3f up, float radius, float squash, float a) {
        // Point at angle a on an ellipse in the right/up plane; squash shrinks only the up axis,
        // so 0.32 gives a ring about a third as tall as it is wide.
        return new Vector3f(right).mul(Mth.cos(a) * radius).add(new Vector3f(up).mul(Mth.sin(a) * radius * squash)).add(centre);
    }
}
