// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) {
        super(properties);
    }

    /** Grows the block at {@code pos} if it takes bone meal; one item of the stack is used. */
    public static boolean applyBonemeal(ItemStack stack, Level level, BlockPos pos, Player player) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BonemealableBlock b) || !b.isValidBonemealTarget(level, pos, state)) return false;
        if (level instanceof ServerLevel sl) {
            if (b.isBonemealSuccess(level, level.random, pos, state)) b.performBonemeal(sl, level.random, pos, state);
            stack.shrink(1);
        }
        return true;
    }

    @Override public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // Unlike vanilla, no underwater seagrass or coral growth is tried and no particles show;
        // only applyBonemeal runs.
        if (applyBonemeal(context.getItemInHand(), level, context.getClickedPos(), context.getPlayer()))
            return InteractionResult.sidedSuccess(level.isClientSide);
        return InteractionResult.PASS;
    }
}
