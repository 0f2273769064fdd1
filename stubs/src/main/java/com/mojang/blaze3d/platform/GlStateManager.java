// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

/**
 * Low-level GL state. Draw and frame-buffer calls do nothing. Texture binding, texture parameters and
 * pixel-store state are passed to GL when (and only when) a GL context is current on this thread, so the
 * mod's own direct texture uploads that follow them land in the texture it asked for.
 */
public class GlStateManager {
    private static boolean glMissing;
    private GlStateManager() {
    }

    /** Whether a GL context is current on this thread (no GL call is made without one). */
    public static boolean hasContext() {
        if (glMissing) return false;
        try {
            return GL.getCapabilities() != null;
        } catch (IllegalStateException e) {
            return false;
        } catch (LinkageError e) {
            glMissing = true; // no OpenGL library on this machine: never a context
            return false;
        }
    }

    public static void _bindTexture(int id) {
        if (id >= 0 && hasContext()) {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        }
    }

    public static void _texParameter(int target, int name, int value) {
        if (hasContext()) GL11.glTexParameteri(target, name, value);
    }

    public static void _texParameter(int target, int name, float value) {
        if (hasContext()) GL11.glTexParameterf(target, name, value);
    }

    public static void _pixelStore(int name, int value) {
        if (hasContext()) GL11.glPixelStorei(name, value);
    }

    public static int _genTexture() {
        return hasContext() ? GL11.glGenTextures() : -1;
    }

    public static void _deleteTexture(int id) {
        if (id > 0 && hasContext()) GL11.glDeleteTextures(id);
    }

    public static void _glBindFramebuffer(int target, int id) {
    }

    public static void _glBlitFrameBuffer(int x0, int y0, int x1, int y1, int dx0, int dy0, int dx1, int dy1,
            int mask, int filter) {
    }

    /** Blending draws nothing here: the factors are names only. */
    public enum SourceFactor { DST_COLOR, ONE, ONE_MINUS_DST_COLOR, SRC_ALPHA, ZERO }

    public enum DestFactor { ONE, ONE_MINUS_SRC_COLOR, ZERO }
}
