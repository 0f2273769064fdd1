// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates. */
public class OverlayTexture {
    /** u 0, v 10: no hurt tint, no white flash. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
