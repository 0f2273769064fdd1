// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** A block's model: which render types its quads go to. */
public interface BakedModel {
    List<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data);
}
