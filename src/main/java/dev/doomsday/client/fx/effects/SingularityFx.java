/*
 * Plays a black-hole strike as a timeline keyed on s, the ticks since impact. Before impact a dark
 * sphere falls toward heart. After it, the hole forms there while spiral arms and a shrinking tide
 * front draw inward over 70 ticks. A violet sphere then swallows the ground between ticks 90 and
 * 140, and at HOLD the hole collapses into a flash and an outward shock front. tick fires one-off
 * impact frames, particles and shake on exact ticks, while render rebuilds every visual from s
 * each frame. Both use the curves tideFront, eaten and hunger, so their tick boundaries must stay
 * in step.
 */
package dev.doomsday.client.fx.effects;

import dev.doomsday.client.fx.Glitter;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.fx.Shake;
import dev.doomsday.client.fx.WorldFx;
import dev.doomsday.client.render.Bodies;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Polyhedra;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FxPacket;

import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The Singularity Point: a black hole forms above the target, draws a spiral tide inward, swallows the ground around it and collapses in a white flash. */
public class SingularityFx extends StrikeFx {
    private static final int VIOLET = 0xB58CFF;
    private static final int PALE = 0xE8D8FF;
    /**
     * Tick after impact at which the hole collapses; blastFront, life, tint, tick and render all
     * time the flash and fade-outs from it, so changing it moves the whole ending.
     */
    private static final int HOLD = 520;

    private final float radius = 140 * scale;
    private final float tide = 650 * scale;
    /**
     * Centre of the hole, 24 scaled blocks above the target; the impact frames, vortices, collapse
     * particles and the drawn hole are all placed here.
     */
    private final Vec3 heart = target.add(0, 24 * scale, 0);

    public SingularityFx(FxPacket p) {
        super(p);
    }

    @Override
    protected float blastFront(float s) {
        // Outward shock front radius: -1 until HOLD, then 16 blocks per tick, so 10 ticks after
        // the collapse it is at 160; render draws its own front at the same rate.
        return s > HOLD ? (s - HOLD) * 16f : -1;
    }

    @Override
    public int life() {
        // Keeps the effect alive 140 ticks past the collapse so the flash, dome and shock front
        // can finish.
        return impact() + HOLD + 140;
    }

    private float tideFront(float s) {
        // The tide front shrinks from tide to radius over the first 70 ticks, and the 1/1.4 power
        // makes it fall fastest early: with scale 1 at s = 35, k = 0.5 and 0.5^(1/1.4) ≈ 0.61,
        // giving 140 + 510 × 0.39 ≈ 339.
        float k = Mth.clamp(s / 70f, 0, 1);
        return radius + (tide - radius) * (1 - (float) Math.pow(k, 1 / 1.4));
    }

    private float eaten(float s) {
        // Radius of the swallowing sphere: 0 until tick 90, then growing linearly to radius at
        // tick 140 and holding there.
        return radius * Mth.clamp((s - 90) / 50f, 0, 1);
    }

    private float hunger(float s) {
        // Rises from 0 to 1 over the first 160 ticks and drops back to 0 across the 30 ticks
        // before HOLD; it scales the late vortices, the spin, the jet length and the bloom.
        return Mth.clamp(s / 160f, 0, 1) * (1 - Mth.clamp((s - 490f) / 30f, 0, 1));
    }

    @Override
    public float[] tint(float age) {
        float s = age - impact();
        // The violet tint fades in over 15 ticks and out over the 60 after the collapse, while
        // flash peaks 2 ticks after HOLD; flash lerps the colour from dark violet toward white,
        // and the alpha takes whichever of the two is larger.
        float k = ramp(s, 0, 15) * (1 - ramp(s, HOLD, HOLD + 60));
        float flash = ramp(s, HOLD, HOLD + 2) * (1 - ramp(s, HOLD + 2, HOLD + 30));
        return new float[]{Mth.lerp(flash, 0.18f, 1f), Mth.lerp(flash, 0.08f, 0.95f), Mth.lerp(flash, 0.3f, 1f), Math.max(0.8f * k, flash)};
    }

    @Override
    public void tick(int age) {
        int s = age - impact();
        if (s == 0) ImpactFrames.hit(heart, 0.75f, VIOLET, tide);
        // Every other tick the early vortex follows the shrinking tide front, so its particles
        // ride the same edge that render draws.
        if (s > 0 && s < 70 && s % 2 == 0) {
            Glitter.vortex(heart, tideFront(s), 30, 1.2f, 2.0f, 0.9f, 50, VIOLET, PALE, 0xFFFFFF);
            Shake.rumble(0.03f);
        }
        if (s == 90) ImpactFrames.hit(heart, 0.9f, VIOLET, tide);
        if (s > 90 && s < 140) Shake.rumble(0.05f);
        // From tick 140 until the collapse, every third tick adds a smaller vortex whose radius,
        // particle count and shake all scale with hunger.
        if (s > 140 && s < HOLD && s % 3 == 0) {
            float h = hunger(s);
            Glitter.vortex(heart, 40 + 140 * h * scale, Math.round(8 + 20 * h), 0.9f, 1.8f, 0.8f, 40, VIOLET, PALE, 0xFFFFFF);
            Shake.rumble(0.012f * h);
        }
        if (s == HOLD) {
            ImpactFrames.hit(heart, 1f, 0xFFFFFF, tide);
            Glitter.burst(heart, 420, 3.2f, 1.2f, 70, PALE, VIOLET, 0xFFFFFF);
            Glitter.shell(heart, 12, 260, 1.8f, 1f, 60, 0xFFFFFF, PALE);
        }
    }

    @Override
    public void render(Canvas c, float age, float partial) {
        float s = age - impact();
        // The apparition fades out from 40 ticks before the collapse to 20 ticks after it.
        apparition(c, age, 1, 1 - ramp(s, HOLD - 40, HOLD + 20));
        Vector3f h = rel(heart);
        // Before impact only the falling body and its beam are drawn, and the method returns
        // early.
        if (s < 0) {
            StrikeFx.Incoming in = incoming(heart, age, 40000, 0.2f, impact());
            float r = Math.max(0.6f, in.size(9 * scale));
            c.sprite(Tex.GLOW, in.at(), in.glow(90 * scale, 0.7f), 0, VIOLET, 0.9f);
            c.shadowSphere(in.at(), r, 24);
            Vector3f[] b = Canvas.basis(new Vector3f(in.at()).normalize());
            c.circle(in.at(), r * 1.35f, b[0], b[1], 48, 0xFFE0C0, 0.8f, 2.0f);
            c.beam(in.at(), new Vector3f(sky).mul(Apparition.distance() * 0.85f), in.glow(4 * scale, 0.05f), VIOLET, 0.4f);
            WorldFx.bloom(1.6f);
            return;
        }
        float hungry = hunger(s);
        float grow = easeOut(s / 30f);
        float end = 1 - ramp(s, HOLD, HOLD + 6);
        // the hole destabilises before it collapses
        float starve = ramp(s, HOLD - 80, HOLD);
        // Once starve reaches 1 this becomes 0.3 − 0.3·sin, swinging between 0 and 0.6, so the
        // hole pulses and can drop below the 0.1 draw threshold.
        float flicker = (1 - starve * (0.3f + 0.3f * Mth.sin(s * 1.7f))) - starve * starve * 0.4f;
        // what it eats gives it a brief, visible bloat as it swallows
        float swell = eaten(s) * 0.7f * (1 - 0.85f * ramp(s, 130, 190));
        // The size is 4 plus a fifth of radius as the hole grows, plus the swell; end brings it to
        // 0 within 6 ticks of HOLD, which hides the hole, jets and glow.
        float hole = (4f + radius * 0.2f * grow + swell) * end * flicker;
        float spin = s * (0.02f + 0.05f * hungry + 0.12f * starve);
        if (hole > 0.1f) {
            Quaternionf tilt = new Quaternionf().rotateX(0.32f).rotateZ(0.18f);
            Bodies.blackHole(c, h, hole, tilt, spin, 0.5f);
            Vector3f axis = tilt.transform(new Vector3f(0, 1, 0));
            // relativistic jets, breathing slowly and flaring as it starves
            float jet = (0.6f + 0.4f * Mth.sin(s * 0.3f)) * ramp(s, 5, 25) * (1 + 1.5f * starve);
            for (int sign = -1; sign <= 1; sign += 2) {
                Vector3f tip = new Vector3f(axis).mul(sign * hole * (22 + 30 * hungry)).add(h);
                c.beam(h, tip, hole * 0.8f, 0x9A7AFF, 0.35f * Math.min(1, jet) * end);
                c.beam(h, tip, hole * 0.25f, 0xE0D8FF, 0.6f * Math.min(1, jet) * end);
            }
            c.sprite(Tex.GLOW, h, Math.min(hole * (2.5f + 2f * hungry), 160 * scale), 0, 0xFF9A50, (0.08f + 0.12f * hungry) * end);
        }
        // four logarithmic spiral arms along the ground, brighter beyond the tide front
        float front = tideFront(s);
        float arms = ramp(s, 0, 8) * (1 - ramp(s, HOLD - 20, HOLD));
        if (arms > 0) {
            Vector3f[] pts = new Vector3f[121];
            float[] alphas = new float[121];
            double[] xz = new double[242];
            for (int arm = 0; arm < 4; arm++) {
                for (int i = 0; i <= 120; i++) {
                    float k = i / 120f;
                    float rr = radius + (tide - radius) * k;
                    // Each arm is a logarithmic spiral offset by a quarter turn:
                    // ln(rr/radius)/0.29 winds the angle outward, so with tide/radius = 650/140
                    // the outer end sits about 5.3 radians (0.84 turn) from the inner end, and the
                    // last term turns every arm over time.
                    float phi = arm * (float) (Math.PI / 2) + (float) Math.log(rr / radius) / 0.29f - s * (0.04f + 0.03f * hungry);
                    double x = heart.x + Mth.cos(phi) * rr;
                    double z = heart.z + Mth.sin(phi) * rr;
                    pts[i] = rel(x, groundY(x, z, target.y) + 1.5, z);
                    // Points outside the tide front are drawn at full strength and points it has
                    // passed drop to 0.35, with a further fade to 0.6 toward the outer end.
                    alphas[i] = (rr > front ? 1f : 0.35f) * (1 - k * 0.4f);
                    // xz holds x and z pairs interleaved in the same order as pts, which
                    // fadeUnloaded reads to dim points.
                    xz[i * 2] = x;
                    xz[i * 2 + 1] = z;
                }
                fadeUnloaded(xz, alphas, 121);
                c.lightLine(pts, 121, 2 * scale, VIOLET, alphas, arms, false);
            }
            if (s < 75) front(c, front, VIOLET, 0.9f * arms, 6);
            // debris spiralling inward toward the hole
            Random r = new Random(seed);
            for (int i = 0; i < 160; i++) {
                float phase = (r.nextFloat() + s * 0.01f * (0.6f + r.nextFloat())) % 1;
                // phase wraps at 1, so each piece slides from its outer radius toward the hole and
                // starts again; rr stays no smaller than 0.3 × radius and no larger than the tide
                // front or half the tide, plus 1.
                float rr = Math.max(radius * 0.3f, Math.min(front, tide * 0.5f) * (1 - phase) + 1);
                float phi = r.nextFloat() * 6.2831855f + (float) Math.log(Math.max(1, rr) / radius) / 0.29f + s * 0.05f;
                float lift = (1 - phase) * 40 * r.nextFloat() + 4;
                Vector3f q = new Vector3f(h).add(Mth.cos(phi) * rr, lift - 24 * scale, Mth.sin(phi) * rr);
                c.solidBox(q, 1.5f + 3 * r.nextFloat(), new Quaternionf().rotateXYZ(s * 0.1f + i, s * 0.07f, i), 0x5A5048, arms);
            }
        }
        // engulfment: a spherical horizon growing from below the target
        float r1 = eaten(s);
        if (r1 > 0 && end > 0) {
            Vector3f centre = rel(target.x, target.y - 49 * scale, target.z);
            // The engulfing sphere fades to 30% strength between ticks 160 and 240.
            float shell = 1 - ramp(s, 160, 240) * 0.7f;
            for (int i = 0; i < 9; i++) {
                // Nine rings at latitudes from −80° to +80° in 20° steps, each sized by the cosine
                // so together they trace the sphere.
                float lat = (i - 4) / 4.5f * (float) (Math.PI / 2);
                Vector3f ring = new Vector3f(centre).add(0, r1 * Mth.sin(lat), 0);
                c.circle(ring, r1 * Mth.cos(lat), Fx.gx(), Fx.gz(), 96, VIOLET, 0.4f * end * shell, 2.4f);
            }
            c.wire(Polyhedra.GEO1, centre, r1, new Quaternionf().rotateY(s * 0.01f), PALE, 0.3f * end * shell, 1.6f, false);
            c.atmosphere(centre, r1, null, VIOLET, 0.75f * end * shell, 64);
        }
        // collapse: the hole pops in a blinding point
        float boom = ramp(s, HOLD, HOLD + 3) * (1 - ramp(s, HOLD + 3, HOLD + 60));
        if (boom > 0) {
            c.sprite(Tex.FLARE, h, radius * 4, 0, 0xFFFFFF, boom);
            c.sprite(Tex.GLOW, h, radius * 2.6f, 0, PALE, 0.7f * boom);
            // A separate seed gives the collapse streaks fixed directions, flattened vertically by
            // the 0.6 factor, and they lengthen over 20 ticks.
            Random r = new Random(seed + 7L);
            float t = s - HOLD;
            for (int i = 0; i < 64; i++) {
                Vector3f d = new Vector3f((float) r.nextGaussian(), (float) r.nextGaussian() * 0.6f, (float) r.nextGaussian()).normalize();
                float len = (40 + 160 * r.nextFloat()) * scale * easeOut(Math.min(1, t / 20f));
                c.glowLine(new Vector3f(d).mul(len * 0.3f).add(h), new Vector3f(d).mul(len).add(h), i % 3 == 0 ? 0xFFFFFF : PALE, boom, 2.5f);
            }
        }
        dome(c, s - HOLD, tide, 60, PALE, 1);
        // Grows at blastFront's 16 blocks per tick; the ring fades linearly and stops being drawn
        // at 1.1 × tide.
        float out = (s - HOLD) * 16f;
        if (out > 0 && out < tide * 1.1f) front(c, out, PALE, 1 - out / (tide * 1.1f), 7);
        WorldFx.bloom(1.2f + 0.15f * hungry + 1.3f * boom);
    }

}
