// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

/** The frame's camera, view distance and the built-in shaders (plain, no files). */
public class GameRenderer {
    /**
     * Made once at class load with no file, unlike the game, which loads these built-in programs
     * from its resources at each resource reload and whose getters can give null before the first
     * load.
     */
    private static final ShaderInstance POSITION_COLOR =
            new ShaderInstance("position_color", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance POSITION_TEX_COLOR =
            new ShaderInstance("position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR);
    private static final ShaderInstance RENDERTYPE_LINES =
            new ShaderInstance("rendertype_lines", DefaultVertexFormat.POSITION_COLOR_NORMAL);
    private static final ShaderInstance RENDERTYPE_SOLID =
            new ShaderInstance("rendertype_solid", DefaultVertexFormat.BLOCK);
    private static final ShaderInstance RENDERTYPE_ENTITY =
            new ShaderInstance("rendertype_entity_cutout", DefaultVertexFormat.NEW_ENTITY);

    private final Camera mainCamera = new Camera();

    public GameRenderer() {
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** Four times the view distance in blocks. */
    public float getDepthFar() {
        Minecraft mc = Minecraft.getInstance();
        int chunks = mc != null && mc.options != null ? mc.options.renderDistance().get() : 12;
        return chunks * 16 * 4f;
    }

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return POSITION_TEX_COLOR;
    }

    public static ShaderInstance getRendertypeLinesShader() {
        return RENDERTYPE_LINES;
    }

    public static ShaderInstance getRendertypeSolidShader() {
        return RENDERTYPE_SOLID;
    }

    public static ShaderInstance getRendertypeEntityCutoutShader() {
        return RENDERTYPE_ENTITY;
    }
}
