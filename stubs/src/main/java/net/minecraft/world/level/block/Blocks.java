// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.Tags;

/** The vanilla blocks the mod names (and the few the flat world needs), with their tags. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(p().air().noCollission().replaceable()));
    public static final Block STONE = register("stone", new Block(p().mapColor(MapColor.STONE).strength(1.5f, 6f).requiresCorrectToolForDrops()));
    public static final Block ANDESITE = register("andesite", new Block(p().mapColor(MapColor.STONE).strength(1.5f, 6f).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE = register("deepslate", new RotatedPillarBlock(p().mapColor(MapColor.DEEPSLATE).strength(3f, 6f).requiresCorrectToolForDrops().sound(SoundType.DEEPSLATE)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(p().mapColor(MapColor.DEEPSLATE).strength(3.5f, 6f).requiresCorrectToolForDrops()));
    public static final Block TUFF = register("tuff", new Block(p().mapColor(MapColor.STONE).strength(1.5f, 6f).requiresCorrectToolForDrops()));
    public static final Block CALCITE = register("calcite", new Block(p().mapColor(MapColor.QUARTZ).strength(0.75f).requiresCorrectToolForDrops()));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(p().mapColor(MapColor.STONE).strength(2f, 6f).requiresCorrectToolForDrops()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(p().mapColor(MapColor.STONE).strength(2f, 6f).requiresCorrectToolForDrops()));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(p().mapColor(MapColor.STONE).strength(2f, 6f).requiresCorrectToolForDrops()));
    public static final Block BEDROCK = register("bedrock", new Block(p().mapColor(MapColor.STONE).strength(-1f, 3600000f)));
    public static final Block GRASS_BLOCK = register("grass_block", new GrassBlock(p().mapColor(MapColor.GRASS).randomTicks().strength(0.6f).sound(SoundType.GRASS)));
    public static final Block DIRT = register("dirt", new Block(p().mapColor(MapColor.DIRT).strength(0.5f).sound(SoundType.GRAVEL)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(p().mapColor(MapColor.DIRT).strength(0.5f).sound(SoundType.GRAVEL)));
    public static final Block PODZOL = register("podzol", new Block(p().mapColor(MapColor.PODZOL).strength(0.5f).sound(SoundType.GRAVEL)));
    public static final Block MYCELIUM = register("mycelium", new Block(p().mapColor(MapColor.COLOR_PURPLE).randomTicks().strength(0.6f).sound(SoundType.GRASS)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(p().mapColor(MapColor.DIRT).strength(0.65f).sound(SoundType.GRASS)));
    /**
     * A plain full cube here, with no moisture property and no trampling, and not lowered as
     * Minecraft's farmland is.
     */
    public static final Block FARMLAND = register("farmland", new Block(p().mapColor(MapColor.DIRT).randomTicks().strength(0.6f).sound(SoundType.GRAVEL)));
    public static final Block MUD = register("mud", new Block(p().mapColor(MapColor.TERRACOTTA_YELLOW).strength(0.5f)));
    public static final Block CLAY = register("clay", new Block(p().mapColor(MapColor.CLAY).strength(0.6f).sound(SoundType.GRAVEL)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(p().mapColor(MapColor.PLANT).strength(0.1f)));
    /**
     * Sand here, like gravel below, is a plain block and does not fall as it does in Minecraft.
     */
    public static final Block SAND = register("sand", new Block(p().mapColor(MapColor.SAND).strength(0.5f).sound(SoundType.SAND)));
    public static final Block GRAVEL = register("gravel", new Block(p().mapColor(MapColor.STONE).strength(0.6f).sound(SoundType.GRAVEL)));
    public static final Block SANDSTONE = register("sandstone", new Block(p().mapColor(MapColor.SAND).strength(0.8f).requiresCorrectToolForDrops()));
    public static final Block RED_SANDSTONE = register("red_sandstone", new Block(p().mapColor(MapColor.COLOR_ORANGE).strength(0.8f).requiresCorrectToolForDrops()));
    public static final Block YELLOW_TERRACOTTA = register("yellow_terracotta", new Block(p().mapColor(MapColor.TERRACOTTA_YELLOW).strength(1.25f, 4.2f).requiresCorrectToolForDrops()));
    public static final Block BASALT = register("basalt", new RotatedPillarBlock(p().mapColor(MapColor.COLOR_BLACK).strength(1.25f, 4.2f).requiresCorrectToolForDrops().sound(SoundType.BASALT)));
    public static final Block BLACKSTONE = register("blackstone", new Block(p().mapColor(MapColor.COLOR_BLACK).strength(1.5f, 6f).requiresCorrectToolForDrops()));
    /**
     * A plain block: it does not hurt entities standing on it, unlike Minecraft's magma block.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(p().mapColor(MapColor.NETHER).strength(0.5f).requiresCorrectToolForDrops().lightLevel(s -> 3)));
    public static final Block OBSIDIAN = register("obsidian", new Block(p().mapColor(MapColor.COLOR_BLACK).strength(50f, 1200f).requiresCorrectToolForDrops()));
    public static final Block QUARTZ_BLOCK = register("quartz_block", new Block(p().mapColor(MapColor.QUARTZ).strength(0.8f).requiresCorrectToolForDrops()));
    public static final Block GOLD_ORE = register("gold_ore", new Block(p().mapColor(MapColor.STONE).strength(3f, 3f).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", new Block(p().mapColor(MapColor.DEEPSLATE).strength(4.5f, 3f).requiresCorrectToolForDrops()));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(p().mapColor(MapColor.GOLD).strength(3f, 6f).requiresCorrectToolForDrops()));
    public static final Block RAW_GOLD_BLOCK = register("raw_gold_block", new Block(p().mapColor(MapColor.GOLD).strength(5f, 6f).requiresCorrectToolForDrops()));
    public static final Block GLASS = register("glass", new TransparentBlock(p().strength(0.3f).sound(SoundType.GLASS).noOcclusion()
            .isValidSpawn((s, l, q, e) -> false).isRedstoneConductor((s, l, q) -> false).isSuffocating((s, l, q) -> false).isViewBlocking((s, l, q) -> false)));
    /**
     * Ice here neither melts near light nor leaves water when broken, as Minecraft's ice does.
     */
    public static final Block ICE = register("ice", new HalfTransparentBlock(p().mapColor(MapColor.ICE).friction(0.98f).randomTicks().strength(0.5f).sound(SoundType.GLASS).noOcclusion()));
    public static final Block PACKED_ICE = register("packed_ice", new Block(p().mapColor(MapColor.ICE).friction(0.98f).strength(0.5f).sound(SoundType.GLASS)));
    public static final Block BLUE_ICE = register("blue_ice", new HalfTransparentBlock(p().mapColor(MapColor.ICE).friction(0.989f).strength(2.8f).sound(SoundType.GLASS)));
    public static final Block SNOW = register("snow", new SnowLayerBlock(p().mapColor(MapColor.SNOW).replaceable().forceSolidOff().randomTicks().strength(0.1f).requiresCorrectToolForDrops().sound(SoundType.SNOW).pushReaction(PushReaction.DESTROY)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(p().mapColor(MapColor.SNOW).requiresCorrectToolForDrops().strength(0.2f).sound(SoundType.SNOW)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, p().mapColor(MapColor.WATER).replaceable().noCollission().strength(100f).pushReaction(PushReaction.DESTROY).liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, p().mapColor(MapColor.FIRE).replaceable().noCollission().randomTicks().strength(100f).lightLevel(s -> 15).pushReaction(PushReaction.DESTROY).liquid()));
    /**
     * A plain block with no age: it neither spreads nor burns out, unlike Minecraft's fire.
     */
    public static final Block FIRE = register("fire", new Block(p().mapColor(MapColor.FIRE).replaceable().noCollission().instabreak().lightLevel(s -> 15).pushReaction(PushReaction.DESTROY)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(p().mapColor(MapColor.WOOD).strength(2f).sound(SoundType.WOOD)));
    public static final Block SPRUCE_LOG = register("spruce_log", new RotatedPillarBlock(p().mapColor(MapColor.PODZOL).strength(2f).sound(SoundType.WOOD)));
    /**
     * Leaves here have no distance or persistence property and never decay. Spawns are refused for
     * every mob, where Minecraft allows ocelots and parrots.
     */
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(p().mapColor(MapColor.PLANT).strength(0.2f).randomTicks().sound(SoundType.GRASS).noOcclusion()
            .isValidSpawn((s, l, q, e) -> false).isSuffocating((s, l, q) -> false).isViewBlocking((s, l, q) -> false).pushReaction(PushReaction.DESTROY)));
    public static final Block MUSHROOM_STEM = register("mushroom_stem", new Block(p().mapColor(MapColor.WOOL).strength(0.2f).sound(SoundType.WOOD)));
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", new Block(p().mapColor(MapColor.DIRT).strength(0.2f).sound(SoundType.WOOD)));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", new Block(p().mapColor(MapColor.COLOR_BROWN).strength(0.2f).sound(SoundType.WOOD)));
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", new Block(p().mapColor(MapColor.PODZOL).strength(0.7f).noOcclusion()));
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", new RotatedPillarBlock(p().mapColor(MapColor.PODZOL).strength(0.7f)));
    public static final Block BEE_NEST = register("bee_nest", new Block(p().mapColor(MapColor.COLOR_YELLOW).strength(0.3f).sound(SoundType.WOOD)));
    /**
     * Vine here, like cocoa, sugar cane and bamboo below, is a plain block without Minecraft's
     * age, facing or attached-face properties.
     */
    public static final Block VINE = register("vine", new Block(p().mapColor(MapColor.PLANT).replaceable().noCollission().randomTicks().strength(0.2f).sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block COCOA = register("cocoa", new Block(p().mapColor(MapColor.PLANT).randomTicks().strength(0.2f, 3f).sound(SoundType.WOOD).noOcclusion().pushReaction(PushReaction.DESTROY)));
    /**
     * A full cube with no age: it neither damages entities nor grows, unlike Minecraft's cactus.
     */
    public static final Block CACTUS = register("cactus", new Block(p().mapColor(MapColor.PLANT).randomTicks().strength(0.4f).sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY)));
    public static final Block SUGAR_CANE = register("sugar_cane", new Block(p().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block BAMBOO = register("bamboo", new Block(p().mapColor(MapColor.PLANT).randomTicks().instabreak().strength(1f).sound(SoundType.WOOD).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock(p().mapColor(MapColor.PLANT).randomTicks().noCollission().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block PUMPKIN = register("pumpkin", new Block(p().mapColor(MapColor.COLOR_ORANGE).strength(1f).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block MELON = register("melon", new Block(p().mapColor(MapColor.COLOR_LIGHT_GREEN).strength(1f).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    /**
     * Kelp here has no age property and does not grow as Minecraft's kelp does.
     */
    public static final Block KELP = register("kelp", underwater(p().mapColor(MapColor.WATER).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block KELP_PLANT = register("kelp_plant", underwater(p().mapColor(MapColor.WATER).noCollission().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block SEAGRASS = register("seagrass", underwater(p().mapColor(MapColor.WATER).replaceable().noCollission().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    /**
     * Tall seagrass is a single block here, without Minecraft's upper and lower halves.
     */
    public static final Block TALL_SEAGRASS = register("tall_seagrass", underwater(p().mapColor(MapColor.WATER).replaceable().noCollission().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    /**
     * A plain block: entities are not slowed inside it, as they are in Minecraft's cobweb.
     */
    public static final Block COBWEB = register("cobweb", new Block(p().mapColor(MapColor.WOOL).noCollission().requiresCorrectToolForDrops().strength(4f).pushReaction(PushReaction.DESTROY)));
    public static final Block BARRIER = register("barrier", new Block(p().strength(-1f, 3600000.8f).noOcclusion().isValidSpawn((s, l, q, e) -> false).pushReaction(PushReaction.BLOCK)));
    /**
     * No facing or eye property here, unlike Minecraft's end portal frame.
     */
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", new Block(p().mapColor(MapColor.COLOR_GREEN).lightLevel(s -> 1).strength(-1f, 3600000f)));
    /**
     * Command blocks here are plain blocks with no block entity, unlike Minecraft's.
     */
    public static final Block COMMAND_BLOCK = register("command_block", new Block(p().mapColor(MapColor.COLOR_BROWN).requiresCorrectToolForDrops().strength(-1f, 3600000f)));
    public static final Block CHAIN_COMMAND_BLOCK = register("chain_command_block", new Block(p().mapColor(MapColor.COLOR_GREEN).requiresCorrectToolForDrops().strength(-1f, 3600000f)));
    public static final Block REPEATING_COMMAND_BLOCK = register("repeating_command_block", new Block(p().mapColor(MapColor.COLOR_PURPLE).requiresCorrectToolForDrops().strength(-1f, 3600000f)));
    public static final Block STRUCTURE_BLOCK = register("structure_block", new Block(p().mapColor(MapColor.COLOR_LIGHT_GRAY).requiresCorrectToolForDrops().strength(-1f, 3600000f)));
    public static final Block JIGSAW = register("jigsaw", new Block(p().mapColor(MapColor.COLOR_LIGHT_GRAY).requiresCorrectToolForDrops().strength(-1f, 3600000f)));

    static {
        // Each tag gets only the blocks listed here. Minecraft's tags hold many more, such as the
        // logs of every wood type.
        tag(BlockTags.LOGS, OAK_LOG, SPRUCE_LOG);
        tag(BlockTags.LEAVES, OAK_LEAVES);
        tag(BlockTags.SAND, SAND);
        tag(BlockTags.DIRT, DIRT, GRASS_BLOCK, COARSE_DIRT, PODZOL, MYCELIUM, MOSS_BLOCK, MUD, MUDDY_MANGROVE_ROOTS);
        tag(BlockTags.SNOW, SNOW, SNOW_BLOCK);
        tag(BlockTags.BASE_STONE_OVERWORLD, STONE, ANDESITE, TUFF, DEEPSLATE);
        tag(BlockTags.BASE_STONE_NETHER, BASALT, BLACKSTONE);
        tag(BlockTags.TERRACOTTA, YELLOW_TERRACOTTA);
        tag(Tags.Blocks.ORES, GOLD_ORE, DEEPSLATE_GOLD_ORE);
        tag(BlockTags.MINEABLE_WITH_PICKAXE, STONE, ANDESITE, DEEPSLATE, COBBLED_DEEPSLATE, TUFF, CALCITE, SMOOTH_STONE, COBBLESTONE,
                MOSSY_COBBLESTONE, SANDSTONE, RED_SANDSTONE, YELLOW_TERRACOTTA, BASALT, BLACKSTONE, MAGMA_BLOCK, OBSIDIAN, QUARTZ_BLOCK,
                GOLD_ORE, DEEPSLATE_GOLD_ORE, GOLD_BLOCK, RAW_GOLD_BLOCK, ICE, PACKED_ICE, BLUE_ICE);
        tag(BlockTags.MINEABLE_WITH_AXE, OAK_LOG, SPRUCE_LOG, MUSHROOM_STEM, BROWN_MUSHROOM_BLOCK, RED_MUSHROOM_BLOCK, MANGROVE_ROOTS,
                MUDDY_MANGROVE_ROOTS, BEE_NEST, VINE, COCOA, BAMBOO, PUMPKIN, MELON);
        tag(BlockTags.MINEABLE_WITH_SHOVEL, GRASS_BLOCK, DIRT, COARSE_DIRT, PODZOL, MYCELIUM, DIRT_PATH, FARMLAND, MUD, CLAY, SAND, GRAVEL,
                SNOW, SNOW_BLOCK, MUDDY_MANGROVE_ROOTS);
        tag(BlockTags.MINEABLE_WITH_HOE, OAK_LEAVES, MOSS_BLOCK);
    }

    private Blocks() {}

    private static Properties p() { return Properties.of(); }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }

    private static void tag(TagKey<Block> tag, Block... blocks) {
        for (Block b : blocks) ((MappedRegistry<Block>) BuiltInRegistries.BLOCK).bindTag(tag, b);
    }

    /** Tag membership as the block registry holds it (vanilla tables above plus whatever the host binds). */
    public static boolean isTagged(TagKey<Block> tag, Block block) {
        return ((MappedRegistry<Block>) BuiltInRegistries.BLOCK).isInTag(tag, block);
    }

    /** Kelp and seagrass: plants that stand in a water source. */
    private static Block underwater(Properties props) {
        return new Block(props) {
            @Override public FluidState getFluidState(BlockState state) { return Fluids.WATER.getSource(false); }
            // An empty outline here, where Minecraft's kelp and seagrass give a box shape.
            @Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.empty(); }
        };
    }
}
