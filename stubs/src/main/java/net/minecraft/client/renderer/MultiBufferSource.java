// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

/** Hands out a vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    /** One builder per render type until the batch ends; ending draws (counts) what was built. */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer) {
            this.sharedBuffer = sharedBuffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return startedBuilders.computeIfAbsent(type,
                    t -> new BufferBuilder(sharedBuffer, t.mode(), t.format()));
        }

        public void endBatch() {
            for (RenderType type : startedBuilders.keySet().toArray(new RenderType[0])) {
                endBatch(type);
            }
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            if (builder == null) return;
            MeshData mesh = builder.build();
            if (mesh != null) type.draw(mesh);
        }
    }
}
