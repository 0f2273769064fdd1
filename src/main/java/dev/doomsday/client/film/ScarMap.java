package dev.doomsday.client.film;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.doomsday.Doomsday;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.core.Weapon;
import dev.doomsday.world.PlanetScars;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * A planet's accumulated scars as one equirectangular map (albedo + glow), drawn as two thin
 * shells just above the planet's surface. Scars are painted on the CPU in small per-tick slices
 * and uploaded once painting settles.
 */
public final class ScarMap {

    public static final ResourceLocation ALBEDO = Doomsday.id("dynamic/scar_albedo");
    public static final ResourceLocation GLOW = Doomsday.id("dynamic/scar_glow");

    private static final int W = 2048, H = 1024;
    /** Main-thread budget for background painting. */
    private static final long BUDGET_NS = 3_000_000L;

    private static @Nullable ByteBuffer albedo, glow;
    private static @Nullable MapTexture albedoTex, glowTex;

    private static List<PlanetScars.Scar> scars = List.of();
    private static final ArrayDeque<PlanetScars.Scar> QUEUE = new ArrayDeque<>();
    private static @Nullable Painting painting;
    private static boolean dirty, uploaded;

    private ScarMap() {}

    // -- book-keeping ---------------------------------------------------------------------

    /** Replace the scar-set; extending paints only the new tail. */
    public static void set(List<PlanetScars.Scar> list) {
        // The new list counts as an extension only if every current scar appears unchanged at the
        // same position. Passing an equal list queues nothing.
        boolean prefix = list.size() >= scars.size();
        for (int i = 0; prefix && i < scars.size(); i++) prefix = scars.get(i).equals(list.get(i));
        // Any mismatch means painted scars may be gone, and paint cannot be removed, so the map is
        // wiped and the whole list repainted. A half-painted scar is dropped along with it.
        if (!prefix) {
            QUEUE.clear();
            painting = null;
            withoutLive(ScarMap::wipe);
            QUEUE.addAll(list);
        } else {
            QUEUE.addAll(list.subList(scars.size(), list.size()));
        }
        scars = new ArrayList<>(list);
    }

    public static int count() {
        return scars.size();
    }

    /** Drop all scars and wipe the buffers; the GPU textures stay registered. */
    public static void clear() {
        scars = List.of();
        QUEUE.clear();
        painting = null;
        if (live != null) {
            live.free();
            live = null;
        }
        if (albedo != null) wipe();
    }

    // -- painting -------------------------------------------------------------------------

    /** Paint newly-added scars within the frame budget and upload what changed. */
    public static void tick() {
        // Nothing to paint and nothing pending upload, so this skips allocating buffers or
        // textures.
        if (QUEUE.isEmpty() && painting == null && !dirty) return;
        ensure();
        long until = Util.getNanos() + BUDGET_NS;
        withoutLive(() -> {
            // Painting.step checks the clock only after finishing a row, so each pass advances at
            // least one row even if the budget is already spent.
            while (Util.getNanos() < until && (painting != null || !QUEUE.isEmpty())) {
                if (painting == null) painting = new Painting(QUEUE.poll());
                if (painting.step(until)) painting = null;
            }
        });
        // The whole map is uploaded only once all queued paint is done, so a half-painted scar is
        // never shown. Painting that keeps being requeued defers the upload.
        if (painting == null && QUEUE.isEmpty() && dirty) {
            albedoTex.upload(albedo, 0, H);
            glowTex.upload(glow, 0, H);
            dirty = false;
            uploaded = true;
        }
    }

    /** Finish all queued paint now and upload the whole map. */
    private static void drain() {
        ensure();
        withoutLive(() -> {
            while (painting != null || !QUEUE.isEmpty()) {
                if (painting == null) painting = new Painting(QUEUE.poll());
                // With Long.MAX_VALUE the deadline never passes, so each scar is finished in one
                // step call.
                if (painting.step(Long.MAX_VALUE)) painting = null;
            }
        });
        // The first upload must run even when nothing is dirty, because it allocates the GPU
        // storage that later row uploads rely on.
        if (dirty || !uploaded) {
            albedoTex.upload(albedo, 0, H);
            glowTex.upload(glow, 0, H);
            dirty = false;
            uploaded = true;
        }
    }

    // -- a developing scar ----------------------------------------------------------------

    /** The scar currently being grown, composited over the committed map. */
    private static @Nullable Live live;

    /**
     * Composite a developing scar at {@code growth} (0..1) over the committed map — the first
     * call copies the scar's rows; every call re-blends from that copy, so growth needs
     * no inverse blends.
     */
    public static void live(Weapon w, float lat, float lon, int seed, float scale, float growth) {
        // A different seed or weapon starts a new developing scar. The old one's rows are restored
        // first, so its partial art does not stay in the map.
        if (live == null || live.seed != seed || live.weapon != w) {
            endLive();
            drain(); // the saved rows must hold every queued scar before they are copied
            live = new Live(w, lat, lon, seed, scale);
        }
        growth = Mth.clamp(growth, 0.0F, 1.0F);
        // Skip tiny growth steps to bound the upload count, but always show full growth.
        if (Math.abs(growth - live.shown) < 0.008F && !(growth >= 1.0F && live.shown < 1.0F)) return;
        live.composite(growth);
    }

    /** Restore the saved rows, upload them and drop the developing scar. */
    public static void endLive() {
        if (live != null) {
            live.restore();
            live.upload();
            live.free();
            live = null;
        }
    }

    /** Any buffer rewrite must keep the developing scar: restore, rewrite, composite again. */
    private static void withoutLive(Runnable rewrite) {
        // Live keeps a copy of the rows under it. Rewriting the buffer with the scar still
        // composited would bake its partial art into that copy.
        Live l = live;
        if (l == null) {
            rewrite.run();
            return;
        }
        float shown = l.shown;
        l.restore();
        rewrite.run();
        // The copy is taken again after the rewrite so it includes the new paint.
        l.backup();
        // shown stays -1 until the first composite, so a scar that has never been shown is not
        // drawn here.
        if (shown >= 0) l.composite(shown);
    }

    /** Saved copy of the rows a developing scar covers, plus its precomputed texels. */
    private static final class Live {
        final Weapon weapon;
        final int seed;
        final int[] box;          // x0,x1,y0,y1 (x may wrap)
        final int rowsFrom, rows, width;
        final float[][] texels;   // per box pixel; null = empty
        final float r, g, b;
        final java.nio.ByteBuffer savedAlbedo, savedGlow;
        float shown = -1;

        Live(Weapon weapon, float lat, float lon, int seed, float scale) {
            this.weapon = weapon;
            this.seed = seed;
            float radius = ScarArt.degrees(weapon, scale);
            this.box = ScarMap.bounds(lat, lon, radius, ScarArt.margin(weapon));
            this.rowsFrom = box[2];
            this.rows = box[3] - box[2] + 1;
            this.width = box[1] - box[0] + 1;
            // One slot per box pixel, row-major, with j * width + i as the index.
            this.texels = new float[rows * width][];
            float[] xy = new float[2];
            float[] prof = ScarDetail.profile(weapon);
            float lod = radius * W / 360.0F;
            float[] probe = new float[8];
            for (int j = 0; j < rows; j++) {
                for (int i = 0; i < width; i++) {
                    int px = Math.floorMod(box[0] + i, W);
                    int py = rowsFrom + j;
                    ScarMap.local(px, py, lat, lon, radius, xy);
                    float[] t = new float[8];
                    ScarArt.texel(weapon, seed, xy[0], xy[1], t);
                    // Same detail as the committed paint, so the scar keeps its shape on commit.
                    detail(weapon, prof, seed, xy[0], xy[1], ScarArt.margin(weapon), lod, t, probe);
                    // These cut-offs mirror the ones in blend and screen, so a null texel skips
                    // only pixels that would not have changed.
                    boolean empty = t[3] <= 0.002F && t[4] + t[5] + t[6] <= 0.004F;
                    texels[j * width + i] = empty ? null : t;
                }
            }
            this.r = Canvas.r(weapon.color);
            this.g = Canvas.g(weapon.color);
            this.b = Canvas.b(weapon.color);
            // Each copy holds full map rows, rows * W * 4 bytes. For example, 50 rows take 409,600
            // bytes per buffer.
            this.savedAlbedo = org.lwjgl.system.MemoryUtil.memAlloc(rows * W * 4);
            this.savedGlow = org.lwjgl.system.MemoryUtil.memAlloc(rows * W * 4);
            backup();
        }

        void backup() {
            MemoryUtil.memCopy(MemoryUtil.memAddress(albedo) + rowsFrom * (long) W * 4,
                    MemoryUtil.memAddress(savedAlbedo), rows * (long) W * 4);
            MemoryUtil.memCopy(MemoryUtil.memAddress(glow) + rowsFrom * (long) W * 4,
                    MemoryUtil.memAddress(savedGlow), rows * (long) W * 4);
        }

        void restore() {
            MemoryUtil.memCopy(MemoryUtil.memAddress(savedAlbedo),
                    MemoryUtil.memAddress(albedo) + rowsFrom * (long) W * 4, rows * (long) W * 4);
            MemoryUtil.memCopy(MemoryUtil.memAddress(savedGlow),
                    MemoryUtil.memAddress(glow) + rowsFrom * (long) W * 4, rows * (long) W * 4);
        }

        /** Saved baseline plus this scar at {@code growth}, with a glowing front while growing. */
        void composite(float growth) {
            // Every composite starts from the saved baseline, so moving to a lower growth needs no
            // undo.
            restore();
            for (int j = 0; j < rows; j++) {
                for (int i = 0; i < width; i++) {
                    float[] t = texels[j * width + i];
                    // t[7] is the growth at which this texel appears.
                    if (t == null || t[7] > growth) continue;
                    float since = growth - t[7];
                    // A texel fades in over 0.04 of growth. For example, at growth 0.50 with t[7]
                    // 0.48, since is 0.02 and k is 0.5.
                    float k = Mth.clamp(since / 0.04F, 0.0F, 1.0F);
                    int index = (rowsFrom + j) * W + Math.floorMod(box[0] + i, W);
                    ScarMap.blend(index, t, k);
                    // The glowing front fades over 0.12 of growth after the texel appears. Faint
                    // texels still get at least 0.35 of it.
                    float front = Mth.clamp(1.0F - since / 0.12F, 0.0F, 1.0F) * Math.max(0.35F, t[3]) * k;
                    // At full growth the front is left out, so the final look matches the
                    // committed paint.
                    if (front > 0 && growth < 1.0F) {
                        ScarMap.screen(index, r * 0.7F * front, g * 0.7F * front, b * 0.7F * front);
                    }
                }
            }
            shown = growth;
            upload();
        }

        void free() {
            org.lwjgl.system.MemoryUtil.memFree(savedAlbedo);
            org.lwjgl.system.MemoryUtil.memFree(savedGlow);
        }

        void upload() {
            // Row uploads need texture storage that only the first full upload allocates. Before
            // that, changes wait for the full upload.
            if (albedoTex != null && uploaded) {
                albedoTex.upload(albedo, rowsFrom, rows);
                glowTex.upload(glow, rowsFrom, rows);
            }
        }
    }

    // -- draw -----------------------------------------------------------------------------

    /** Draw the map as two slightly oversized spheres: the lit albedo, then the unlit glow. */
    public static void draw(Canvas c, Vector3f centre, float radius, Quaternionf rot,
                            float spin, Vector3f light, float alpha) {
        if (!uploaded) {
            // With no scars and no developing scar, nothing is drawn and no buffers or textures
            // are created.
            if (scars.isEmpty() && live == null) return; // untouched planet: nothing to paint
            drain();             // first viewing: the whole set in one go
        }
        // The glow shell sits slightly outside the albedo shell, so the unlit glow draws over the
        // lit surface.
        c.sphere(ALBEDO, centre, radius * 1.0012F, rot, light, 0.025F, 0xFFFFFF, alpha, 128, 64, spin, 0.0F, 1);
        c.sphere(GLOW, centre, radius * 1.0024F, rot, null, 1.0F, 0xFFFFFF, alpha, 128, 64, spin, 0.0F, 2);
    }

    // -- painting internals ---------------------------------------------------------------

    private static void ensure() {
        if (albedo == null) {
            // memCalloc zero-fills the buffer, so the albedo starts fully transparent.
            albedo = org.lwjgl.system.MemoryUtil.memCalloc(W * H * 4);
            glow = org.lwjgl.system.MemoryUtil.memCalloc(W * H * 4);
            // The glow map is opaque black. Glow is added only to its colour channels, by screen.
            for (int i = 0; i < W * H; i++) glow.put(i * 4 + 3, (byte) 0xFF);
        }
        if (albedoTex == null) {
            albedoTex = new MapTexture();
            glowTex = new MapTexture();
            Minecraft.getInstance().getTextureManager().register(ALBEDO, albedoTex);
            Minecraft.getInstance().getTextureManager().register(GLOW, glowTex);
        }
    }

    private static void wipe() {
        ensure();
        for (int i = 0; i < W * H; i++) {
            albedo.putInt(i * 4, 0);
            glow.putInt(i * 4, 0);
            glow.put(i * 4 + 3, (byte) 0xFF);
        }
        dirty = true;
    }

    private static float col(float lon) {
        // Pixel centres: lon -180 maps to -0.5 and lon 0 to 1023.5, which matches the +0.5 in
        // local.
        return (lon + 180.0F) / 360.0F * W - 0.5F;
    }

    private static float row(float lat) {
        return (90.0F - lat) / 180.0F * H - 0.5F;
    }

    /** Adds the weapon's detail to the texel t at sx, sy and shades it by the slope of its height. */
    private static void detail(Weapon weapon, float[] prof, int seed, float sx, float sy, float margin, float lod,
            float[] t, float[] probe) {
        float h = ScarDetail.apply(weapon, prof, seed, sx, sy, margin, lod, t);
        if (t[3] > 0.01F) {
            // lod is the scar radius in pixels, so e is a two-pixel step in local units. For
            // example, radius 5 degrees gives lod ≈ 28.4 and e ≈ 0.070.
            float e = 2.0F / lod;
            // Shade by the height slope sampled a little east and north.
            ScarArt.texel(weapon, seed, sx + e, sy, probe);
            float east = ScarDetail.apply(weapon, prof, seed, sx + e, sy, margin, lod, probe) - h;
            ScarArt.texel(weapon, seed, sx, sy + e, probe);
            float north = ScarDetail.apply(weapon, prof, seed, sx, sy + e, margin, lod, probe) - h;
            // Slope shading is weighted by coverage, so faint edges stay close to unshaded.
            float shade = Mth.lerp(Math.min(1.0F, t[3] * 1.3F), 1.0F,
                    ScarDetail.relief(east * 2.0F, north * 2.0F, 0.0F, 0.0F));
            t[0] = Math.min(1.0F, t[0] * shade);
            t[1] = Math.min(1.0F, t[1] * shade);
            t[2] = Math.min(1.0F, t[2] * shade);
        }
    }

    private static int[] bounds(float lat, float lon, float radiusDeg, float margin) {
        float reach = radiusDeg * margin;
        // Capping at 89 degrees keeps the cosine below from reaching zero near the poles.
        float latMax = Math.min(89.0F, Math.abs(lat) + reach);
        // A box that reaches the polar band takes the full ring; otherwise the reach widens by
        // 1 / cos of its highest latitude, up to the 180-degree cap.
        float cos = Mth.cos(latMax * Mth.DEG_TO_RAD);
        float lonReach = latMax >= 89.0F ? 180.0F : Math.min(180.0F, reach / cos);
        int y0 = Mth.clamp(Mth.floor(row(lat + reach)), 0, H - 1);
        int y1 = Mth.clamp(Mth.ceil(row(lat - reach)), 0, H - 1);
        int x0 = Mth.floor(col(lon - lonReach));
        int x1 = Mth.ceil(col(lon + lonReach));
        // A box spanning the full width becomes exactly one ring. Otherwise x0 may be negative or
        // x1 may reach W; callers wrap these with floorMod.
        if (x1 - x0 >= W) {
            x0 = 0;
            x1 = W - 1;
        }
        return new int[] {x0, x1, y0, y1};
    }

    private static void local(int px, int py, float lat, float lon, float radiusDeg, float[] out) {
        float tLat = 90.0F - (py + 0.5F) / H * 180.0F;
        float tLon = (px + 0.5F) / W * 360.0F - 180.0F;
        // The wrap keeps scars near the ±180 seam continuous. Scaling by cos(latitude) turns
        // degrees of longitude into distance on the surface.
        float dLon = Mth.wrapDegrees(tLon - lon);
        out[0] = dLon * Mth.cos(tLat * Mth.DEG_TO_RAD) / radiusDeg;
        out[1] = (tLat - lat) / radiusDeg;
    }

    /** Alpha-composite the texel's albedo over the map, then screen its glow onto the glow map. */
    private static void blend(int index, float[] t, float k) {
        float a = t[3] * k;
        if (a > 0.002F) {
            int o = index * 4;
            float dr = (albedo.get(o) & 0xFF) / 255.0F;
            float dg = (albedo.get(o + 1) & 0xFF) / 255.0F;
            float db = (albedo.get(o + 2) & 0xFF) / 255.0F;
            float da = (albedo.get(o + 3) & 0xFF) / 255.0F;
            // This is the standard "over" alpha. It is never zero here, because a is above 0.002.
            float out = a + da * (1.0F - a);
            albedo.put(o, byteOf((t[0] * a + dr * da * (1.0F - a)) / out));
            albedo.put(o + 1, byteOf((t[1] * a + dg * da * (1.0F - a)) / out));
            albedo.put(o + 2, byteOf((t[2] * a + db * da * (1.0F - a)) / out));
            albedo.put(o + 3, byteOf(out));
        }
        screen(index, t[4] * k, t[5] * k, t[6] * k);
    }

    private static void screen(int index, float r, float g, float b) {
        if (r + g + b <= 0.004F) return;
        int o = index * 4;
        // Screen blend: 1 - (1 - dst)(1 - src). It only brightens, and repeated glow saturates
        // towards 1 without wrapping.
        glow.put(o, byteOf(1.0F - (1.0F - (glow.get(o) & 0xFF) / 255.0F) * (1.0F - r)));
        glow.put(o + 1, byteOf(1.0F - (1.0F - (glow.get(o + 1) & 0xFF) / 255.0F) * (1.0F - g)));
        glow.put(o + 2, byteOf(1.0F - (1.0F - (glow.get(o + 2) & 0xFF) / 255.0F) * (1.0F - b)));
    }

    private static byte byteOf(float v) {
        // Rounds to nearest and clamps, so out-of-range floats cannot wrap the byte.
        return (byte) Mth.clamp((int) (v * 255.0F + 0.5F), 0, 255);
    }

    private static final class Painting {
        private final PlanetScars.Scar scar;
        private final Weapon weapon;
        private final float radius;
        private final int[] box;
        private int y;

        Painting(PlanetScars.Scar scar) {
            this.scar = scar;
            this.weapon = Weapon.byIndex(scar.weapon());
            this.radius = ScarArt.degrees(weapon, scar.scale());
            this.box = ScarMap.bounds(scar.lat(), scar.lon(), radius, ScarArt.margin(weapon));
            this.y = box[2];
        }

        /** Paint rows until {@code until} passes; returns true once the scar is complete. Resumable. */
        boolean step(long until) {
            float[] t = new float[8];
            float[] probe = new float[8];
            float[] xy = new float[2];
            float[] prof = ScarDetail.profile(weapon);
            float margin = ScarArt.margin(weapon);
            float lod = radius * W / 360.0F;
            while (y <= box[3]) {
                for (int x = box[0]; x <= box[1]; x++) {
                    int px = Math.floorMod(x, W);
                    ScarMap.local(px, y, scar.lat(), scar.lon(), radius, xy);
                    float sx = xy[0], sy = xy[1];
                    ScarArt.texel(weapon, scar.seed(), sx, sy, t);
                    detail(weapon, prof, scar.seed(), sx, sy, margin, lod, t, probe);
                    ScarMap.blend(y * W + px, t, 1.0F);
                }
                y++;
                ScarMap.dirty = true;
                // The row is already complete, so returning true here is right when it was the
                // last row.
                if (Util.getNanos() > until) return y > box[3];
            }
            return true;
        }
    }

    /** A full-size RGBA texture with mipmaps; later uploads replace only the given rows. */
    private static final class MapTexture extends AbstractTexture {
        private boolean allocated;

        public void load(ResourceManager manager) {}

        void upload(ByteBuffer pixels, int y0, int rows) {
            RenderSystem.assertOnRenderThreadOrInit();
            GlStateManager._bindTexture(getId());
            // GL unpack state is shared, so it is reset to tightly packed rows before every
            // upload. 4-byte alignment matches RGBA8 rows.
            GlStateManager._pixelStore(3314, 0); // unpack row length
            GlStateManager._pixelStore(3316, 0); // unpack skip pixels
            GlStateManager._pixelStore(3315, 0); // unpack skip rows
            GlStateManager._pixelStore(3317, 4); // unpack alignment
            // The first call sends the whole buffer, whatever y0 and rows are.
            if (!allocated) {
                // This works out as 12 levels for 2048: level 0 plus 11 halvings.
                int levels = 1 + (int) Math.floor(Math.log(2048.0) / Math.log(2.0));
                GlStateManager._texParameter(3553, 33085, levels - 1); // max level
                GlStateManager._texParameter(3553, 33082, 0);          // min lod
                GlStateManager._texParameter(3553, 33083, levels - 1); // max lod
                // Longitude repeats across the seam, while latitude clamps at the poles.
                GlStateManager._texParameter(3553, 10242, 10497);      // wrap s: repeat
                GlStateManager._texParameter(3553, 10243, 33071);      // wrap t: clamp to edge
                GL11.glTexImage2D(3553, 0, 32856, W, H, 0, 6408, 5121, pixels);
                allocated = true;
                setFilter(true, true);
            } else {
                // The offset and length count whole rows of W * 4 bytes.
                ByteBuffer slice = MemoryUtil.memSlice(pixels, y0 * W * 4, rows * W * 4);
                GL11.glTexSubImage2D(3553, 0, 0, y0, W, rows, 6408, 5121, slice);
            }
            GlStateManager._bindTexture(getId());
            // Mipmaps are rebuilt for the whole texture after every upload, including row uploads.
            GL30.glGenerateMipmap(3553);
        }
    }
}
