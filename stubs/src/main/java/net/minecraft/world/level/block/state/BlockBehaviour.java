// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The per-block settings and the state-taking hooks a block may override. */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
    }

    public Properties properties() { return properties; }
    public boolean hasCollision() { return hasCollision; }
    public boolean canOcclude() { return properties.canOcclude; }
    public boolean isAirBlock() { return properties.isAir; }
    public boolean isLiquidBlock() { return properties.liquid; }

    public int lightEmission(BlockState state) { return properties.lightEmission.applyAsInt(state); }
    public boolean replaceable(BlockState state) { return properties.replaceable; }
    /** Solid for heightmaps and motion: has collision and is not forced off. */
    public boolean solid(BlockState state) {
        if (properties.forceSolidOn) return true;
        if (properties.forceSolidOff || properties.isAir || properties.liquid || !hasCollision) return false;
        return true;
    }

    public FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
    public boolean isRandomlyTicking(BlockState state) { return properties.isRandomlyTicking; }
    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {}
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState now, boolean moving) {
        if (state.hasBlockEntity() && !state.is(now.getBlock())) level.removeBlockEntity(pos);
    }
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return properties.isAir ? Shapes.empty() : Shapes.block();
    }
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return hasCollision ? getShape(state, level, pos, ctx) : Shapes.empty();
    }
    public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Minecraft lets skylight through when the shape is not a full block and the fluid state
        // is empty; this stub looks only at occlusion and air.
        return !properties.canOcclude || properties.isAir;
    }
    /**
     * A fixed 0.2 here, while Minecraft gives 0.2 only when the collision shape is a full block
     * and 1.0 otherwise.
     */
    public float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) { return 0.2f; }

    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A arg);
    }

    public static class Properties {
        public Function<BlockState, MapColor> mapColor = s -> MapColor.NONE;
        public boolean hasCollision = true;
        public SoundType soundType = SoundType.STONE;
        public ToIntFunction<BlockState> lightEmission = s -> 0;
        public float explosionResistance;
        public float destroyTime;
        public boolean requiresCorrectToolForDrops;
        public boolean isRandomlyTicking;
        public float friction = 0.6f;
        public boolean canOcclude = true;
        public boolean isAir;
        public boolean liquid;
        public boolean replaceable;
        public boolean forceSolidOn, forceSolidOff;
        public PushReaction pushReaction = PushReaction.NORMAL;
        public NoteBlockInstrument instrument = NoteBlockInstrument.HARP;
        /**
         * Minecraft's default also requires a light emission below 14; this stub checks only for a
         * sturdy top face.
         */
        public StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, l, p, e) -> s.isFaceSturdy(l, p, net.minecraft.core.Direction.UP);
        /**
         * Minecraft's defaults for this, isSuffocating and isViewBlocking test for a full-block
         * collision shape (the latter two together with blocksMotion) rather than isSolid and
         * canOcclude.
         */
        public StatePredicate isRedstoneConductor = (s, l, p) -> s.isSolid() && s.getBlock().canOcclude();
        public StatePredicate isSuffocating = (s, l, p) -> s.blocksMotion() && s.getBlock().canOcclude();
        public StatePredicate isViewBlocking = (s, l, p) -> s.blocksMotion() && s.getBlock().canOcclude();
        public StatePredicate hasPostProcess = (s, l, p) -> false;
        public StatePredicate emissiveRendering = (s, l, p) -> false;

        protected Properties() {}

        public static Properties of() { return new Properties(); }

        public Properties mapColor(MapColor c) { mapColor = s -> c; return this; }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties friction(float f) { friction = f; return this; }
        public Properties sound(SoundType t) { soundType = t; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
        public Properties strength(float destroy, float resist) { destroyTime = destroy; explosionResistance = Math.max(0, resist); return this; }
        public Properties strength(float both) { return strength(both, both); }
        public Properties instabreak() { return strength(0); }
        public Properties randomTicks() { isRandomlyTicking = true; return this; }
        public Properties air() { isAir = true; return this; }
        public Properties liquid() { liquid = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties forceSolidOn() { forceSolidOn = true; return this; }
        public Properties forceSolidOff() { forceSolidOff = true; return this; }
        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }
        public Properties pushReaction(PushReaction r) { pushReaction = r; return this; }
        public Properties instrument(NoteBlockInstrument i) { instrument = i; return this; }
        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> p) { isValidSpawn = p; return this; }
        public Properties isRedstoneConductor(StatePredicate p) { isRedstoneConductor = p; return this; }
        public Properties isSuffocating(StatePredicate p) { isSuffocating = p; return this; }
        public Properties isViewBlocking(StatePredicate p) { isViewBlocking = p; return this; }
        public Properties hasPostProcess(StatePredicate p) { hasPostProcess = p; return this; }
        public Properties emissiveRendering(StatePredicate p) { emissiveRendering = p; return this; }
    }
}
