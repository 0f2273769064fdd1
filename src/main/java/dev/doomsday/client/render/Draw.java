package dev.doomsday.client.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;

/**
 * Shared immediate-mode draw helpers.
 */
public final class Draw {
    private Draw() {}

    /** Builds the batch and draws it with the current shader; an empty batch draws nothing.
     *  Caller binds any shader, texture, blend and cull state. */
    public static void flush(BufferBuilder bb) {
        // build returns null when no vertices were added, and that case draws nothing.
        MeshData mesh = bb.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
    }
}
