package dev.doomsday.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalDouble;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * The render types every cataclysm draws with.
 *
 * <p>Each type is created once per kind, texture (or width) and depth-test
 * flag and cached. Their names decide the order in which {@link Batch} draws
 * them.
 */
public final class DoomRenderTypes extends RenderType {

    /**
     * One shader shard shared by every textured type here.
     */
    private static final ShaderStateShard POS_TEX_COLOR =
        new ShaderStateShard(GameRenderer::getPositionTexColorShader);

    /**
     * of is the texture, the rounded line width, or null. Record equality makes equal keys share
     * one type.
     */
    private record Key(String kind, @Nullable Object of, boolean depth) {
    }

    /**
     * Each distinct key is created once, and the same instance is returned afterwards. Batch keys
     * its own maps by identity and relies on that.
     */
    private static final Map<Key, RenderType> CACHE = new HashMap<>();

    /**
     * Never constructed. Extending RenderType only gives access to its protected shards and
     * create(). Every type here passes sort = false, so Batch never re-sorts their quads on
     * upload.
     */
    private DoomRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int size,
        boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, size, crumbling, sort, setup, clear);
    }

    /**
     * An additive textured glow, optionally depth-tested, that does not write
     * depth.
     */
    public static RenderType glow(ResourceLocation tex, boolean depthTest) {
        // The name contains none of sky, surface, solid or veil, so Batch draws this in the last
        // tier. This is the only type with a 4096-byte buffer.
        return CACHE.computeIfAbsent(new Key("glow", tex, depthTest), k -> create(
            "doomsday_glow", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
            4096, false, false, RenderType.CompositeState.builder()
                .setShaderState(POS_TEX_COLOR)
                .setTextureState(new TextureStateShard(tex, true, true))
                .setTransparencyState(LIGHTNING_TRANSPARENCY)
                .setDepthTestState(depthTest ? LEQUAL_DEPTH_TEST : NO_DEPTH_TEST)
                .setCullState(NO_CULL)
                .setWriteMaskState(COLOR_WRITE)
                .createCompositeState(false)));
    }

    /**
     * A translucent textured surface that is depth-tested and writes depth.
     */
    public static RenderType surface(ResourceLocation tex) {
        // The key's depth flag is always false here, since depth testing is fixed. Tier 1, so
        // veils and later tiers test against the depth this writes.
        return CACHE.computeIfAbsent(new Key("surface", tex, false), k -> create(
            "doomsday_surface", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
            65536, false, false, RenderType.CompositeState.builder()
                .setShaderState(POS_TEX_COLOR)
                .setTextureState(new TextureStateShard(tex, true, true))
                .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                .setDepthTestState(LEQUAL_DEPTH_TEST)
                .setCullState(NO_CULL)
                .setWriteMaskState(COLOR_DEPTH_WRITE)
                .createCompositeState(false)));
    }

    /**
     * A translucent textured layer (a veil), depth-tested so the world in front
     * of it still composites correctly, and not depth-written.
     */
    public static RenderType veil(ResourceLocation tex) {
        // Tier 2: after surfaces and solids, before glows, lines and additive fills.
        return CACHE.computeIfAbsent(new Key("veil", tex, false), k -> create(
            "doomsday_veil", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
            65536, false, false, RenderType.CompositeState.builder()
                .setShaderState(POS_TEX_COLOR)
                .setTextureState(new TextureStateShard(tex, true, true))
                .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                .setDepthTestState(LEQUAL_DEPTH_TEST)
                .setCullState(NO_CULL)
                .setWriteMaskState(COLOR_WRITE)
                .createCompositeState(false)));
    }

    /** A translucent textured piece of the sky, drawn without depth test or depth write. */
    public static RenderType sky(ResourceLocation tex) {
        // Tier 0, drawn first of all, so everything after it draws over it.
        return CACHE.computeIfAbsent(new Key("sky", tex, false), k -> create(
            "doomsday_sky", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
            65536, false, false, RenderType.CompositeState.builder()
                .setShaderState(POS_TEX_COLOR)
                .setTextureState(new TextureStateShard(tex, true, true))
                .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                .setDepthTestState(NO_DEPTH_TEST)
                .setCullState(NO_CULL)
                .setWriteMaskState(COLOR_WRITE)
                .createCompositeState(false)));
    }

    /**
     * An additive textured sky piece drawn against the world depth, so terrain
     * in front of it is not painted over.
     *
     * <p>Depth-tested but not depth-written, so nothing drawn after it is
     * rejected by its depth.
     */
    public static RenderType worldSky(ResourceLocation tex) {
        // The name "doomsday_world_sky" does not contain "doomsday_sky". Batch therefore draws
        // this in tier 3, after the veils, not with the sky.
        return CACHE.computeIfAbsent(new Key("worldsky", tex, false), k -> create(
            "doomsday_world_sky", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
            65536, false, false, RenderType.CompositeState.builder()
                .setShaderState(POS_TEX_COLOR)
                .setTextureState(new TextureStateShard(tex, true, true))
                .setTransparencyState(LIGHTNING_TRANSPARENCY)
                .setDepthTestState(LEQUAL_DEPTH_TEST)
                .setCullState(NO_CULL)
                .setWriteMaskState(COLOR_WRITE)
                .createCompositeState(false)));
    }

    /**
     * Untextured additive fill with vertex colour only, drawn in tier 3.
     */
    public static RenderType add(boolean depthTest) {
        return CACHE.computeIfAbsent(new Key("add", null, depthTest), k -> create(
            "doomsday_add", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
            65536, false, false, RenderType.CompositeState.builder()
                .setShaderState(POSITION_COLOR_SHADER)
                .setTransparencyState(LIGHTNING_TRANSPARENCY)
                .setDepthTestState(depthTest ? LEQUAL_DEPTH_TEST : NO_DEPTH_TEST)
                .setCullState(NO_CULL)
                .setWriteMaskState(COLOR_WRITE)
                .createCompositeState(false)));
    }

    /**
     * The name contains "doomsday_veil", so Batch draws this with the veils in tier 2, not with
     * the additive fills.
     */
    public static RenderType tint(boolean depthTest) {
        return CACHE.computeIfAbsent(new Key("tint", null, depthTest), k -> create(
            "doomsday_veil_tint", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
            65536, false, false, RenderType.CompositeState.builder()
                .setShaderState(POSITION_COLOR_SHADER)
                .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                .setDepthTestState(depthTest ? LEQUAL_DEPTH_TEST : NO_DEPTH_TEST)
                .setCullState(NO_CULL)
                .setWriteMaskState(COLOR_WRITE)
                .createCompositeState(false)));
    }

    /**
     * An untextured, translucent, depth-tested and depth-written fill, so
     * terrain drawn afterwards tests against its depth.
     */
    public static RenderType solid() {
        // Tier 1, alongside surfaces. Only one instance ever exists, because the key never varies.
        return CACHE.computeIfAbsent(new Key("solid", null, false), k -> create(
            "doomsday_solid", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
            65536, false, false, RenderType.CompositeState.builder()
                .setShaderState(POSITION_COLOR_SHADER)
                .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                .setDepthTestState(LEQUAL_DEPTH_TEST)
                .setCullState(NO_CULL)
                .setWriteMaskState(COLOR_DEPTH_WRITE)
                .createCompositeState(false)));
    }

    /**
     * Additive lines of the given width.
     *
     * @param width the line width in pixels, rounded to halves and at least 0.5
     */
    public static RenderType lines(float width, boolean depthTest) {
        // Round to halves: CACHE is keyed on the width, so an unrounded width
        // would create a new RenderType for every distinct value.
        float w = Math.max(0.5f, Math.round(width * 2f) / 2f);
        // A width of 1.3 becomes round(2.6) / 2 = 1.5. A width of 0.1 becomes 0, then is raised to
        // 0.5. The format carries a normal because the lines shader reads it as the line
        // direction.
        return CACHE.computeIfAbsent(new Key("lines", w, depthTest), k -> create(
            "doomsday_lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES,
            16384, false, false, RenderType.CompositeState.builder()
                .setShaderState(RENDERTYPE_LINES_SHADER)
                .setLineState(new LineStateShard(OptionalDouble.of(w)))
                .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                .setTransparencyState(LIGHTNING_TRANSPARENCY)
                .setDepthTestState(depthTest ? LEQUAL_DEPTH_TEST : NO_DEPTH_TEST)
                .setCullState(NO_CULL)
                .setWriteMaskState(COLOR_WRITE)
                .createCompositeState(false)));
    }
}
