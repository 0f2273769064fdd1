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

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Comet impact: a meteor shower and the incoming icy nucleus with its glow, ion tail
 * and dust tail, then the impact flash, ejecta streaks, a steam plume, steam vents,
 * a spreading shock front and settling dust.
 */
public class CometFx extends StrikeFx {

    private static final int ICE = 0xBFEFFF;
    private static final int DUST = 0x3A3430;
    private static final int STEAM = 0xE6ECF0;

    /**
     * One accumulator is shared by all of this effect's puffs and is emptied by each draw.
     */
    private final Clouds clouds = new Clouds();

    // horizontal direction of travel, opposite the sky direction
    private final float tx, tz;
    // radius of the impact core and the farthest distance the shock front reaches
    private final float along;
    private final float reach;

    public CometFx(FxPacket p) {
        super(p);
        along = 215.0F * scale;
        reach = 780.0F * scale;
        // These lines normalise the horizontal part of the sky direction. If sky is straight up,
        // the 1e-4 floor yields a zero direction instead of NaN.
        float h = Mth.sqrt(sky.x * sky.x + sky.z * sky.z);
        tx = -sky.x / Math.max(1.0e-4F, h);
        tz = -sky.z / Math.max(1.0e-4F, h);
    }

    @Override
    protected float blastFront(float s) {
        // The front starts at the core radius and grows 9 per tick until it reaches the limit. At
        // scale 1 it goes from 215 to the 780 cap in about 63 ticks.
        return Math.min(reach, along + s * 9.0F);
    }

    @Override
    public int life() {
        // The effect lasts 700 ticks past impact.
        return impact() + 700;
    }

    @Override
    public float[] tint(float age) {
        float s = age - impact();
        // The tint fades in over 30 ticks after impact and fades out between 400 and 700.
        float k = ramp(s, 0, 30) * (1 - ramp(s, 400, 700));
        return new float[]{0.60F, 0.66F, 0.72F, 0.55F * k};
    }

    /** The incoming nucleus' flight path. */
    private StrikeFx.Incoming nucleus(float age) {
        return incoming(age, 70_000.0, 0.18F, impact());
    }

    @Override
    public void tick(int age) {
        int s = age - impact();
        // Tick ages are whole numbers, so this burst fires exactly once.
        if (s == 0) {
            // the impact flash and burst
            ImpactFrames.hit(target, 0.95F, ICE, reach);
            Glitter.burst(target.add(0, 3, 0), 360, 2.80F, 1.10F, 70, 0xFFFFFF, ICE, 0xFFD8A0);
        }

        // ground rumble just after impact
        if (s > 0 && s < 40) Shake.rumble(0.05F);

        // steam fountains from the vents
        if (s > 30 && s < 640 && s % 9 == 0) {
            // A new vent index every 9 ticks, so successive fountains come from different points.
            Vec3 v = vent(s / 9);
            Glitter.fountain(v, 30, 1.30F, 0.25F, 0.90F, 40, STEAM, ICE);
        }
    }

    /** A vent point on the ground around the impact, stretched along the direction of travel. */
    private Vec3 vent(int i) {
        // Offsets are taken in a track-aligned frame, longer along the direction of travel than
        // across it.
        double u = (Cataclysm.hash(seed, i, 3, 151) * 2.0 - 1.0) * along * 1.2;   // along track
        double v = (Cataclysm.hash(seed, i, 4, 152) * 2.0 - 1.0) * along * 0.85;  // across track
        // This rotates (u, v) from the track frame into world x/z using the travel direction.
        double x = target.x + tx * u - tz * v;
        double z = target.z + tz * u + tx * v;
        return new Vec3(x, groundY(x, z, target.y) + 1, z);
    }

    @Override
    public void render(Canvas c, float age, float partial) {
        float s = age - impact();
        float skyFade = 1 - ramp(s, 60, 200);

        apparition(c, age, ramp(age, 0, impact()), skyFade);
        Vector3f g = rel(target);
        float flash = 1 - ramp(s, 0, 24);

        /* -------- the meteor shower before impact -------- */
        float shower = ramp(age, 0, impact() * 0.6F) * (1 - ramp(s, 0, 160));
        if (shower > 0) {
            Vector3f radiant = new Vector3f(sky).mul(skyRange(1500));
            // The seed changes every 2 ticks, so the streaks jump to new positions instead of
            // staying fixed.
            Random r = new Random(seed * 7L + (long) (age / 2));
            // Up to 8 streaks appear at full shower strength.
            int count = (int) (8 * shower);
            for (int i = 0; i < count; i++) {
                Vector3f dir = new Vector3f(r.nextFloat() - 0.5F, -0.3F - r.nextFloat() * 0.5F, r.nextFloat() - 0.5F)
                        .add(new Vector3f(sky).mul(-0.9F)).normalize();
                Vector3f start = new Vector3f(radiant).add(new Vector3f(dir).mul(200 + r.nextFloat() * 300));
                Vector3f head = rel(target).add(start);
                Vector3f tail = new Vector3f(head).sub(new Vector3f(dir).mul(60 + r.nextFloat() * 80));
                c.glowLine(tail, head, ICE, 0.7F * shower, 1.6F);
                c.sprite(Tex.FLARE, head, 8, 0, 0xFFFFFF, 0.80F * shower);
            }
        }

        // Before impact, only the approach is drawn, and the method returns early.
        if (s < 0) {
            // k runs from 0 to 1 over the approach and brightens the ground ring and bloom.
            float k = age / impact();
            StrikeFx.Incoming in = nucleus(age);
            Vector3f head = in.at();
            float r = in.size(60 * scale);
            Quaternionf spin = new Quaternionf().rotateY(age * 0.003F).rotateZ(0.4F);
            model("halley_nucleus", head, spin, r, new Vector3f(0.4F, 0.8F, 0.3F).normalize(), 0xFFF4E0, 0.4F);
            // coma glow and the ion tail pointing away, upward-tilted
            Vector3f away = new Vector3f(sky).add(0, 0.35F, 0).normalize();
            c.sprite(Tex.GLOW, head, in.glow(700 * scale, 1.20F), 0, 0x8FD0E8, 0.45F * (1 - in.air()));
            c.sprite(Tex.GLOW, head, in.glow(260 * scale, 0.60F), 0, ICE, 0.80F);
            Vector3f ion = new Vector3f(away).mul(in.size(4200 * scale)).add(head);
            c.beam(head, ion, in.glow(70 * scale, 0.25F), 0x6AB8FF, 0.35F * (1 - in.air()));
            c.beam(head, ion, in.glow(22 * scale, 0.08F), 0xC8E8FF, 0.45F * (1 - in.air()));
            // the curved dust tail, widening and fading with distance
            for (int i = 0; i < 28; i++) {
                float q = i / 28.0F;
                Vector3f p = new Vector3f(away).mul(in.size(2600 * scale) * q).add(head)
                        .add(0, in.size(500 * scale) * q * q, 0);
                clouds.add(p, in.glow(120 * scale, 0.30F) * (1 + 6 * q), i, 0xF4ECD8,
                        0.22F * (1 - q) * (1 - in.air()));
            }
            // atmospheric entry: heated air, a trailing streak and a flare
            if (in.air() > 0) {
                StrikeFx.Incoming back = nucleus(Math.max(0, age - 18));
                c.atmosphere(new Vector3f(head).add(new Vector3f(in.down()).mul(r * 0.5F)),
                        r * 1.40F, null, 0xFFC890, 1.80F * in.air(), 48);
                c.beam(back.at(), head, r * 0.90F, ICE, 0.45F * in.air());
                c.beam(back.at(), head, r * 0.30F, 0xFFFFFF, 0.80F * in.air());
                c.sprite(Tex.FLARE, head, r * (2 + 5 * in.air()), age * 0.05F, 0xFFFFFF, in.air());
            }
            // The puffs must be drawn before the early return, or they would carry into the next
            // frame.
            clouds.draw(c);
            groundRing(c, target, along, 160, ICE, 0.3F + 0.5F * k, 3.0F, 0.6F, 0.5F, age * 0.3F);
            WorldFx.bloom(1.4F + k);
            return;
        }

        /* ================ THE FLASH ================ */
        c.sprite(Tex.FLARE, new Vector3f(g).add(0, 8, 0), 600 * scale * flash + 30, 0, 0xFFFFFF, flash);
        c.sprite(Tex.GLOW, g, along * 2.2F, 0, ICE, 0.80F * (1 - ramp(s, 10, 80)));

        /* ================ THE DOME ================ */

        dome(c, s, along * 2.6F, 44, ICE, 1.0F);

        /* ================ EJECTA STREAKS ================
         * Each streak flies a parabolic arc out from the impact, mostly sideways to the
         * direction of travel, drawn as a short segment between two nearby points on it. */
        Random r = new Random(seed + 9L);
        for (int i = 0; i < 160; i++) {
            float side = r.nextFloat() < 0.5F ? -1 : 1;
            float lobe = r.nextFloat() < 0.7F ? side * Mth.HALF_PI * (0.6F + 0.6F * r.nextFloat())
                    : (r.nextFloat() - 0.5F) * 1.2F;
            float ca = Mth.cos(lobe), sa = Mth.sin(lobe);
            float dx = tx * ca - tz * sa, dz = tz * ca + tx * sa;  // travel direction rotated by the lobe angle
            float dist = along * (0.8F + 2.2F * r.nextFloat());
            float top = (40 + 140 * r.nextFloat()) * scale;
            float launch = r.nextFloat() * 10;
            // t is the streak's progress along its arc. Launches spread over the first 10 ticks,
            // and flights last 40 to 70 ticks.
            float t = (s - launch) / (40 + 30 * r.nextFloat());
            // Every random value for this streak is drawn before the skip, so the other streaks
            // keep the same parameters every frame.
            if (t <= 0 || t >= 1) continue;
            // The segment tail sits 0.05 of the flight behind the head.
            float tb = Math.max(0, t - 0.05F);
            // The height term 4t(1-t) peaks at top when t=0.5.
            Vector3f p = new Vector3f(g).add(dx * dist * t, top * 4 * t * (1 - t), dz * dist * t);
            Vector3f q = new Vector3f(g).add(dx * dist * tb, top * 4 * tb * (1 - tb), dz * dist * tb);
            c.line(q, p, i % 3 == 0 ? ICE : 0x6A6058, 0.90F, 2.4F);
            c.sprite(Tex.GLOW, p, 5, 0, i % 3 == 0 ? 0xFFFFFF : 0xFFC890, 0.80F);
        }

        /* ------------ the steam plume ------------ */
        float steam = ramp(s, 4, 40) * (1 - ramp(s, 500, 700));
        if (steam > 0)
            clouds.mushroom(new Vector3f(g).add(0, 6, 0), along * 0.6F, s, seed,
                    0.80F * steam);

        /* ---------------- steam puffs rising from the vents ---------------- */
        float vents = ramp(s, 20, 60) * (1 - ramp(s, 600, 700));
        if (vents > 0) {
            for (int i = 0; i < 30; i++) {
                Vec3 v = vent(i);
                // Each vent is offset in phase, and every puff rises and fades over 50 ticks.
                float puff = (s * 0.02F + i * 0.37F) % 1;
                clouds.add(rel(v.x, v.y + 4 + 30 * puff, v.z), (8 + 20 * puff) * scale, i + s * 0.01F,
                        STEAM, 0.50F * vents * (1 - puff));
            }
        }

        /* =============== THE SHOCK FRONT =============== */
        float f = Math.min(reach, along + s * 9.0F);
        // The front fades out as it grows from 90% to 100% of its reach.
        float running = 1 - ramp(f, reach * 0.9F, reach);
        front(c, f, ICE, running, 6);
        wall(clouds, f, 34 * scale, 0x8A8A90, 0.50F * running, s);

        /* ---------------- dust hanging over the ground inside the front ---------------- */
        float fall = ramp(s, 30, 120) * (1 - ramp(s, 400, 700));
        if (fall > 0) {
            // A fixed seed keeps the dust in the same places from frame to frame.
            Random d = new Random(seed + 11L);
            for (int i = 0; i < 60; i++) {
                float a = d.nextFloat() * Mth.TWO_PI;
                // The square root spreads dust evenly over the area inside the front.
                float rr = Math.min(f, reach) * (float) Math.sqrt(d.nextFloat());
                double x = target.x + Mth.cos(a) * rr, z = target.z + Mth.sin(a) * rr;
                clouds.add(rel(x, groundY(x, z, target.y) + 10 + d.nextFloat() * 40,
                                z),
                        (20 + 20 * d.nextFloat()) * scale, d.nextFloat() * 6, DUST,
                        0.30F * fall);
            }
        }

        // All puffs are drawn in one call, so the plume, vents, wall and dust are depth-sorted
        // together.
        clouds.draw(c);
        WorldFx.bloom(1.4F + 1.6F * flash);
    }
}
