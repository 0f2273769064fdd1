// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.Level;

/** A fluid kind: empty, or a source/flowing pair of water or lava. */
public class Fluid {
    private final String name;
    private final boolean source;
    private final int tickDelay;
    Fluid still, flowing;
    private final FluidState[] states = new FluidState[9];

    Fluid(String name, boolean source, int tickDelay) {
        this.name = name;
        this.source = source;
        this.tickDelay = tickDelay;
        for (int i = 0; i <= 8; i++) states[i] = new FluidState(this, i);
    }

    public FluidState defaultFluidState() { return states[isEmptyFluid() ? 0 : 8]; }
    /**
     * Ignores falling, as getFlowing does; Minecraft keeps it in the returned state.
     */
    public FluidState getSource(boolean falling) { return still.states[8]; }
    public FluidState getFlowing(int amount, boolean falling) { return flowing.states[Math.max(1, Math.min(8, amount))]; }
    FluidState state(int amount) { return states[amount]; }

    public Fluid getSource() { return still; }
    public Fluid getFlowing() { return flowing; }
    public boolean isSource() { return source; }
    /**
     * Ignores level; Minecraft's lava uses a shorter delay in ultrawarm dimensions.
     */
    public int getTickDelay(Level level) { return tickDelay; }
    boolean isEmptyFluid() { return this == Fluids.EMPTY; }

    @Override public String toString() { return "Fluid{" + name + "}"; }
}
