package dev.doomsday.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.DoomRenderTypes;
import dev.doomsday.client.render.Tex;

import javax.annotation.Nullable;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Turns the sky to night while {@link WorldFx#night()} asks for it.
 *
 * <p>The displayed day time is swung toward midnight and then on round to the real time again.
 * This is done by writing the client clock in {@link #begin()} and putting the real value back
 * in {@link #end()}. Clouds are switched off while the night is showing.
 *
 * <p>A milky way dome is drawn as geometry: a sphere around the camera, fading out below the
 * horizon.
 */
public final class NightSky {

    private NightSky() {}

    /** Seconds to swing into the night. */
    private static final float ENTER = 3.2F;

    /** Seconds to swing back out of it. */
    private static final float LEAVE = 4.5F;

    /**
     * 0..1 going in, 1 held, 1..2 coming out; reset to 0 at 2.
     */
    private static float phase;
    private static long lastNanos;

    /**
     * A smoothstep up over 0..1, then down over 1..2. At phase 1.5 the amount is 0.5.
     */
    public static float amount() { return phase <= 1.0F ? smooth(phase) : 1.0F - smooth(phase - 1.0F); }

    /**
     * `Long.MIN_VALUE` means there is no real day time to restore.
     */
    private static long real = Long.MIN_VALUE;
    @Nullable private static CloudStatus clouds;

    /** Advances the phase and writes the displayed day time; undone by {@link #end()}. */
    public static void begin() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;

        // Advance by real time, not per frame. The first frame has nothing to measure against.
        long now = System.nanoTime();
        // Capped at 0.1 s, so a stall moves the phase in by at most 0.1 / 3.2 ≈ 0.031 per frame.
        float dt = lastNanos == 0L ? 0.0F : Mth.clamp((now - lastNanos) / 1.0e9F, 0.0F, 0.1F);
        lastNanos = now;

        // No day time is written here, so `real` stays unset and `end()` only restores the clouds.
        if (level == null || !level.dimensionType().hasSkyLight()) {
            phase = 0.0F;
            return;
        }

        // Going in can be reversed; once the night is fully in, it always runs out on its own.
        boolean want = WorldFx.night() > 0.5F;
        // At exactly 1 with night still wanted, neither branch moves the phase, which holds the
        // night. Past 1, both branches run it out to 2.
        if (want) {
            if (phase < 1.0F) phase = Math.min(1.0F, phase + dt / ENTER);
            else if (phase > 1.0F) phase += dt / LEAVE;
        } else {
            if (phase > 0.0F && phase < 1.0F) phase = Math.max(0.0F, phase - dt / ENTER);
            else if (phase >= 1.0F) phase += dt / LEAVE;
        }
        if (phase >= 2.0F) phase = 0.0F;
        if (phase <= 0.0F) return;

        net.minecraft.client.multiplayer.ClientLevel.ClientLevelData data = level.getLevelData();
        real = data.getDayTime();

        // 18000 is midnight in day ticks. From noon (6000) `toMidnight` is 12000, and half way in,
        // the smoothstep adds 6000.
        long day = Math.floorMod(real, 24000L);
        // `floorMod` keeps both values non-negative even for a negative day time.
        long toMidnight = Math.floorMod(18000L - day, 24000L);
        long shown = phase <= 1.0F
                ? real + Math.round(smooth(phase) * toMidnight)
                : real + toMidnight + Math.round(smooth(phase - 1.0F) * (24000L - toMidnight));
        data.setDayTime(shown);

        // Hide the clouds while the night is visible; end() restores them.
        if (amount() > 0.02F) {
            CloudStatus was = mc.options.cloudStatus().get();
            // Clouds are saved only when they were on, so a player who chose OFF keeps OFF after
            // `end()`.
            if (was != CloudStatus.OFF) {
                clouds = was;
                mc.options.cloudStatus().set(CloudStatus.OFF);
            }
        }
    }

    /** Restores the cloud setting and the real day time written over in {@link #begin()}. */
    public static void end() {
        Minecraft mc = Minecraft.getInstance();
        if (clouds != null) {
            mc.options.cloudStatus().set(clouds);
            clouds = null;
        }
        if (real == Long.MIN_VALUE || mc.level == null) { real = Long.MIN_VALUE; return; }
        mc.level.getLevelData().setDayTime(real);
        // Cleared so that a later `end()` without a `begin()` does not write a stale value back.
        real = Long.MIN_VALUE;
    }

    // ---------------------------------------------------------------- the dome

    private static final int SEG_U = 48;
    private static final int SEG_V = 24;

    /** Draws the milky way dome, faded by {@link #amount()} and the rain. */
    public static void draw(Canvas c) {
        float a = amount();
        Minecraft mc = Minecraft.getInstance();
        if (a <= 0.01F || mc.level == null) return;

        // Full rain cuts the dome to 20% of its strength on top of the 0.85 cap.
        a *= 0.85F * (1.0F - mc.level.getRainLevel(1.0F) * 0.8F);

        // Inside the far plane, capped.
        float radius = Math.min(1600.0F, mc.gameRenderer.getDepthFar() * 0.82F);

        var vc = c.src.getBuffer(DoomRenderTypes.worldSky(Tex.MILKY_WAY));
        Matrix4f m = c.pose.last().pose();
        float[] d = dome();
        float r = a;
        // Each row holds `SEG_U + 1` vertices. The seam is duplicated so that u can run all the
        // way to 1.
        int stride = SEG_U + 1;
        for (int j = 0; j < SEG_V; j++) {
            for (int i = 0; i < SEG_U; i++) {
                // Four floats per vertex. The corners are (j, i), (j+1, i), (j+1, i+1) and (j,
                // i+1).
                int k0 = (j * stride + i) * 4;
                int k1 = ((j + 1) * stride + i) * 4;
                int k2 = k1 + 4;
                int k3 = k0 + 4;
                // Skip quads that are fully faded out below the horizon.
                if (d[k0 + 3] <= 0.0F && d[k1 + 3] <= 0.0F && d[k2 + 3] <= 0.0F && d[k3 + 3] <= 0.0F) continue;

                vc.addVertex(m, d[k0] * radius, d[k0 + 1] * radius, d[k0 + 2] * radius)
                        .setUv(i / (float) SEG_U, j / (float) SEG_V).setColor(r, r, r, d[k0 + 3]);
                vc.addVertex(m, d[k1] * radius, d[k1 + 1] * radius, d[k1 + 2] * radius)
                        .setUv(i / (float) SEG_U, (j + 1) / (float) SEG_V).setColor(r, r, r, d[k1 + 3]);
                vc.addVertex(m, d[k2] * radius, d[k2 + 1] * radius, d[k2 + 2] * radius)
                        .setUv((i + 1) / (float) SEG_U, (j + 1) / (float) SEG_V)
                                .setColor(r, r, r, d[k2 + 3]);
                vc.addVertex(m, d[k3] * radius, d[k3 + 1] * radius, d[k3 + 2] * radius)
                        .setUv((i + 1) / (float) SEG_U, j / (float) SEG_V).setColor(r, r, r, d[k3 + 3]);
            }
        }
    }

    /** The milky way's tilt on the dome. */
    private static final Quaternionf GALAXY = new Quaternionf()
            .rotateX(-1.05F)
            .rotateY(0.45F)
            .rotateZ(0.3F);

    /** x y z alpha, rotated into place once rather than per vertex per frame. */
    @Nullable private static float[] dome;

    private static float[] dome() {
        if (dome == null) {
            // 49 × 25 vertices × 4 floats gives 4900 floats, built once.
            float[] d = new float[(SEG_U + 1) * (SEG_V + 1) * 4];
            Vector3f n = new Vector3f();
            int k = 0;
            for (int j = 0; j <= SEG_V; j++) {
                // From the zenith down to the nadir.
                float lat = (float) Math.PI * (0.5F - j / (float) SEG_V);
                for (int i = 0; i <= SEG_U; i++) {
                    // 6.2831855 is 2π.
                    float lon = 6.2831855F * i / SEG_U;
                    GALAXY.transform(n.set(Mth.cos(lat) * Mth.sin(lon), Mth.sin(lat),
                            Mth.cos(lat) * Mth.cos(lon)));
                    d[k++] = n.x;
                    d[k++] = n.y;
                    d[k++] = n.z;
                    // Alpha is 0 at y ≤ -0.08 and 1 at y ≥ 0.17. At the horizon, y = 0, it is
                    // 0.32.
                    d[k++] = Mth.clamp((n.y + 0.08F) / 0.25F, 0.0F, 1.0F);
                }
            }
            dome = d;
        }
        return dome;
    }

    private static float smooth(float k) {
        k = Mth.clamp(k, 0.0F, 1.0F);
        return k * k * (3.0F - 2.0F * k);
    }
}
