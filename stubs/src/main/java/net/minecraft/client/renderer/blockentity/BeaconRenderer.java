// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** The beacon beam: a turning inner square column and a wider translucent glow column (8 quads). */
public final class BeaconRenderer {
    public static final ResourceLocation BEAM_LOCATION =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/beacon_beam.png");

    private BeaconRenderer() {
    }

    public static void renderBeaconBeam(PoseStack pose, MultiBufferSource buffers, ResourceLocation texture,
            float partialTick, float textureScale, long gameTime, int yOffset, int height, int color,
            float beamRadius, float glowRadius) {
        int top = yOffset + height;
        float time = Math.floorMod(gameTime, 40L) + partialTick;
        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5);
        pose.pushPose();
        pose.mulPose(new org.joml.Quaternionf().rotationY((float) Math.toRadians(time * 2.25f - 45f)));
        column(pose, buffers.getBuffer(RenderType.beaconBeam(texture, false)), color, yOffset, top, beamRadius);
        pose.popPose();
        column(pose, buffers.getBuffer(RenderType.beaconBeam(texture, true)), (color & 0xFFFFFF) | 0x20000000,
                yOffset, top, glowRadius);
        pose.popPose();
    }

    /** Four sides of a square column of half-width r from y0 to y1. */
    private static void column(PoseStack pose, VertexConsumer vc, int color, float y0, float y1, float r) {
        PoseStack.Pose p = pose.last();
        float[][] ring = {{-r, -r}, {r, -r}, {r, r}, {-r, r}};
        for (int i = 0; i < 4; i++) {
            float[] a = ring[i];
            float[] b = ring[(i + 1) % 4];
            // Every side gets fixed 0-1 UVs and textureScale is ignored, unlike the game, where
            // the texture scrolls with time and repeats along the beam's height.
            vc.addVertex(p, a[0], y1, a[1]).setColor(color).setUv(1f, 0f).setOverlay(0).setLight(0xF000F0)
                    .setNormal(p, 0f, 1f, 0f);
            vc.addVertex(p, a[0], y0, a[1]).setColor(color).setUv(1f, 1f).setOverlay(0).setLight(0xF000F0)
                    .setNormal(p, 0f, 1f, 0f);
            vc.addVertex(p, b[0], y0, b[1]).setColor(color).setUv(0f, 1f).setOverlay(0).setLight(0xF000F0)
                    .setNormal(p, 0f, 1f, 0f);
            vc.addVertex(p, b[0], y1, b[1]).setColor(color).setUv(0f, 0f).setOverlay(0).setLight(0xF000F0)
                    .setNormal(p, 0f, 1f, 0f);
        }
    }
}
