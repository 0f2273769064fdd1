// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Draws items: every non-empty stack is a flat two-sided square (8 vertices) centred on the pose. */
public class ItemRenderer {
    public ItemRenderer() {
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
            MultiBufferSource buffers, @Nullable Level level, int seed) {
        if (stack.isEmpty()) return;
        VertexConsumer vc = buffers.getBuffer(RenderType.cutout());
        PoseStack.Pose p = pose.last();
        // Any stack is one flat cutout square; model, display context, level and seed are ignored,
        // unlike the game, which draws its baked model.
        float[][] corners = {{-0.5f, -0.5f}, {0.5f, -0.5f}, {0.5f, 0.5f}, {-0.5f, 0.5f}};
        for (int side = 0; side < 2; side++) {
            float nz = side == 0 ? 1f : -1f;
            for (int i = 0; i < 4; i++) {
                float[] c = corners[side == 0 ? i : 3 - i];
                vc.addVertex(p, c[0], c[1], 0f).setColor(-1).setUv(c[0] + 0.5f, 0.5f - c[1])
                        .setOverlay(overlay).setLight(light).setNormal(p, 0f, 0f, nz);
            }
        }
    }
}
