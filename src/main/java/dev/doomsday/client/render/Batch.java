package dev.doomsday.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Accumulates everything drawn into per-{@link RenderType}
 * {@link BufferBuilder}s, then uploads them as {@link MeshData} at once, in
 * painter's order by render type, when {@link #draw()} is called.
 */
public final class Batch implements MultiBufferSource {

    public static final Batch WORLD = new Batch();

    public static final Batch FILM = new Batch();

    public static final Batch ENTITY = new Batch();

    /**
     * Byte storage outlives each draw and is reused for the same type. Only the builders are
     * dropped.
     */
    private final Map<RenderType, ByteBufferBuilder> memory = new IdentityHashMap<>();
    private final Map<RenderType, BufferBuilder> building = new IdentityHashMap<>();
    /**
     * Types in first-use order for this draw. Each appears once, because a type is only added
     * while it has no builder.
     */
    private final List<RenderType> used = new ArrayList<>();

    private Batch() {
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        BufferBuilder b = building.get(type);
        if (b == null) {
            // At least 2048 bytes, whatever the type asks for.
            ByteBufferBuilder mem = memory.computeIfAbsent(type, t ->
                new ByteBufferBuilder(Math.max(t.bufferSize(), 2048)));
            b = new BufferBuilder(mem, type.mode(), type.format());
            building.put(type, b);
            used.add(type);
        }
        return b;
    }

    /** Uploads everything gathered since the last draw, with no stage callback. */
    public void draw() {
        draw(null);
    }

    /**
     * Uploads everything gathered since the last draw, calling {@code stages}
     * (if non-null) with each priority tier before the first type of that tier,
     * and with every remaining tier up to 4 at the end.
     *
     * <p>The tiers are painter's order: sky, then surfaces and solids, then
     * veils, then everything else.
     */
    public void draw(@Nullable IntConsumer stages) {
        // List.sort is stable, so types in the same tier keep their first-use order.
        used.sort(java.util.Comparator.comparingInt(Batch::priority));
        int stage = -1;
        for (RenderType t : used) {
            int p = priority(t);
            // Tiers with no types are still announced. If the first type is tier 2, stages gets 0,
            // 1 and 2 before it.
            while (stages != null && stage < p) {
                stages.accept(++stage);
            }
            BufferBuilder b = building.remove(t);
            // build() may give no mesh, and the type is then skipped. It still counted for the
            // stage calls above.
            MeshData mesh = b != null ? b.build() : null;
            if (mesh != null) {
                // Re-sort translucent quads against the current vertex sorting before drawing.
                if (t.sortOnUpload()) {
                    mesh.sortQuads(memory.get(t), RenderSystem.getVertexSorting());
                }
                t.draw(mesh);
            }
        }
        // layer() never returns 4, so tier 4 is only ever announced here, after everything else.
        // With nothing used, stages gets 0 to 4 in one go.
        while (stages != null && stage < 4) {
            stages.accept(++stage);
        }
        used.clear();
    }

    /** Painter's order tier of each render type, cached. */
    private static final Map<RenderType, Integer> PRIORITY = new IdentityHashMap<>();

    private static int priority(RenderType t) {
        return PRIORITY.computeIfAbsent(t, Batch::layer);
    }

    private static int layer(RenderType t) {
        // The match is on the name inside toString(), checked in this order. "doomsday_world_sky"
        // does not contain "doomsday_sky", so it lands in tier 3. "doomsday_veil_tint" lands in
        // tier 2.
        String n = t.toString();
        if (n.contains("doomsday_sky")) {
            return 0;
        }
        if (n.contains("doomsday_surface") || n.contains("doomsday_solid")) {
            return 1;
        }
        if (n.contains("doomsday_veil")) {
            return 2;
        }
        return 3;
    }
}
