// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.OptionalDouble;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** One piece of render state, set up before a draw and cleared after; it only sets RenderSystem state. */
public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    protected static final ShaderStateShard POSITION_COLOR_SHADER =
            new ShaderStateShard(GameRenderer::getPositionColorShader);
    protected static final ShaderStateShard RENDERTYPE_LINES_SHADER =
            new ShaderStateShard(GameRenderer::getRendertypeLinesShader);
    protected static final ShaderStateShard RENDERTYPE_SOLID_SHADER =
            new ShaderStateShard(GameRenderer::getRendertypeSolidShader);
    protected static final ShaderStateShard RENDERTYPE_ENTITY_SHADER =
            new ShaderStateShard(GameRenderer::getRendertypeEntityCutoutShader);

    protected static final TransparencyStateShard NO_TRANSPARENCY =
            new TransparencyStateShard("no_transparency", RenderSystem::disableBlend, () -> { });
    /**
     * Lightning and translucent transparency only switch blending on here, while the game's shards
     * also set their own blend function on setup.
     */
    protected static final TransparencyStateShard LIGHTNING_TRANSPARENCY =
            new TransparencyStateShard("lightning_transparency", RenderSystem::enableBlend, () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY =
            new TransparencyStateShard("translucent_transparency", RenderSystem::enableBlend, () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });

    protected static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always", 519);
    protected static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=", 515);

    protected static final CullStateShard CULL = new CullStateShard(true);
    protected static final CullStateShard NO_CULL = new CullStateShard(false);

    protected static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);

    protected static final LayeringStateShard NO_LAYERING = new LayeringStateShard("no_layering", () -> { }, () -> { });
    /**
     * Does nothing in this stub, while the game pushes the view slightly towards the camera for
     * this layering and undoes it on clear.
     */
    protected static final LayeringStateShard VIEW_OFFSET_Z_LAYERING =
            new LayeringStateShard("view_offset_z_layering", () -> { }, () -> { });

    protected static final LineStateShard DEFAULT_LINE = new LineStateShard(OptionalDouble.of(1.0));

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> RenderSystem.setShader(shader), () -> { });
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // Blur and mipmap are ignored, while the game also sets the texture's filtering from
            // them.
            super("texture", () -> RenderSystem.setShaderTexture(0, texture), () -> { });
            this.texture = texture;
        }

        @Override
        public String toString() {
            return name + "[" + texture + "]";
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String function, int functionValue) {
            // The comparison function is never applied; the game also sets it from functionValue
            // on setup and resets it on clear.
            super("depth_test", () -> {
                if (functionValue != 519) RenderSystem.enableDepthTest();
            }, () -> {
                if (functionValue != 519) RenderSystem.disableDepthTest();
            });
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean useCull) {
            super("cull", () -> {
                if (!useCull) RenderSystem.disableCull();
            }, () -> {
                if (!useCull) RenderSystem.enableCull();
            });
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            // writeColor is ignored, while the game also turns colour writes off when it is false
            // and back on when cleared.
            super("write_mask_state", () -> {
                if (!writeDepth) RenderSystem.depthMask(false);
            }, () -> {
                if (!writeDepth) RenderSystem.depthMask(true);
            });
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class LineStateShard extends RenderStateShard {
        public LineStateShard(OptionalDouble width) {
            // The width is ignored, while the game sets the line width from it.
            super("line_width", () -> { }, () -> { });
        }
    }
}
