/*
 * Draws and ticks a client-side strike effect keyed to the time since impact, s = age - impact().
 * tick fires a single set of impact frames and a glitter burst at s == 0, then rumbles the camera
 * for a while. render takes an early-return branch before impact (warning rings and the descending
 * mass), and afterwards draws the flash, dome, fire rain, molten pool and spreading front. rain()
 * gives the front radius to render and, through blastFront, to the base class.
 */
package dev.doomsday.client.fx.effects;

import dev.doomsday.client.fx.Glitter;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.fx.Shake;
import dev.doomsday.client.fx.WorldFx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FxPacket;

import java.util.Random;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Kilonova strike: a heavy mass descends, hits with a flash, and a gold front of falling fire spreads out from the crater. */
public class KilonovaFx extends StrikeFx {
    private static final int GOLD = 0xFFC060, RED = 0xFF6A3A, WHITE = 0xFFF4E0;
    private final float crater = 110 * scale;
    private final float reach = 700 * scale;

    public KilonovaFx(FxPacket p) {
        super(p);
    }

    @Override
    protected float blastFront(float s) {
        return rain(s);
    }

    @Override
    public int life() {
        return impact() + 560;
    }

    @Override
    public float[] tint(float age) {
        float s = age - impact();
        // The alpha is the product of a ramp starting at impact and one minus a later ramp from
        // 360 to 560 ticks after impact, so the tint fades before life() ends.
        float k = ramp(s, 0, 20) * (1 - ramp(s, 360, 560));
        return new float[] { 0.8f, 0.42f, 0.24f, 0.6f * k };
    }

    private float rain(float s) {
        // Negative s is clamped, so the front stays at the crater radius before impact. With scale
        // 1 it grows 6 per tick from 110 (410 at s = 50) and caps at 700 from about s = 99.
        return Math.min(reach, crater + Math.max(0, s) * 6);
    }

    @Override
    public void tick(int age) {
        int s = age - impact();
        if (s == 0) {
            ImpactFrames.hit(target, 0.95f, GOLD, reach);
            Glitter.burst(target.add(0, 4, 0), 300, 2.6f, 1.0f, 70, WHITE, GOLD, RED);
        }
        // Runs on even ticks from 2 to 298 after impact, which makes 149 small rumbles.
        if (s > 0 && s < 300 && s % 2 == 0) {
            Shake.rumble(0.01f);
        }
    }

    @Override
    protected int nightHold() {
        return 280;
    }

    @Override
    public void render(Canvas c, float age, float partial) {
        float s = age - impact();
        apparition(c, age, ramp(age, 0, impact()), 1 - ramp(s, 40, 160));
        Vector3f g = rel(target);
        if (s < 0) {
            // Before impact: warning rings, ground glow and the incoming mass
            float k = age / impact();
            float t = 0;
            for (int i = 0; i < 24; i++) { // rings emitted at shrinking intervals, expanding outward
                // The first gap is 18 ticks, and it shrinks linearly to 2.7 once t reaches
                // impact(), so rings arrive faster as impact nears.
                float gap = 18 * (1 - 0.85f * Math.min(1, t / impact()));
                float since = age - t;
                t += gap;
                // since is read before t advances, so a negative value means this ring is not yet
                // emitted, and no later ring can be either.
                if (since < 0) {
                    break;
                }
                float rr = since * 22;
                // Each ring expands 22 per tick, and its alpha falls linearly to zero at 1.05 ×
                // reach, where it stops being drawn.
                if (!(rr > reach * 1.05f)) {
                    groundRing(c, target, rr, 160, GOLD, 0.5f * (1 - rr / (reach * 1.05f)), 2f, 1, 0.5f, since * 0.5f);
                }
            }
            c.sprite(Tex.GLOW, g, 40 + 120 * k, 0, GOLD, 0.3f * k);
            StrikeFx.Incoming in = incoming(age, 50000, 0.2f, impact());
            Flight.missile(c, Flight.WORLD, "forge_slug", in.at(), in.down(), in.size(50 * scale), age / 20f, 0, in.air(), GOLD,
                    new Vector3f(sky), 0xFFE8C0, 3.0f);
            c.sprite(Tex.GLOW, in.at(), in.glow(160 * scale, 0.8f), 0, GOLD, 0.85f);
            c.sprite(Tex.FLARE, in.at(), in.glow(120 * scale, 1.4f), age * 0.04f, 0xFFF0C8, 0.7f);
            if (in.air() > 0.3f) {
                // A fixed seed yields the same 60 offsets every frame, so the halo around the mass
                // holds still and only scales with in.air().
                Random r = new Random(seed + 61);
                for (int i = 0; i < 60; i++) {
                    float a = r.nextFloat() * 6.2831855f, spread = in.size(160 * scale) * r.nextFloat() * in.air();
                    Vector3f p = new Vector3f(in.at()).add(Mth.cos(a) * spread, -r.nextFloat() * spread, Mth.sin(a) * spread);
                    c.sprite(Tex.GLOW, p, in.size(10 * scale) + 1, 0, i % 3 == 0 ? WHITE : GOLD, 0.8f * in.air());
                }
            }
            WorldFx.bloom(1.3f + k + in.air());
            return;
        }
        float flash = 1 - ramp(s, 0, 22);
        c.sprite(Tex.FLARE, new Vector3f(g).add(0, 8, 0), 700 * scale * flash + 20, 0, WHITE, flash);
        c.sprite(Tex.GLOW, g, crater * 2.6f, 0, GOLD, 0.7f * (1 - ramp(s, 20, 120)));
        dome(c, s, crater * 3.2f, 40, GOLD, 1.0f);
        // Fire rain: falling streaks scattered inside the widening front
        float f = rain(s);
        float falling = ramp(s, 0, 10) * (1 - ramp(s, 300, 420));
        if (falling > 0) {
            // The seed changes only when the truncated age/2 changes, so the streak layout holds
            // for two ticks before reshuffling.
            Random r = new Random(seed * 3 + (long) (age / 2f));
            int count = (int) (180 * falling);
            for (int i = 0; i < count; i++) {
                // Taking the square root of the uniform value spreads the streaks evenly over the
                // disc's area rather than bunching them at the centre.
                float a = r.nextFloat() * 6.2831855f, rr = f * (float) Math.sqrt(r.nextFloat());
                double x = target.x + Mth.cos(a) * rr, z = target.z + Mth.sin(a) * rr;
                double ground = groundY(x, z, target.y);
                float h = r.nextFloat() * 120 * scale;
                Vector3f head = rel(x, ground + h + 2, z);
                c.line(new Vector3f(head).add(0, 10, 0), head, i % 4 == 0 ? WHITE : GOLD, 0.8f * falling, 2f);
                c.sprite(Tex.GLOW, head, 3, 0, GOLD, 0.8f * falling);
                // Streak heads that are low enough also mark a red glow just above the ground.
                if (h < 12 * scale) {
                    c.sprite(Tex.GLOW, rel(x, ground + 0.6, z), 7, 0, RED, 0.6f * falling);
                }
            }
        }
        // Molten pool at the crater, dimming over time
        float pool = ramp(s, 10, 40) * (1 - ramp(s, 200, 420) * 0.75f);
        groundRing(c, target, crater * 0.24f, 96, GOLD, 0.8f * pool, 10, 0.6f, 0, 0);
        c.sprite(Tex.GLOW, new Vector3f(g).add(0, 3, 0), crater * 0.9f, 0, GOLD, 0.35f * pool);
        // The front ring fades over the last tenth of reach and is skipped once rain() reaches its
        // cap.
        if (f < reach) {
            front(c, f, GOLD, 1 - ramp(f, reach * 0.9f, reach), 4);
        }
        WorldFx.bloom(1.4f + 1.6f * flash);
    }
}
