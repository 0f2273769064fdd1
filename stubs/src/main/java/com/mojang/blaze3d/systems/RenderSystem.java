// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Render state. It draws nothing; it keeps what is set (matrices, shader, shader textures, colours, fog,
 * blend/depth/cull flags) so that what the mod reads back is what it set.
 */
public final class RenderSystem {
    private static final ConcurrentLinkedQueue<RenderCall> QUEUE = new ConcurrentLinkedQueue<>();
    @Nullable private static Thread renderThread;

    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f savedProjectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static VertexSorting savedVertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    @Nullable private static ShaderInstance shader;
    private static final int[] shaderTextures = new int[12];
    private static final float[] shaderColor = {1f, 1f, 1f, 1f};
    private static final float[] shaderFogColor = {0f, 0f, 0f, 0f};
    private static final float[] clearColor = {0f, 0f, 0f, 0f};
    private static float shaderFogStart;
    private static float shaderFogEnd = 1f;
    private static boolean blend;
    private static boolean depthTest;
    private static boolean cull = true;
    private static boolean depthMask = true;

    private RenderSystem() {
    }

    /** Host side: the thread that renders (the one that opened the window). */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    /**
     * True on any thread until initRenderThread runs; the game reports false before its render
     * thread is set.
     */
    public static boolean isOnRenderThread() {
        return renderThread == null || Thread.currentThread() == renderThread;
    }

    public static boolean isOnRenderThreadOrInit() {
        return isOnRenderThread();
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static void assertOnRenderThreadOrInit() {
        assertOnRenderThread();
    }

    public static void recordRenderCall(RenderCall call) {
        QUEUE.add(call);
    }

    /** Host side, once a frame on the render thread: runs the queued render calls. */
    public static void replayQueue() {
        RenderCall call;
        while ((call = QUEUE.poll()) != null) call.execute();
    }

    /**
     * Applies at once from any thread, whereas the game defers the change through recordRenderCall
     * when called off the render thread.
     */
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static void backupProjectionMatrix() {
        savedProjectionMatrix = projectionMatrix;
        savedVertexSorting = vertexSorting;
    }

    public static void restoreProjectionMatrix() {
        projectionMatrix = savedProjectionMatrix;
        vertexSorting = savedVertexSorting;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static Matrix4fStack getModelViewStack() {
        return modelViewStack;
    }

    /** Copies the model-view stack's top into the matrix the shaders read. */
    public static void applyModelViewMatrix() {
        modelViewMatrix.set(modelViewStack);
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    @Nullable
    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderTexture(int unit, int id) {
        if (unit >= 0 && unit < shaderTextures.length) shaderTextures[unit] = id;
    }

    public static void setShaderTexture(int unit, ResourceLocation location) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getTextureManager() == null) return;
        AbstractTexture texture = mc.getTextureManager().getTexture(location);
        setShaderTexture(unit, texture.getId());
    }

    public static int getShaderTexture(int unit) {
        return unit >= 0 && unit < shaderTextures.length ? shaderTextures[unit] : 0;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    /**
     * This stub has no setter for fog colour or fog end, so these stay at their starting values:
     * transparent black and 1.
     */
    public static float[] getShaderFogColor() {
        return shaderFogColor;
    }

    public static void setShaderFogStart(float start) {
        shaderFogStart = start;
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static void clearColor(float r, float g, float b, float a) {
        clearColor[0] = r;
        clearColor[1] = g;
        clearColor[2] = b;
        clearColor[3] = a;
    }

    /**
     * Clears nothing; the game clears the GL buffers named by mask.
     */
    public static void clear(int mask, boolean onOsx) {
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    /**
     * Ignores both factors and makes no GL call, unlike the game, which sets the blend function;
     * blendFuncSeparate and defaultBlendFunc likewise do nothing here.
     */
    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcColor, GlStateManager.DestFactor dstColor,
            GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void depthMask(boolean mask) {
        depthMask = mask;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }
}
