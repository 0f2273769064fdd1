package dev.doomsday.client.film;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.doomsday.Doomsday;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.DoomRenderTypes;
import dev.doomsday.core.Weapon;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * A weapon's scar as a pair of streamed textures (albedo and glow) draped over the sphere.
 *
 * {@link #prepare} paints the scar on a background thread ({@link Util}); {@link #live} reveals it with
 * growth, each texel fading in once growth passes its arrival value, with a brief glow at the advancing front.
 */
public final class ScarDecal {

    /// Mesh cells per side of the grid.
    private static final int GRID = 72;
    /// Texture size in texels per side.
    private static final int N = 1024;
    /// Growth span over which a texel fades in after its arrival.
    private static final float RISE = 0.04F;

    /**
     * Fixed texture ids, so only one decal's textures can be registered at a time; registering
     * again replaces whatever is held under these ids.
     */
    public static final ResourceLocation ALBEDO = Doomsday.id("dynamic/scar_decal_albedo");
    public static final ResourceLocation GLOW = Doomsday.id("dynamic/scar_decal_glow");

    /**
     * The single active decal. prepare replaces it and end clears it; live and draw read it only
     * through these.
     */
    @Nullable
    private static ScarDecal current;

    private final Weapon weapon;
    private final int seed;
    private final float scale;
    private final float extent;
    /// Painted per-texel layers: shaded albedo and glow.
    private final ByteBuffer baseAlbedo;
    private final ByteBuffer baseGlow;
    /// Growth value at which each texel appears.
    private final float[] arrival;
    /// Composites for the current growth, uploaded to the textures.
    private final ByteBuffer albedo;
    private final ByteBuffer glow;
    private final Tex albedoTex = new Tex();
    private final Tex glowTex = new Tex();
    private final float fr;
    private final float fg;
    private final float fb;
    /**
     * A value of -1 means nothing has been composited yet, so the first composite always rebuilds.
     */
    private float shown = -1F;
    /**
     * Written by the paint thread and read by the render thread without the lock in live, hence
     * volatile.
     */
    private volatile boolean painted;
    private volatile boolean cancelled;
    private boolean registered;
    private boolean freed;

    private ScarDecal(Weapon weapon, int seed, float scale) {
        this.weapon = weapon;
        this.seed = seed;
        this.scale = scale;
        this.extent = ScarArt.margin(weapon);
        // Four off-heap buffers of 1024×1024×4 = 4 MiB each, 16 MiB in all. They are not garbage
        // collected and are released only through freeBuffers.
        this.baseAlbedo = MemoryUtil.memAlloc(N * N * 4);
        this.baseGlow = MemoryUtil.memAlloc(N * N * 4);
        this.albedo = MemoryUtil.memAlloc(N * N * 4);
        this.glow = MemoryUtil.memAlloc(N * N * 4);
        this.arrival = new float[N * N];
        this.fr = Canvas.r(weapon.color);
        this.fg = Canvas.g(weapon.color);
        this.fb = Canvas.b(weapon.color);
        // The finally block marks the paint done even when paint throws or returns early on
        // cancel, so free can still release the buffers.
        Util.backgroundExecutor().execute(() -> {
            try {
                paint();
            } finally {
                synchronized (ScarDecal.this) {
                    this.painted = true;
                    /// If the decal was dropped while painting, its buffers are freed here
                    if (this.cancelled) {
                        freeBuffers();
                    }
                }
            }
        });
    }

    /// Texel centre to disc coordinate spanning <code>±extent</code>.
    private float coord(int i) {
        // For example, i = 0 gives about -0.999·extent and i = 1023 about +0.999·extent, so texel
        // centres never sit exactly on the rim.
        return ((i + 0.5F) / N * 2F - 1F) * extent;
    }

    /// Background paint: per texel the height, colour, glow and arrival; then the shaded base layers.
    /// Touches no GL state.
    private void paint() {
        // Per-texel channels: 0–2 colour, 3 coverage, 4–6 glow, 7 arrival.
        float[] t = new float[8];
        float[] prof = ScarDetail.profile(this.weapon);
        /// Texels per unit of disc coordinate; gates the finer detail octaves.
        float lod = N / (2F * this.extent);
        float[] height = new float[N * N];
        float[] alpha = new float[N * N];
        float[][] rgb = new float[3][N * N];
        float[][] gl = new float[3][N * N];
        for (int j = 0; j < N; j++) {
            // Cancellation is checked once per row. An early return still runs the constructor's
            // finally, which frees the buffers.
            if (this.cancelled) {
                return;
            }
            // Negated so that row 0 is the top edge, matching the v flip in mesh.
            float y = -coord(j);
            for (int i = 0; i < N; i++) {
                float x = coord(i);
                /// The weapon's base mark, then its detail on top
                ScarArt.texel(this.weapon, this.seed, x, y, t);
                int k = j * N + i;
                height[k] = ScarDetail.apply(this.weapon, prof, this.seed, x, y, this.extent, lod, t);
                alpha[k] = t[3];
                rgb[0][k] = t[0];
                rgb[1][k] = t[1];
                rgb[2][k] = t[2];
                gl[0][k] = t[4];
                gl[1][k] = t[5];
                gl[2][k] = t[6];
                this.arrival[k] = t[7];
            }
        }
        /// Shaded base: height-field relief shades the colour, weighted by coverage
        for (int j = 0; j < N; j++) {
            for (int i = 0; i < N; i++) {
                int k = j * N + i;
                float a = alpha[k];
                int o = k * 4;
                float shade = 1F;
                if (a > 0.01F) {
                    // Central differences over ±2 texels (fine) and ±7 texels (broad). Indices are
                    // clamped, so border texels use a shorter, one-sided span. North is the upper
                    // row minus the lower one because the row index grows downward.
                    float east = height[j * N + Math.min(N - 1, i + 2)] - height[j * N + Math.max(0, i - 2)];
                    float north = height[Math.max(0, j - 2) * N + i] - height[Math.min(N - 1, j + 2) * N + i];
                    float bEast = height[j * N + Math.min(N - 1, i + 7)] - height[j * N + Math.max(0, i - 7)];
                    float bNorth = height[Math.max(0, j - 7) * N + i] - height[Math.min(N - 1, j + 7) * N + i];
                    // Relief is weighted by coverage and reaches full strength from a ≈ 0.77;
                    // nearly bare texels keep shade 1.
                    shade = Mth.lerp(Math.min(1F, a * 1.3F), 1F, ScarDetail.relief(east, north, bEast, bNorth));
                }
                this.baseAlbedo.put(o, byteOf(rgb[0][k] * shade))
                        .put(o + 1, byteOf(rgb[1][k] * shade))
                        .put(o + 2, byteOf(rgb[2][k] * shade))
                        .put(o + 3, byteOf(a));
                // Glow alpha is always opaque; this layer carries only colour.
                this.baseGlow.put(o, byteOf(gl[0][k])).put(o + 1, byteOf(gl[1][k])).put(o + 2, byteOf(gl[2][k])).put(o + 3, (byte) 255);
            }
        }
    }

    /// Swaps in the scar for this weapon, seed and size, kicking off its paint. Cheap when unchanged.
    public static void prepare(Weapon w, int seed, float scale) {
        // Weapon is compared by identity and scale by exact float equality, so any change in scale
        // repaints.
        if (current != null && current.seed == seed && current.weapon == w && current.scale == scale) {
            return;
        }
        // The old decal is freed first. If its paint is still running, that paint frees the
        // buffers when it finishes.
        end();
        current = new ScarDecal(w, seed, scale);
    }

    /// Registers the textures and composites the scar for this growth; a no-op while the paint is still
    /// running. Must run on the render thread.
    public static void live(Weapon w, int seed, float scale, float growth) {
        prepare(w, seed, scale);
        ScarDecal d = current;
        // d is never null here because prepare always leaves a decal in current.
        if (!d.painted || d.cancelled) {
            return;
        }
        if (!d.registered) {
            Minecraft.getInstance().getTextureManager().register(ALBEDO, d.albedoTex);
            Minecraft.getInstance().getTextureManager().register(GLOW, d.glowTex);
            d.registered = true;
        }
        d.composite(Mth.clamp(growth, 0F, 1F));
    }

    public static void end() {
        if (current != null) {
            current.free();
            current = null;
        }
    }

    /// Composites both layers for the growth: each texel fades in once growth passes its arrival, with a
    /// short glow at the front while growth is below 1. Rebuilds only when growth moved noticeably, and once
    /// more when it reaches 1.
    private void composite(float growth) {
        // For example, with shown = 0.500, growth 0.505 is skipped and 0.507 rebuilds. Reaching 1
        // always rebuilds once, which clears the front glow (zero at growth 1) even after a small
        // step.
        if (this.shown >= 0F && Math.abs(growth - this.shown) < 0.006F && !(growth >= 1F && this.shown < 1F)) {
            return;
        }
        /// Growth span over which the front glow fades behind the front
        float fireFront = 0.12F;
        for (int k = 0; k < N * N; k++) {
            int o = k * 4;
            float age = growth - this.arrival[k];
            // At growth 0 or below everything is hidden, including texels whose arrival is 0 or
            // less.
            if (age < 0F || growth <= 0F) {
                this.albedo.putInt(o, 0);
                // memAlloc buffers use native order; on little-endian this writes R = G = B = 0
                // and A = 255.
                this.glow.putInt(o, 0xFF000000);
            } else {
                // Fades in over RISE: age 0.02 gives kk = 0.5.
                float kk = Mth.clamp(age / RISE, 0F, 1F);
                int a = (int) ((this.baseAlbedo.get(o + 3) & 0xFF) * kk);
                /// Base colour, with its alpha faded in
                this.albedo.putInt(o, this.baseAlbedo.getInt(o));
                this.albedo.put(o + 3, (byte) a);
                // The flash decays over fireFront of growth after arrival and is floored at 0.35
                // coverage so faint texels still flash. Example: age 0.06, a = 255, kk = 1 gives
                // 0.5 × 1 × 1 × 0.7 = 0.35.
                float front = growth < 1F ? (1F - Mth.clamp(age / fireFront, 0F, 1F)) * Math.max(0.35F, a / 255F) * kk * 0.7F : 0F;
                // byteOf clamps, so base plus flash cannot wrap past 255.
                this.glow.put(o, byteOf((this.baseGlow.get(o) & 0xFF) / 255F * kk + this.fr * front));
                this.glow.put(o + 1, byteOf((this.baseGlow.get(o + 1) & 0xFF) / 255F * kk + this.fg * front));
                this.glow.put(o + 2, byteOf((this.baseGlow.get(o + 2) & 0xFF) / 255F * kk + this.fb * front));
                this.glow.put(o + 3, (byte) 255);
            }
        }
        this.albedoTex.upload(this.albedo);
        this.glowTex.upload(this.glow);
        this.shown = growth;
    }

    /// Draws the scar as a grid mesh projected onto the sphere: a sun-lit albedo layer and a glow layer
    /// just above it. Does nothing until something has been shown.
    public static void draw(Canvas c, float radius, float degrees, Vector3f sun) {
        ScarDecal d = current;
        // Also covers growth 0, where every texel is transparent.
        if (d == null || d.shown <= 0F) {
            return;
        }
        Matrix4f m = c.pose.last().pose();
        VertexConsumer vc = c.src.getBuffer(DoomRenderTypes.veil(ALBEDO));
        // The albedo sits just above the sphere and the glow just above the albedo, keeping the
        // three surfaces at separate depths.
        d.mesh(vc, m, radius * 1.0018F, degrees, sun, false);
        VertexConsumer gv = c.src.getBuffer(DoomRenderTypes.glow(GLOW, true));
        d.mesh(gv, m, radius * 1.003F, degrees, sun, true);
    }

    private void mesh(VertexConsumer vc, Matrix4f m, float radius, float degrees, Vector3f sun, boolean emit) {
        for (int j = 0; j < GRID; j++)
        for (int i = 0; i < GRID; i++) {
            /// Cell corners as one quad
            int[][] q = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
            for (int[] ij : q) {
                float u = ij[0] / (float) GRID;
                float v = ij[1] / (float) GRID;
                float x = (u * 2F - 1F) * this.extent;
                /// Texture v grows downward
                float y = -(v * 2F - 1F) * this.extent;
                /// Disc radius becomes the angle from the pole, azimuth kept
                float r = Mth.sqrt(x * x + y * y);
                // The factor is π/180. For example, r = 0.5 with degrees = 40 gives 20° from the
                // pole.
                float th = r * degrees * 0.017453292F;
                // At the centre atan2 returns 0 and sin(th) is 0, so the pole vertex is well
                // defined.
                float az = (float) Math.atan2(y, x);
                float nx = Mth.sin(th) * Mth.cos(az);
                float ny = Mth.sin(th) * Mth.sin(az);
                float nz = Mth.cos(th);
                float s = 1F;
                if (!emit) {
                    /// Albedo is lit by the sun per vertex, with a small floor on the night side
                    float ndl = nx * sun.x + ny * sun.y + nz * sun.z;
                    // ndl = -0.12 maps to 0 and ndl = 1 to 1, so light wraps slightly past the
                    // terminator.
                    float day = Mth.clamp((ndl + 0.12F) / 1.12F, 0F, 1F);
                    s = 0.025F + 0.975F * (float) Math.pow(day, 0.9D);
                }
                /// Feather the outer edge of the square grid
                float edge = Mth.clamp((1F - Math.max(Math.abs(u * 2F - 1F), Math.abs(v * 2F - 1F))) / 0.06F, 0F, 1F);
                vc.addVertex(m, nx * radius, ny * radius, nz * radius)
                        .setUv(u, v).setColor(s, s, s, edge);
            }
        }
    }

    private void free() {
        // Released only if live registered them; a decal that never finished painting holds no
        // ids.
        if (this.registered) {
            Minecraft.getInstance().getTextureManager().release(ALBEDO);
            Minecraft.getInstance().getTextureManager().release(GLOW);
        }
        // Shares the lock with the paint's finally block; whichever of the two runs second frees
        // the buffers.
        synchronized (this) {
            /// The paint may still hold these; the last of cancellation and completion to lock frees them
            this.cancelled = true;
            if (this.painted) {
                freeBuffers();
            }
        }
    }

    private void freeBuffers() {
        // Ensures each buffer is freed at most once.
        if (this.freed) {
            return;
        }
        this.freed = true;
        MemoryUtil.memFree(this.baseAlbedo);
        MemoryUtil.memFree(this.baseGlow);
        MemoryUtil.memFree(this.albedo);
        MemoryUtil.memFree(this.glow);
    }

    private static byte byteOf(float v) {
        // Rounds to nearest and clamps: 0.5 → 128, 1.2 → 255, -0.1 → 0. Values above 127 become
        // negative bytes, so readers mask with 0xFF.
        return (byte) Mth.clamp((int) (v * 255F + 0.5F), 0, 255);
    }

    /// One streamed RGBA8 texture: allocated (clamped, filtered, mipmapped) on first upload, then updated
    /// in place.
    private static final class Tex extends AbstractTexture {

        private boolean allocated;

        /**
         * Empty because all content comes from upload.
         */
        @Override
        public void load(ResourceManager manager) {
        }

        void upload(ByteBuffer pixels) {
            RenderSystem.assertOnRenderThreadOrInit();
            GlStateManager._bindTexture(getId());
            // Pixel-store state is global GL state; it is reset so the tightly packed N × 4-byte
            // rows are read as they are.
            GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
            if (!this.allocated) {
                // For N = 1024 this gives 11 levels, so the maximum level is 10.
                int levels = 1 + (int) Math.floor(Math.log(N) / Math.log(2));
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, levels - 1);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                // Storage is allocated only on the first upload; later uploads overwrite level 0
                // in place.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, N, N, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
                this.allocated = true;
                /// Linear filtering with mipmaps
                setFilter(true, true);
            } else {
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, N, N, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            }
            // Regenerated after every upload so the lower levels match the new level 0.
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        }
    }

}
