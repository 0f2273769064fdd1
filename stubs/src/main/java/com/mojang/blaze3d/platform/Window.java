// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A real hidden GLFW window with an OpenGL context when a display is there; sizes only otherwise. */
public final class Window {
    private static final Logger LOGGER = LoggerFactory.getLogger("Window");
    private static boolean context;

    private final long handle;
    private int width;
    private int height;
    private int guiScale = 2;

    public Window(int width, int height, boolean openContext) {
        this.width = width;
        this.height = height;
        this.handle = openContext ? open(width, height) : 0L;
    }

    public Window() {
        this(854, 480, true);
    }

    private static long open(int width, int height) {
        try {
            if (!GLFW.glfwInit()) {
                LOGGER.warn("GLFW could not start (no display?); running without an OpenGL context");
                return 0L;
            }
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
            long h = GLFW.glfwCreateWindow(width, height, "doomsday", 0L, 0L);
            if (h == 0L) {
                // Some drivers only give a compatibility context.
                GLFW.glfwDefaultWindowHints();
                GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
                h = GLFW.glfwCreateWindow(width, height, "doomsday", 0L, 0L);
            }
            if (h == 0L) {
                LOGGER.warn("GLFW window could not be created; running without an OpenGL context");
                return 0L;
            }
            GLFW.glfwMakeContextCurrent(h);
            GL.createCapabilities();
            context = true;
            LOGGER.info("Hidden {}x{} window with an OpenGL context", width, height);
            return h;
        } catch (Throwable t) {
            LOGGER.warn("No OpenGL context: {}", t.toString());
            return 0L;
        }
    }

    /** True once a real window with a current OpenGL context exists. */
    public static boolean hasContext() {
        return context;
    }

    public long getWindow() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    /**
     * Truncates to a whole scale of at least 1, so 1.5 becomes 1; the game keeps the fractional
     * scale and rounds the scaled sizes up from it.
     */
    public void setGuiScale(double scale) {
        this.guiScale = Math.max(1, (int) scale);
    }

    public int getGuiScaledWidth() {
        return (width + guiScale - 1) / guiScale;
    }

    public int getGuiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }

    /**
     * Without a window handle this gives false rather than asking GLFW.
     */
    public boolean shouldClose() {
        return handle != 0L && GLFW.glfwWindowShouldClose(handle);
    }

    public void close() {
        if (handle != 0L) {
            GLFW.glfwDestroyWindow(handle);
            context = false;
        }
    }
}
