package dev.doomsday.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.doomsday.client.fx.effects.GearFx;
import dev.doomsday.client.fx.effects.StrikeFx;
import dev.doomsday.client.fx.effects.TargetFx;
import dev.doomsday.client.render.Batch;
import dev.doomsday.client.render.Bloom;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.model.MeshModel;
import dev.doomsday.client.render.model.ModelStyle;
import dev.doomsday.core.FxType;
import dev.doomsday.network.FxPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Holds running effects, ticks them, and draws them into the world each frame together
 * with particles, the night sky and any mesh models queued for the frame.
 */
public final class WorldFx {
    /**
     * Kept in spawn order; newestSky() relies on the last entry being the newest.
     */
    private static final List<Running> RUNNING = new ArrayList<>();

    /**
     * lastTick is a one-element array because record fields are final. It starts at -1 so the
     * first tick() runs age 0.
     */
    private record Running(FxInstance fx, long start, int[] lastTick) {} // lastTick as box

    /** A mesh model queued for this frame's world pass. */
    private record Queued(MeshModel model, Matrix4f matrix, ModelStyle style) {}

    private static final List<Queued> MODELS = new ArrayList<>();
    /** Strongest emission requested this frame — scales the model bloom pass. */
    private static float bloom = 1f;

    /**
     * Queue a mesh model to be drawn with this frame's effects. The matrix is copied.
     *
     * @param model the mesh to draw, or null to draw nothing
     * @param matrix world transform
     */
    public static void model(@Nullable MeshModel model, Matrix4f matrix, ModelStyle style) {
        if (model != null) MODELS.add(new Queued(model, new Matrix4f(matrix), style));
    }

    /** Request bloom strength for this frame's models; the strongest request wins. */
    public static void bloom(float strength) { bloom = Math.max(bloom, strength); }

    private WorldFx() {
    }

    public static void spawn(FxPacket p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Cancel is handled before the switch, which is why its case yields null.
        if (p.kind() == FxType.CANCEL) {
            drop(r -> r.fx.cancelledBy(p));
            return;
        }
        // A strike first removes the target effects that share its seed.
        if (p.kind() == FxType.STRIKE)
            drop(r -> r.fx instanceof TargetFx t && t.sameStrike(p.seed()));
        FxInstance fx = switch (p.kind()) {
            case TARGET -> new TargetFx(p);
            case STRIKE -> StrikeFx.create(p);
            case CANCEL -> null;   // handled above
            case GEAR -> new GearFx(p);
        };
        if (fx != null) RUNNING.add(new Running(fx, mc.level.getGameTime(), new int[]{-1}));
    }

    /** End and remove every running effect the predicate matches, disposing as they go. */
    private static void drop(Predicate<Running> which) {
        // Each matched effect is disposed before it leaves the list.
        RUNNING.removeIf(r -> {
            if (!which.test(r)) return false;
            r.fx.dispose();
            return true;
        });
    }

    public static void clear() {
        RUNNING.forEach(r -> r.fx.dispose());
        RUNNING.clear();
        // Particles outlive the effects that emit them, so clear them too.
        Glitter.clear();
    }

    /** True while any effect is running. */
    public static boolean busy() {
        return !RUNNING.isEmpty();
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // With no level, effects and particles are dropped rather than ticked.
        if (mc.level == null) { clear(); return; }
        Glitter.tick();   // particles outlive the effects that emit them
        long now = mc.level.getGameTime();
        Iterator<Running> it = RUNNING.iterator();
        while (it.hasNext()) {
            Running r = it.next();
            int age = (int) (now - r.start);
            // An effect is ticked for ages 0 through life() inclusive and removed on the first
            // tick past it.
            if (age > r.fx.life()) { r.fx.dispose(); it.remove(); continue; }
            // Skipped game ticks are caught up in order: lastTick 5 and age 8 runs ages 6, 7 and
            // 8.
            for (int a = r.lastTick[0] + 1; a <= age; a++) {
                r.fx.tick(a);
                if (r.fx instanceof StrikeFx sf) sf.frontTick(a);
            }
            r.lastTick[0] = age;
        }
    }

    /** Camera position from the last render, used for distance falloff. */
    private static Vec3 cam = Vec3.ZERO;
    /** Projection × modelview from the last render, used by {@link #project}. */
    @Nullable private static Matrix4f viewProj;

    /**
     * @return the strongest night darkening requested by running effects, faded out with
     * the effect's distance from the camera
     */
    public static float night() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || RUNNING.isEmpty()) return 0f;
        long now = mc.level.getGameTime();
        float best = 0f;
        for (Running r : RUNNING) {
            float n = r.fx.night(now - r.start);
            if (n <= 0f) continue;   // checked before distance
            double d = cam.distanceTo(r.fx.origin());
            // Full strength within 1400 blocks, gone by 2800.
            float near = (float) Mth.clamp(1 - (d - 1400) / 1400, 0, 1);
            best = Math.max(best, n * near);
        }
        return best;
    }

    // Adaptive level of detail from the smoothed frame time: while effects run it drops
    // quickly when frames are slow and recovers slowly when they are fast; with nothing
    // running it creeps back up. The doomsday.quality system property pins it.
    private static float quality = 1f;
    /**
     * The default of 0 leaves quality adaptive; any positive value pins it.
     */
    private static final float PINNED = Float.parseFloat(System.getProperty("doomsday.quality", "0"));
    private static long lastFrame;
    private static float frameMs = 16;

    /** Detail level for the effects drawn this frame. */
    public static float quality() { return PINNED > 0 ? PINNED : quality; }

    /** Update the smoothed frame time and the quality level; called once a frame. */
    private static void measure() {
        long now = System.nanoTime();
        if (lastFrame != 0) {
            // Capped at 250 ms so a pause or load hitch does not dominate the average.
            float ms = Math.min(250, (now - lastFrame) / 1_000_000f);
            frameMs += (ms - frameMs) * 0.2f;   // smoothed, so a short spike counts little
        }
        lastFrame = now;
        // Dropping by 0.97 a frame takes about 35 slow frames to go from 1 to the floor of 0.35.
        // Climbing back takes 65 fast frames, or 325 idle ones.
        if (RUNNING.isEmpty()) quality = Math.min(1, quality + 0.002f);
        else if (frameMs > 24) quality = Math.max(0.35f, quality * 0.97f);
        else if (frameMs < 15) quality = Math.min(1, quality + 0.01f);
    }

    public static boolean active() {
        return !RUNNING.isEmpty();
    }

    /**
     * The running effects' tints blended by strength, each faded with its distance from
     * the camera and gone at 900 blocks.
     *
     * @return {r, g, b, strength 0..1}, or null when nothing tints
     */
    @Nullable
    public static float[] tint(float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || RUNNING.isEmpty()) return null;
        double now = mc.level.getGameTime() + partial;
        float r = 0, g = 0, b = 0, total = 0;
        for (Running run : RUNNING) {
            float age = (float) (now - run.start);
            float[] t = run.fx.tint(age);
            if (t == null || t[3] <= 0) continue;
            // A strike's tint fades out over the time after its impact.
            if (run.fx instanceof StrikeFx sf) {
                // s counts ticks since impact. The tint holds full strength to 400, falls to 0.2
                // by 800 and to 0 by 1200; at s = 1000 it is 0.2 × 0.5 = 0.1. A new array is
                // built, so the effect's own array is left as is.
                float s = age - sf.impactTick();
                t = new float[]{t[0], t[1], t[2], t[3]
                        * (1 - 0.8f * Mth.clamp((s - 400) / 400, 0, 1))
                        * (1 - Mth.clamp((s - 800) / 400, 0, 1))};
            }
            float near = (float) Math.max(0, 1 - cam.distanceTo(run.fx.origin()) / 900.0);
            float w = t[3] * near;
            r += t[0] * w;
            g += t[1] * w;
            b += t[2] * w;
            total += w;
        }
        // Returning here avoids dividing by a near-zero total.
        if (total <= 0.001f) return null;
        // Strength is the summed weight, capped at 1.
        return new float[]{r / total, g / total, b / total, Math.min(1, total)};
    }

    /**
     * Draw the night sky, all running effects and particles into the world, then the
     * queued models and their bloom.
     */
    public static void render(PoseStack pose, Matrix4f projection, Camera camera, float partial) {
        Minecraft mc = Minecraft.getInstance();
        cam = camera.getPosition();
        // cam and viewProj are captured before the early return, so project() and night() stay
        // current when nothing is drawn.
        viewProj = new Matrix4f(projection).mul(pose.last().pose());   // used by project()
        measure();
        if (mc.level == null || (RUNNING.isEmpty() && Glitter.isEmpty()
                && NightSky.amount() <= 0.01f)) return;

        // The camera gives a left vector; negating it gives right.
        Vector3f right = new Vector3f(camera.getLeftVector()).negate();
        Vector3f up = new Vector3f(camera.getUpVector());

        // Effect geometry goes through the pose, so draw with an identity model-view and
        // restore the previous one afterwards.
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.identity();
        RenderSystem.applyModelViewMatrix();
        try {
        Canvas c = new Canvas(Batch.WORLD, pose, new Vector3f(), right, up);
        NightSky.draw(c);
        c.worldLines = true;
        // Tessellation budget of about two pixels of screen-space error at any distance.
        c.pixelAngle = 2f / (Math.abs(projection.m11()) * Math.max(1, mc.getWindow().getHeight()));
        c.lodAngle = c.pixelAngle;
        c.detail = quality();   // see measure()

        Surface.frame(mc.level);   // ease the heightfield once, before anything queries it
        double now = mc.level.getGameTime() + partial;
        for (Running r : RUNNING) {
            float age = (float) (now - r.start);
            // Effects outside their lifetime at this partial-tick age are skipped here, since
            // tick() removes them only on a later game tick.
            if (age < 0 || age > r.fx.life()) continue;
            // Depth and fade are reset for each effect, since an effect's render may change them.
            c.depth = true;
            c.fade = 1f;
            r.fx.render(c, age, partial);
        }
        // Particles from every effect.
        c.depth = true;
        c.fade = 1f;
        Glitter.render(c, cam, partial);

        // Queued models: drawn plainly in stage 2, drawn again into bloom in stage 3, and
        // the bloom composited in stage 4.
        Matrix4f view = new Matrix4f(pose.last().pose());
        // An array so the stage callback can set it. Stage 4 composites only if stage 3 began
        // bloom.
        boolean[] glowing = {false};
        Batch.WORLD.draw(stage -> {
            if (stage == 2) {
                for (Queued q : MODELS)
                    q.model().draw(new Matrix4f(view).mul(q.matrix()), projection,
                            new Matrix4f(view).invert(), q.style(), false);
            } else if (stage == 3) {
                glowing[0] = Bloom.begin();
                if (glowing[0])
                    for (Queued q : MODELS)
                        q.model().draw(new Matrix4f(view).mul(q.matrix()), projection,
                                new Matrix4f(view).invert(), q.style(), true);
            } else if (stage == 4 && glowing[0]) {
                Bloom.end(0.95f, bloom * 0.7f);
            }
        });
        MODELS.clear();
        // Because bloom resets to 1, a request below 1 never lowers the strength.
        bloom = 1f;
        } finally {
            // Restore the model-view that was set before this call.
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** Camera position last rendered from, for things that reason in world space. */
    public static Vec3 cameraPos() { return cam; }

    /** The sky direction of the newest running strike, or null if none is running. */
    @Nullable
    public static Vector3f newestSky() {
        // Scanning from the end makes the newest strike win.
        for (int i = RUNNING.size() - 1; i >= 0; i--)
            if (RUNNING.get(i).fx instanceof StrikeFx s) return s.skyDir();
        return null;
    }

    /**
     * A world point, taken relative to the camera, transformed by the last captured
     * projection × modelview — or null before the first render.
     */
    @Nullable
    public static Vector4f project(Vec3 world) {
        if (viewProj == null) return null;
        // The point is taken relative to the camera to match the pose captured in render(). The
        // result is in clip space, before division by w.
        Vector4f v = new Vector4f((float) (world.x - cam.x), (float) (world.y - cam.y),
                (float) (world.z - cam.z), 1f);
        return viewProj.transform(v);
    }
}
