/*
 * Plays one strike on a timeline measured from impact(). Before impact, render shows the charging
 * apparition over a beam and two ground rings. At impact, tick fires one impact frame, and render
 * switches to the flash, the widening front and the hot core. After that, five swaying bands fade
 * out by 600 past impact, which is also where life ends. tint gives a screen colour on the same
 * timeline.
 */
package dev.doomsday.client.fx.effects;

import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.fx.WorldFx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FxPacket;

import java.util.Random;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Betelgeuse burst: a flash and blast front, a hot core ring, and glowing bands that linger after. */
public class BurstFx extends StrikeFx {

    /**
     * Both radii scale with the inherited scale; reach bounds the blast front, the outer ring and
     * where the bands are placed.
     */
    private final float core = 90f * scale;
    private final float reach = 820f * scale;

    public BurstFx(FxPacket p) { super(p); }

    /**
     * The front moves 30 per unit of age and stops at reach; at scale 1 it arrives after about 27.
     */
    @Override protected float blastFront(float s) { return Math.min(reach, s * 30f); }
    @Override public int life() { return impact() + 600; }

    private static final int WHITE = 0xF4F0FF;
    private static final int VIOLET = 0xC8B8FF;

    /**
     * Returns null before impact; after it, the colour moves from white during the flash toward a
     * brown of 0.55, 0.42, 0.3, and alpha is the larger of the flash and 65% of the brownout.
     */
    @Override
    public float[] tint(float age) {
        // a white flash at impact, fading into a long brown tint
        float s = age - impact();
        if (s < 0) return null;
        float flash = 1f - ramp(s, 0, 16);                  // the first flash, gone within a second
        float brown = ramp(s, 10, 60) * (1f - ramp(s, 420, 600)); // which leaves the brownout
        return new float[]{Mth.lerp(flash, 0.55f, 1f), Mth.lerp(flash, 0.42f, 1f), Mth.lerp(flash, 0.3f, 1f), Math.max(flash, 0.65f * brown)};
    }

    @Override
    public void tick(int age) {
        int s = age - impact();
        // Compared as an int, so the impact frame fires on the one tick where age equals impact().
        if (s == 0) ImpactFrames.hit(target, 1.0f, 0xF4F0FF, reach);
    }

    @Override protected int nightHold() { return 160; }

    @Override
    public void render(Canvas c, float age, float partial) {
        float s = age - impact();
        // the star hangs in the sky while charging and recedes after impact
        apparition(c, age, ramp(age, 0, impact()), 1f - ramp(s, 80, 240));
        Vector3f g = rel(target);
        if (s < 0) {
            // charging: a beam and rings brightening toward impact
            float k = age / impact();
            skyBeam(c, target, 0.0, 0.2f + 0.6f * k, VIOLET, 0.3f + 0.5f * k);
            groundRing(c, target, core, 128, WHITE, 0.4f + 0.5f * k, 2.4f, 0.6f, 0, 0);
            groundRing(c, target, reach, 256, VIOLET, 0.25f * k, 1.6f, 0.6f, 0.5f, age * 0.05f);
            WorldFx.bloom(1.3f + k);
            return;
        }

        // impact flash
        float flash = 1f - ramp(s, 0, 20);
        if (flash > 0) {
            skyBeam(c, target, 0.0, core * 0.5f * flash + 2, WHITE, flash);
            c.sprite(Tex.FLARE, new Vector3f(g).add(0, 6, 0), 450f * scale * flash, 0, 0xFFFFFF, flash);
            c.sprite(Tex.GLOW, g, reach * 1.2f, 0, WHITE, 0.6f * flash);
        }
        // Same curve as blastFront; the front is drawn only while it is short of reach, and it
        // fades over its last 15%.
        float f = Math.min(reach, s * 30f);
        if (f < reach) front(c, f, WHITE, 1f - ramp(f, reach * 0.85f, reach), 4);

        float hot = 1f - ramp(s, 10, 220);
        groundRing(c, target, core, 160, WHITE, 0.8f * hot, 6f, 0.6f, 0, 0);
        c.sprite(Tex.GLOW, new Vector3f(g).add(0, 2, 0), core * 1.8f, 0, WHITE, 0.3f * hot);

        // vertical glowing sheets around the site, swaying as they fade in and out
        float glow = ramp(s, 20, 90) * (1f - ramp(s, 380, 600));
        if (glow > 0) {
            // Seeded per strike and rebuilt every frame, so the five bands keep their placement
            // and only the sine terms move them.
            Random r = new Random(seed + 4);
            for (int band = 0; band < 5; band++) {
                float a0 = r.nextFloat() * Mth.TWO_PI;
                float rr = reach * (0.25f + 0.6f * r.nextFloat());
                float span = 0.5f + 0.6f * r.nextFloat();
                int n = 40;
                Vector3f[] base = new Vector3f[n], top = new Vector3f[n];
                for (int i = 0; i < n; i++) {
                    // i/(n-1) spreads the 40 points over exactly span radians, from a0 to a0 +
                    // span, plus a small sway.
                    float a = a0 + span * i / (n - 1) + Mth.sin(age * 0.01f + i * 0.3f + band) * 0.03f;
                    double x = target.x + Mth.cos(a) * rr, z = target.z + Mth.sin(a) * rr;
                    float h = (150f + 25f * Mth.sin(i * 0.15f + age * 0.01f + band)) * scale;
                    base[i] = rel(x, target.y + h, z);
                    top[i] = rel(x, target.y + h + 120f * scale, z);
                }
                int rgb = band % 2 == 0 ? 0x9AF0C8 : VIOLET;
                c.ribbon(base, n, 2.5f * scale, rgb, 0.18f * glow, false);
                // Vertical strokes from every second base point, 20 per band, each reaching the
                // top point 120 above it.
                for (int i = 0; i < n; i += 2) c.line(base[i], top[i], rgb, 0.1f * glow, 4);
            }
        }
        WorldFx.bloom(1.3f + 2f * flash);
    }
}
