// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/** A stored batch: keeps the uploaded mesh's size and draws nothing. */
public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private int vertexCount;
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void upload(MeshData mesh) {
        if (closed) return;
        vertexCount = mesh.vertexCount();
        mesh.close();
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void draw() {
        if (!closed && vertexCount > 0) BufferUploader.DRAWS.incrementAndGet();
    }

    /**
     * Sets only the two matrix uniforms; the game also applies the shader's other default uniforms
     * before drawing.
     */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        if (shader.MODEL_VIEW_MATRIX != null) shader.MODEL_VIEW_MATRIX.set(modelView);
        if (shader.PROJECTION_MATRIX != null) shader.PROJECTION_MATRIX.set(projection);
        draw();
    }

    @Override
    public void close() {
        closed = true;
    }

    public enum Usage {
        STATIC,
        DYNAMIC
    }
}
