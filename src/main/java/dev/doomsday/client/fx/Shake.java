package dev.doomsday.client.fx;

import dev.doomsday.DoomConfig;
import dev.doomsday.Doomsday;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Camera shake: trauma, rumble, an FOV punch and a directional recoil. {@link #offsets()}
 * yields the angular offsets each frame. Amounts are scaled by the SHAKE config value.
 */
public final class Shake {

    /**
     * Trauma falls 1.1 per second, so full trauma of 1 is gone in about 0.91 s.
     */
    private static final float DECAY = 1.1f;
    /** Noise frequencies of the trauma shake and the rumble. */
    private static final float KICK_HZ = 16f;
    private static final float RUMBLE_HZ = 7f;
    /** Maximum deflection in degrees per axis. */
    private static final float YAW = 2.4f;
    private static final float PITCH = 1.9f;
    private static final float ROLL = 2.8f;

    private static float trauma;
    /** A hit landing in a freeze frame waits here until the frame ends. */
    private static float banked;
    private static float rumble;          // continuous, updated in tick
    private static float rumbleNext;

    private static long last = -1L;
    /** Origin of the noise time, so the float time stays small and precise. */
    private static final long EPOCH = Util.getMillis();

    /** FOV punch, decaying over time. */
    private static float punch;
    private static long punchAt = -1L;

    /** Directional view kick, settling with a damped swing. */
    private static float recoilYaw;
    private static float recoilPitch;
    private static long recoilAt = -1L;

    /** Punch and kick landing during a freeze wait here until it ends. */
    private static float pendingPunch;
    private static float pendingYaw;
    private static float pendingPitch;
    private static boolean pendingRecoil;

    private static final boolean TRACE = Boolean.getBoolean("doomsday.showcase");
    private static long traced;

    private Shake() {}

    public static void add(float amount) {
        // Both stores are capped at 1. While a freeze frame holds, hits go to banked instead of
        // trauma.
        if (ImpactFrames.holding()) banked = Math.min(1f, banked + amount);
        else trauma = Math.min(1f, trauma + amount);
    }

    /** Continuous rumble; the strongest request within a tick wins. */
    public static void rumble(float perTick) {
        // A request of 0.05 gives 0.35. Anything at 0.1 or above gives the 0.7 cap.
        rumbleNext = Math.max(rumbleNext, Mth.clamp(perTick * 7f, 0f, 0.7f));
    }

    /** FOV punch; replaces the current one only if stronger. */
    public static void punch(float amount) {
        if (ImpactFrames.holding()) {
            // several hits during one freeze: keep the strongest
            pendingPunch = Math.abs(amount) > Math.abs(pendingPunch) ? amount : pendingPunch;
            return;
        }
        // Compared against the decayed value, so a weaker punch can replace a faded stronger one.
        if (Math.abs(amount) > Math.abs(currentPunch())) {
            punch = amount;
            punchAt = Util.getMillis();
        }
    }

    /**
     * A directional kick from a point: the direction to it is projected onto the camera
     * axes to give yaw and pitch, scaled by {@code power}.
     */
    public static void recoil(Vec3 from, float power) {
        Minecraft mc = Minecraft.getInstance();
        if (from == null || mc.gameRenderer == null) return;
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 d = from.subtract(camera.getPosition());
        double len = d.length();
        // A source at the camera has no direction, and scaling by 1/len would blow up.
        if (len < 1e-3) return;
        d = d.scale(1 / len);
        Vector3f look = camera.getLookVector();
        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();
        // The left projection is negated, so side is positive for sources to the right.
        float side = (float) -(d.x * left.x() + d.y * left.y() + d.z * left.z());
        float vert = (float) (d.x * up.x() + d.y * up.y() + d.z * up.z());
        float ahead = (float) (d.x * look.x() + d.y * look.y() + d.z * look.z());
        float yaw = -side * 3.2f * power;
        // A source straight ahead or straight behind lowers pitch by 1.6*power.
        float pitch = (vert * 2.4f - Math.abs(ahead) * 1.6f) * power;
        if (ImpactFrames.holding()) {
            // applied when the freeze frame ends
            pendingYaw = yaw;
            pendingPitch = pitch;
            pendingRecoil = true;
            return;
        }
        startRecoil(yaw, pitch);
    }

    private static void startRecoil(float yaw, float pitch) {
        recoilYaw = yaw;
        recoilPitch = pitch;
        recoilAt = Util.getMillis();
    }

    /**
     * Called when the freeze frame ends: banked trauma, the pending punch and the pending
     * kick are applied at once.
     */
    static void release() {
        if (TRACE) Doomsday.LOGGER.info("[shake] release at +{}ms: banked {}",
                Util.getMillis() - ImpactFrames.startedAt(), String.format("%.2f", banked));
        trauma = Math.min(1f, trauma + banked);
        banked = 0f;
        if (pendingPunch != 0f) {
            punch = pendingPunch;
            punchAt = Util.getMillis();
            pendingPunch = 0f;
        }
        if (pendingRecoil) {
            startRecoil(pendingYaw, pendingPitch);
            pendingRecoil = false;
        }
    }

    public static void tick() {
        // Rumble falls 0.06 per tick unless a stronger request arrived. From 0.7 it reaches 0 in
        // about 12 ticks.
        rumble = Math.max(rumbleNext, rumble - 0.06f);
        // Cleared so the next tick's strongest request starts fresh.
        rumbleNext = 0f;
    }

    public static void reset() {
        trauma = 0f;
        banked = 0f;
        rumble = 0f;
        rumbleNext = 0f;
        punch = 0f;
        punchAt = -1L;
        // recoilYaw, recoilPitch and pendingYaw/Pitch need no reset, because recoilAt and
        // pendingRecoil gate them.
        recoilAt = -1L;
        pendingPunch = 0f;
        pendingRecoil = false;
    }

    /**
     * Current camera offset in degrees {yaw, pitch, roll}, or null when at rest or during a
     * freeze frame. {@code last} keeps advancing during a freeze, so no large time step
     * follows the release.
     */
    public static float[] offsets() {
        long now = Util.getMillis();
        // The first call yields dt 0. A stall is capped at 0.1 s so trauma does not vanish in one
        // frame.
        float dt = last < 0 ? 0f : Mth.clamp((now - last) / 1000f, 0f, 0.1f);
        last = now;
        if (ImpactFrames.holding()) return null;

        trauma = Math.max(0f, trauma - DECAY * dt);
        // squared so small hits barely move the camera and big ones shake it hard
        float scale = DoomConfig.SHAKE.get().floatValue();
        // For example, trauma 0.5 gives k = 0.25.
        float k = trauma * trauma * scale;
        float r = rumble * 0.45f * scale;

        float t = (now - EPOCH) / 1000f;
        // Each axis and source has its own seed, so the channels move independently.
        float yaw = (noise(t * KICK_HZ, 11) * k + noise(t * RUMBLE_HZ, 71) * r) * YAW;
        float pitch = (noise(t * KICK_HZ, 23) * k + noise(t * RUMBLE_HZ, 83) * r) * PITCH;
        float roll = (noise(t * KICK_HZ, 37) * k + noise(t * RUMBLE_HZ, 97) * r * 0.5f) * ROLL;

        if (recoilAt >= 0L) {
            float s = (now - recoilAt) / 1000f;
            // By 0.9 s the envelope exp(-s/0.11) is about 0.0003, so the kick ends.
            if (s > 0.9f) {
                recoilAt = -1L;
            } else {
                // jolts away, swings back past center, overshoots, settles
                float swing = (float) (Math.exp(-s / 0.11f) * Math.cos(26.389378f * s));
                yaw += recoilYaw * swing * scale;
                pitch += recoilPitch * swing * scale;
            }
        }
        if (TRACE && now - traced >= 50L && (ImpactFrames.active() || trauma > 0.02f || recoilAt >= 0L)) {
            traced = now;
            long since = ImpactFrames.startedAt() < 0L ? -1L : now - ImpactFrames.startedAt();
            Doomsday.LOGGER.info("[shake] +{}ms trauma {} rumble {} view {} {} {}", since,
                    String.format("%.2f", trauma), String.format("%.2f", rumble),
                    String.format("%.2f", yaw), String.format("%.2f", pitch), String.format("%.2f", roll));
        }
        // Callers can skip changing the camera when null is returned.
        if (yaw == 0f && pitch == 0f && roll == 0f) return null;
        return new float[]{yaw, pitch, roll};
    }

    /** The punch, decayed exponentially since it started; 0 when none is active. */
    private static float currentPunch() {
        if (punchAt < 0L) return 0f;
        float s = (Util.getMillis() - punchAt) / 1000f;
        // The time constant is 0.16 s, so 4.4% of the punch remains after 0.5 s.
        return punch * (float) Math.exp(-s / 0.16f);
    }

    /** FOV multiplier from the punch; 1 at rest. */
    public static float fovFactor() {
        if (ImpactFrames.holding()) return 1f;
        float p = currentPunch();
        if (Math.abs(p) < 0.001f) {
            // Clearing punchAt makes later calls return 0 without computing exp.
            punchAt = -1L;
            return 1f;
        }
        // The scale is capped at 1 here, so SHAKE above 1 enlarges the offsets but not the FOV
        // change. A punch of 0.1 gives 0.9.
        return 1f - p * (float) Math.min(1.0, DoomConfig.SHAKE.get());
    }

    /* ---- value noise: smooth, in [-1, 1], seeded per channel ---- */

    private static float noise(float x, int seed) {
        int i = Mth.floor(x);
        float f = x - i;
        // Smoothstep makes the noise flat at each integer, and at integer x it returns hash(i).
        float u = f * f * (3f - 2f * f);
        return Mth.lerp(u, hash(i, seed), hash(i + 1, seed));
    }

    private static float hash(int i, int seed) {
        // Int multiplication wraps on overflow, and the mixing relies on that.
        int h = i * 374761393 + seed * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        // The low 16 bits map to [-1, 1]: 0 gives -1 and 65535 gives 1.
        return ((h ^ (h >>> 16)) & 0xFFFF) / 32767.5f - 1f;
    }
}
