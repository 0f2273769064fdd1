// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.blaze3d.pipeline;

/** Work queued for the render thread. */
public interface RenderCall {
    void execute();
}
