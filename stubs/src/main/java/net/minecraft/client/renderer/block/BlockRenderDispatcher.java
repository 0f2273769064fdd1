// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Turns block states into quads. Every model-shaped block is a unit cube in the solid layer; a face is
 * emitted (as 4 vertices) unless side checks are on and the neighbour on that side is solid.
 */
public class BlockRenderDispatcher {
    private static final BakedModel CUBE = (state, random, data) -> List.of(RenderType.solid());

    public BlockRenderDispatcher() {
    }

    public BakedModel getBlockModel(BlockState state) {
        // Every state gets the same unit-cube model here, unlike the game, which looks up each
        // state's own baked model.
        return CUBE;
    }

    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack pose,
            VertexConsumer consumer, boolean checkSides, RandomSource random, ModelData data,
            @Nullable RenderType type) {
        if (state.getRenderShape() != RenderShape.MODEL) return;
        for (Direction dir : Direction.values()) {
            BlockPos next = pos.relative(dir);
            if (checkSides && level.getBlockState(next).isSolidRender(level, next)) continue;
            // Every face is a plain unit square lit full bright, whatever the level's light;
            // random, model data and type are ignored, unlike the game, which draws the model's
            // quads with level lighting.
            face(pose, consumer, next.getX() - pos.getX(), next.getY() - pos.getY(), next.getZ() - pos.getZ(),
                    LightTexture.FULL_BRIGHT);
        }
    }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light,
            int overlay, ModelData data, @Nullable RenderType type) {
        if (state.getRenderShape() != RenderShape.MODEL) return;
        List<RenderType> types = type != null ? List.of(type)
                : getBlockModel(state).getRenderTypes(state, RandomSource.create(), data);
        for (RenderType rt : types) {
            VertexConsumer vc = buffers.getBuffer(rt);
            for (int axis = 0; axis < 3; axis++) {
                for (int sign = -1; sign <= 1; sign += 2) {
                    face(pose, vc, axis == 0 ? sign : 0, axis == 1 ? sign : 0, axis == 2 ? sign : 0, light);
                }
            }
        }
    }

    /** The unit cube's face whose outward normal is (dx, dy, dz). */
    private static void face(PoseStack pose, VertexConsumer vc, int dx, int dy, int dz, int light) {
        PoseStack.Pose p = pose.last();
        int axis = dx != 0 ? 0 : dy != 0 ? 1 : 2;
        float plane = dx + dy + dz > 0 ? 1f : 0f;
        float[][] corners = {{0f, 0f}, {1f, 0f}, {1f, 1f}, {0f, 1f}};
        for (float[] c : corners) {
            float[] xyz = new float[3];
            xyz[axis] = plane;
            xyz[(axis + 1) % 3] = c[0];
            xyz[(axis + 2) % 3] = c[1];
            vc.addVertex(p, xyz[0], xyz[1], xyz[2]).setColor(1f, 1f, 1f, 1f).setUv(c[0], c[1])
                    .setLight(light).setNormal(p, dx, dy, dz);
        }
    }
}
