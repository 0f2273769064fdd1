package dev.doomsday.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.doomsday.DoomConfig;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;

/** Bright things burn the screen.
 *
 *  Emission is drawn into its own target, blurred with the {@link DoomShaders#blur separable blur}
 *  at half and quarter resolution, and the composite then sums the sharp glow and both blurred
 *  levels onto the screen additively, so nothing already there is lost.
 *
 *  Enabled by the {@code BLOOM} config setting. */
public final class Bloom {

    private Bloom() {}

    @Nullable private static TextureTarget glow;     // the scene, with nothing but what glows in it
    @Nullable private static TextureTarget halfA, halfB;      // ping-pong at half resolution
    @Nullable private static TextureTarget quarterA, quarterB; // ping-pong at quarter resolution
    /**
     * This is set only by a successful begin, so end does nothing unless begin returned true.
     */
    private static boolean active;

    public static boolean available() {
        return DoomConfig.BLOOM.get() && DoomShaders.blur != null && DoomShaders.composite != null;
    }

    /**
     * The target is created or resized only when the size changes. Linear filtering is set again
     * after a resize so scaled sampling stays smooth.
     */
    private static TextureTarget make(TextureTarget t, int w, int h, boolean depth) {
        if (t == null) {
            t = new TextureTarget(w, h, depth, Minecraft.ON_OSX);
            t.setFilterMode(GL11.GL_LINEAR);
        } else if (t.width != w || t.height != h) {
            t.resize(w, h, Minecraft.ON_OSX);
            t.setFilterMode(GL11.GL_LINEAR);
        }
        return t;
    }

    /** Starts collecting emission. Always pair with {@link #end}. */
    public static boolean begin() {
        if (!available()) return false;
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        int w = main.width, h = main.height;
        glow = make(glow, w, h, true);
        // Each side is kept at least 1 pixel. A 3-pixel-wide window gives half width 1 and quarter
        // width 0, which becomes 1.
        halfA = make(halfA, Math.max(1, w / 2), Math.max(1, h / 2), false);
        halfB = make(halfB, Math.max(1, w / 2), Math.max(1, h / 2), false);
        quarterA = make(quarterA, Math.max(1, w / 4), Math.max(1, h / 4), false);
        quarterB = make(quarterB, Math.max(1, w / 4), Math.max(1, h / 4), false);

        glow.setClearColor(0, 0, 0, 0);
        glow.clear(Minecraft.ON_OSX);
        glow.copyDepthFrom(main);   // so opaque geometry still hides what is behind it
        // The glow target matches the main target's size, so the viewport is left as it is.
        glow.bindWrite(false);
        active = true;
        return true;
    }

    /** Blurs the emission and blends it back over the frame. */
    public static void end(float strength) { end(1.0f, strength); }

    /** {@code sharp} scales the unblurred glow; {@code strength} scales the blurred spill. */
    public static void end(float sharp, float strength) {
        if (!active) return;
        // The flag is cleared first, so a second end in the same frame does nothing.
        active = false;

        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // With depth and blending off, each blur pass overwrites its target outright.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();

        // Separable blur passes: one at half resolution, then two at quarter resolution with a
        // growing spread.
        pass(DoomShaders.blur, glow, halfA, 1f / glow.width * 1.6f, 0f);
        pass(DoomShaders.blur, halfA, halfB, 0f, 1f / halfA.height * 1.6f);
        pass(DoomShaders.blur, halfB, quarterA, 1f / halfB.width * 2.4f, 0f);
        pass(DoomShaders.blur, quarterA, quarterB, 0f, 1f / quarterA.height * 2.4f);
        // The last two passes ping-pong back through quarterA, so the final quarter blur ends in
        // quarterB.
        pass(DoomShaders.blur, quarterB, quarterA, 1f / quarterB.width * 3.2f, 0f);
        pass(DoomShaders.blur, quarterA, quarterB, 0f, 1f / quarterA.height * 3.2f);

        // Passing true restores the full-size viewport after the smaller targets.
        main.bindWrite(true);
        ShaderInstance c = DoomShaders.composite;
        RenderSystem.setShaderTexture(0, glow.getColorTextureId());
        RenderSystem.setShaderTexture(1, halfB.getColorTextureId());
        RenderSystem.setShaderTexture(2, quarterB.getColorTextureId());
        // Weights for the sharp glow, the half-resolution blur and the quarter-resolution blur.
        c.safeGetUniform("Strength").set(sharp, 0.9f * strength, 0.75f * strength, 0f);
        RenderSystem.enableBlend();
        // ONE, ONE adds the glow to what is on screen, never darkening it.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
        quad(c);

        // Units 1 and 2 are unbound so later draws do not sample the blur targets.
        RenderSystem.setShaderTexture(1, 0);
        RenderSystem.setShaderTexture(2, 0);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        // The default blend function is restored for whatever draws next.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /** Draws {@code shader} from {@code from} into {@code to}. */
    private static void pass(ShaderInstance shader, RenderTarget from, RenderTarget to,
                             float dx, float dy) {
        to.setClearColor(0, 0, 0, 0);
        // Each pass clears its target first, so nothing is left from the previous pass or frame.
        to.clear(Minecraft.ON_OSX);
        to.bindWrite(true);
        RenderSystem.setShaderTexture(0, from.getColorTextureId());
        shader.safeGetUniform("Direction").set(dx, dy);
        quad(shader);
    }

    private static void quad(ShaderInstance shader) {
        RenderSystem.setShader(() -> shader);
        BufferBuilder bb = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // A unit quad whose UVs equal its positions, covering the whole source texture once.
        bb.addVertex(0, 0, 0).setUv(0, 0);
        bb.addVertex(1, 0, 0).setUv(1, 0);
        bb.addVertex(1, 1, 0).setUv(1, 1);
        bb.addVertex(0, 1, 0).setUv(0, 1);
        Draw.flush(bb);
    }
}
