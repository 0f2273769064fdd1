// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Where a block item would go: the clicked block if it can be replaced, else the block against the clicked face. */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        this.relativePos = context.getClickedPos().relative(context.getClickedFace());
        this.replaceClicked = context.getLevel().getBlockState(context.getClickedPos()).canBeReplaced();
    }

    @Override public BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : relativePos; }
    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(); }
    public boolean replacingClickedOnBlock() { return replaceClicked; }
    public Direction getNearestLookingDirection() {
        if (getPlayer() == null) return Direction.NORTH;
        float pitch = getPlayer().getXRot();
        if (pitch > 45) return Direction.DOWN;
        if (pitch < -45) return Direction.UP;
        return getPlayer().getDirection();
    }
}
