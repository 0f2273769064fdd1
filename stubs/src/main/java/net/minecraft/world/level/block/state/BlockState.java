// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One shared object per combination of property values of a block. */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private Map<Property<?>, Map<Comparable<?>, BlockState>> neighbours = Collections.emptyMap();

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** Called once all states of the block exist. */
    public void link(Map<Map<Property<?>, Comparable<?>>, BlockState> all) {
        Map<Property<?>, Map<Comparable<?>, BlockState>> n = new HashMap<>();
        for (Property<?> p : values.keySet()) {
            Map<Comparable<?>, BlockState> byValue = new HashMap<>();
            for (Comparable<?> v : p.getPossibleValues()) {
                Map<Property<?>, Comparable<?>> key = new LinkedHashMap<>(values);
                key.put(p, v);
                byValue.put(v, all.get(key));
            }
            n.put(p, byValue);
        }
        neighbours = n;
    }

    public Block getBlock() { return owner; }
    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public Collection<Property<?>> getProperties() { return values.keySet(); }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return p.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        Map<Comparable<?>, BlockState> byValue = neighbours.get(p);
        if (byValue == null) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
        BlockState s = byValue.get(value);
        if (s == null) throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + owner + ", it is not an allowed value");
        return s;
    }

    public <T extends Comparable<T>> BlockState cycle(Property<T> p) {
        java.util.List<T> all = p.getPossibleValues();
        int i = all.indexOf(getValue(p));
        return setValue(p, all.get((i + 1) % all.size()));
    }

    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return Blocks.isTagged(tag, owner); }
    public boolean is(Holder<Block> holder) { return holder.value() == owner; }

    public boolean isAir() { return owner.isAirBlock(); }
    public FluidState getFluidState() { return owner.getFluidState(this); }
    public boolean liquid() { return owner.isLiquidBlock(); }
    public int getLightEmission() { return owner.lightEmission(this); }
    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
    public boolean isRandomlyTicking() { return owner.isRandomlyTicking(this); }
    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(this, level, pos, random); }
    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(this, level, pos, random); }
    public boolean canBeReplaced() { return owner.replaceable(this); }
    public boolean isSolid() { return owner.solid(this); }
    /**
     * Minecraft also excludes the bamboo sapling here; in this stub only the cobweb is excluded.
     */
    public boolean blocksMotion() { return owner != Blocks.COBWEB && isSolid(); }
    /**
     * Minecraft tests whether the occlusion shape is a full block; here only the solid flag is
     * checked, not any shape.
     */
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return owner.canOcclude() && isSolid(); }
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // The face argument is ignored and the whole collision shape must be a full block, while
        // Minecraft checks the support shape of the given face.
        return owner.hasCollision() && getCollisionShape(level, pos).isFullBlock();
    }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return owner.getShape(this, level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return owner.getCollisionShape(this, level, pos, CollisionContext.empty());
    }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return owner.getCollisionShape(this, level, pos, ctx);
    }
    public RenderShape getRenderShape() { return owner.getRenderShape(this); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }
    public boolean requiresCorrectToolForDrops() { return owner.properties().requiresCorrectToolForDrops; }
    public boolean emissiveRendering(BlockGetter level, BlockPos pos) { return owner.properties().emissiveRendering.test(this, level, pos); }
    public boolean hasPostProcess(BlockGetter level, BlockPos pos) { return owner.properties().hasPostProcess.test(this, level, pos); }
    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return owner.properties().isRedstoneConductor.test(this, level, pos); }
    public boolean isSuffocating(BlockGetter level, BlockPos pos) { return owner.properties().isSuffocating.test(this, level, pos); }
    public boolean isViewBlocking(BlockGetter level, BlockPos pos) { return owner.properties().isViewBlocking.test(this, level, pos); }
    public boolean isValidSpawn(BlockGetter level, BlockPos pos, EntityType<?> type) {
        return owner.properties().isValidSpawn.test(this, level, pos, type);
    }
    public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) { return owner.propagatesSkylightDown(this, level, pos); }
    /** The position's random seed for model variants. */
    public long getSeed(BlockPos pos) {
        long l = (long) (pos.getX() * 3129871) ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
        l = l * l * 42317861L + l * 11L;
        return l >> 16;
    }

    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moving) { owner.onPlace(this, level, pos, old, moving); }
    public void onRemove(Level level, BlockPos pos, BlockState now, boolean moving) { owner.onRemove(this, level, pos, now, moving); }

    public <T extends BlockEntity> BlockEntityTicker<T> ticker(Level level, BlockEntityType<T> type) {
        return owner instanceof EntityBlock eb ? eb.getTicker(level, this, type) : null;
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("Block{").append(owner.id()).append('}');
        if (!values.isEmpty()) {
            b.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) b.append(',');
                first = false;
                b.append(e.getKey().getName()).append('=').append(name(e.getKey(), e.getValue()));
            }
            b.append(']');
        }
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.getName((T) v); }
}
