// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Textures by location. register loads the texture from the client's resources, as the game does; a
 * texture that fails to load is logged and the location gets the missing texture instead.
 */
public class TextureManager implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(TextureManager.class);

    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final AbstractTexture missing = new AbstractTexture() {
        @Override
        public void load(ResourceManager manager) {
        }
    };

    public TextureManager() {
    }

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture loaded = load(location, texture);
        AbstractTexture old = byPath.put(location, loaded);
        if (old != null && old != loaded && old != missing) {
            old.releaseId();
            old.close();
        }
    }

    private AbstractTexture load(ResourceLocation location, AbstractTexture texture) {
        try {
            texture.load(Minecraft.getInstance().getResourceManager());
            return texture;
        } catch (IOException e) {
            LOGGER.warn("Failed to load texture: {} ({})", location, e.toString());
            return missing;
        }
    }

    /** The registered texture, or the missing texture. */
    public AbstractTexture getTexture(ResourceLocation location) {
        return byPath.getOrDefault(location, missing);
    }

    public void bindForSetup(ResourceLocation location) {
        getTexture(location).bind();
    }

    public void release(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null && texture != missing) {
            texture.releaseId();
            texture.close();
        }
    }

    @Override
    public void close() {
        for (ResourceLocation location : byPath.keySet().toArray(new ResourceLocation[0])) release(location);
    }
}
