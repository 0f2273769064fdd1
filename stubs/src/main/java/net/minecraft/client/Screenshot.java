// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

/**
 * Writes the window's framebuffer (what the mod's own GL calls drew) to screenshots/&lt;name&gt; as a PNG;
 * without an OpenGL context the picture is blank, of the window's size.
 */
public class Screenshot {
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        Window window = Minecraft.getInstance().getWindow();
        int w = window.getWidth();
        int h = window.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        if (Window.hasContext()) {
            ByteBuffer pixels = MemoryUtil.memAlloc(w * h * 4);
            try {
                GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
                GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
                int[] rgb = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                // GL's rows start at the bottom.
                for (int y = 0; y < h; y++) {
                    for (int x = 0, i = (h - 1 - y) * w * 4; x < w; x++, i += 4) {
                        rgb[y * w + x] = (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8 | pixels.get(i + 2) & 0xFF;
                    }
                }
            } finally {
                MemoryUtil.memFree(pixels);
            }
        }
        File dir = new File(gameDirectory, "screenshots");
        File file = new File(dir, name);
        try {
            dir.mkdirs();
            ImageIO.write(image, "png", file);
            messages.accept(Component.literal("Saved screenshot as " + name));
        } catch (IOException e) {
            messages.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
