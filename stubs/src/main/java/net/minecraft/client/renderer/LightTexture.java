// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.renderer;

/** Packed light values. */
public class LightTexture {
    public static final int FULL_BRIGHT = 0x00F000F0;

    private LightTexture() {
    }
}
