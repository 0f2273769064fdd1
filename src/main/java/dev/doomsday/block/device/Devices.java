/*
 * Registers one anchor block per AnchorKind under the kind's id in DoomBlocks.BLOCKS, all with the
 * same metal properties, plus one "anchor" block entity type valid on all of them. The static
 * block fills ANCHORS before the ANCHOR supplier reads every holder in it. init has no body, but
 * calling it loads the class and runs these registrations. anchor(k) resolves a block only once
 * registration has run.
 */
package dev.doomsday.block.device;

import dev.doomsday.block.DoomBlocks;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers one anchor block per {@link AnchorKind} and the block entity type they share.
 */
public final class Devices {
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "doomsday");

	/**
	 * The EnumMap keeps anchors in AnchorKind declaration order.
	 */
	private static final Map<AnchorKind, DeferredHolder<Block, Block>> ANCHORS = new EnumMap<>(AnchorKind.class);
	static {
		for (AnchorKind k : AnchorKind.values()) {
			ANCHORS.put(k, DoomBlocks.BLOCKS.register(k.id, () -> new AnchorBlock(k,
					BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(6.0F, 1200.0F)
							.requiresCorrectToolForDrops().lightLevel(s -> 13)
							.sound(SoundType.NETHERITE_BLOCK).noOcclusion())));
		}
	}

	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AnchorBlockEntity>> ANCHOR =
			BLOCK_ENTITIES.register("anchor", () -> BlockEntityType.Builder.of(
					AnchorBlockEntity::new, ANCHORS.values().stream().map(h -> h.get()).toArray(Block[]::new)).build(null));

	private Devices() {}

	public static void init() {
	}

	public static Block anchor(AnchorKind k) {
		return ANCHORS.get(k).get();
	}
}
