/*
 * Drives the Seven Sisters strike from the crater list that PleiadesFall builds from this strike's
 * target, seed and scale. Star i lands i × 14 ticks after impact, and LINKS joins crater indices
 * into the constellation that later burns. tick fires impact frames, shake and particles on each
 * landing tick and adds fire trails afterwards. render redraws everything from s, the ticks since
 * impact, using bolt for falling stars, strike for landed craters and groundLine for the links.
 * strike queues dust into clouds during render, and the queue is drawn once at the end.
 */
package dev.doomsday.client.fx.effects;

import dev.doomsday.client.fx.Glitter;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.fx.Shake;
import dev.doomsday.client.fx.WorldFx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FxPacket;
import dev.doomsday.terra.shape.PleiadesFall;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** The Seven Sisters: blue stars strike the ground one after another at the Pleiades craters, then fire runs along the links between them. */
public class SistersFx extends StrikeFx {
    private static final int BLUE = 0x6FA8FF;
    private static final int FIRE = 0xFF8A3A;
    /**
     * Pairs of crater indices, drawn from craters[l[0]] toward craters[l[1]]; they reach index 6,
     * so the crater list needs at least seven rows.
     */
    private static final int[][] LINKS = {{6, 1}, {1, 0}, {0, 4}, {4, 2}, {2, 5}, {5, 3}, {3, 0}};

    private final Clouds clouds = new Clouds();
    /**
     * Each row is read as x, z and crater radius.
     */
    private final double[][] craters = new PleiadesFall(target.x, target.y, target.z, seed, scale, 0L).craters;

    public SistersFx(FxPacket p) {
        super(p);
    }

    @Override
    public int life() {
        // Lasts 518 ticks past impact, beyond the end of the tint fade at tick 484.
        return impact() + 98 + 420;
    }

    private Vec3 crater(int i, double lift) {
        double x = craters[i][0], z = craters[i][1];
        // Takes the ground height at the crater centre plus lift, so markers sit on the terrain
        // rather than at the target's height.
        return new Vec3(x, groundY(x, z, target.y) + lift, z);
    }

    private int done() {
        // Ticks after impact at which the fire and the sky constellation begin; the star at index
        // 6 lands at tick 84, which leaves 20 ticks before this point.
        return 104;
    }

    /** Draws the incoming star for crater {@code i} until it lands. */
    private void bolt(Canvas c, int i, float age) {
        // Each star lands 14 ticks after the one before it and is no longer drawn once it has
        // arrived.
        float arrive = impact() + i * 14;
        if (age >= arrive) return;
        StrikeFx.Incoming in = incoming(crater(i, 0), age, 45000, 0.35f, arrive);
        float cr = (float) craters[i][2];
        c.sprite(Tex.GLOW, in.at(), in.glow(cr * 2.4f, 0.7f), 0, BLUE, 0.85f);
        c.sprite(Tex.FLARE, in.at(), in.glow(cr * 1.6f, 1.5f), age * 0.03f + i, 0xFFFFFF, 0.9f);
        c.sprite(Tex.GLOW, in.at(), in.glow(cr * 0.5f, 0.25f), 0, 0xFFFFFF, 1);
        if (in.air() > 0) {
            // A second sample 10 ticks earlier on the same path gives the tail of the streak beam.
            StrikeFx.Incoming back = incoming(crater(i, 0), Math.max(0, age - 10), 45000, 0.35f, arrive);
            c.beam(back.at(), in.at(), in.size(cr * 0.5f), BLUE, 0.5f * in.air());
            c.beam(back.at(), in.at(), in.size(cr * 0.16f), 0xFFFFFF, 0.8f * in.air());
            c.atmosphere(in.at(), in.size(cr * 0.8f), null, 0xC8DCFF, 1.5f * in.air(), 32);
        }
    }

    /** A blue sky tint that fades out well after the last strike. */
    @Override
    public float[] tint(float age) {
        float s = age - impact();
        // Fades in over 4 ticks and out between 204 and 484 ticks after impact.
        float k = ramp(s, 0, 4) * (1 - ramp(s, done() + 100, done() + 380));
        return new float[]{0.55f, 0.68f, 1.0f, 0.5f * k};
    }

    @Override
    public void tick(int age) {
        int s = age - impact();
        for (int i = 0; i < craters.length; i++) {
            // On crater i's landing tick the first and last strikes get full impact frames, the
            // last one stronger, and those in between a lighter impact that grows with the index.
            if (s == i * 14) {
                Vec3 at = crater(i, 2);
                if (i == 0 || i == craters.length - 1)
                    ImpactFrames.hit(at, i == 0 ? 0.6f : 0.9f, BLUE, 900 * scale);
                else Glitter.impact(at, 0.5f + 0.05f * i, BLUE);
                Shake.add(0.45f);
                Shake.recoil(at, 0.55f);
                Glitter.fountain(at, 160, 1.8f, 0.8f, 1.0f, 60, 0xFFFFFF, BLUE, FIRE);
                Glitter.ring(crater(i, 1), (float) craters[i][2] * 0.6f, 80, 1.2f, 0.9f, 40, BLUE, 0xFFFFFF);
            }
        }
        // For 300 ticks after done(), every third tick sends a fire trail along a link picked with
        // rnd.
        if (s > done() && s < done() + 300 && s % 3 == 0) {
            int[] l = LINKS[rnd.nextInt(LINKS.length)];
            Glitter.trail(crater(l[0], 1), crater(l[1], 1), 30, 2.0f, 0.9f, 40, FIRE, 0xFFD090);
        }
    }

    @Override
    public void render(Canvas c, float age, float partial) {
        float s = age - impact();
        apparition(c, age, 1, 1 - ramp(s, done() + 40, done() + 200));
        if (s < 0) {
            // before impact: mark the seven landing sites and draw the incoming stars
            float k = age / impact();
            for (int i = 0; i < craters.length; i++) {
                Vec3 at = new Vec3(craters[i][0], target.y, craters[i][1]);
                // Neighbouring rings turn in opposite directions.
                groundRing(c, at, craters[i][2], 96, BLUE, 0.4f + 0.5f * k, 3, 0.5f, 0.5f, age * 0.3f * (i % 2 == 0 ? 1 : -1));
                skyBeam(c, crater(i, 0), 0, 0.4f + 0.6f * k, BLUE, 0.4f * k);
            }
            for (int[] l : LINKS) groundLine(c, l[0], l[1], 1, BLUE, 0.35f + 0.4f * k, 2, true);
            for (int i = 0; i < craters.length; i++) bolt(c, i, age);
            WorldFx.bloom(1.4f + k);
            return;
        }
        for (int i = 0; i < craters.length; i++) {
            // t is measured from this crater's own landing; it stays negative while its star is
            // still falling, even after s has passed the first impact.
            float t = s - i * 14;
            float cr = (float) craters[i][2];
            Vec3 at = crater(i, 0);
            // The landing beam fades in over the 8 ticks before landing and out between 14 and 30
            // ticks after.
            float beam = ramp(t, -8, 0) * (1 - ramp(t, 14, 30));
            if (beam > 0) skyBeam(c, at, 0, cr * 0.45f, BLUE, beam);
            if (t < 0) {
                groundRing(c, new Vec3(at.x, target.y, at.z), cr, 96, BLUE, 0.6f, 3, 0.5f, 0.5f,
                        age * 0.3f);
                bolt(c, i, age);
            } else strike(c, at, cr, t, i);
        }
        // after the last strike, fire burns along the links between the craters
        float burn = ramp(s, done(), done() + 50);
        if (burn > 0) {
            for (int[] l : LINKS) {
                groundLine(c, l[0], l[1], burn, FIRE, 0.95f, 9, false);
                groundLine(c, l[0], l[1], burn, 0xFFD090, 0.9f, 3, false);
                Vec3 a = crater(l[0], 2), b = crater(l[1], 2);
                Vec3 tip = a.lerp(b, burn);
                // A flare marks the moving end of the fire until the links have filled.
                if (burn < 1) c.sprite(Tex.FLARE, rel(tip), 40, s * 0.1f, 0xFFE0A0, 1);
                for (int j = 0; j < 14; j++) {
                    float fl = 0.6f + 0.4f * Mth.sin(s * 0.45f + j * 1.3f + l[0]);
                    // Fourteen glows are spread over the burnt part of each link and flicker out
                    // of phase by position and by link.
                    c.sprite(Tex.GLOW, rel(a.lerp(b, (double) j / 14 * burn)), 16, 0, 0xFF9A40, 0.7f * fl);
                }
            }
            // the constellation drawn in the sky above the land, fading out
            float sky = ramp(s, done() + 30, done() + 60) * (1 - ramp(s, done() + 140, done() + 220));
            if (sky > 0) {
                for (int[] l : LINKS)
                    c.glowLine(rel(crater(l[0], 90)), rel(crater(l[1], 90)), BLUE, 0.6f * sky, 3);
                for (int i = 0; i < craters.length; i++)
                    c.sprite(Tex.FLARE, rel(crater(i, 90)), (float) craters[i][2] * 0.8f, s * 0.02f + i, 0xFFFFFF, 0.9f * sky);
            }
        }
        // Draws the dust that strike queued earlier in this frame.
        clouds.draw(c);
        WorldFx.bloom(1.5f + 0.8f * (1 - ramp(s, 0, done() + 40)));
    }

    private void strike(Canvas c, Vec3 at, float cr, float t, int i) {
        Vector3f g = rel(at);
        // impact flash
        float flash = 1 - ramp(t, 0, 12);
        c.sprite(Tex.FLARE, new Vector3f(g).add(0, 4, 0), cr * 5 * flash + cr * 0.5f, 0, 0xFFFFFF, Math.max(flash, 0.2f * (1 - ramp(t, 12, 60))));
        c.sprite(Tex.GLOW, g, cr * 2, 0, BLUE, 0.55f * (1 - ramp(t, 20, 100)));
        // expanding shock shell and ground ring
        float k = easeOut(Math.min(1, t / 30f));
        float a = 1 - ramp(t, 10, 34);
        if (a > 0) c.atmosphere(g, cr * (0.3f + 2.4f * k), null, BLUE, 0.5f * a, 48);
        groundRing(c, at, cr * (0.5f + 2.6f * easeOut(Math.min(1, t / 40f))), 96, 0xFFFFFF, 0.8f * (1 - ramp(t, 10, 40)), 4, 1, 0, 0);
        // a rising plume of light, then a lingering blue glow
        float rise = easeOut(ramp(t, 0, 50));
        c.sprite(Tex.GLOW, new Vector3f(g).add(0, cr * 1.4f * rise, 0), cr * (0.8f + 1.0f * rise), 0, 0xFFC890, 0.85f * (1 - ramp(t, 20, 70)));
        c.sprite(Tex.GLOW, new Vector3f(g).add(0, 3, 0), cr * 1.3f, 0, 0x7FB2FF, 0.38f * ramp(t, 4, 14) * (1 - ramp(t, 120, 320)));
        // a ring of dust thrown out around the crater
        float dust = 1 - ramp(t, 30, 90);
        if (dust > 0) {
            // Seeded per crater, so each crater's 36 puffs keep the same placement every frame
            // while out grows.
            Random r = new Random(seed + 101L * i);
            float out = cr * (1 + 1.8f * easeOut(Math.min(1, t / 40f)));
            for (int j = 0; j < 36; j++) {
                // The puffs are spaced evenly around the circle, with a small random jitter in
                // angle and distance.
                float az = 6.2831855f * j / 36 + r.nextFloat() * 0.15f;
                double x = at.x + Mth.cos(az) * out * (0.9f + 0.2f * r.nextFloat());
                double z = at.z + Mth.sin(az) * out * (0.9f + 0.2f * r.nextFloat());
                float size = cr * (0.25f + 0.2f * r.nextFloat());
                clouds.add(rel(x, groundY(x, z, at.y) + size * 0.5f, z), size, r.nextFloat() * 6, 0x6A6070, 0.55f * dust);
            }
        }
    }

    /** A line over the ground from crater {@code from} toward crater {@code to}, drawn {@code part} of the way, solid or dashed. */
    private void groundLine(Canvas c, int from, int to, float part, int rgb, float alpha, float width, boolean dashed) {
        if (part <= 0) return;
        double ax = craters[from][0], az = craters[from][1], bx = craters[to][0], bz = craters[to][1];
        int seg = 48;
        Vector3f[] pts = new Vector3f[seg + 1];
        float[] alphas = new float[seg + 1];
        double[] xz = new double[(seg + 1) * 2];
        for (int j = 0; j <= seg; j++) {
            // The points cover only part of the line: with part 0.5, all 49 points fall within the
            // first half of the distance.
            double k = (double) j / seg * part;
            double x = Mth.lerp(k, ax, bx), z = Mth.lerp(k, az, bz);
            pts[j] = rel(x, groundY(x, z, target.y) + 1, z);
            alphas[j] = 1;
            xz[j * 2] = x;
            xz[j * 2 + 1] = z;
        }
        fadeUnloaded(xz, alphas, seg + 1);
        float w = width * 0.32f;
        if (!dashed) {
            c.lightLine(pts, seg + 1, w, rgb, alphas, alpha, false);
            return;
        }
        // A three-point dash (two segments) starts every four segments, leaving two-segment gaps;
        // with 48 segments this gives 12 dashes, the last ending at point 46.
        for (int j = 0; j + 2 <= seg; j += 4)
            c.lightLine(Arrays.copyOfRange(pts, j, j + 3), 3, w, rgb,
                    Arrays.copyOfRange(alphas, j, j + 3), alpha, false);
    }
}
