// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The server: one flat overworld (bedrock at -64, stone, dirt, grass at 63, plains, a pond and a few
 * oak trees), its players and commands, ticked by the host one tick at a time.
 */
public class MinecraftServer {
    public static final int SPAWN_RADIUS_CHUNKS = 4;
    public static final BlockPos SPAWN = new BlockPos(0, 64, 0);
    /** The entry of {@link #savedData()} that keeps the overworld's clock (the game's level.dat), not a saved-data name. */
    public static final String LEVEL_DAT = "level.dat";

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final GameRules gameRules = new GameRules();
    private RegistryAccess registryAccess;
    private RecipeManager recipeManager;
    private Map<String, CompoundTag> savedData = new HashMap<>();
    private int tickCount;
    private boolean running;

    public MinecraftServer() {}

    /** Host hook: builds and starts the flat overworld and loads the chunks around spawn. */
    public static MinecraftServer startFlat(long seed) { return startFlat(seed, null, MinecraftServer::new); }

    public static <S extends MinecraftServer> S startFlat(long seed, Supplier<S> factory) { return startFlat(seed, null, factory); }

    /** As above, on what a stopped server saved: the overworld's saved data ({@link #savedData()}) and its chunks. */
    public static <S extends MinecraftServer> S startFlat(long seed, @Nullable MinecraftServer stopped, Supplier<S> factory) {
        S result = factory.get();
        MinecraftServer s = result;
        s.savedData = stopped == null ? new HashMap<>() : stopped.savedData;
        s.registryAccess = RegistryAccess.fromClasspath();
        CommonHooks.loadLootModifiers(ClasspathResourceManager.DATA);
        Block.loadLootTables(ClasspathResourceManager.DATA);
        s.recipeManager = new RecipeManager();
        s.recipeManager.load(ClasspathResourceManager.DATA);
        Holder<Biome> plains = plains(s.registryAccess);
        ServerLevel overworld = new ServerLevel(s, Level.OVERWORLD, seed, plains, (level, pos) -> flatChunk(level, pos, plains), s.savedData);
        if (stopped != null) overworld.readChunks(stopped.overworld());
        s.levels.put(Level.OVERWORLD, overworld);
        s.running = true;
        for (int x = -SPAWN_RADIUS_CHUNKS; x <= SPAWN_RADIUS_CHUNKS; x++) {
            for (int z = -SPAWN_RADIUS_CHUNKS; z <= SPAWN_RADIUS_CHUNKS; z++) s.loadChunk(overworld, x, z);
        }
        return result;
    }

    /** The data pack's plains; the vanilla pack always has it, so it is added when no file defines it. */
    private static Holder<Biome> plains(RegistryAccess access) {
        Registry<Biome> biomes = access.registryOrThrow(Registries.BIOME);
        return biomes.getHolder(Biomes.PLAINS).<Holder<Biome>>map(h -> h)
                .orElseGet(() -> Registry.registerForHolder(biomes, Biomes.PLAINS, new Biome(true, 0.8f, 0.4f)));
    }

    // ---- the flat world ----

    private static final int GROUND = 63;
    /** Pond: centre and radius; trees: trunk bases. */
    private static final int POND_X = 20, POND_Z = 20, POND_R = 5;
    private static final int[][] TREES = {{-12, 6}, {6, -14}, {-22, -18}, {28, -6}, {-6, 26}};

    /** One chunk of the flat world as live sections. */
    public static LevelChunk flatChunk(ServerLevel level, ChunkPos pos, Holder<Biome> biome) {
        LevelChunkSection[] sections = LevelChunk.airSections(level, biome);
        int min = level.getMinBuildHeight();
        for (int i = 0; i < sections.length; i++) {
            int y0 = min + i * 16;
            if (y0 + 15 < GROUND - 3) {
                // Whole stone sections start as one value (the bottom one gets its bedrock row below).
                sections[i] = new LevelChunkSection(new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY,
                        Blocks.STONE.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES), sections[i].getBiomes());
            }
        }
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                put(sections, min, x, min, z, Blocks.BEDROCK.defaultBlockState());
                for (int y = GROUND - 3 - ((GROUND - 3 - min) & 15); y < GROUND - 3; y++) put(sections, min, x, y, z, Blocks.STONE.defaultBlockState());
                for (int y = GROUND - 3; y < GROUND; y++) put(sections, min, x, y, z, Blocks.DIRT.defaultBlockState());
                put(sections, min, x, GROUND, z, Blocks.GRASS_BLOCK.defaultBlockState());
                int wx = pos.getMinBlockX() + x, wz = pos.getMinBlockZ() + z;
                double d = Math.sqrt((wx - POND_X) * (wx - POND_X) + (wz - POND_Z) * (wz - POND_Z));
                if (d <= POND_R) {
                    put(sections, min, x, GROUND, z, Blocks.WATER.defaultBlockState());
                    put(sections, min, x, GROUND - 1, z, d <= POND_R - 2 ? Blocks.WATER.defaultBlockState() : Blocks.SAND.defaultBlockState());
                    if (d <= POND_R - 2) put(sections, min, x, GROUND - 2, z, Blocks.SAND.defaultBlockState());
                }
            }
        }
        for (int[] t : TREES) tree(sections, min, pos, t[0], t[1]);
        for (LevelChunkSection s : sections) s.recalcBlockCounts();
        return new LevelChunk(level, pos, sections);
    }

    /** An oak: five logs and a round crown, written where it falls inside this chunk. */
    private static void tree(LevelChunkSection[] sections, int min, ChunkPos pos, int tx, int tz) {
        BlockState log = Blocks.OAK_LOG.defaultBlockState(), leaves = Blocks.OAK_LEAVES.defaultBlockState();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int wx = tx + dx, wz = tz + dz;
                if (wx >> 4 != pos.x || wz >> 4 != pos.z) continue;
                for (int y = GROUND + 1; y <= GROUND + 7; y++) {
                    boolean trunk = dx == 0 && dz == 0 && y <= GROUND + 5;
                    int r = y >= GROUND + 6 ? 1 : 2;
                    boolean crown = y >= GROUND + 4 && Math.abs(dx) <= r && Math.abs(dz) <= r && !(Math.abs(dx) == 2 && Math.abs(dz) == 2);
                    if (trunk) put(sections, min, wx & 15, y, wz & 15, log);
                    else if (crown) put(sections, min, wx & 15, y, wz & 15, leaves);
                }
                if (dx == 0 && dz == 0) put(sections, min, wx & 15, GROUND, wz & 15, Blocks.DIRT.defaultBlockState());
            }
        }
    }

    private static void put(LevelChunkSection[] sections, int min, int x, int y, int z, BlockState state) {
        sections[(y - min) >> 4].setBlockState(x, y & 15, z, state, false);
    }

    // ---- running ----

    /** Host hook: loads (or generates) a chunk, firing ChunkEvent.Load. */
    public LevelChunk loadChunk(ServerLevel level, int cx, int cz) { return level.loadChunk(cx, cz); }

    /** Host hook: unloads a chunk, keeping it and its creatures for a later load. */
    public boolean unloadChunk(ServerLevel level, int cx, int cz) { return level.unloadChunk(cx, cz); }

    /** One server tick: Pre, every level's tick (time advances there), Post. */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Runs the task now, on the calling (server) thread. */
    public void execute(Runnable task) { task.run(); }

    /** Posts ServerStoppingEvent, saves every level's data, posts ServerStoppedEvent. */
    public void stopServer() {
        if (!running) return;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        CompoundTag dat = new CompoundTag();
        dat.putLong("Time", overworld().getGameTime());
        dat.putLong("DayTime", overworld().getDayTime());
        savedData.put(LEVEL_DAT, dat);
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    public void halt(boolean wait) { stopServer(); }

    public boolean isRunning() { return running; }

    /** The overworld's saved data as NBT by name, and its clock under LEVEL_DAT (startFlat restarts on a stopped server's). */
    public Map<String, CompoundTag> savedData() { return savedData; }

    // ---- queries ----

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    /** The console: operator level 4 at spawn in the overworld. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(null, Vec3.atBottomCenterOf(SPAWN), overworld(), 4, this);
    }

    public int getTickCount() { return tickCount; }

    public boolean isDedicatedServer() { return false; }

    public boolean isPvpAllowed() { return true; }

    public GameRules getGameRules() { return gameRules; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public RecipeManager getRecipeManager() { return recipeManager; }
}
