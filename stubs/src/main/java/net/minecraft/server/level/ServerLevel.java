// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * The server's level: chunks load on demand from a generator (or from the chunks saved when they
 * unloaded), and each tick advances time, runs scheduled block ticks, three random ticks per
 * section, block entity tickers and entities.
 */
public class ServerLevel extends Level {
    public static final int RANDOM_TICKS_PER_SECTION = 3;

    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final BiFunction<ServerLevel, ChunkPos, LevelChunk> generator;
    private final Holder<Biome> defaultBiome;
    private final PoiManager poiManager = new PoiManager();
    /** Chunks and their entities kept while unloaded: what the region files would hold. */
    private final Map<Long, LevelChunk> savedChunks = new HashMap<>();
    private final Map<Long, List<Entity>> savedEntities = new HashMap<>();
    private final PriorityQueue<ScheduledTick> scheduled = new PriorityQueue<>();
    private long tickOrder;
    private int clearWeatherTime, rainTime, thunderTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, Holder<Biome> defaultBiome,
                       BiFunction<ServerLevel, ChunkPos, LevelChunk> generator, Map<String, CompoundTag> savedData) {
        super(false);
        this.server = server;
        this.dimension = dimension;
        this.seed = seed;
        this.registryAccess = server.registryAccess();
        this.defaultBiome = defaultBiome;
        this.generator = generator;
        this.chunkSource = new ServerChunkCache(this, seed);
        this.dataStorage = new DimensionDataStorage(savedData, registryAccess);
        this.levelData.dayTime = 1000;
        // A restarted world goes on from the clock it saved (what level.dat holds).
        CompoundTag dat = savedData.get(MinecraftServer.LEVEL_DAT);
        if (dat != null) {
            this.levelData.gameTime = dat.getLong("Time");
            this.levelData.dayTime = dat.getLong("DayTime");
        }
    }

    public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public PoiManager getPoiManager() { return poiManager; }
    public GameRules getGameRules() { return server.getGameRules(); }
    @Override public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return server.getRecipeManager(); }
    public long getSeed() { return seed; }

    @Override
    public ThreadedLevelLightEngine getLightEngine() { return chunkSource.getLightEngine(); }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Chunk inhabited time is fixed at 0 and the moon factor at 0.25 here; the game takes both
        // from the chunk at the position and from the moon phase.
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, 0.25f);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p && !p.isRemoved()) out.add(p);
        return out;
    }

    // ---- chunks ----

    @Nullable
    LevelChunk loadedChunk(int cx, int cz) { return chunkAt(cx, cz); }

    /** The server loads the chunk when it is not loaded yet. */
    @Override
    public LevelChunk getChunk(int cx, int cz) {
        LevelChunk c = chunkAt(cx, cz);
        return c != null ? c : loadChunk(cx, cz);
    }

    /**
     * Loads a chunk: the saved one if it was unloaded before, else a freshly generated one. Fires
     * ChunkEvent.Load, then brings back the entities saved with it (EntityJoinLevelEvent, loaded
     * from disk).
     */
    public LevelChunk loadChunk(int cx, int cz) {
        LevelChunk c = chunkAt(cx, cz);
        if (c != null) return c;
        long key = ChunkPos.asLong(cx, cz);
        c = savedChunks.remove(key);
        boolean fresh = c == null;
        if (fresh) c = generator.apply(this, new ChunkPos(cx, cz));
        addChunk(c);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(c, fresh));
        List<Entity> back = savedEntities.remove(key);
        if (back != null) for (Entity e : back) addEntity(e, true);
        return c;
    }

    /** Unloads a chunk (unless a ticket holds it): it and its non-player entities are saved. */
    public boolean unloadChunk(int cx, int cz) {
        if (chunkSource.isTicketed(cx, cz)) return false;
        LevelChunk c = chunkAt(cx, cz);
        if (c == null) return false;
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(c));
        removeChunk(cx, cz);
        long key = c.getPos().toLong();
        savedChunks.put(key, c);
        List<Entity> away = new ArrayList<>();
        for (Iterator<Entity> it = entities.iterator(); it.hasNext(); ) {
            Entity e = it.next();
            if (e instanceof ServerPlayer || e.isRemoved()) continue;
            if ((e.getBlockX() >> 4) == cx && (e.getBlockZ() >> 4) == cz) {
                away.add(e);
                it.remove();
            }
        }
        if (!away.isEmpty()) savedEntities.computeIfAbsent(key, k -> new ArrayList<>()).addAll(away);
        return true;
    }

    /** A restart reads what the stopped level kept, as from its region files: its chunks, and the creatures kept with unloaded ones. */
    public void readChunks(ServerLevel stopped) {
        List<LevelChunk> all = new ArrayList<>(stopped.loadedChunks());
        all.addAll(stopped.savedChunks.values());
        for (LevelChunk c : all) {
            LevelChunk mine = new LevelChunk(this, c.getPos(), c.getSections());
            c.getBlockEntities().values().forEach(mine::setBlockEntity);
            savedChunks.put(c.getPos().toLong(), mine);
        }
        stopped.savedEntities.forEach((key, away) -> away.forEach(e -> e.setLevel(this)));
        savedEntities.putAll(stopped.savedEntities);
    }

    /** Whether the chunk and its entities are loaded. */
    public boolean areEntitiesLoaded(long chunkPos) { return chunkAt(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos)) != null; }

    // ---- entities ----

    @Nullable
    public Entity getEntity(java.util.UUID id) {
        for (Entity e : entities) if (e.getUUID().equals(id) && !e.isRemoved()) return e;
        return null;
    }

    @Override
    public boolean addFreshEntity(Entity entity) { return addEntity(entity, false); }

    /** Every entity the level holds, players too. */
    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entities); }

    /** Adds the player to the level (the host's login). */
    public void addNewPlayer(ServerPlayer player) { addEntity(player, false); }

    private boolean addEntity(Entity entity, boolean fromDisk) {
        if (entity.isRemoved() || entities.contains(entity)) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, fromDisk)).isCanceled()) return false;
        entities.add(entity);
        return true;
    }

    // ---- ticks ----

    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduled.add(new ScheduledTick(pos.immutable(), block, null, getGameTime() + delay, tickOrder++));
    }

    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        scheduled.add(new ScheduledTick(pos.immutable(), null, fluid, getGameTime() + delay, tickOrder++));
    }

    /** The level's part of a server tick. */
    public void tick() {
        levelData.gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) levelData.dayTime++;
        tickWeather();
        runScheduledTicks();
        // Every loaded chunk gets random ticks here; the game ticks only chunks within simulation
        // distance of a player, and also rolls lightning, ice and snow there.
        for (LevelChunk chunk : new ArrayList<>(loadedChunks())) tickChunk(chunk);
        tickBlockEntities();
        for (Entity e : new ArrayList<>(entities)) if (!e.isRemoved()) e.tick();
        entities.removeIf(Entity::isRemoved);
        chunkSource.broadcastChanges();
        chunkSource.chunkMap.tick();
    }

    /** A block (or its block entity's data) changed: the clients get it at the end of the tick. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
        chunkSource.blockChanged(pos);
    }

    /** Flag 2 sends the change to the clients (at the end of the tick). */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        boolean done = super.setBlock(pos, state, flags);
        if (done && (flags & 2) != 0) chunkSource.blockChanged(pos);
        return done;
    }

    private void runScheduledTicks() {
        while (!scheduled.isEmpty() && scheduled.peek().due <= getGameTime()) {
            ScheduledTick t = scheduled.poll();
            // Scheduled fluid ticks are dropped without running here, unlike the game, which ticks
            // fluids; a block tick whose chunk is not loaded is dropped too.
            if (t.block == null || !hasChunkAt(t.pos)) continue;
            BlockState s = getBlockState(t.pos);
            if (s.is(t.block)) s.tick(this, t.pos, random);
        }
    }

    /** randomTickSpeed (3 by default) random blocks of each section that holds randomly ticking blocks. */
    private void tickChunk(LevelChunk chunk) {
        LevelChunkSection[] sections = chunk.getSections();
        int x0 = chunk.getPos().getMinBlockX(), z0 = chunk.getPos().getMinBlockZ();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            if (!section.isRandomlyTicking()) continue;
            int y0 = getMinBuildHeight() + i * 16;
            for (int k = 0, n = getGameRules().getInt(GameRules.RULE_RANDOMTICKING); k < n; k++) {
                int x = random.nextInt(16), y = random.nextInt(16), z = random.nextInt(16);
                BlockState s = section.getBlockState(x, y, z);
                if (s.isRandomlyTicking()) s.randomTick(this, new BlockPos(x0 + x, y0 + y, z0 + z), random);
            }
        }
    }

    private void tickBlockEntities() {
        for (LevelChunk chunk : new ArrayList<>(loadedChunks())) {
            for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values())) {
                if (be.isRemoved()) continue;
                tickOne(be);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickOne(T be) {
        BlockState state = be.getBlockState();
        BlockEntityTicker<T> ticker = state.ticker(this, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }

    /**
     * Rain and thunder end when their time runs out and never start again on their own; the game
     * draws new random durations and changes the weather by itself while doWeatherCycle is on.
     */
    private void tickWeather() {
        if (clearWeatherTime > 0) {
            clearWeatherTime--;
            levelData.raining = false;
            levelData.thundering = false;
        } else {
            if (rainTime > 0 && --rainTime == 0) levelData.raining = false;
            if (thunderTime > 0 && --thunderTime == 0) levelData.thundering = false;
        }
        rainLevel = Math.max(0, Math.min(1, rainLevel + (levelData.raining ? 0.01f : -0.01f)));
        thunderLevel = Math.max(0, Math.min(1, thunderLevel + (levelData.thundering ? 0.01f : -0.01f)));
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        clearWeatherTime = clearTime;
        rainTime = raining ? weatherTime : 0;
        thunderTime = thundering ? weatherTime : 0;
        levelData.raining = raining;
        levelData.thundering = thundering;
    }

    // ---- biomes ----

    /** Nearest biome cell passing the test, scanning outward in rings (unloaded chunks read the generator's biome). */
    @Nullable
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> test, BlockPos from, int radius, int step, int yStep) {
        // Every unloaded chunk counts as defaultBiome here, where the game asks the generator's
        // biome source for each position.
        int s = Math.max(1, step);
        for (int r = 0; r <= radius; r += s) {
            for (int dx = -r; dx <= r; dx += s) {
                for (int dz = -r; dz <= r; dz += s) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int y = getMinBuildHeight(); y < getMaxBuildHeight(); y += Math.max(1, yStep)) {
                        BlockPos p = new BlockPos(from.getX() + dx, y, from.getZ() + dz);
                        Holder<Biome> b = hasChunkAt(p) ? getBiome(p) : defaultBiome;
                        if (test.test(b)) return Pair.of(p, b);
                    }
                }
            }
        }
        return null;
    }

    // ---- draws only ----

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // No particles are sent and 0 is returned, where the game sends them to players in range
        // and returns how many it reached.
        return 0;
    }

    private record ScheduledTick(BlockPos pos, @Nullable Block block, @Nullable Fluid fluid, long due, long order)
            implements Comparable<ScheduledTick> {
        @Override public int compareTo(ScheduledTick o) {
            // Ties on due time are broken by scheduling order only; the game also orders them by
            // each tick's priority.
            return due != o.due ? Long.compare(due, o.due) : Long.compare(order, o.order);
        }
    }
}
