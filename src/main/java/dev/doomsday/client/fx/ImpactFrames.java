package dev.doomsday.client.fx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.doomsday.DoomConfig;
import dev.doomsday.Doomsday;
import dev.doomsday.client.film.FilmPlayer;
import dev.doomsday.client.render.Draw;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector4f;

/**
 * The anime "impact frame".
 *
 * <p>On a hit the world is captured and, for the first part of the beat ({@code hold}), a
 * captured plate is presented through {@link #shader} with speed lines, a tint and cuts between
 * pictures. For the rest of the beat ({@code ms}) the live scene is shown again while a shock
 * ring, zoom and flash settle out. Without the shader a simpler darken-and-flash is drawn
 * instead, and with photosensitive mode or impact frames switched off only a faint wash remains.
 */
public final class ImpactFrames {

    /** The impact frame shader; null when it is not available, in which case {@link #legacy} is used. */
    public static net.minecraft.client.renderer.ShaderInstance shader;

    private static final int PICTURE = 0;

    // The two cut modes the shader knows besides the plain picture.
    private static final int POSITIVE = 1;
    private static final int NEGATIVE = 2;

    /**
     * Both values are milliseconds. The plate is held for the first `hold` ms of a beat that lasts
     * `ms` in total. For example, BIG holds for 230 ms and then settles for the remaining 490 ms.
     */
    enum Tier {
        SMALL(70, 400),
        MEDIUM(140, 560),
        BIG(230, 720),
        TITAN(320, 960),
        WIND(75, 480);

        final int hold;
        final int ms;

        Tier(int hold, int ms) { this.hold = hold; this.ms = ms; }
    }

    /**
     * The shader's idea of one drawn frame, computed from the clock.
     *
     * @param mode  which picture: {@link ImpactFrames#PICTURE} or a {@code 1}/{@code 2} cut
     * @param zoom  plate magnification; settles back out over the release
     * @param ringR shock-ring radius; {@code 0} = none
     * @param ringW its width, same units
     * @param ring  ring strength; fades out over the release
     * @param lines speed-line strength, {@code 0} = none
     * @param flash white flash over the whole frame
     * @param hold  present the captured pose instead of the live scene
     * @param tinted mix the hit's tint into the frame
     */
    private record Frame(int mode, float zoom, float ringR, float ringW, float ring, float lines,
                         float flash, boolean hold, boolean tinted) {

        /** A held plate of the captured pose. */
        static Frame plate(int mode, float lines, boolean tinted) {
            return new Frame(mode, 0.25F, 0.0F, 0.05F, 0.0F, lines, 0.0F, true, tinted);
        }

        static Frame whiteFlash() {
            return new Frame(PICTURE, 0.6F, 0.0F, 0.05F, 0.0F, 0.0F, 1.0F, true, false);
        }

        /** The settle after the press. {@code k} runs 0 to 1 over the rest of the beat. */
        static Frame release(float k, float zoom, float ringTo, float ring, float flash) {
            // The ring grows with an ease-out, `e = 1 - (1 - k)²`, while the zoom falls as `(1 -
            // k)²` and the flash as `(1 - k)⁴`. At k = 0.5 the ring is three quarters of the way
            // out, the zoom is at a quarter and the flash is at 1/16.
            float e = 1.0F - (1.0F - k) * (1.0F - k);
            return new Frame(PICTURE, zoom * (1.0F - k) * (1.0F - k),
                    0.04F + (ringTo - 0.04F) * e, 0.035F + 0.03F * k,
                    ring * (1.0F - k), 0.0F, flash * (float) Math.pow(1.0F - k, 4.0), false, false);
        }
    }

    private static final boolean SHOWCASE = Boolean.getBoolean("doomsday.showcase");

    /**
     * `-1` means idle. `active()`, `holding()` and `draw()` all test for it.
     */
    private static long startMs = -1;
    private static Tier tier = Tier.SMALL;
    private static float strength;
    /** The colour of the current hit. */
    private static int tint = 0xB58CFF;
    /** Where the rings blow out from; falls back to the middle of the screen. */
    private static Vec3 where;
    /** Copy the world into the held pose on the next draw. */
    private static boolean capture;
    /**
     * True once `Shake.release()` has been called for the current beat, so it fires at most once
     * per beat. `begin()` clears it.
     */
    private static boolean released = true;
    /** Copy of the last drawn world. */
    private static TextureTarget prev;
    /** The captured pose, presented on frames that hold. */
    private static TextureTarget held;
    /**
     * True only when `prev` holds a world copied at the current size. Resizing or skipping
     * `keep()` clears it, so the next capture reads from main instead.
     */
    private static boolean prevValid;
    /**
     * Set when the early slot drew this frame. The late slot still draws when the early one did
     * not happen, so the beat's clock keeps running.
     */
    private static boolean drawnThisFrame;

    private ImpactFrames() {}

    /** Cut in centred on an entity that was hit. */
    public static void hit(Vec3 at, float power, int tintRgb) {
        hit(at, power, tintRgb, 28.0);
    }

    /**
     * Cut in with {@code power} in [0,1] centred on the hit. {@code reach} is the distance at
     * which the frame starts to fade out.
     */
    public static void hit(Vec3 at, float power, int tintRgb, double reach) {
        // The glitter is spawned even when a screen or film suppresses the frame itself.
        Glitter.impact(at, power, tintRgb);

        if (Minecraft.getInstance().screen != null || FilmPlayer.active()) return;
        play(at, power, tintRgb, (float) reach);
    }

    /** Cut in for a wave coming from {@code from}. */
    public static void wind(Vec3 from, float power, int tintRgb) {
        if (Minecraft.getInstance().screen != null || FilmPlayer.active() || power <= 0.05F) return;

        // While a beat is playing, only the camera reacts.
        if (active()) {
            Shake.add(0.2F + power * 0.3F);
            Shake.recoil(from, power * 0.6F);
            return;
        }

        if (SHOWCASE) Doomsday.LOGGER.info("[impact] wind (power {})", String.format("%.2f", power));
        begin(Tier.WIND, power, tintRgb, from);
        Shake.add(Math.min(1.0F, 0.35F + power * 0.5F));
        Shake.punch(-(0.04F + power * 0.06F));
        Shake.recoil(from, power);
    }

    /**
     * Cut in for a scripted cinematic. It never merges into a playing beat: the current one is
     * dropped and the new cue starts fresh.
     */
    public static void filmCut(Vec3 at, float power, int tintRgb) {
        if (Minecraft.getInstance().screen != null) return;
        // With the clock reset, `active()` is false, so `play()` begins a new beat instead of
        // merging into the old one.
        startMs = -1; // a new cue owns the beat outright
        play(at, power, tintRgb, 28.0F);
        // No new beat began, so let go of the shake the dropped beat was still holding.
        if (startMs < 0 && !released) {
            released = true;
            Shake.release();
        }
    }

    /** One beat of the picture. {@code reach} is where the frame starts to fade. */
    private static void play(Vec3 at, float power, int tintRgb, float reach) {
        // Distance from the camera, not from the player.
        Vec3 cam = WorldFx.cameraPos();
        // With no camera the distance counts as 0, which gives full strength.
        float d = cam == null ? 0.0F : (float) cam.distanceTo(at);
        // Full strength out to reach, then a long fade.
        float fade = Math.max(110.0F, reach * 0.5F);
        // With reach 28 the fade is 110. At 83 blocks `atten = 1 - 55/110 = 0.5`, and from 138
        // blocks on it is 0.
        float atten = d < reach ? 1.0F : Mth.clamp(1.0F - (d - reach) / fade, 0.0F, 1.0F);
        float s = power * atten;
        if (s <= 0.02F) return;

        // These thresholds apply to the attenuated strength, not the raw power.
        Tier t = s >= 0.97F ? Tier.TITAN : s >= 0.8F ? Tier.BIG : s >= 0.42F ? Tier.MEDIUM : Tier.SMALL;

        if (active()) {
            // Fold the hit into the beat already playing; only the shake stacks.
            if (SHOWCASE) Doomsday.LOGGER.info("[impact] {} at {} blocks merged into a playing {}",
                    t, (int) d, tier);
            Shake.add(Math.min(1.0F, s * 0.5F));
            Shake.recoil(at, s * 0.6F);
            return;
        }
        if (SHOWCASE) Doomsday.LOGGER.info("[impact] {} (power {} at {} blocks)",
                t, String.format("%.2f", s), (int) d);

        begin(t, s, tintRgb, at);
        Shake.add(Math.min(1.0F, s * 0.85F));
        Shake.punch(0.05F + s * 0.1F);
        Shake.recoil(at, s);
    }

    /** Take the beat. */
    private static void begin(Tier t, float s, int tintRgb, Vec3 at) {
        // Every hit field is overwritten here, and the world is copied into `held` on the next
        // draw.
        startMs = Util.getMillis();
        tier = t;
        strength = s;
        tint = tintRgb;
        where = at;
        capture = true;
        released = false;
    }

    /** Start time of the current beat; {@code -1} when idle. */
    public static long startedAt() { return startMs; }

    public static String tierName() { return tier.name().toLowerCase(Locale.ROOT); }

    public static boolean active() {
        return startMs >= 0 && Util.getMillis() - startMs < tier.ms;
    }

    /**
     * Is the beat still in its hold? The first call that finds the hold over releases the shake.
     */
    public static boolean holding() {
        if (startMs < 0 || released) return false;
        // Switching on photosensitive mode, or switching off impact frames, ends the hold at once
        // and releases the shake.
        boolean hold = Util.getMillis() - startMs < tier.hold
                && !DoomConfig.PHOTOSENSITIVE.get()
                && DoomConfig.IMPACT_FRAMES.get();
        if (!hold) {
            released = true;
            Shake.release();
        }
        return hold;
    }

    // ---------------------------------------------------------------- render

    /** The early slot. */
    public static void renderWorld() {
        // `renderLate()` clears this flag, so the early and late slots must both be called once
        // per frame, in that order.
        drawnThisFrame = true;
        draw();
    }

    /** The late slot; draws only if the early one did not run this frame. */
    public static void renderLate() {
        if (!drawnThisFrame) draw();
        drawnThisFrame = false;
    }

    private static void draw() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        boolean shaded = shader != null && !DoomConfig.PHOTOSENSITIVE.get() && DoomConfig.IMPACT_FRAMES.get();

        // Remember the finished world while something may need it.
        if (shaded && (WorldFx.active() || startMs >= 0 || capture)) keep(mc.getMainRenderTarget());
        else prevValid = false;
        if (startMs < 0) return;

        long t = Util.getMillis() - startMs;
        if (t > tier.ms) {
            // This must run before `startMs` is reset, because `holding()` returns false without
            // releasing once `startMs < 0`.
            holding(); // make sure the release happens before the beat ends
            startMs = -1;
            return;
        }
        holding();
        // The clock keeps running behind an open screen; nothing is drawn.
        if (mc.screen != null) return;

        if (DoomConfig.PHOTOSENSITIVE.get() || !DoomConfig.IMPACT_FRAMES.get()) {
            // A faint warm wash in place of the frame.
            Screen2D.begin();
            try {
                // The wash fades over 600 ms. At t = 300 ms and strength 1 the alpha is 0.15, and
                // the max with 0 covers beats longer than 600 ms.
                Screen2D.add(1.0F, 0.96F, 0.92F, Math.max(0.0F, (1.0F - t / 600.0F) * 0.3F * strength));
            } finally {
                Screen2D.end();
            }
            return;
        }

        Frame f = frame(tier, t);
        if (shader == null) legacy(f);
        else post(f, t);
    }

    /**
     * Copy the world just drawn into {@link #prev}, and into {@link #held} when a capture is due.
     */
    private static void keep(RenderTarget main) {
        int w = main.width;
        int h = main.height;
        // `prev` and `held` are always created and resized together, so `held` is non-null
        // whenever `prev` is.
        if (prev == null || prev.width != w || prev.height != h) {
            if (prev == null) {
                prev = new TextureTarget(w, h, false, Minecraft.ON_OSX);
                held = new TextureTarget(w, h, false, Minecraft.ON_OSX);
            } else {
                prev.resize(w, h, Minecraft.ON_OSX);
                held.resize(w, h, Minecraft.ON_OSX);
            }
            prevValid = false;
        }
        // Capture from the previous world if there is one, else from main.
        if (capture) {
            blit(prevValid ? prev : main, held, w, h);
            capture = false;
        }
        blit(main, prev, w, h);
        prevValid = true;
        // `blit()` leaves framebuffer 0 bound, so main has to be bound again for the drawing that
        // follows.
        main.bindWrite(true);
    }

    /**
     * The frame for time {@code t} (ms) into a beat of the given tier: cuts between plates during
     * the hold, then the release.
     */
    private static Frame frame(Tier tier, long t) {
        // The release.
        if (t >= tier.hold) {
            // `draw()` returns before t exceeds `tier.ms`, so k stays in [0, 1]. Every tier has
            // `hold < ms`, so the divisor is never zero.
            float k = (float) (t - tier.hold) / (tier.ms - tier.hold);
            return switch (tier) {
                case SMALL -> Frame.release(k, 0.35F, 0.7F, 0.6F, 0.08F * strength);
                case MEDIUM -> Frame.release(k, 0.5F, 0.9F, 0.8F, 0.1F * strength);
                case BIG -> Frame.release(k, 0.65F, 1.15F, 1.0F, 0.14F * strength);
                case TITAN -> Frame.release(k, 0.8F, 1.4F, 1.2F, 0.18F * strength);
                // Unlike the hit tiers, the wind flash does not scale with strength.
                case WIND -> Frame.release(k, 0.7F, 1.1F, 0.8F, 0.06F);
            };
        }

        // The hold: cuts between pictures.
        return switch (tier) {
            case SMALL -> Frame.plate(NEGATIVE, 0.6F, false);
            case MEDIUM -> t < 70 ? Frame.plate(NEGATIVE, 0.8F, false) : Frame.plate(POSITIVE, 1.0F, false);
            // Timeline: white until 40 ms, then a negative until 105 ms, a positive until 165 ms,
            // and a tinted negative until the hold ends at 230 ms.
            case BIG -> t < 40 ? Frame.whiteFlash()
                    : t < 105 ? Frame.plate(NEGATIVE, 1.0F, false)
                    : t < 165 ? Frame.plate(POSITIVE, 1.0F, false)
                    : Frame.plate(NEGATIVE, 1.0F, true);
            case TITAN -> t < 45 ? Frame.whiteFlash()
                    : t < 115 ? Frame.plate(NEGATIVE, 1.0F, false)
                    : t < 180 ? Frame.plate(POSITIVE, 1.0F, false)
                    : t < 250 ? Frame.plate(NEGATIVE, 1.0F, true)
                    : Frame.plate(POSITIVE, 1.0F, false);
            case WIND -> Frame.plate(POSITIVE, 1.0F, false);
        };
    }

    /** Paint one frame through the shader. */
    private static void post(Frame f, long t) {
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.getMainRenderTarget();
        int w = main.width;
        int h = main.height;
        // Both targets are null until `keep()` has run at least once.
        if (prev == null || held == null) return;

        main.bindWrite(true);
        // Held frames show the pose captured at the hit; release frames show this frame's world,
        // copied by `keep()`.
        RenderTarget src = f.hold() ? held : prev;

        float[] c = screenPoint();
        // Moves the tint 15% toward white.
        int col = f.tinted() ? mix(tint, 0xFFFFFF, 0.15F) : 0xFFFFFF;
        // Line weight scales with screen height against 540 px, so 1080 px gives 2. It never drops
        // below 1.
        float weight = Math.max(1.0F, h / 540.0F);

        Screen2D.begin();
        try {
            RenderSystem.disableBlend();
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, src.getColorTextureId());
            shader.safeGetUniform("Look").set(f.mode(), 0.85F, 1.0F, f.zoom());
            shader.safeGetUniform("Shock").set(c[0], c[1], f.ringR(), f.ringW());
            // The third slot is a seed that steps every 65 ms.
            shader.safeGetUniform("Extra").set(f.ring(), f.lines(), (t / 65L) * 0.05F, (float) w / Math.max(1, h));
            shader.safeGetUniform("Tint").set((col >> 16 & 0xFF) / 255.0F, (col >> 8 & 0xFF) / 255.0F,
                    (col & 0xFF) / 255.0F, f.flash());
            shader.safeGetUniform("Px").set(1.0F / w, 1.0F / h, 1.05F, weight);

            float sw = Screen2D.width(), sh = Screen2D.height();
            BufferBuilder bb = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            // The screen y axis points down while texture v points up, so the top edge takes v =
            // 1.
            bb.addVertex(0.0F, sh, 0.0F).setUv(0.0F, 0.0F);
            bb.addVertex(sw, sh, 0.0F).setUv(1.0F, 0.0F);
            bb.addVertex(sw, 0.0F, 0.0F).setUv(1.0F, 1.0F);
            bb.addVertex(0.0F, 0.0F, 0.0F).setUv(0.0F, 1.0F);
            Draw.flush(bb);
        } finally {
            Screen2D.end();
        }
    }

    /** Copy the colour attachment from one target to another, unfiltered. */
    private static void blit(RenderTarget from, RenderTarget to, int w, int h) {
        // 36008 = read framebuffer, 36009 = draw framebuffer
        GlStateManager._glBindFramebuffer(36008, from.frameBufferId);
        GlStateManager._glBindFramebuffer(36009, to.frameBufferId);
        // 16384 = colour buffer bit, 9728 = nearest
        GlStateManager._glBlitFrameBuffer(0, 0, w, h, 0, 0, w, h, 16384, 9728);
        // 36160 = framebuffer
        GlStateManager._glBindFramebuffer(36160, 0);
    }

    /** The hit in normalised screen coordinates (origin bottom-left). */
    private static float[] screenPoint() {
        if (where == null) return new float[] {0.5F, 0.5F};

        Vector4f clip = WorldFx.project(where);
        // A w near or below zero means the point is at or behind the camera, where the divide
        // would flip it; the centre is used instead.
        if (clip == null || clip.w <= 0.05F) return new float[] {0.5F, 0.5F};

        // Maps NDC from -1..1 to 0..1.
        float x = clip.x / clip.w * 0.5F + 0.5F;
        float y = clip.y / clip.w * 0.5F + 0.5F;
        // Slightly off screen is still allowed, so the rings point that way.
        return new float[] {Mth.clamp(x, -0.2F, 1.2F), Mth.clamp(y, -0.2F, 1.2F)};
    }

    /** Without the shader: darkened cuts with speed lines, and the flash. */
    private static void legacy(Frame f) {
        float r = (tint >> 16 & 0xFF) / 255.0F, g = (tint >> 8 & 0xFF) / 255.0F, b = (tint & 0xFF) / 255.0F;
        float[] c = screenPoint();
        // Flipped to a top-left origin for `Screen2D`.
        float cx = c[0] * Screen2D.width(), cy = (1.0F - c[1]) * Screen2D.height();

        Screen2D.begin();
        try {
            if (f.mode() != PICTURE) {
                Screen2D.fill(0.02F, 0.0F, 0.04F, 0.9F);
                Screen2D.speedLines(cx, cy, 110, 0.18F, startMs, 1.0F, 1.0F, 1.0F, 0.9F);
                Screen2D.add(r, g, b, 0.25F);
            }
            if (f.flash() > 0.0F) Screen2D.add(1.0F, 1.0F, 1.0F, f.flash());
        } finally {
            Screen2D.end();
        }
    }

    /**
     * Per-channel lerp, truncated. For example, the red channel from 181 toward 255 at t = 0.15
     * gives 181 + 11.1, which becomes 192.
     */
    private static int mix(int a, int b, float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        int rr = (int) Mth.lerp(t, a >> 16 & 0xFF, b >> 16 & 0xFF);
        int gg = (int) Mth.lerp(t, a >> 8 & 0xFF, b >> 8 & 0xFF);
        int bb = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return (rr << 16) | (gg << 8) | bb;
    }
}
