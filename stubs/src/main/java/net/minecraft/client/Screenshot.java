// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.lwjgl.opengl.GL11;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryUtil;

/** Reads the window's framebuffer (what the mod's own GL calls drew) into a PNG under screenshots/. */
public class Screenshot {
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        if (!Window.hasContext()) {
            messages.accept(Component.literal("Couldn't save screenshot: no OpenGL context"));
            return;
        }
        Window window = Minecraft.getInstance().getWindow();
        int w = window.getWidth();
        int h = window.getHeight();
        ByteBuffer pixels = MemoryUtil.memAlloc(w * h * 4);
        try {
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            File dir = new File(gameDirectory, "screenshots");
            dir.mkdirs();
            File file = new File(dir, name);
            STBImageWrite.stbi_flip_vertically_on_write(true);
            boolean ok = STBImageWrite.stbi_write_png(file.getPath(), w, h, 4, pixels, w * 4);
            messages.accept(Component.literal(ok ? "Saved screenshot as " + name : "Couldn't save screenshot " + name));
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }
}
