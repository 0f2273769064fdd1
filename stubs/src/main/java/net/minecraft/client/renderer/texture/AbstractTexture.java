// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;

/**
 * A texture. Its id is a real GL texture name when a GL context is current on this thread at the first
 * getId(); without a context it is a stand-in number and no GL call is made.
 */
public abstract class AbstractTexture implements AutoCloseable {
    private static final AtomicInteger FAKE_IDS = new AtomicInteger(1 << 20);

    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
        if (!GlStateManager.hasContext()) return;
        int min = blur ? (mipmap ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR)
                : (mipmap ? GL11.GL_NEAREST_MIPMAP_LINEAR : GL11.GL_NEAREST);
        int mag = blur ? GL11.GL_LINEAR : GL11.GL_NEAREST;
        bind();
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, min);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, mag);
    }

    public int getId() {
        if (id == -1) {
            id = GlStateManager.hasContext() ? GlStateManager._genTexture() : FAKE_IDS.getAndIncrement();
        }
        return id;
    }

    public void releaseId() {
        if (id != -1) {
            if (id < (1 << 20)) GlStateManager._deleteTexture(id);
            id = -1;
        }
    }

    public abstract void load(ResourceManager manager) throws IOException;

    public void bind() {
        GlStateManager._bindTexture(getId());
    }

    @Override
    public void close() {
    }
}
