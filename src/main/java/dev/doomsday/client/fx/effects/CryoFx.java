/*
 * Freezing-bomb strike effect timed by steps since impact(). Before impact, render draws the
 * canister on its incoming() track plus a vapour trail, then returns. After impact, front()
 * expands the burst at 7 units per step up to radius. That one value drives the frost spray in
 * tick, the snow trigger, the frost wall, the blizzard extent and which ice spires show, and it is
 * also what the base class receives through blastFront(). Cloud puffs from trail, wall and
 * blizzard go into the shared clouds buffer, which is drawn once per frame.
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

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Cryogenic Nuke: a canister that drops trailing freezing vapour, bursts into an ice cluster,
 * and drives a wall of frost outward; a blizzard follows inside the front while ice spires
 * glint across the frozen ground.
 */
public class CryoFx extends StrikeFx {

    private static final int ICE = 0xCFF4FF;
    private static final int BLUE = 0x8FD8FF;
    /**
     * CELL is the side of the grid cells used to place ice spires, with at most one spire per
     * cell.
     */
    private static final int CELL = 22;

    private final Clouds clouds = new Clouds();

    /**
     * These field initializers run after super(p), so scale is already set.
     */
    private final float radius = 750 * scale;
    private final float glacier = 160 * scale;

    public CryoFx(FxPacket p) { super(p); }

    @Override
    protected float blastFront(float s) { return front(s); }

    @Override
    public int life() { return impact() + 760; }

    /** The burst racing out under the canister at impact. */
    private float front(float s) {
        // Negative steps count as 0. For example, at scale 1 the front reaches 750 at about step
        // 107 and then holds there.
        return Math.min(radius, Math.max(0, s) * 7f);
    }

    /** The canister's track as a shared descent. */
    private Incoming canister(float age) {
        // Both the live canister and each trail sample use this one call, so the trail lies
        // exactly on the flight path.
        return incoming(age, 35000.0, 0.2f, impact());
    }

    @Override
    public float[] tint(float age) {
        // The frost tint rises within 6 steps of impact and fades out from step 400 to 760.
        float k = ramp(age, impact(), impact() + 6) * (1f - ramp(age, impact() + 400, impact() + 760));
        return new float[] {0.86f, 0.93f, 1f, 0.75f * k};
    }

    @Override
    public void tick(int age) {
        int s = age - impact();
        if (s == 0) {
            ImpactFrames.hit(target, 0.85f, ICE, radius);
            Glitter.burst(target.add(0, 2, 0), 320, 2.4f, 1f, 70, ICE, BLUE, 0xFFFFFF);
        }
        /* Frost spray along the advancing front. */
        if (s >= 0 && front(s) < radius && s % 2 == 0) {
            Glitter.ring(target.add(0, 1, 0), Math.max(1, front(s)), 50, 0.3f, 1f, 40, ICE, 0xFFFFFF, BLUE);
            Shake.rumble(0.02f);
        }
        /* Snow falls around the camera once it is inside the front. */
        Minecraft mc = Minecraft.getInstance();
        // Snow starts once the camera is within the front, or within 40 of the target while the
        // front is still smaller than that.
        if (s > 10 && mc.level != null
                && WorldFx.cameraPos().distanceTo(target) < Math.max(40, front(s))) {
            Vec3 cam = WorldFx.cameraPos();
            // Twelve flakes per tick are spawned in a 40×40 box, 6 to 20 above the camera,
            // drifting down.
            for (int i = 0; i < 12; i++) mc.level.addParticle(
                    ParticleTypes.SNOWFLAKE,
                    cam.x + (rnd.nextDouble() - 0.5) * 40, cam.y + 6 + rnd.nextDouble() * 14,
                    cam.z + (rnd.nextDouble() - 0.5) * 40,
                    (rnd.nextDouble() - 0.5) * 0.1, -0.08, (rnd.nextDouble() - 0.5) * 0.1);
        }
    }

    @Override
    public void render(Canvas c, float age, float partial) {
        float s = age - impact();
        apparition(c, age, 1f, 1f - ramp(s, 100, 260));
        Vector3f g = rel(target);

        if (s < 0) {
            /* The canister on its way in. */
            Incoming in = canister(age);
            Flight.missile(c, Flight.WORLD, "cryo_canister", in.at(), in.down(), in.size(40f * scale),
                    age / 20f, 0.6f * (1f - in.air()), in.air() * 0.7f, BLUE, new Vector3f(sky), 0xE8F8FF, 3f);
            c.sprite(Tex.FLARE, in.at(), in.glow(110f * scale, 1.2f), age * 0.03f, 0xFFFFFF, 0.9f);
            c.sprite(Tex.GLOW, in.at(), in.glow(170f * scale, 0.8f), 0, BLUE, 0.8f);
            /* A trail of freezing vapour along the canister's past track. */
            for (int i = 1; i < 26; i++) {
                // Up to 25 samples are taken, 1.4 age units apart; the loop stops at the first
                // sample before age 0. Older samples are larger and fainter.
                float back = age - i * 1.4f;
                if (back < 0) break;
                Incoming b = canister(back);
                clouds.add(b.at(), b.size(30f * scale) * (1f + i * 0.2f), i, 0xF0F8FF,
                        0.55f * (1f - i / 26f) * Math.min(1f, in.air() * 2f));
            }
            clouds.draw(c);
            WorldFx.bloom(1.5f);
            return;
        }

        /* The burst. */
        float flash = 1f - ramp(s, 0, 24);
        c.sprite(Tex.FLARE, new Vector3f(g).add(0, 6, 0), 400f * flash + 20f, 0, 0xFFFFFF, flash);
        dome(c, s, glacier * 2.5f, 40f, ICE, 0.9f);
        float blast = 18f * scale;
        Fx.iceCluster(c, new Vector3f(g).add(0, 8f, 0), blast, age, seed,
                1f - ramp(s, 300, 700));
        /* A crystal haze hanging where the canister burst. */
        c.atmosphere(new Vector3f(g).add(0, -glacier * 0.4f, 0), glacier * easeOut(s / 30f), null,
                BLUE, 0.40f * (1f - ramp(s, 60, 220)), 48);

        /* The front running on. */
        float f = front(s);
        // The frost wall fades while the front covers its last tenth of radius.
        float running = 1f - ramp(f, radius * 0.9f, radius);
        front(c, f, 0xFFFFFF, running, 6f);
        wall(clouds, f, 44f * scale, 0xF4FAFF, 0.65f * running, s);

        /* Blizzard clouds swirling inside the front. */
        float storm = ramp(s, 20, 60) * (1f - ramp(s, 500, 760));
        if (storm > 0) {
            // Reseeding every frame keeps the 90 puffs in place, while each one's angle drifts
            // slowly with s.
            Random r = new Random(seed + 1L);
            for (int i = 0; i < 90; i++) {
                float a = r.nextFloat() * 6.2831855f + s * 0.004f * (0.5f + r.nextFloat());
                // Taking the square root of a uniform draw spreads the puffs evenly over the
                // disc's area instead of bunching them at the centre.
                float rr = Math.min(f, radius) * (float) Math.sqrt(r.nextFloat());
                double x = target.x + Mth.cos(a) * rr, z = target.z + Mth.sin(a) * rr;
                clouds.add(rel(x, groundY(x, z, target.y) + 6 + r.nextFloat() * 30, z),
                        30 + 30 * r.nextFloat(), r.nextFloat() * 6, 0xE8F4FF, 0.3f * storm);
            }
        }
        clouds.draw(c);

        /* Scattered ice spires glinting across the frozen ground. */
        Vec3 cam = WorldFx.cameraPos();
        // floorDiv keeps cell indices correct for negative coordinates; the loops cover 19×19
        // cells around the camera.
        int cx = Math.floorDiv(Mth.floor(cam.x), CELL), cz = Math.floorDiv(Mth.floor(cam.z), CELL);
        for (int ox = -9; ox <= 9; ox++) for (int oz = -9; oz <= 9; oz++) {
            int gx = cx + ox, gz = cz + oz;
            // Each spire's position inside its cell depends only on seed and cell, so spires stay
            // put as the camera moves.
            double sx = (gx + 0.25 + 0.5 * Cataclysm.hash(seed, gx, gz, 31)) * CELL;
            double sz = (gz + 0.25 + 0.5 * Cataclysm.hash(seed, gx, gz, 32)) * CELL;
            double d = Math.sqrt((sx - target.x) * (sx - target.x) + (sz - target.z) * (sz - target.z));
            double k = d / radius;
            // The density threshold thins with distance. It is 0.42 at the centre, 0.252 at half
            // radius and 0.084 at the edge.
            if (d > f || k > 1 || Cataclysm.hash(seed, gx, gz, 30) > 0.42 * (1 - k * 0.8)) continue;
            // Height scales by 1.15 − k, so spires shrink from 1.15 times at the centre to 0.15
            // times at the edge.
            double height = (10 + Cataclysm.hash(seed, gx, gz, 34) * 42) * scale * (1.15 - k);
            // Each cell has its own twinkle phase. The flare shows only above 0.4, with alpha up
            // to 0.96.
            float tw = Mth.sin(age * 0.15f + gx * 3.1f + gz * 1.7f);
            Vector3f tip = rel(sx, topY(sx, sz, target.y) + 1, sz);
            c.sprite(Tex.GLOW, tip, (float) height * 0.35f, 0, BLUE, 0.35f);
            if (tw > 0.4f) c.sprite(Tex.FLARE, tip, 10f, age * 0.02f, 0xFFFFFF, (tw - 0.4f) * 1.6f);
        }

        WorldFx.bloom(1.4f + 1.6f * flash);
    }
}
