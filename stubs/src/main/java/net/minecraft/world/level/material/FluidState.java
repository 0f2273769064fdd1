// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/** One shared object per fluid and amount (1..8; 8 for sources). */
public final class FluidState {
    private final Fluid type;
    private final int amount;

    FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid getType() { return type; }
    public int getAmount() { return type == Fluids.EMPTY ? 0 : amount; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean isSource() { return type.isSource(); }
    public boolean is(Fluid fluid) { return type == fluid; }
    public float getOwnHeight() { return getAmount() / 9.0f; }

    /** The liquid block that holds this fluid: level 0 for a source, 8 - amount when flowing. */
    public BlockState createLegacyBlock() {
        if (isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState b = type == Fluids.LAVA || type == Fluids.FLOWING_LAVA ? Blocks.LAVA.defaultBlockState() : Blocks.WATER.defaultBlockState();
        return b.setValue(LiquidBlock.LEVEL, isSource() ? 0 : 8 - amount);
    }

    @Override public String toString() { return type + "[" + getAmount() + "]"; }
}
