// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;

/**
 * A world of loaded chunks (build range -64..320) and entities, with time and weather. Server and
 * client levels share it; the chunk map is reached through {@link #chunkAt}.
 */
public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    protected final Long2ObjectLinkedOpenHashMap<LevelChunk> chunks = new Long2ObjectLinkedOpenHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected ResourceKey<Level> dimension = OVERWORLD;
    protected RegistryAccess registryAccess;
    protected final Data levelData = new Data();
    protected float rainLevel, thunderLevel;
    protected Difficulty difficulty = Difficulty.NORMAL;
    private DamageSources damageSources;
    private RecipeManager recipeManager;

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    /**
     * Always the overworld type here, whatever dimension() holds, whereas Minecraft returns the
     * level's own dimension type.
     */
    public DimensionType dimensionType() { return DimensionType.OVERWORLD; }
    public RegistryAccess registryAccess() {
        if (registryAccess == null) registryAccess = RegistryAccess.fromClasspath();
        return registryAccess;
    }
    public LevelData getLevelData() { return levelData; }
    public RecipeManager getRecipeManager() {
        if (recipeManager == null) recipeManager = new RecipeManager();
        return recipeManager;
    }
    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }
    public Difficulty getDifficulty() { return difficulty; }

    /**
     * Height and floor are fixed for every dimension in this stub. In Minecraft they come from the
     * dimension type, so the Nether is 256 tall from 0.
     */
    @Override public int getHeight() { return 384; }
    @Override public int getMinBuildHeight() { return -64; }

    // ---- chunks ----

    /** The loaded chunk at chunk coordinates, or null. Every chunk lookup goes through here. */
    @Nullable
    protected LevelChunk chunkAt(int cx, int cz) { return chunks.get(ChunkPos.asLong(cx, cz)); }

    /** Puts a chunk into the loaded set (server load, or the client receiving one). */
    public void addChunk(LevelChunk chunk) { chunks.put(chunk.getPos().toLong(), chunk); }

    @Nullable
    public LevelChunk removeChunk(int cx, int cz) { return chunks.remove(ChunkPos.asLong(cx, cz)); }

    public Collection<LevelChunk> loadedChunks() { return chunks.values(); }

    /** The chunk; an empty one (not kept) if it is not loaded. The server level loads it instead. */
    public LevelChunk getChunk(int cx, int cz) {
        LevelChunk c = chunkAt(cx, cz);
        return c != null ? c : LevelChunk.empty(this, new ChunkPos(cx, cz));
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean hasChunk(int cx, int cz) { return chunkAt(cx, cz) != null; }
    public boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Writes through the chunk's sections; flag 1 notifies the six neighbours' blocks. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        LevelChunk chunk = getChunkAt(pos);
        // An unloaded chunk makes the write fail and return false here, whereas Minecraft's server
        // level loads or generates the chunk first.
        if (chunk.isEmptyStandIn()) return false;
        // Only flag 64 reaches the chunk. The neighbour, client and shape-update flags are not
        // acted on here, unlike in Minecraft's setBlock.
        BlockState old = chunk.setBlockState(pos, state, (flags & 64) != 0);
        return old != null;
    }

    public boolean removeBlock(BlockPos pos, boolean moving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3 | (moving ? 64 : 0));
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return null;
        LevelChunk c = chunkAt(pos.getX() >> 4, pos.getZ() >> 4);
        return c == null ? null : c.getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity be) {
        LevelChunk c = chunkAt(be.getBlockPos().getX() >> 4, be.getBlockPos().getZ() >> 4);
        if (c != null) c.setBlockEntity(be);
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk c = chunkAt(pos.getX() >> 4, pos.getZ() >> 4);
        if (c != null) c.removeBlockEntity(pos);
    }

    /**
     * A no-op here. Minecraft's server level marks the block for sending to the players tracking
     * its chunk.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}

    /** Height of the first free block above the column's top for the type; min build height if not loaded. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk c = chunkAt(x >> 4, z >> 4);
        return c == null ? getMinBuildHeight() : c.getHeight(type, x & 15, z & 15) + 1;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** No light engine: open sky means nothing motion-blocking at or above the block. */
    public boolean canSeeSky(BlockPos pos) { return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()); }

    public Holder<Biome> getBiome(BlockPos pos) {
        return getChunkAt(pos).getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    /**
     * Always full brightness here. Minecraft's client level shades faces by direction when shade
     * is true.
     */
    @Override public float getShade(Direction direction, boolean shade) { return 1.0f; }
    @Override public LevelLightEngine getLightEngine() { return LevelLightEngine.NONE; }
    @Override public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    // ---- time and weather ----

    public long getGameTime() { return levelData.gameTime; }
    public long getDayTime() { return levelData.dayTime; }
    public void setDayTime(long time) { levelData.dayTime = time; }
    /** Day while the sun is up: day time 0..12999 (mod 24000). */
    public boolean isDay() { return Math.floorMod(levelData.dayTime, 24000L) < 13000; }
    /**
     * The partial tick is ignored. Minecraft interpolates between the previous and current rain
     * level.
     */
    public float getRainLevel(float partial) { return rainLevel; }
    public boolean isRaining() { return rainLevel > 0.2f; }
    public boolean isThundering() { return thunderLevel > 0.9f && isRaining(); }

    // ---- entities ----

    /** Stores the entity in the level; removed entities are dropped on the next tick. */
    public boolean addFreshEntity(Entity entity) {
        // Only list bookkeeping happens here. NeoForge's server level also fires the cancellable
        // entity-join event and places the entity in its chunk section.
        if (entity.isRemoved() || entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id && !e.isRemoved()) return e;
        return null;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities)) {
            if (e == except || e.isRemoved() || !e.getBoundingBox().intersects(box) || !test.test(e)) continue;
            out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities)) {
            if (!type.isInstance(e) || e.isRemoved() || !e.getBoundingBox().intersects(box)) continue;
            T t = type.cast(e);
            if (test.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }

    // ---- things that only draw or sound: no-ops ----

    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(@Nullable Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(@Nullable Player except, BlockPos pos, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void levelEvent(int type, BlockPos pos, int data) {}

    /** Game time, day time and weather of the level. */
    public static class Data implements LevelData {
        public long gameTime, dayTime;
        public boolean raining, thundering;

        @Override public long getGameTime() { return gameTime; }
        @Override public long getDayTime() { return dayTime; }
        @Override public boolean isRaining() { return raining; }
        @Override public boolean isThundering() { return thundering; }
    }
}
