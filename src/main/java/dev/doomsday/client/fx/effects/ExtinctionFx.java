/*
 * Plays a meteor strike as a timeline keyed to age relative to impact(). Before impact, render
 * draws the tumbling rock with four thruster pods and a trail of puffs, while tick adds a growing
 * rumble. From the impact tick on, it draws the fireball, blast front, ejecta, fires and dust
 * clouds, and tick spawns falling ash near the camera. tint covers the whole span with an orange
 * cast, a white flash and then a long ash haze. The one Clouds buffer is filled and drawn anew
 * each frame in either phase.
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

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A meteor steered in by thruster pods; on impact a white flash, a blast front,
 * ejecta and fires, then a long dust winter that darkens the sky before it settles.
 */

public class ExtinctionFx extends StrikeFx {

    private static final int FIRE = 0xFF8A3D, HOT = 0xFFE0A0, THRUST = 0x8AB8FF;

    private final Clouds clouds = new Clouds();
    private final float crater = 260 * scale, reach = 900 * scale, rock = 45 * scale;

    public ExtinctionFx(FxPacket p) { super(p); }

    @Override protected float blastFront(float a) { return front(a); }

    /**
     * 1500 ticks after impact is when the ash tint and the cloud shelf reach their fade-out ramps'
     * end.
     */
    @Override public int life() { return impact() + 1500; }

    private Incoming at(float a) { return incoming(a, 80000, 0.12f, impact()); }

    /**
     * The front grows 12 units per tick and is clamped to [0, reach]. With scale 1 it reaches 900
     * at a = 75; negative ages give 0.
     */
    private float front(float a) { return Math.min(reach, Math.max(0, a) * 12f); }

    @Override
    public float[] tint(float age) {
        // Before impact only the alpha changes, following ramp(age, 20, impact()) times 0.55.
        float k = ramp(age, 20, impact()) * 0.55f;
        float e = age - impact();
        if (e < 0) return new float[] { 0.9f, 0.45f, 0.25f, k };
        // seen runs from 1 to 0 over the first 30 ticks. The colour lerps from near-white to dust
        // brown while the alpha settles at 0.75 of the ash level, which builds from tick 30 to 220
        // and fades from 1100 to 1500.
        float seen = 1f - ramp(e, 0, 30);
        float ash = ramp(e, 30, 220) * (1f - ramp(e, 1100, 1500));
        return new float[] {
            Mth.lerp(seen, 0.35f, 1.0f),
            Mth.lerp(seen, 0.28f, 0.92f),
            Mth.lerp(seen, 0.24f, 0.80f),
            Math.max(seen, 0.75f * ash) };
    }

    @Override
    public void tick(int age) {
        int e = age - impact();
        // age is an int here, so this one-off jolt fires exactly 30 ticks before impact.
        if (e == -30) Shake.add(0.4f);
        if (e < 0) {
            // The rumble grows linearly; halfway to impact it is 0.01 + 0.0125 = 0.0225.
            if (age > 40) Shake.rumble(0.01f + 0.025f * ((float) age / impact()));
            return;
        }
        if (e == 0) {
            ImpactFrames.hit(target, 1.0f, HOT, reach);
            Glitter.fountain(target.add(0, 4, 0), 420, 3.0f, 1.6f, 1.2f, 100, FIRE, HOT, 0xFFFFFF);
            Glitter.ring(target.add(0, 1, 0), crater * 0.5f, 200, 2.6f, 1.0f, 70, FIRE, HOT);
        }
        // Decays from about 0.11 just after impact to about 0.02 at e = 74.
        if (e > 0 && e < 75) Shake.rumble(0.09f * (1f - e / 75f) + 0.02f);
        Minecraft mc = Minecraft.getInstance();
        // Ten ash particles per tick appear in a 40×40 box 8 to 22 blocks above the camera, but
        // only after 60 ticks and within 1.5 × reach of the target.
        if (e > 60 && mc.level != null && WorldFx.cameraPos().distanceTo(target) < reach * 1.5) {
            Vec3 cam = WorldFx.cameraPos();
            for (int i = 0; i < 10; i++) {
                mc.level.addParticle(ParticleTypes.ASH,
                    cam.x + (rnd.nextDouble() - 0.5) * 40, cam.y + 8 + rnd.nextDouble() * 14,
                    cam.z + (rnd.nextDouble() - 0.5) * 40, 0, -0.03, 0);
            }
        }
    }

    @Override
    public void render(Canvas c, float age, float partial) {
        float e = age - impact();
        Vector3f g = rel(target);

        if (e < 0) {
            Incoming in = at(age);
            Vector3f head = in.at();
            Vector3f down = in.down();
            float air = in.air();
            float sc = in.size(rock);

            // The rock and the pods use the same quaternion, so the pods stay fixed to the rock's
            // surface as it tumbles.
            Quaternionf tumble = new Quaternionf().rotateXYZ(age * 0.004f, age * 0.0025f, age * 0.001f);
            model("apophis_rock", head, tumble, sc, daylight(), 0xFFF0D8, 1.0f);

            // The four pod axes are 90° apart about Y and each is tilted 0.4 rad about X.
            for (int i = 0; i < 4; i++) {
                Vector3f ax = new Quaternionf().rotateY(i * Mth.HALF_PI).rotateX(0.4f).transform(new Vector3f(0, 0, 1));
                Vector3f nozzle = tumble.transform(new Vector3f(ax)).mul(sc * 0.95f).add(head);
                model("thruster_pod", nozzle, tumble.transform(new Vector3f(ax)), sc * 0.18f, daylight(), 0xFFF0D8, 2.0f);
                // The plumes point along sky whatever the tumble is.
                Vector3f tail = new Vector3f(sky).mul(sc * 1.6f).add(nozzle);
                // Thrust fades as air rises, with a flicker between 0.7 and 1.0.
                float burn = (1f - air) * (0.7f + 0.3f * Mth.sin(age * 1.5f + i));
                c.beam(nozzle, tail, sc * 0.10f, THRUST, 0.7f * burn);
                c.beam(nozzle, new Vector3f(sky).mul(sc * 0.8f).add(nozzle), sc * 0.04f, 0xFFFFFF, 0.9f * burn);
                c.sprite(Tex.GLOW, nozzle, sc * 0.45f, 0, THRUST, burn);
            }
            c.sprite(Tex.GLOW, head, in.glow(rock * 1.2f, 1.1f), 0, Canvas.mix(0xFFE8D0, FIRE, air), 0.75f + 0.25f * air);
            c.sprite(Tex.FLARE, head, in.glow(rock * 0.9f, 2.2f), age * 0.01f, 0xFFF4E8, 0.9f * (1f - air * 0.5f));
            c.atmosphere(new Vector3f(head).add(new Vector3f(down).mul(sc * 0.45f)), sc * 1.25f, null, FIRE, 1.8f * air, 48);

            c.sprite(Tex.GLOW, new Vector3f(head).add(new Vector3f(down).mul(sc * 0.6f)), sc * (2.5f + 3f * air), 0, FIRE, 0.6f * air);
            c.sprite(Tex.FLARE, new Vector3f(head).add(new Vector3f(down).mul(sc * 1.0f)), sc * (1f + 4f * air), age * 0.02f, HOT, 0.7f * air);

            if (air > 0) {
                Fx.trail(c, a -> at(a).at(), age, 60f, 28, FIRE, 0.7f * air, 24f);
                // Up to 43 puffs are sampled 2.2 ticks apart back along the path, stopping before
                // age 0. Older puffs have a smaller k, so they are larger, greyer and fainter.
                for (int i = 1; i < 44; i++) {
                    float a2 = age - i * 2.2f;
                    if (a2 < 0) break;
                    Incoming b = at(a2);
                    float k = 1f - i / 44f;
                    clouds.add(b.at(), b.size(rock) * (0.7f + (1f - k) * 2.4f), i,
                        Canvas.mix(0x5A5048, 0xFF9A50, k * k * air), 0.75f * k * Math.min(1f, air * 2f));
                }
            }
            clouds.draw(c);

            WorldFx.bloom(1.4f + air);
            return;
        }

        fireball(c, e, crater * 0.55f, 0.8f, 260);
        dome(c, e, reach, 75, HOT, 1.0f);

        float fr = front(e);
        // The front stays fully hot until it passes 0.85 × reach, then fades out by reach.
        float hot = 1f - ramp(fr, reach * 0.85f, reach);
        front(c, fr, HOT, hot, 7f);
        // The wall's height halves by the time the front reaches reach.
        wall(clouds, fr, 110f * scale * (1f - 0.5f * fr / reach), 0x6A5A4C, 0.75f * hot, e);
        ejecta(c, e, crater * 0.9f, reach * 0.85f, 320f * scale, 150, FIRE, HOT);

        // This is passed age rather than e. The fires fade in over ticks 6 to 30 after impact and
        // out between 500 and 1200.
        fires(c, age, crater * 1.2f, Math.min(fr, reach * 0.7f), 240, FIRE,
            0.85f * ramp(e, 6, 30) * (1f - ramp(e, 500, 1200)));

        float cool = ramp(e, 4, 20) * (1f - 0.8f * ramp(e, 160, 600));
        c.sprite(Tex.GLOW, new Vector3f(g).add(0, 4, 0), crater * 0.7f, 0, 0xFF5020, 0.24f * cool);
        groundRing(c, target, crater * 1.1f, 160, HOT, 0.6f * cool, 6f, 1f, 0, 0);

        float col = ramp(e, 5, 60) * (1f - ramp(e, 700, 1300));
        clouds.column(new Vector3f(g), crater * 0.5f, crater * 3f * ramp(e, 0, 240), e, seed, 0x4A3E36, 0x9A9088, col);

        float top = ramp(e, 120, 420) * (1f - ramp(e, 1100, 1500));
        if (top > 0) clouds.shelf(new Vector3f(g), reach * 1.3f, crater * 2.6f, e, seed, 0x3A3430, 0.6f * top);
        clouds.draw(c);

        // The fixed seed gives the same 12 ember positions every frame, so they don't jump around.
        Random r = new Random(seed + 3L);
        for (int i = 0; i < 12; i++) {
            float an = r.nextFloat() * Mth.TWO_PI;
            float di = crater * 0.5f * r.nextFloat();
            c.sprite(Tex.GLOW, new Vector3f(g).add(Mth.cos(an) * di, 6, Mth.sin(an) * di),
                crater * 0.3f, 0, 0xFF7030, 0.24f * cool);
        }
        // Bloom starts at 3.5 on impact and eases to 1.5 by tick 60.
        WorldFx.bloom(1.5f + 2.0f * (1f - ramp(e, 0, 60)));
    }
}
