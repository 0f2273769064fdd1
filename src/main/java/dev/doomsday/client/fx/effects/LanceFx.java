package dev.doomsday.client.fx.effects;

import dev.doomsday.client.fx.Glitter;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.fx.Shake;
import dev.doomsday.client.fx.WorldFx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FxPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Lance strike: a gold beam from the sky widens into a pillar, then a burning front with a cloud wall spreads from the impact. */
public class LanceFx extends StrikeFx {
    private static final int GOLD = 0xFFD27A, HOT = 0xFFF4D0, EMBER = 0xFF7A33;
    private final Clouds clouds = new Clouds();
    /**
     * At scale 1 the beam radius is 72 and the burn front stops at 650.
     */
    private final float radius = 72 * scale;
    private final float glass = 240 * scale;
    private final float burn = 650 * scale;

    public LanceFx(FxPacket p) {
        super(p);
    }

    @Override
    protected float blastFront(float s) {
        return front(s);
    }

    @Override
    public int life() {
        return impact() + 520;
    }

    private float front(float s) {
        // The front holds at the beam radius while the beam widens for 40 ticks, then grows 8 per
        // tick. At scale 1 it reaches 650 about 112 ticks after impact.
        return Math.min(burn, radius + Math.max(0, s - 40) * 8);
    }

    @Override
    public float[] tint(float age) { // warm tint around the moment of impact
        float s = ramp(age, impact() - 2, impact() + 2) * (1 - ramp(age, impact() + 80, impact() + 220));
        return new float[] { 1.0f, 0.82f, 0.5f, 0.85f * s };
    }

    @Override
    public void tick(int age) {
        int s = age - impact();
        if (s == 0) {
            ImpactFrames.hit(target, 1.0f, GOLD, burn);
            Glitter.fountain(target.add(0, 2, 0), 320, 2.0f, 1.0f, 1.0f, 80, EMBER, GOLD, 0xFFFFFF);
        }
        if (s >= 0 && s < 44 && s % 2 == 0) { // sparks around the widening beam
            // The ring grows with the beam. Its radius is at least 1, so the impact tick still
            // gets a ring.
            float w = radius * Math.min(1, s / 40f);
            Glitter.ring(target.add(0, 1, 0), Math.max(1, w), 60, 0.6f, 0.9f, 40, EMBER, GOLD, HOT);
            Shake.rumble(0.06f);
        }
        // Runs every third tick until the front stops.
        if (s >= 40 && front(s) < burn && s % 3 == 0) { // sparks following the heat front
            Glitter.ring(target.add(0, 1, 0), front(s), 40, 0.3f, 1.2f, 30, EMBER, GOLD);
            Shake.rumble(0.02f);
        }
        if (s > 40 && s < 300 && s % 3 == 0) { // embers rising around the crater
            Glitter.rise(target, radius * 1.4f, 10, 0.7f, 60, EMBER, GOLD);
        }
    }

    @Override
    public void render(Canvas c, float age, float partial) {
        float s = age - impact();
        apparition(c, age, 1, 1 - ramp(s, 90, 220));
        Vector3f g = rel(target);
        // Without a loaded level, a fixed depth is used for the bottom of the shaft.
        int minY = Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getMinBuildHeight() + 6 : -58;
        Vector3f deep = rel(target.x, minY, target.z);
        if (s < 0) {
            // Before impact: a thin charging beam and rings closing in on the target
            float k = age / impact();
            skyBeam(c, target, 0, 0.5f + 2.5f * k, GOLD, 0.7f * k);
            for (int i = 0; i < 3; i++) {
                // Three rings shrink from 2.6 to 1.0 times the beam radius by impact. Each ring is
                // 30% larger than the one before and spins faster.
                float rr = radius * (2.6f - 1.6f * k) * (1 + i * 0.3f);
                groundRing(c, target, rr, 128, GOLD, 0.7f * k, 3, 0.6f, 0.5f, -age * 0.4f * (i + 1));
            }
            WorldFx.bloom(1.5f + k);
            return;
        }
        // The beam reaches full width at 40 ticks and fades between 70 and 110 ticks.
        float widen = easeOut(s / 40f);
        float on = 1 - ramp(s, 70, 110);
        // Full beam: pillar down to the bottom of the world, glow, flare and ground rings
        float w = radius * widen;
        if (on > 0) {
            skyBeam(c, target, target.y - minY, w, GOLD, on);
            c.sprite(Tex.GLOW, g, w * 5 + 30, 0, 0xFFE0A0, 0.75f * on);
            c.sprite(Tex.FLARE, new Vector3f(g).add(0, 4, 0), w * 4 + 40, s * 0.01f, 0xFFFFFF, on);
            groundRing(c, target, w, 160, EMBER, on, 8, 0.6f, 0, 0);
            groundRing(c, target, w + 3, 160, 0xFFFFFF, 0.6f * on, 3, 0.8f, 0, 0);
            // Rings travelling along the beam
            for (int i = 0; i < 8; i++) {
                // Eight evenly spaced rings rise 700 along the beam, each looping about every 67
                // ticks and fading as it climbs.
                float k = (s * 0.015f + i / 8f) % 1f;
                Vec3 at = skyPoint(target, k * 700);
                c.circle(rel(at), w * (1.1f + k * 0.5f), Fx.gx(), Fx.gz(), 72, GOLD, 0.45f * on * (1 - k), 2.4f);
            }
        }
        dome(c, s, glass * 1.5f, 60, 0xFFD8A0, 0.9f);
        // Spreading heat front with a cloud wall, fires and a smoke column
        float f = front(s);
        // The front appears as the beam finishes widening and fades over the last 8% of its
        // travel.
        float running = ramp(s, 36, 42) * (1 - ramp(f, burn * 0.92f, burn));
        front(c, f, EMBER, running, 7);
        wall(clouds, f, 46 * scale, 0x3A2A22, 0.55f * running, s);
        fires(c, age, radius + 10, f, 220, EMBER, 0.85f * ramp(s, 40, 60) * (1 - ramp(s, 320, 500)));
        c.sprite(Tex.GLOW, new Vector3f(g).add(0, 3, 0), glass * 2.2f, 0, 0xFFB060, 0.25f * ramp(s, 30, 60) * (1 - ramp(s, 300, 500)));
        float smoke = ramp(s, 60, 110) * (1 - ramp(s, 380, 520));
        if (smoke > 0) {
            // The column rises from 120 to 600 between 60 and 280 ticks.
            clouds.column(new Vector3f(g).add(0, -10, 0), radius * 0.8f, 120 + 480 * ramp(s, 60, 280), s, seed, 0x3A2A22, 0x8A8078, smoke);
        }
        // Draws the cloud wall and the column together in one pass.
        clouds.draw(c);
        // Lava glow at the bottom of the shaft
        float lava = ramp(s, 20, 40) * (1 - ramp(s, 420, 520));
        c.sprite(Tex.GLOW, deep, radius * 3, 0, 0xFF6020, 0.6f * lava);
        WorldFx.bloom(1.4f + 1.8f * on);
    }
}
