// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** A named draw kind: format, mode, buffer size and its state shards. Drawing counts and draws nothing. */
public abstract class RenderType extends RenderStateShard {
    /**
     * The block layers here carry only a shader and the default shards, all on the solid shader;
     * the game's also bind the block atlas and the lightmap, and give cutout, translucent and
     * tripwire their own shaders.
     */
    private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            4194304, true, false, CompositeState.builder().setShaderState(RENDERTYPE_SOLID_SHADER)
                    .createCompositeState(true));
    private static final RenderType CUTOUT_MIPPED = create("cutout_mipped", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, 4194304, true, false, CompositeState.builder()
                    .setShaderState(RENDERTYPE_SOLID_SHADER).createCompositeState(true));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            786432, true, false, CompositeState.builder().setShaderState(RENDERTYPE_SOLID_SHADER)
                    .createCompositeState(true));
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, 786432, true, true, CompositeState.builder()
                    .setShaderState(RENDERTYPE_SOLID_SHADER).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .createCompositeState(true));
    private static final RenderType TRIPWIRE = create("tripwire", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, 1536, true, true, CompositeState.builder()
                    .setShaderState(RENDERTYPE_SOLID_SHADER).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .createCompositeState(true));

    private static final Map<String, RenderType> ENTITY = new HashMap<>();
    private static final Map<String, RenderType> BEACON_BEAM = new HashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType tripwire() {
        return TRIPWIRE;
    }

    /** An entity's model with its texture (used by the stand-in's living-entity renderer). */
    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture);
    }

    /** Armour with its texture. */
    public static RenderType armorCutoutNoCull(ResourceLocation texture) {
        return entity("armor_cutout_no_cull", texture);
    }

    /**
     * Both kinds share the entity cutout shader and have no lightmap or overlay shard; the game
     * also adds those, and gives armour its own shader and a view-offset layering.
     */
    private static RenderType entity(String name, ResourceLocation texture) {
        synchronized (ENTITY) {
            return ENTITY.computeIfAbsent(name + "/" + texture, k -> create(name,
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false,
                    CompositeState.builder().setShaderState(RENDERTYPE_ENTITY_SHADER)
                            .setTextureState(new TextureStateShard(texture, false, false)).setCullState(NO_CULL)
                            .createCompositeState(true)));
        }
    }

    /** A beacon beam with its texture, solid or translucent (used by BeaconRenderer). */
    public static RenderType beaconBeam(ResourceLocation texture, boolean translucent) {
        synchronized (BEACON_BEAM) {
            // Uses the solid shader where the game uses its beacon-beam shader.
            return BEACON_BEAM.computeIfAbsent(texture + "/" + translucent, k -> create("beacon_beam",
                    DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 1536, false, true,
                    CompositeState.builder().setShaderState(RENDERTYPE_SOLID_SHADER)
                            .setTextureState(new TextureStateShard(texture, false, false))
                            .setTransparencyState(translucent ? TRANSLUCENT_TRANSPARENCY : NO_TRANSPARENCY)
                            .setWriteMaskState(translucent ? COLOR_WRITE : COLOR_DEPTH_WRITE)
                            .createCompositeState(false)));
        }
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode,
            int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /** Sets the state up, draws (counts) the mesh, clears the state. */
    public void draw(MeshData mesh) {
        setupRenderState();
        BufferUploader.drawWithShader(mesh);
        clearRenderState();
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.shards.forEach(RenderStateShard::setupRenderState),
                    () -> state.shards.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state + "]";
        }
    }

    public static final class CompositeState {
        final List<RenderStateShard> shards;
        private final boolean outline;

        CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = shards;
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState" + shards + (outline ? "[outline]" : "");
        }

        public static class CompositeStateBuilder {
            private ShaderStateShard shader;
            private TextureStateShard texture;
            private TransparencyStateShard transparency = NO_TRANSPARENCY;
            private DepthTestStateShard depthTest = LEQUAL_DEPTH_TEST;
            private CullStateShard cull = CULL;
            private WriteMaskStateShard writeMask = COLOR_DEPTH_WRITE;
            private LayeringStateShard layering = NO_LAYERING;
            private LineStateShard line = DEFAULT_LINE;

            CompositeStateBuilder() {
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard s) {
                shader = s;
                return this;
            }

            public CompositeStateBuilder setTextureState(TextureStateShard s) {
                texture = s;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard s) {
                transparency = s;
                return this;
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard s) {
                depthTest = s;
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard s) {
                cull = s;
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard s) {
                writeMask = s;
                return this;
            }

            public CompositeStateBuilder setLayeringState(LayeringStateShard s) {
                layering = s;
                return this;
            }

            public CompositeStateBuilder setLineState(LineStateShard s) {
                line = s;
                return this;
            }

            /**
             * A missing shader or texture is left out of the list, while the game always holds
             * both, with empty shards by default, plus lightmap, overlay, output, texturing and
             * colour-logic shards that this stub lacks.
             */
            public CompositeState createCompositeState(boolean outline) {
                List<RenderStateShard> list = new ArrayList<>();
                if (shader != null) list.add(shader);
                if (texture != null) list.add(texture);
                list.add(transparency);
                list.add(depthTest);
                list.add(cull);
                list.add(writeMask);
                list.add(layering);
                list.add(line);
                return new CompositeState(list, outline);
            }
        }
    }
}
