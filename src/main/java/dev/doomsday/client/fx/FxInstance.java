package dev.doomsday.client.fx;

import dev.doomsday.DoomConfig;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.network.FxPacket;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A client-side effect built from an {@link FxPacket}. The packet carries the seed, the origin and
 * any entity ids; the instance recreates everything else locally, drawing its randomness from
 * a {@link Random} seeded with the packet's seed.
 */
public abstract class FxInstance {

    protected final FxPacket p;
    protected final long seed;
    protected final Random rnd;

    protected FxInstance(FxPacket p) {
        this.p = p;
        this.seed = p.seed();
        // The generator is seeded from the packet, so every client that draws from it in the same
        // order gets the same sequence and rebuilds the same effect. Adding, removing or
        // reordering draws changes what the effect looks like.
        this.rnd = new Random(p.seed());
    }

    // ========== THE CONTRACT ==========

    /** How long the effect runs, in ticks. */
    public abstract int life();

    /** Push the effect's visible vertices into {@code c} for this frame. */
    public abstract void render(Canvas c, float age, float partial);

    /** One game tick of this effect. Does nothing by default. */
    public void tick(int age) {}

    /** Releases anything the effect holds. Does nothing by default. */
    public void dispose() {}

    /** Does an incoming packet cancel this effect? Never, by default. */
    public boolean cancelledBy(FxPacket by) {
        return false;
    }

    // ========== OPTIONAL SHAPE =========

    /** A tint the effect applies to the world around it, or null for none. */
    @Nullable
    public float[] tint(float age) {
        return null;
    }

    public float night(float age) {
        return 0f;
    }

    /** Where the effect "is". Defaults to {@link FxPacket#a()}. */
    public Vec3 origin() {
        return p.a();
    }

    // ========== HELPERS FOR THE LAZY ==========

    /** Camera-relative position of a world point. */
    protected static Vector3f rel(Vec3 world) {
        Vec3 cam = WorldFx.cameraPos();
        return new Vector3f(
                (float) (world.x - cam.x),
                (float) (world.y - cam.y),
                (float) (world.z - cam.z));
    }

    /**
     * Same as rel(Vec3), but takes the coordinates directly.
     */
    protected static Vector3f rel(double x, double y, double z) {
        Vec3 cam = WorldFx.cameraPos();
        return new Vector3f((float)(x - cam.x), (float)(y - cam.y), (float)(z - cam.z));
    }

    /** The entity with {@code id} in the current level, or null if the id is negative or there is no level. */
    @Nullable
    protected static Entity entity(int id) {
        Minecraft mc = Minecraft.getInstance();
        return id < 0 || mc.level == null ? null : mc.level.getEntity(id);
    }

    /**
     * The middle of the live entity {@code id} at {@code partial}, or {@code fallback} if it is missing or dead.
     */
    protected static Vec3 centreOf(int id, float partial, Vec3 fallback) {
        Entity e = entity(id);
        // A dead entity counts as missing, so the effect stays at the fallback point. Adding half
        // the bounding-box height moves the point from the feet to the middle.
        return e == null || !e.isAlive() ? fallback
                : e.getPosition(partial).add(0, e.getBbHeight() * 0.5, 0);
    }

    /** The live position of the entity, or {@code fallback} when unknown. */
    protected static Vec3 feetOf(int id, float partial, Vec3 fallback) {
        Entity e = entity(id);
        return e == null || !e.isAlive() ? fallback : e.getPosition(partial);
    }

    /** The id at index {@code i}, or -1 when missing. */
    protected int id(int i) {
        // An index past the end gives -1, which entity() turns into null, so centreOf and feetOf
        // fall back. A negative index still throws.
        return i < p.ids().length ? p.ids()[i] : -1;
    }

    /** Clamp to [0, 1]. */
    protected static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }


    /** Linear 0..1 over the span [a, b] of {@code t}, clamped. */
    protected static float ramp(float t, float a, float b) {
        // Example: t=5 over [0, 10] gives 0.5. Below a it gives 0, and above b it gives 1.
        return clamp01((t - a) / (b - a));
    }

    /** Cubic ease-out: fast start, slow finish. */
    protected static float easeOut(float t) {
        t = clamp01(t);
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /**
     * Cubic ease-in, the mirror of easeOut: slow start, fast finish.
     */
    protected static float easeIn(float t) {
        t = clamp01(t);
        return t * t * t;
    }

    /** The classic smoothstep: 3t^2 - 2t^3. */
    protected static float smooth(float t) {
        t = clamp01(t);
        return t * t * (3f - 2f * t);
    }

    /** An over-shooting ease that settles on 1. */
    protected static float pop(float t) {
        t = clamp01(t);
        // pop(0) = 0 and pop(1) = 1. In between the curve rises above 1 and then settles back.
        final float s = 2.55237f;
        t -= 1f;
        return t * t * ((s + 1f) * t + s) + 1f;
    }

    /** The {@link DoomConfig#FX_DENSITY} multiplier as a float. */
    protected static float density() {
        // Glitter.scaled reads the config value the same way.
        return DoomConfig.FX_DENSITY.get().floatValue();
    }

    /** Euclidean distance from the camera to a world point, as a float. */
    protected static float distanceToCamera(Vec3 p) {
        return (float) WorldFx.cameraPos().distanceTo(p);
    }
}
