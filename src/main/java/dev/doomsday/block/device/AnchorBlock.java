package dev.doomsday.block.device;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The anchor block of one {@link AnchorKind}. Its {@link AnchorBlockEntity} does all the work,
 * ticking on the server only.
 */
public class AnchorBlock extends BaseEntityBlock {
	/**
	 * Read by the block entity to learn which kind of anchor it serves.
	 */
	public final AnchorKind kind;
	/**
	 * codec() returns this. simpleCodec rebuilds the block from its Properties, with this block's
	 * kind, so there is one codec per kind.
	 */
	private final MapCodec<AnchorBlock> codec;

	public AnchorBlock(AnchorKind kind, BlockBehaviour.Properties props) {
		super(props);
		this.kind = kind;
		this.codec = simpleCodec(p -> new AnchorBlock(kind, p));
	}

	@Override
	public MapCodec<? extends BaseEntityBlock> codec() {
		return codec;
	}

	@Override
	public RenderShape getRenderShape(BlockState state) {
		// Entity blocks default to invisible; the anchor draws its block model, and AnchorRenderer
		// adds the relic and beam over it.
		return RenderShape.MODEL;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new AnchorBlockEntity(pos, state);
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// Clients get no ticker: the ward, its buffs and its harm are all server side.
		return level.isClientSide ? null : createTickerHelper(type, Devices.ANCHOR.get(), AnchorBlockEntity::serverTick);
	}
}
