// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType SNOW = new SoundType("snow");
    public static final SoundType POWDER_SNOW = new SoundType("powder_snow");
    public static final SoundType HONEY_BLOCK = new SoundType("honey_block");
    public static final SoundType SOUL_SAND = new SoundType("soul_sand");
    public static final SoundType SOUL_SOIL = new SoundType("soul_soil");
    public static final SoundType BASALT = new SoundType("basalt");
    public static final SoundType NETHER_WOOD = new SoundType("nether_wood");
    public static final SoundType NETHERITE_BLOCK = new SoundType("netherite_block");
    public static final SoundType AMETHYST = new SoundType("amethyst");
    public static final SoundType AMETHYST_CLUSTER = new SoundType("amethyst_cluster");
    public static final SoundType ROOTED_DIRT = new SoundType("rooted_dirt");
    public static final SoundType DEEPSLATE = new SoundType("deepslate");
    public static final SoundType DEEPSLATE_TILES = new SoundType("deepslate_tiles");

    /**
     * In this stub a sound type holds only a name, while Minecraft's carries volume, pitch and
     * break, step, place, hit and fall sounds through a public constructor.
     */
    private final String name;

    private SoundType(String name) { this.name = name; }

    @Override public String toString() { return "SoundType{" + name + "}"; }
}
