// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.blaze3d.pipeline;

/** The window's target (host side: Minecraft.getMainRenderTarget). */
public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(true);
        createBuffers(width, height, false);
    }
}
