/*
 * Molten-geyser strike effect timed by steps since impact(), where s is negative before impact.
 * tick fires one-shot screen hits and particle fountains on exact integer steps. render rebuilds
 * the whole scene each frame from age alone, using Randoms reseeded per frame so lava streams and
 * lightning stay stable between frames. heave() sets the four jolt times, and grown() turns them
 * into the summit height, which drives the streams, the plume base and the blast front given to
 * StrikeFx. The clouds buffer is filled by wall and column and then drawn once per frame.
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

/**
 * Erupting Earth's Core: a geyser of molten rock that climbs in four jolts, each one opening with
 * a shockwave; lava arcs out from the summit and falls back, ash walks outward, and a dark plume
 * laced with lightning rises above the fountain.
 */
public class CoreTapFx extends StrikeFx {

    private static final int YELLOW = 0xFFB040;
    private static final int LAVA = 0xFF8A2A;
    private static final int HOT = 0xFFD070;

    private final Clouds clouds = new Clouds();

    /**
     * These initializers run after the StrikeFx constructor returns, so they use the scale it has
     * already set.
     */
    private final float base = 260 * scale;
    private final float height = 150 * scale;
    private final float ash = 800 * scale;

    public CoreTapFx(FxPacket p) { super(p); }

    @Override
    protected float blastFront(float s) { return grown(s); }

    @Override
    public int life() { return impact() + 820; }

    /* Jolt i rips open, the trunk climbing another quarter. */
    private static int heave(int i) {
        // The jolts open at steps 20, 60, 100 and 140.
        return 20 + i * 40;
    }

    /** Fraction of the full height reached, a quarter per jolt. */
    private float grown(float s) {
        float k = 0f;
        // Each jolt adds a quarter over its first 10 steps. If ramp runs linearly from 0 to 1,
        // then at s = 65 this gives 0.25 + 0.125 = 0.375.
        for (int i = 0; i < 4; i++) k += 0.25f * ramp(s, heave(i), heave(i) + 10);
        return k;
    }

    @Override
    public float[] tint(float age) {
        // Alpha fades in over the first 20 steps after impact and fades out from step 500 to 820,
        // the same end as life().
        float k = ramp(age, impact(), impact() + 20) * (1f - ramp(age, impact() + 500, impact() + 820));
        return new float[] {0.7f, 0.32f, 0.18f, 0.6f * k};
    }

    @Override
    public void tick(int age) {
        int s = age - impact();
        if (s == 0) {
            // Every one-shot here tests s for equality, so it fires on just one tick.
            ImpactFrames.hit(target, 0.8f, YELLOW, ash);
        }
        if (s > 0 && s < 20) Shake.rumble(0.04f);
        for (int i = 0; i < 4; i++) if (s == heave(i)) {
            // Jolt i bursts at (i + 1) quarters of the full height; for example, jolt 1 bursts at
            // half height, where the summit has just reached.
            ImpactFrames.hit(target.add(0, height * (i + 1) / 4f, 0), 0.6f + 0.1f * i, LAVA, ash);
            Glitter.fountain(target.add(0, height * (i + 1) / 4f, 0), 220, 2.2f, 0.8f, 1f, 80, LAVA, HOT, YELLOW);
        }
        // Once the last jolt has opened, a small fountain feeds the full-height summit every sixth
        // step until step 700.
        if (s > heave(3) && s < 700 && s % 6 == 0) {
            Glitter.fountain(target.add(0, height, 0), 40, 1.6f, 0.4f, 0.9f, 60, LAVA, HOT);
        }
    }

    @Override
    public void render(Canvas c, float age, float partial) {
        float s = age - impact();
        apparition(c, age, 1f, 1f - ramp(s, 140, 320));

        Vector3f g = rel(target);

        if (s < 24) {
            // Before impact, k charges from 0 toward 1 as age nears impact(); from impact on it
            // stays at 1.
            float k = s < 0 ? age / impact() : 1f;
            float on = s < 20 ? 1f : 1f - ramp(s, 20, 24); // fades out just after impact
            skyBeam(c, target, 0, (2f + 22f * k) * on, YELLOW, (0.5f + 0.5f * k) * on);
            c.sprite(Tex.GLOW, g, (40f + 140f * k) * on, 0, LAVA, 0.9f * on);
            c.sprite(Tex.FLARE, new Vector3f(g).add(0, 3, 0), (30f + 120f * k) * on, age * 0.05f, HOT, on);
            for (int i = 0; i < 3; i++) {
                // The three rings are offset by a third of a cycle. As q goes from 0 to 1, each
                // ring shrinks from 10 + 0.6·base down to 10 and fades out.
                float q = (age * 0.04f + i / 3f) % 1f;
                groundRing(c, target, 10 + base * 0.6f * (1f - q), 128, LAVA, 0.7f * k * (1f - q) * on,
                        4, 0.5f, 0, 0);
            }
            // Before impact only the charge-up is drawn; the return skips the geyser and
            // everything after it.
            if (s < 0) {
                WorldFx.bloom(1.5f + k);
                return;
            }
        }

        /* The geyser itself, rising in jolts toward the sky. */
        float grow = grown(s);
        Vector3f summit = new Vector3f(g).add(0, height * grow, 0);
        float glow = 0.8f + 0.2f * Mth.sin(age * 0.45f);
        c.sprite(Tex.GLOW, summit, 70f * scale, 0, LAVA, 0.9f * glow);
        c.sprite(Tex.FLARE, summit, 50f * scale, age * 0.01f, HOT, 0.5f + 0.3f * Mth.sin(age * 0.3f));

        /* Each fracture blooms a truncated shockwave. */
        for (int i = 0; i < 4; i++) {
            float since = s - heave(i);
            // Each shockwave lives for 70 steps after its jolt. At since = 35 the radius is
            // 0.5·base + 525, capped at ash, and alpha is 0.4.
            if (since > 0 && since < 70) {
                float rr = base * 0.5f + since * 15f;
                front(c, Math.min(rr, ash), LAVA, 0.8f * (1f - since / 70f), 6f);
                dome(c, since, base * 1.6f, 40f, 0xFFB070, 0.42f);
            }
        }

        /* Molten streams arcing out from the summit and falling back to the ground. */
        Random r = new Random(seed + 2L);
        for (int i = 0; i < 90; i++) {
            float dur = 30f + r.nextFloat() * 30f;
            float period = dur + 8f + r.nextFloat() * 30f;
            float az = r.nextFloat() * 6.2831855f;
            float far = base * (0.4f + 1.4f * r.nextFloat());
            float peak = height * (0.6f + 1.2f * r.nextFloat());
            // A random phase offsets each stream within its period. For example, with dur = 40 and
            // period = 60, t spans 0 to 1.5, so the stream rests for a third of each cycle.
            float t = ((s + r.nextFloat() * period) % period) / dur;
            // This check comes after all six draws, which keeps the random sequence aligned even
            // for skipped streams.
            if (t >= 1f || s < heave(0)) continue;
            // tb trails t by 0.05, so each streak runs from slightly behind the head up to it.
            float tb = Math.max(0f, t - 0.05f);
            float h = height * grow;
            // Height falls linearly from the summit to the ground, plus a parabola that adds peak
            // at t = 0.5. The horizontal distance grows linearly out to far.
            Vector3f p = new Vector3f(g).add(Mth.cos(az) * far * t,
                    h * (1f - t) + peak * 4f * t * (1f - t), Mth.sin(az) * far * t);
            Vector3f q = new Vector3f(g).add(Mth.cos(az) * far * tb,
                    h * (1f - tb) + peak * 4f * tb * (1f - tb), Mth.sin(az) * far * tb);
            c.line(q, p, LAVA, 0.9f, 3f);
            c.sprite(Tex.GLOW, p, 6f, 0, HOT, 0.9f);
        }

        /* Fires burning in a ring around the crater. */
        fires(c, age, base * 0.8f, base * 1.6f, 160, LAVA,
                0.7f * ramp(s, heave(0), heave(1)) * (1f - ramp(s, 600, 820)));

        /* Fallout: a wall of ash walking outward. */
        float surge = (s - heave(1)) * 6f;
        if (surge > 0 && surge < ash)
            wall(clouds, base * 0.9f + surge, 40f * scale, 0x5A4A42, 0.6f * (1f - surge / ash), s);

        /* The plume rising and darkening into a convecting column. */
        float plume = ramp(s, 10, 80) * (1f - ramp(s, 640, 820));
        // The column top climbs from 120 to 680 between steps 10 and 360.
        float top = 120f + 560f * ramp(s, 10, 360);
        clouds.column(summit, 26f * scale, top, s, seed, 0x2A2420, 0x7A706A, plume);
        clouds.draw(c);
        if (plume > 0.3f) {
            // The seed changes only every 3 age units, so each lightning pattern holds for several
            // frames before jumping.
            Random bolt = new Random(seed * 31L + (long) (age / 3));
            for (int i = 0; i < 3; i++) {
                // Unlit bolts still consume their draws, so toggling one does not move the others.
                boolean on = bolt.nextFloat() < 0.4f;
                Vector3f p = new Vector3f(summit).add((bolt.nextFloat() - 0.5f) * 60f,
                        top * (0.3f + 0.5f * bolt.nextFloat()), (bolt.nextFloat() - 0.5f) * 60f);
                // Each bolt has 7 segments, each stepping down by up to 22 and jittering sideways
                // by up to 15.
                for (int j = 0; j < 7; j++) {
                    Vector3f q = new Vector3f(p).add((bolt.nextFloat() - 0.5f) * 30f,
                            -bolt.nextFloat() * 22f, (bolt.nextFloat() - 0.5f) * 30f);
                    if (on) c.glowLine(p, q, 0xE0E8FF, 0.9f * plume, 3f);
                    p = q;
                }
                if (on) c.sprite(Tex.GLOW, p, 40f, 0, 0xC8D8FF, 0.5f * plume);
            }
        }

        // Bloom pulses with the summit glow, between 1.6 and 2.2 when the sine swings fully.
        WorldFx.bloom(1.6f + 0.6f * glow);
    }
}
