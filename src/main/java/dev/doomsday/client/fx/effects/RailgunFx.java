/*
 * Draws an orbital slug strike that bores a shaft down to the world's lowest build height and
 * sends lava cracks across the ground. Before impact, render() shows a targeting beam, a white
 * ring that closes in on the target and the incoming slug, then returns early. After impact, it
 * draws a brief needle beam, glowing rings stacked down the shaft, a front that grows outward
 * through sag(), 36 terrain-hugging lava spokes and a smoke column. tick() adds the impact burst,
 * rumble, expanding glitter rings and fountains from below. sag() is shared by blastFront(),
 * tick() and render(), so all three keep the front in step.
 */
package dev.doomsday.client.fx.effects;

import dev.doomsday.client.fx.Glitter;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.fx.Shake;
import dev.doomsday.client.fx.WorldFx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FxPacket;
import dev.doomsday.terra.Cataclysm;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

public class RailgunFx extends StrikeFx {
    private static final int BLUE = 0x9cc8ff, LAVA = 0xff8a3a, SPOKES = 36;

    private final Clouds clouds = new Clouds();
    /**
     * At scale 1 the shaft radius is 48 and the front stops at 650.
     */
    private final float radius = 48 * scale;
    private final float funnel = 650 * scale;

    public RailgunFx(FxPacket p) { super(p); }

    @Override protected float blastFront(float t) { return sag(t); }

    @Override public int life() { return impact() + 380; }

    /**
     * Holds the front at the shaft radius for 10 ticks, then grows it 14 per tick; at scale 1 it
     * reaches 650 at about t = 53.
     */
    private float sag(float t) {
        return Math.min(funnel, radius + Math.max(0, t - 10) * 14f);
    }

    @Override public float[] tint(float t) {
        float s = t - impact();
        // Returns null before impact, so this phase has no tint.
        if (s < 0) return null;
        float f = 1 - ramp(s, 0, 20), g = ramp(s, 0, 4) * (1 - ramp(s, 120, 380));
        return new float[] { Mth.lerp(f, 0.62f, 1f), Mth.lerp(f, 0.72f, 1f), Mth.lerp(f, 0.92f, 1f), Math.max(f, 0.45f * g) };
    }

    @Override public void tick(int tick) {
        int s = tick - impact();
        if (s == 0) {
            ImpactFrames.hit(target, 1f, BLUE, funnel);
            Glitter.burst(target.add(0, 2, 0), 300, 2.6f, 1f, 60, 0xffffff, BLUE, LAVA);
        }
        if (s > 0 && s < 24) Shake.rumble(0.06f);
        // Every even tick, from s = 10 until the front reaches funnel, a glitter ring marks the
        // front; the first ring sits at the shaft radius.
        if (s >= 10 && sag(s) < funnel && s % 2 == 0) {
            Glitter.ring(target.add(0, 1, 0), sag(s), 50, 0.4f, 1f, 30, BLUE, 0xffffff);
            Shake.rumble(0.03f);
        }
        // Fountains rise from 6 blocks below the target every 4 ticks, from s = 12 to s = 316.
        if (s > 10 && s < 320 && s % 4 == 0)
            Glitter.fountain(target.add(0, -6, 0), 26, 1.8f, 0.35f, 0.8f, 40, 0xffffff, BLUE);
    }

    @Override public void render(Canvas c, float time, float pt) {
        float t = time, s = t - impact();
        apparition(c, t, ramp(t, 0, impact()), 1 - ramp(s, 80, 220));

        Vector3f g = rel(target);
        // Falls back to -64 when no level is loaded.
        int minY = Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getMinBuildHeight() : -64;
        Vector3f deep = rel(target.x, minY, target.z);

        if (s < 0) {
            float k = t / impact();
            skyBeam(c, target, 0, 0.3f + 0.5f * k, BLUE, 0.6f * k);
            groundRing(c, target, radius, 128, BLUE, 0.6f + 0.4f * k, 3, 0.5f, 0, 0);
            // k runs from 0 to 1 over the approach, so this ring shrinks from 4 times the radius
            // down to the radius while it turns.
            groundRing(c, target, radius * (1 + 3 * (1 - k)), 128, 0xffffff, 0.6f * k, 2, 0.6f, 0.5f, -t * 0.5f);
            StrikeFx.Incoming in = incoming(t, 30000, 0.55f, impact());
            Flight.missile(c, Flight.WORLD, "wd_slug", in.at(), in.down(), in.size(34 * scale),
                    t / 20f, 0, in.air(), BLUE, new Vector3f(sky), 0xe8f0ff, 4);
            c.sprite(Tex.GLOW, in.at(), in.glow(110 * scale, 0.70f), 0, 0xe0f0ff, 0.9f);
            c.sprite(Tex.FLARE, in.at(), in.glow(90 * scale, 1.6f), t * 0.05f, 0xffffff, 0.6f + 0.4f * k);
            WorldFx.bloom(1.4f + k + in.air());
            return;
        }

        // The needle fades out between 6 and 28 ticks after impact.
        float needle = 1 - ramp(s, 6, 28);
        if (needle > 0) {
            skyBeam(c, target, target.y - minY, 6 * scale, BLUE, needle);
            c.sprite(Tex.FLARE, g, 240 * needle + 20, s * 0.02f, 0xffffff, needle);
            c.sprite(Tex.GLOW, g, 160 * needle, 0, BLUE, needle);
        }

        float hot = 1 - 0.7f * ramp(s, 20, 320);
        groundRing(c, target, radius, 160, 0xffffff, hot, 6, 0.4f, 0, 0);
        groundRing(c, target, radius + 2, 160, BLUE, 0.8f * hot, 12, 0.4f, 0, 0);
        // Six circles at 1/7 to 6/7 of the way from the target down to minY, alternating white and
        // blue and fainter the deeper they sit.
        for (int i = 1; i <= 6; i++) {
            float k = i / 7f;
            c.circle(rel(target.x, Mth.lerp(k, target.y, minY), target.z), radius * 0.98f,
                    Fx.gx(), Fx.gz(), 96, i % 2 == 0 ? BLUE : 0xffffff, 0.6f * hot * (1 - k * 0.6f), 3);
        }
        c.sprite(Tex.GLOW, deep, radius * 3, 0, LAVA, 0.6f * hot);

        dome(c, s, funnel * 0.7f, 40, BLUE, 1f);
        float f = sag(s);
        // The front fades in between s = 8 and 12, then fades out over the last 10% of the funnel.
        float sagging = ramp(s, 8, 12) * (1 - ramp(f, funnel * 0.9f, funnel));
        front(c, f, BLUE, sagging, 5);
        wall(clouds, f, 30 * scale, 0x7a7a88, 0.5f * sagging, s);

        float glow = 1 - 0.5f * ramp(s, 120, 380);
        // Indices -17 to 18 give SPOKES angles spaced PI/18 (10 degrees) apart.
        for (int i = -17; i <= 18; i++) {
            double ang = i * (Math.PI / (SPOKES / 2.0));
            // The hash is keyed by the angle in hundredths of a radian, so each spoke keeps the
            // same reach from frame to frame.
            double reach = 0.45 + 0.55 * Cataclysm.hash(seed, (int) Math.round(ang * 100), 0, 53);
            double maxD = radius + reach * (funnel - radius);
            double lim = Math.min(maxD, f);
            // Spokes the front has not yet carried past the rim are skipped.
            if (lim <= radius + 1) continue;
            float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
            Vector3f[] pts = new Vector3f[25];
            float[] alphas = new float[25];
            double[] xz = new double[50];
            for (int j = 0; j <= 24; j++) {
                double d = Mth.lerp(j / 24.0, radius, lim);
                double wx = target.x + ca * d, wz = target.z + sa * d;
                // Each of the 25 points is placed 0.6 above the ground height sampled at that
                // spot, so the line follows the terrain.
                pts[j] = rel(wx, groundY(wx, wz, target.y) + 0.6, wz);
                float core = (float) ((d - radius) / (reach * 0.6 * (funnel - radius)));
                // Points within 60% of the spoke's reach are fully opaque; beyond that, alpha
                // falls 0.6 per unit of core, so core = 2 gives the floor of 0.3.
                alphas[j] = core < 1 ? 1f : Mth.clamp(1.5f - core * 0.6f, 0.3f, 1f);
                xz[j * 2] = wx;
                xz[j * 2 + 1] = wz;
            }
            fadeUnloaded(xz, alphas, 25);
            c.lightLine(pts, 25, 2.2f * scale, LAVA, alphas, glow, false);
        }

        // Smoke fades in between 20 and 60 and out between 260 and 380, while the column rises
        // from 80 to 400 between s = 20 and 220.
        float smoke = ramp(s, 20, 60) * (1 - ramp(s, 260, 380));
        if (smoke > 0)
            clouds.column(new Vector3f(g).add(0, -20, 0), radius * 0.6f, 80 + 320 * ramp(s, 20, 220),
                    s, seed, 0x5a5a68, 0xa8a8b8, 0.7f * smoke);
        clouds.draw(c);

        // Extra bloom follows the needle, so it dies away by s = 28.
        WorldFx.bloom(1.5f + 2f * needle);
    }
}
