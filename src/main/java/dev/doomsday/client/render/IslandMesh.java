package dev.doomsday.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;

/**
 * A lifted group of blocks, baked with the block models' own geometry,
 * uploaded to the GPU and drawn relative to the camera.
 *
 * Geometry is built with one BufferBuilder per render layer (solid,
 * translucent, ...) and uploaded separately. Drawing binds each layer's
 * buffer under that layer's render state.
 */
public final class IslandMesh implements AutoCloseable {

    /** Draw order: opaque first, then cutout, then translucent, then tripwire. */
    private static final List<RenderType> ORDER = List.of(
            RenderType.solid(), RenderType.cutoutMipped(),
            RenderType.cutout(), RenderType.translucent(), RenderType.tripwire());

    /** One scratch buffer per layer, reused across bakes instead of
     * allocating a fresh megabyte per layer per bake. */
    private static final Map<RenderType, ByteBufferBuilder> POOL = new HashMap<>();

    /**
     * Only the layers the bake produced get an entry; draw() walks ORDER, not this map.
     */
    private final Map<RenderType, VertexBuffer> buffers = new LinkedHashMap<>();
    public final BlockPos origin;     // where the island sits in the world
    public final int blocks;

    /** Guards the pool: held from the start of a bake until its result
     * is uploaded or discarded, since the baked data lives in the pool. */
    private static final Semaphore POOL_FREE = new Semaphore(1);

    /**
     * Built only by Baked.upload(), which fills buffers.
     */
    private IslandMesh(BlockPos origin, int blocks) {
        this.origin = origin;
        this.blocks = blocks;
    }

    /** What a bake needs: the blocks to render, a solid stand-in test for
     * the non-island blocks beside them (so touched faces cull), and an
     * opaque payload handed back with the result. */
    public record Shell(Map<BlockPos, BlockState> blocks,
                        Predicate<BlockPos> solid, Object payload) {}

    /** Compiled on a background thread: one MeshData per used render
     * layer, waiting to be uploaded on the render thread. */
    public static final class Baked {
        private final BlockPos origin;
        private final int blocks;
        private final Map<RenderType, MeshData> rendered;
        /** Whatever the snapshot supplier gave along, handed back so the
         * caller can finish what it started. */
        public final Object payload;
        private boolean done;

        private Baked(BlockPos origin, int blocks, Map<RenderType, MeshData> rendered,
                      Object payload) {
            this.origin = origin;
            this.blocks = blocks;
            this.rendered = rendered;
            this.payload = payload;
        }

        /** Render-thread: uploads each layer and returns the mesh. */
        public IslandMesh upload() {
            IslandMesh mesh = new IslandMesh(origin, blocks);
            try {
                for (var e : rendered.entrySet()) {
                    // a plain vertex buffer per layer
                    VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
                    vb.bind();
                    vb.upload(e.getValue());
                    VertexBuffer.unbind();
                    mesh.buffers.put(e.getKey(), vb);
                }
            } finally {
                // In finally so the permit is returned even if an upload throws; otherwise every
                // later bake would block forever.
                finish(false);
            }
            return mesh;
        }

        /** Drops the baked data without uploading it. */
        public void discard() {
            finish(true);
        }

        private void finish(boolean release) {
            // Makes upload() and discard() together run at most once. A second release would hand
            // out two permits, letting two bakes share the pool.
            if (done) return;
            done = true;
            // The mesh data sits in pooled memory, so it is closed before the permit lets the next
            // bake reuse it.
            if (release) rendered.values().forEach(MeshData::close);
            POOL_FREE.release();
        }
    }

    /** Compile the island's geometry off the render thread. The
     * snapshot is taken and rendered on the background executor; the
     * caller later calls upload() on the render thread. */
    public static CompletableFuture<Baked> bake(ClientLevel level, BlockPos origin,
                                                 Supplier<Shell> snapshot) {
        return CompletableFuture.supplyAsync(() -> {
            Shell shell = snapshot.get();
            // Taken after the snapshot so snapshot work never waits on the pool. Only one Baked
            // exists at a time; a result that is never uploaded or discarded stalls all later
            // bakes.
            POOL_FREE.acquireUninterruptibly();
            try {
                return new Baked(origin, shell.blocks().size(),
                        render(level, origin, shell.blocks(), shell.solid()),
                        shell.payload());
            } catch (RuntimeException e) {
                // Covers failures in render() only; if snapshot.get() throws, nothing was
                // acquired.
                POOL_FREE.release(); // otherwise held until upload() or discard()
                throw e;
            }
        }, Util.backgroundExecutor());
    }

    /** Build geometry for an island. Renders from a BlockAndTintGetter
     * backed by the island's own blocks (world positions), with vertices
     * relative to {@code origin}. */
    private static Map<RenderType, MeshData> render(ClientLevel level, BlockPos origin,
                                                    Map<BlockPos, BlockState> island,
                                                    Predicate<BlockPos> solid) {
        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        BlockAndTintGetter view = new View(level, island, solid);

        // one builder per layer, created lazily
        Map<RenderType, BufferBuilder> used = new LinkedHashMap<>();
        PoseStack ps = new PoseStack();
        RandomSource random = RandomSource.create();

        for (var e : island.entrySet()) {
            BlockPos pos = e.getKey();
            BlockState state = e.getValue();
            // Only model-shaped states have baked quads to draw.
            if (state.getRenderShape() != RenderShape.MODEL) continue;
            BakedModel model = dispatcher.getBlockModel(state);
            // Seeded here, and again below, so render-type selection and rendering see the same
            // random sequence and pick the same model variant.
            random.setSeed(state.getSeed(pos));
            for (RenderType type : model.getRenderTypes(state, random, ModelData.EMPTY)) {
                BufferBuilder bb = used.computeIfAbsent(type, k -> {
                    ByteBufferBuilder mem;
                    synchronized (POOL) {
                        // A shared HashMap, so it is only touched under its own lock. Each layer
                        // starts with 1 << 20 bytes (1 MiB).
                        mem = POOL.computeIfAbsent(k, t -> new ByteBufferBuilder(1 << 20));
                    }
                    return new BufferBuilder(mem, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
                });
                ps.pushPose();
                // Vertices are relative to origin, which keeps their float coordinates small;
                // draw() adds the origin back.
                ps.translate(pos.getX() - origin.getX(), pos.getY() - origin.getY(),
                        pos.getZ() - origin.getZ());
                random.setSeed(state.getSeed(pos));
                dispatcher.renderBatched(state, pos, view, ps, bb, true, random,
                        ModelData.EMPTY, type);
                ps.popPose();
            }
        }
        Map<RenderType, MeshData> out = new LinkedHashMap<>();
        for (var e : used.entrySet()) {
            MeshData m = e.getValue().build();
            // build() yields null for a layer that received no vertices, so such layers are left
            // out.
            if (m != null) out.put(e.getKey(), m);
        }
        return out;
    }

    /**
     * Draw the mesh at {@code origin} relative to the camera, raised by
     * {@code lift} blocks.
     */
    public void draw(PoseStack pose, Vec3 camera, double lift) {
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        pose.pushPose();
        // The offset is computed in double before PoseStack narrows it to float, keeping it
        // precise far from the world origin.
        pose.translate(origin.getX() - camera.x,
                origin.getY() - camera.y + lift, origin.getZ() - camera.z);
        Matrix4f model = pose.last().pose();
        // Layers are drawn in ORDER so translucent geometry blends over what is already drawn. A
        // layer missing from ORDER is uploaded but never drawn.
        for (RenderType type : ORDER) {
            VertexBuffer vb = buffers.get(type);
            if (vb == null) continue;
            type.setupRenderState();
            // the shader selected by the layer's render state
            ShaderInstance shader = RenderSystem.getShader();
            if (shader != null) {
                vb.bind();
                vb.drawWithShader(model, projection, shader);
            }
            type.clearRenderState();
        }
        VertexBuffer.unbind();
        pose.popPose();
    }

    @Override
    public void close() {
        // Cleared too, so a second close() does nothing and later draws skip every layer.
        buffers.values().forEach(VertexBuffer::close);
        buffers.clear();
    }

    /**
     * A small BlockAndTintGetter over the island's block map, positioned in
     * world coordinates so the model baker's neighbour lookups and tint
     * queries behave as they would around the real blocks. Positions off
     * the island are stone where {@code solid} says so, otherwise air.
     */
    private record View(ClientLevel level, Map<BlockPos, BlockState> island,
                        Predicate<BlockPos> solid) implements BlockAndTintGetter {

        @Override public float getShade(Direction dir, boolean shade) {
            return level.getShade(dir, shade);
        }

        @Override public LevelLightEngine getLightEngine() {
            return level.getLightEngine();
        }

        @Override public int getBlockTint(BlockPos pos, ColorResolver resolver) {
            return level.getBlockTint(pos, resolver);
        }

        @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) {
            // No block entities exist in this view.
            return null;
        }

        @Override public BlockState getBlockState(BlockPos pos) {
            BlockState s = island.get(pos);
            if (s != null) return s;
            // a stand-in so faces touching solid neighbours cull
            return solid.test(pos) ? Blocks.STONE.defaultBlockState()
                    : Blocks.AIR.defaultBlockState();
        }

        @Override public FluidState getFluidState(BlockPos pos) {
            return getBlockState(pos).getFluidState();
        }

        @Override public int getHeight() {
            return level.getHeight();
        }

        @Override public int getMinBuildHeight() {
            return level.getMinBuildHeight();
        }
    }
}
