/*
 * Draws a large impact strike, first as a falling shard and then as its blast, fire and fallout,
 * driven by the tick offset from impact() in render(), tick() and tint(). Before impact, render()
 * draws the shard with a smoke trail and returns early. After impact, it layers a fireball, dome,
 * shock front, fires, ejecta, a mushroom cloud and a plume that drifts along a wind direction
 * fixed at construction. tick() fires one-shot camera shake and particle bursts at set offsets,
 * then sprinkles ash around the camera while it stands in the blast circle or the downwind plume.
 * Both render branches fill the shared clouds buffer and then call clouds.draw.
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class NovaFx extends StrikeFx {
    private static final int WHITE_HOT = 0xfff6e0, FIRE = 0xff9a40, RED = 0xff5a3a;

    private final Clouds clouds = new Clouds();
    /**
     * Radii in blocks, multiplied by the inherited scale; at scale 1 they are 150, 340, 760 and
     * 1050.
     */
    private final float crater = 150 * scale;
    private final float glass = 340 * scale;
    private final float blast = 760 * scale;
    private final float plume = 1050 * scale;
    private final float windX, windZ;

    public NovaFx(FxPacket p) {
        super(p);
        // Scales the seeded hash by a full turn to get the wind angle; its cos and sin give a
        // unit-length direction in the XZ plane.
        double a = Cataclysm.hash(seed, 0, 0, 77) * Math.PI * 2;
        windX = (float) Math.cos(a);
        windZ = (float) Math.sin(a);
    }

    /**
     * The shock front grows 11 blocks per tick until it reaches blast. At scale 1 that is 760
     * after about 69 ticks. render() repeats this formula, so change both together.
     */
    @Override protected float blastFront(float t) { return Math.min(blast, t * 11f); }

    /**
     * 1000 ticks after impact matches the end of the cloudA fade in render().
     */
    @Override public int life() { return impact() + 1000; }

    /**
     * Shard position at time t, landing at impact(); the puff loop in render() calls it with
     * earlier times to find past positions.
     */
    private StrikeFx.Incoming shard(float t) {
        return incoming(t, 60000, 0.16f, impact());
    }

    @Override public float[] tint(float t) {
        float s = t - impact();
        if (s < 0) return new float[] { 0.9f, 0.4f, 0.30f, 0.4f * ramp(t, 0, impact()) };
        // f drops from 1 to 0 between 2 and 24 ticks after impact, moving the tint from near white
        // (1, 0.97, 0.9) to orange (0.75, 0.45, 0.28); alpha keeps the larger of f and 0.6 g,
        // where g fades out between 300 and 800.
        float f = 1 - ramp(s, 2, 24), g = ramp(s, 0, 4) * (1 - ramp(s, 300, 800));
        return new float[] { Mth.lerp(f, 0.75f, 1f), Mth.lerp(f, 0.45f, 0.97f), Mth.lerp(f, 0.28f, 0.9f), Math.max(f, 0.6f * g) };
    }

    @Override public void tick(int tick) {
        int s = tick - impact();
        // A light shake 20 ticks before the hit.
        if (s == -20) Shake.add(0.2f);
        if (s == 0) {
            ImpactFrames.hit(target, 1f, WHITE_HOT, blast);
            Glitter.fountain(target.add(0, 4, 0), 320, 2.4f, 1.2f, 1f, 90, FIRE, WHITE_HOT, 0xffd24a);
            Glitter.ring(target.add(0, 1, 0), crater * 0.5f, 160, 2.2f, 0.9f, 60, FIRE, WHITE_HOT);
        }
        // The rumble falls linearly, from about 0.089 at s = 1 to about 0.021 at s = 69.
        if (s > 0 && s < 70) Shake.rumble(0.07f * (1 - s / 70f) + 0.02f);

        Minecraft mc = Minecraft.getInstance();
        if (s > 40 && mc.level != null) {
            Vec3 cam = WorldFx.cameraPos();
            double dx = cam.x - target.x, dz = cam.z - target.z;
            // downW is the camera's distance along the wind; crossW is its distance sideways from
            // the wind line.
            double downW = dx * windX + dz * windZ;
            double crossW = Math.abs(-dx * windZ + dz * windX);
            // The plume zone is a downwind cone whose half-width starts at 120 and widens 0.35 per
            // block: at 500 blocks downwind it is 295.
            boolean inside = Math.sqrt(dx * dx + dz * dz) < blast
                    || downW > 0 && downW < plume && crossW < 120 + downW * 0.35;
            // Eight ash particles per tick, spread over a 40 by 40 area 8 to 22 blocks above the
            // camera, sinking slowly.
            if (inside) for (int i = 0; i < 8; i++)
                mc.level.addParticle(i % 2 == 0 ? ParticleTypes.ASH : ParticleTypes.WHITE_ASH,
                        cam.x + (rnd.nextDouble() - 0.5) * 40, cam.y + 8 + rnd.nextDouble() * 14,
                        cam.z + (rnd.nextDouble() - 0.5) * 40, 0, -0.02, 0);
        }
    }

    @Override public void render(Canvas c, float time, float pt) {
        float t = time, s = t - impact();
        apparition(c, t, 1, 1 - ramp(s, 100, 260));

        Vector3f g = rel(target);

        if (s < 0) {
            StrikeFx.Incoming in = shard(t);
            float len = in.size(70 * scale);
            Flight.missile(c, Flight.WORLD, "nova_shard", in.at(), in.down(), len, t / 20f,
                    1 - in.air() * 0.70f, in.air(), RED, new Vector3f(sky), 0xffb090, 3f);
            c.sprite(Tex.GLOW, in.at(), in.glow(260 * scale, 0.90f), 0, RED, 0.7f + 0.3f * in.air());
            c.sprite(Tex.FLARE, in.at(), in.glow(160 * scale, 1.4f), t * 0.02f, 0xffffff, 0.9f);
            if (in.air() > 0) {
                // Samples the shard 1.4 ticks apart going back in time, stopping before t = 0;
                // with k = 1 - i/30, i = 1 gives k ≈ 0.97 (small, orange, strong) and i = 29 gives
                // k ≈ 0.03 (size factor about 2.15, grey, faint).
                for (int i = 1; i < 30; i++) {
                    float b = t - i * 1.4f;
                    if (b < 0) break;
                    StrikeFx.Incoming back = shard(b);
                    float k = 1 - i / 30f;
                    clouds.add(back.at(), back.size(40 * scale) * (0.6f + (1 - k) * 1.6f), i,
                            Canvas.mix(0x8a8278, 0xffb070, k * k), 0.7f * k * in.air());
                }
                Fx.trail(c, tt -> shard(tt).at(), t, 14, 14, FIRE, 0.9f * in.air(), 10);
            }
            clouds.draw(c);
            WorldFx.bloom(1.6f + in.air());
            return;
        }

        fireball(c, s, crater * 0.6f, 0.9f, 220);

        dome(c, s, blast, 70, 0xffe8c8, 1f);
        // Repeats blastFront(); at scale 1 the front fades out as it grows from about 646 to 760.
        float f = Math.min(blast, s * 11f);
        float front = 1 - ramp(f, blast * 0.85f, blast);
        front(c, f, 0xfff0d8, front, 6);
        wall(clouds, f, 60 * scale, 0x8a7a68, 0.6f * front, s);

        // Fire spreads outward with the front but stops at the glass radius.
        fires(c, t, crater, Math.min(f, glass), 200, FIRE, 0.8f * ramp(s, 6, 20) * (1 - ramp(s, 400, 900)));
        ejecta(c, s, crater * 1.2f, glass * 1.8f, 160 * scale, 70, FIRE, WHITE_HOT);

        // Fades the cloud out between 750 and 1000, where life() ends.
        float cloudA = 1 - ramp(s, 750, 1000);
        clouds.mushroom(g, glass, s, seed, cloudA);
        float drift = ramp(s, 120, 600) * cloudA;
        if (drift > 0) {
            // Forty puffs at the centres of equal steps along the wind; the reach of the line
            // grows from 120 to 700, and the puffs sink from 1.4 to 0.5 glass heights and double
            // in size toward the far end.
            for (int i = 0; i < 40; i++) {
                float k = (i + 0.5f) / 40f;
                float u = plume * k * ramp(s, 120, 700);
                Vector3f p = new Vector3f(g).add(windX * u, glass * (1.4f - 0.9f * k), windZ * u);
                clouds.add(p, glass * (0.12f + 0.12f * k), i * 1.3f + s * 0.002f, 0x6a625a, 0.5f * drift * (1 - k * 0.5f));
            }
        }
        clouds.draw(c);

        c.sprite(Tex.GLOW, new Vector3f(g).add(0, 2, 0), crater * 2.2f, 0, 0x9fff7a, 0.4f * ramp(s, 10, 40) * (1 - ramp(s, 300, 900)));

        // Bloom is 3.5 at impact and eases to 1.5 by s = 60.
        WorldFx.bloom(1.5f + 2f * (1 - ramp(s, 0, 60)));
    }
}
