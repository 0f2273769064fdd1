// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.material;

public final class Fluids {
    /**
     * Unlike the game's, these fluids are not registered in a fluid registry.
     */
    public static final Fluid EMPTY = new Fluid("empty", false, 0);
    public static final Fluid WATER = new Fluid("water", true, 5);
    public static final Fluid FLOWING_WATER = new Fluid("flowing_water", false, 5);
    public static final Fluid LAVA = new Fluid("lava", true, 30);
    public static final Fluid FLOWING_LAVA = new Fluid("flowing_lava", false, 30);

    static {
        EMPTY.still = EMPTY;
        EMPTY.flowing = EMPTY;
        WATER.still = FLOWING_WATER.still = WATER;
        WATER.flowing = FLOWING_WATER.flowing = FLOWING_WATER;
        LAVA.still = FLOWING_LAVA.still = LAVA;
        LAVA.flowing = FLOWING_LAVA.flowing = FLOWING_LAVA;
    }

    private Fluids() {}

}
