// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.blaze3d.pipeline;

/** A frame buffer: a plain object with a size; binding and clearing draw nothing. */
public abstract class RenderTarget {
    private static int nextId = 1;

    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId;
    protected int colorTextureId;
    protected int depthBufferId;
    private final float[] clearChannels = {1f, 1f, 1f, 0f};
    protected int filterMode = 9728;

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
        this.frameBufferId = -1;
        this.colorTextureId = -1;
        this.depthBufferId = -1;
    }

    public void resize(int width, int height, boolean onOsx) {
        createBuffers(width, height, onOsx);
    }

    /**
     * Ids here come from a shared counter, and ids already set are kept; no GL objects are made,
     * unlike Minecraft, which creates GL buffers and textures.
     */
    public void createBuffers(int width, int height, boolean onOsx) {
        this.width = width;
        this.height = height;
        this.viewWidth = width;
        this.viewHeight = height;
        synchronized (RenderTarget.class) {
            if (frameBufferId < 0) frameBufferId = nextId++;
            if (colorTextureId < 0) colorTextureId = nextId++;
            if (useDepth && depthBufferId < 0) depthBufferId = nextId++;
        }
    }

    public void setFilterMode(int mode) {
        this.filterMode = mode;
    }

    public void setClearColor(float r, float g, float b, float a) {
        clearChannels[0] = r;
        clearChannels[1] = g;
        clearChannels[2] = b;
        clearChannels[3] = a;
    }

    /**
     * Does nothing here, unlike Minecraft, which clears the buffer to its clear colour.
     */
    public void clear(boolean onOsx) {
    }

    public void copyDepthFrom(RenderTarget other) {
    }

    public void bindWrite(boolean setViewport) {
    }

    public int getColorTextureId() {
        return colorTextureId;
    }
}
