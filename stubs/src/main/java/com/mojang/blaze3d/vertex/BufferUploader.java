// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.util.concurrent.atomic.AtomicLong;

/** Draws built batches: it counts them and draws nothing. */
public class BufferUploader {
    /** Batches drawn since start; the host prints it. */
    public static final AtomicLong DRAWS = new AtomicLong();

    public static void drawWithShader(MeshData mesh) {
        DRAWS.incrementAndGet();
        mesh.close();
    }
}
