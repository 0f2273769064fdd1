// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_ALL = 3;

    /** Every block state ever made, in creation order; the index is the state's id. */
    public static final List<BlockState> BLOCK_STATE_REGISTRY = new ArrayList<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(new StateDefinition.Factory<>() {
            @Override public BlockState create(Block owner, Map<Property<?>, Comparable<?>> values) { return new BlockState(owner, values); }
            @Override public void link(Map<Map<Property<?>, Comparable<?>>, BlockState> all) { for (BlockState s : all.values()) s.link(all); }
        });
        synchronized (BLOCK_STATE_REGISTRY) { BLOCK_STATE_REGISTRY.addAll(stateDefinition.getPossibleStates()); }
        registerDefaultState(stateDefinition.any());
    }

    protected static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        // This codec reads no fields: every decode builds a fresh block with default properties,
        // whereas Minecraft's simple codec decodes the properties.
        return MapCodec.unit(() -> factory.apply(BlockBehaviour.Properties.of()));
    }

    public MapCodec<? extends Block> codec() { return simpleCodec(Block::new); }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public BlockState getStateForPlacement(BlockPlaceContext ctx) { return defaultBlockState(); }

    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {}

    /** The registry id, or "unregistered". */
    public ResourceLocation id() { return BuiltInRegistries.BLOCK.getKey(this); }

    public String getDescriptionId() {
        ResourceLocation id = id();
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath();
    }

    public Component getName() { return Component.translatable(getDescriptionId()); }

    @Override public Item asItem() { return Item.byBlock(this); }

    /** The block loot tables in force, by block id: the item ids they drop, filled by {@link #loadLootTables}. */
    public static final Map<ResourceLocation, List<ResourceLocation>> LOOT_TABLES = new HashMap<>();

    /**
     * Host side: reads data/<ns>/loot_table/blocks/<path>.json, as far as the mod's tables go: each pool gives its one
     * minecraft:item entry "rolls" times; the only condition, minecraft:survives_explosion, holds (no explosion breaks
     * blocks here).
     */
    public static void loadLootTables(ResourceManager data) {
        String dir = "loot_table/blocks/";
        LOOT_TABLES.clear();
        for (Map.Entry<ResourceLocation, Resource> e : data.listResources(dir, l -> l.getPath().endsWith(".json")).entrySet()) {
            ResourceLocation file = e.getKey();
            List<ResourceLocation> items = new ArrayList<>();
            try {
                for (JsonElement p : CommonHooks.read(e.getValue(), file).getAsJsonArray("pools")) {
                    // Only each pool's first entry is read, and item functions such as count
                    // setting are ignored, so a pool yields exactly rolls copies of one item.
                    JsonObject pool = p.getAsJsonObject(), entry = pool.getAsJsonArray("entries").get(0).getAsJsonObject();
                    if (!entry.get("type").getAsString().equals("minecraft:item")) throw new IllegalStateException("Unknown entry " + entry);
                    if (pool.has("conditions")) for (JsonElement c : pool.getAsJsonArray("conditions"))
                        if (!c.getAsJsonObject().get("condition").getAsString().equals("minecraft:survives_explosion"))
                            throw new IllegalStateException("Unknown condition " + c);
                    ResourceLocation item = ResourceLocation.parse(entry.get("name").getAsString());
                    // Rolls must be a plain integer here. A number-provider object throws and is
                    // reported as a bad table, though Minecraft accepts one.
                    for (int i = 0; i < pool.get("rolls").getAsInt(); i++) items.add(item);
                }
            } catch (RuntimeException ex) {
                throw new IllegalStateException("Bad loot table " + file, ex);
            }
            LOOT_TABLES.put(ResourceManager.jsonId(dir, file), items);
        }
    }

    /**
     * What breaking the block drops: its loot table, then the global loot modifiers. A block with a table in the data
     * drops its items; the vanilla tables here drop the block's item (stone its cobblestone, grass dirt, gold ore raw
     * gold; glass, ice and leaves nothing); any other block drops nothing.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity be,
                                           @Nullable Entity entity, ItemStack tool) {
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>();
        Block b = state.getBlock();
        List<ResourceLocation> table = LOOT_TABLES.get(b.id());
        if (table != null) {
            for (ResourceLocation item : table) loot.add(new ItemStack(BuiltInRegistries.ITEM.get(item)));
        } else if ("minecraft".equals(b.id().getNamespace()) && b != Blocks.GLASS && b != Blocks.ICE && b != Blocks.OAK_LEAVES) {
            // Silk touch and fortune on the tool change nothing here, unlike Minecraft's tables
            // for stone, grass and gold ore.
            Item drop = b == Blocks.STONE ? Items.COBBLESTONE : b == Blocks.DEEPSLATE ? Items.COBBLED_DEEPSLATE
                    : b == Blocks.GRASS_BLOCK ? Items.DIRT : b == Blocks.GOLD_ORE || b == Blocks.DEEPSLATE_GOLD_ORE ? Items.RAW_GOLD : b.asItem();
            if (drop != Items.AIR) loot.add(new ItemStack(drop));
        }
        LootContext ctx = new LootContext(level).withParameter(LootContextParams.BLOCK_STATE, state)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos)).withParameter(LootContextParams.TOOL, tool)
                .withParameter(LootContextParams.THIS_ENTITY, entity).withParameter(LootContextParams.BLOCK_ENTITY, be);
        return CommonHooks.modifyLoot(loot, ctx);
    }

    /** Drops the block's loot as item entities at the block. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity be, @Nullable Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel sl) for (ItemStack s : getDrops(state, sl, pos, be, entity, tool)) popResource(level, pos, s);
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // The doTileDrops rule is not checked here, as it is in Minecraft's popResource.
        if (level.isClientSide || stack.isEmpty()) return;
        double x = pos.getX() + 0.25 + level.random.nextDouble() * 0.5, z = pos.getZ() + 0.25 + level.random.nextDouble() * 0.5;
        ItemEntity e = new ItemEntity(level, x, pos.getY() + 0.25 + level.random.nextDouble() * 0.5, z, stack);
        e.setDefaultPickUpDelay();
        level.addFreshEntity(e);
    }

    @Override public String toString() { return "Block{" + id() + "}"; }
}
