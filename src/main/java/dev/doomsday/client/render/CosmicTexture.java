/*
 * Decodes an image resource with STB into RGBA bytes, optionally turns each pixel's luminance into
 * alpha over white, and uploads the result as a mipmapped texture. load reads and decodes the
 * image, then calls upload at once on the render thread, or queues it with a private copy of the
 * pixels. upload binds this texture's id, sets the level, LOD and wrap ranges, uploads level 0 and
 * has GL build the rest. load's finally block frees both native buffers, so a queued upload must
 * never read them.
 */
package dev.doomsday.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.EXTTextureFilterAnisotropic;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Loads an image into a GPU texture with a full mipmap chain, trilinear filtering and
 * (where supported) up to 8x anisotropy. Optionally folds the image's luminance into
 * alpha, leaving the color white.
 */
public class CosmicTexture extends AbstractTexture {
    private final ResourceLocation location;
    private final boolean lumaToAlpha;
    /**
     * Only the T wrap depends on this flag; S always repeats.
     */
    private final boolean tiled;

    public CosmicTexture(ResourceLocation location, boolean lumaToAlpha) {
        this(location, lumaToAlpha, false);
    }

    public CosmicTexture(ResourceLocation location, boolean lumaToAlpha, boolean tiled) {
        this.location = location;
        this.lumaToAlpha = lumaToAlpha;
        this.tiled = tiled;
    }

    @Override
    public void load(ResourceManager manager) throws IOException {
        Resource res = manager.getResourceOrThrow(location);
        byte[] bytes;
        try (InputStream in = res.open()) {
            bytes = in.readAllBytes();
        }
        ByteBuffer file = MemoryUtil.memAlloc(bytes.length);
        ByteBuffer pixels = null;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            file.put(bytes).flip();
            IntBuffer pw = stack.mallocInt(1);
            IntBuffer ph = stack.mallocInt(1);
            IntBuffer pc = stack.mallocInt(1);
            // Asking for 4 channels makes STB return RGBA whatever the source holds, so each pixel
            // is 4 bytes and the loop offsets and upload format can assume that.
            pixels = STBImage.stbi_load_from_memory(file, pw, ph, pc, 4);
            if (pixels == null) {
                throw new IOException("Could not decode " + location + ": " + STBImage.stbi_failure_reason());
            }
            int w = pw.get(0), h = ph.get(0);
            if (lumaToAlpha) {
                for (int i = 0; i < w * h; i++) {
                    int o = i * 4;
                    int r = pixels.get(o) & 255;
                    int g = pixels.get(o + 1) & 255;
                    int b = pixels.get(o + 2) & 255;
                    // The weights sum to 256, so the shift divides by 256 exactly: white gives
                    // 255*256>>8 = 255, and pure red gives 255*54>>8 = 53.
                    int l = (r * 54 + g * 183 + b * 19) >> 8;
                    pixels.put(o, (byte) 255).put(o + 1, (byte) 255).put(o + 2, (byte) 255).put(o + 3, (byte) l);
                }
            }
            ByteBuffer px = pixels;
            int fw = w, fh = h;
            if (!RenderSystem.isOnRenderThreadOrInit()) {
                // The copy is needed because the finally block frees the STB buffer before the
                // queued call runs; the lambda frees the copy once it has been uploaded.
                ByteBuffer copy = MemoryUtil.memAlloc(px.remaining());
                copy.put(px).flip();
                RenderSystem.recordRenderCall(() -> {
                    upload(copy, fw, fh);
                    MemoryUtil.memFree(copy);
                });
            } else {
                upload(px, fw, fh);
            }
        } finally {
            MemoryUtil.memFree(file);
            if (pixels != null) {
                STBImage.stbi_image_free(pixels);
            }
        }
    }

    private void upload(ByteBuffer pixels, int w, int h) {
        int id = getId();
        GlStateManager._bindTexture(id);
        // This counts levels down to 1x1 from the larger side: 256x128 gives floor(log2 256) = 8,
        // so 9 levels, and 300 wide gives floor(8.23) = 8, also 9.
        int levels = 1 + (int) Math.floor(Math.log(Math.max(w, h)) / Math.log(2));
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, levels - 1);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MIN_LOD, 0);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LOD, levels - 1);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, tiled ? GL11.GL_REPEAT : GL12.GL_CLAMP_TO_EDGE);
        // These unpack settings are reset so leftover global pixel-store state cannot skew how the
        // tightly packed rows are read.
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        // Anisotropy is set only when the extension is present, and then to 8 or the driver's
        // maximum, whichever is smaller.
        if (GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
            float max = GL11.glGetFloat(EXTTextureFilterAnisotropic.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT);
            GL11.glTexParameterf(GL11.GL_TEXTURE_2D, EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT, Math.min(8F, max));
        }
        // Both flags on give linear magnification and a mipmapped linear minification filter,
        // which the chain built above relies on.
        setFilter(true, true);
    }
}
