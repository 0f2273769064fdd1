package dev.doomsday.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.doomsday.entity.SuckedBlock;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * A sucked block is its real model, drawn in air. As its progress
 * climbs it turns end over end, stretches along one axis and thins
 * across it, and is no longer drawn once progress reaches 1.
 */
public class SuckedBlockRenderer extends EntityRenderer<SuckedBlock> {

    private final BlockRenderDispatcher blocks;

    public SuckedBlockRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f; // no shadow
        this.blocks = ctx.getBlockRenderDispatcher();
    }

    @Override
    public void render(SuckedBlock e, float yaw, float partial,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        BlockState state = e.state();
        float k = e.progress(partial);
        // only states with a block model are drawn, and only until fully swallowed
        if (state.getRenderShape() != RenderShape.MODEL
                || k >= 1f) return;
        float age = e.age(partial);

        // the swallow: stretch along y, grow thin across it, and spin
        // at a per-entity rate
        float stretch = 1f + 2.6f * k * k * k;
        float thin = 1f - 0.65f * k * k;
        // full brightness for the last part of the swallow
        int glow = k > 0.55f ? LightTexture.FULL_BRIGHT : light;

        pose.pushPose();
        // Moves the pivot to the block centre so spin and scale act around it. The later -0.5
        // shift returns the model's 0..1 cube to that centre.
        pose.translate(0.0, 0.5, 0.0);
        // The spin rate ranges over 6..12 degrees per unit of age by id, and id * 37 offsets the
        // starting angle.
        pose.mulPose(Axis.YP.rotationDegrees(age * (6 + (e.getId() % 7)) + e.getId() * 37));
        pose.mulPose(Axis.XP.rotationDegrees(age * (4 + (e.getId() % 5))));
        pose.scale(thin, stretch, thin);
        pose.translate(-0.5, -0.5, -0.5);

        blocks.renderSingleBlock(state, pose, buffers, glow,
                OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
        pose.popPose();
        // The base renderer still runs, with the original light.
        super.render(e, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(SuckedBlock e) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
