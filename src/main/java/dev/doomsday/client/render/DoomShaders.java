package dev.doomsday.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import dev.doomsday.Doomsday;

import java.io.IOException;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * The mod's custom shaders: the hull programs for film models and the bloom programs.
 * Each field stays null until its shader has been loaded.
 */
public final class DoomShaders {
    /** Vertex format of the hull shaders: position, color, UV0 and normal, padded by one byte. */
    public static final VertexFormat HULL_FORMAT = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR)
            .add("UV0", VertexFormatElement.UV0)
            .add("Normal", VertexFormatElement.NORMAL)
            .padding(1)
            .build();

    /**
     * Set only by the registration callbacks below. Stays null if loading failed, so callers must
     * check before use.
     */
    @Nullable public static ShaderInstance hull;
    @Nullable public static ShaderInstance hullEmit;

    /** Bloom blur and composite passes. */
    @Nullable public static ShaderInstance blur;
    @Nullable public static ShaderInstance composite;

    /**
     * Holds static state only.
     */
    private DoomShaders() {}

    public static void register(RegisterShadersEvent event) {
        // Both hull shaders share one try, so a failure in hull also skips hullEmit. Bloom is
        // tried separately either way.
        try {
            // The program is read while the ShaderInstance is constructed, which is where
            // IOException comes from.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    Doomsday.id("hull"), HULL_FORMAT), s -> hull = s);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    Doomsday.id("hull_emit"), HULL_FORMAT), s -> hullEmit = s);
        } catch (IOException e) {
            Doomsday.LOGGER.error("Hull shaders failed to load; film models will not draw", e);
        }
        // Bloom is optional: a load failure is only logged.
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    Doomsday.id("bloom_blur"), DefaultVertexFormat.POSITION_TEX), s -> blur = s);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    Doomsday.id("bloom_composite"), DefaultVertexFormat.POSITION_TEX), s -> composite = s);
        } catch (IOException e) {
            Doomsday.LOGGER.error("Bloom shaders failed to load; glows will draw without bloom", e);
        }
    }
}
