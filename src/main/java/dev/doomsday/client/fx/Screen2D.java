package dev.doomsday.client.fx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.doomsday.client.render.Draw;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Immediate-mode 2D drawing in GUI-scaled screen pixels, [0;w]x[0;h] with y down.
 * Colors are 0..1 floats, alpha included.
 */
public final class Screen2D {

    private Screen2D() {}

    public static float width() {
        return (float) Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    public static float height() {
        return (float) Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    /**
     * Screen pixels, y down, via an orthographic projection; depth test and culling off,
     * default blending on. Must be paired with {@link #end()}.
     */
    public static void begin() {
        // Restored by end(). Every begin() needs exactly one end(), or the saved projection is
        // never put back.
        RenderSystem.backupProjectionMatrix();
        // Top is height and bottom is 0, so y grows downward. Near and far are 1000..21000, and
        // the -11000 model-view shift below puts z = 0 geometry at mid depth.
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0f, width(), height(), 0f, 1000f, 21000f),
                VertexSorting.ORTHOGRAPHIC_Z);
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        // Popped in end(). An unmatched begin() leaves this matrix on the stack.
        mv.pushMatrix();
        mv.identity();
        mv.translate(0f, 0f, -11000f);
        // The shaders read the applied matrix, not the stack, so the change takes effect only
        // here.
        RenderSystem.applyModelViewMatrix();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    public static void end() {
        // Resets the blend function whatever a caller left set, before blending is switched off.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        // Undoes begin() in reverse order: model-view first, then projection.
        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.restoreProjectionMatrix();
        // leave the shader color in a known state for whatever draws next
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /* ---- primitives: position-color geometry on the current render target ---- */

    public static void rect(float x0, float y0, float x1, float y1,
                            float r, float g, float b, float a) {
        // Near-invisible fills submit no vertices at all.
        if (a <= 0.002f) return;
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder bb = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Corners go around the perimeter in one winding. Culling is off after begin(), so either
        // winding shows.
        bb.addVertex(x0, y1, 0f).setColor(r, g, b, a);
        bb.addVertex(x1, y1, 0f).setColor(r, g, b, a);
        bb.addVertex(x1, y0, 0f).setColor(r, g, b, a);
        bb.addVertex(x0, y0, 0f).setColor(r, g, b, a);
        Draw.flush(bb);
    }

    public static void fill(float r, float g, float b, float a) {
        rect(0f, 0f, width(), height(), r, g, b, a);
    }

    /** Inverts the backdrop by {@code amount}: 0 keeps it, 1 inverts it fully. */
    public static void invert(float amount) {
        // Color = src*(1-dst) + dst*(1-src) = k + d - 2kd. With k = 0 this gives d, with k = 1 it
        // gives 1-d, and with k = 0.5 every pixel becomes 0.5. Destination alpha is kept.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
                GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        // Outside 0..1 the formula would overshoot, so the amount is clamped.
        float k = Mth.clamp(amount, 0f, 1f);
        fill(k, k, k, 1f);
        // Restores normal blending for the primitives that follow.
        RenderSystem.defaultBlendFunc();
    }

    /** Multiplies the backdrop by (r,g,b). */
    public static void multiply(float r, float g, float b) {
        // Color = src*dst, and destination alpha is kept. Alpha 1 keeps rect() from skipping the
        // fill.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.DST_COLOR,
                GlStateManager.DestFactor.ZERO, GlStateManager.SourceFactor.ZERO,
                GlStateManager.DestFactor.ONE);
        fill(r, g, b, 1f);
        RenderSystem.defaultBlendFunc();
    }

    /** Adds (r,g,b), weighted by alpha, onto the backdrop. */
    public static void add(float r, float g, float b, float a) {
        // Color = src*a + dst. Alpha at or below 0.002 draws nothing, because rect() returns
        // early.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ZERO,
                GlStateManager.DestFactor.ONE);
        fill(r, g, b, a);
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Speed lines: {@code count} thin wedges around (cx,cy), starting at a random radius
     * from {@code inner} outward and reaching past the screen corners, transparent at the
     * inner tip. Angles, widths and start radii come from {@code seed}.
     */
    public static void speedLines(float cx, float cy, int count, float inner, long seed,
                                  float r, float g, float b, float a) {
        if (a <= 0.002f) return;
        // A fixed seed gives the same lines every frame. They only move when the caller changes
        // the seed.
        Random rnd = new Random(seed);
        // From any center on screen, the farthest corner is at most diag away, so r1 = 1.2*diag
        // always reaches past it.
        float diag = Mth.sqrt(width() * width() + height() * height());
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder bb = Tesselator.getInstance()
                .begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i < count; i++) {
            float ang = rnd.nextFloat() * Mth.TWO_PI;
            // The half angle lies in 0.002..0.014 rad. With diag 1000 and r1 1200, a wedge is
            // about 4.8..33.6 px wide at its far end.
            float half = 0.002f + rnd.nextFloat() * 0.012f;
            // The start radius is half the diagonal times inner plus up to 0.35.
            float r0 = diag * 0.5f * (inner + rnd.nextFloat() * 0.35f);
            float r1 = diag * 1.2f;
            float x0 = cx + Mth.cos(ang) * r0;
            float y0 = cy + Mth.sin(ang) * r0;
            float xa = cx + Mth.cos(ang - half) * r1;
            float ya = cy + Mth.sin(ang - half) * r1;
            float xb = cx + Mth.cos(ang + half) * r1;
            float yb = cy + Mth.sin(ang + half) * r1;
            // The tip has alpha 0, so each line fades in outward.
            bb.addVertex(x0, y0, 0f).setColor(r, g, b, 0f);
            bb.addVertex(xa, ya, 0f).setColor(r, g, b, a);
            bb.addVertex(xb, yb, 0f).setColor(r, g, b, a);
        }
        Draw.flush(bb);
    }

    /** A full ring between {@code radius} and {@code radius + thickness} around a point. */
    public static void ring(float cx, float cy, float radius, float thickness,
                            float r, float g, float b, float a) {
        if (a <= 0.002f) return;
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder bb = Tesselator.getInstance()
                .begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
        // i runs up to seg inclusive, giving 97 vertex pairs. The last pair lands on angle 2π,
        // which closes the ring.
        int seg = 96;
        for (int i = 0; i <= seg; i++) {
            float an = Mth.TWO_PI * i / seg;
            float cs = Mth.cos(an);
            float sn = Mth.sin(an);
            bb.addVertex(cx + cs * radius, cy + sn * radius, 0f).setColor(r, g, b, a);
            bb.addVertex(cx + cs * (radius + thickness), cy + sn * (radius + thickness), 0f)
                    .setColor(r, g, b, a);
        }
        Draw.flush(bb);
    }

    /**
     * A ring section between the radian angles a0..a1; nothing is drawn unless a1 > a0.
     * Direction and start angle are up to the caller.
     */
    public static void arc(float cx, float cy, float radius, float thickness,
                           float a0, float a1, float r, float g, float b, float a) {
        if (a <= 0.002f || a1 <= a0) return;
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder bb = Tesselator.getInstance()
                .begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
        // Uses 64 segments per full turn, at least 2. A half turn gives 32 and a quarter turn
        // gives 16.
        int seg = Math.max(2, (int) (64f * (a1 - a0) / Mth.TWO_PI));
        for (int i = 0; i <= seg; i++) {
            float an = a0 + (a1 - a0) * i / seg;
            float cs = Mth.cos(an);
            float sn = Mth.sin(an);
            bb.addVertex(cx + cs * radius, cy + sn * radius, 0f).setColor(r, g, b, a);
            bb.addVertex(cx + cs * (radius + thickness), cy + sn * (radius + thickness), 0f)
                    .setColor(r, g, b, a);
        }
        Draw.flush(bb);
    }

    public static void triangle(float x0, float y0, float x1, float y1, float x2, float y2,
                                float r, float g, float b, float a) {
        // Unlike the other primitives, this draws at any alpha.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder bb = Tesselator.getInstance()
                .begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        bb.addVertex(x0, y0, 0f).setColor(r, g, b, a);
        bb.addVertex(x1, y1, 0f).setColor(r, g, b, a);
        bb.addVertex(x2, y2, 0f).setColor(r, g, b, a);
        Draw.flush(bb);
    }

    /* ---- full-screen overlays ---- */

    /**
     * Black vignette: transparent in the center, reaching alpha {@code strength} toward
     * the rim.
     */
    public static void vignette(float strength) {
        if (strength <= 0.002f) return;
        float w = width();
        float h = height();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder bb = Tesselator.getInstance()
                .begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        // Two triangles per segment, so 48 segments give 288 vertices.
        int seg = 48;
        float cx = w / 2f, cy = h / 2f;
        // push radius past the screen corner so the edge is solid everywhere
        float rx = w * 0.75f, ry = h * 0.75f;
        // radius of the fully transparent center
        float ix = w * 0.32f, iy = h * 0.32f;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg;
            float a1 = Mth.TWO_PI * (i + 1) / seg;
            // The radii scale with width and height, so the ellipse follows the aspect ratio. At
            // 45° the outer edge sits at 0.53w, past the corner's 0.5w.
            float ox0 = cx + Mth.cos(a0) * rx, oy0 = cy + Mth.sin(a0) * ry;
            float ox1 = cx + Mth.cos(a1) * rx, oy1 = cy + Mth.sin(a1) * ry;
            float ix0 = cx + Mth.cos(a0) * ix, iy0 = cy + Mth.sin(a0) * iy;
            float ix1 = cx + Mth.cos(a1) * ix, iy1 = cy + Mth.sin(a1) * iy;
            // Alpha ramps linearly from 0 on the inner ellipse to strength on the outer one. The
            // center is not drawn at all.
            bb.addVertex(ix0, iy0, 0f).setColor(0, 0, 0, 0);
            bb.addVertex(ox0, oy0, 0f).setColor(0f, 0f, 0f, strength);
            bb.addVertex(ox1, oy1, 0f).setColor(0f, 0f, 0f, strength);
            bb.addVertex(ix0, iy0, 0f).setColor(0, 0, 0, 0);
            bb.addVertex(ox1, oy1, 0f).setColor(0f, 0f, 0f, strength);
            bb.addVertex(ix1, iy1, 0f).setColor(0, 0, 0, 0);
        }
        Draw.flush(bb);
    }
}
