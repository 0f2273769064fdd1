// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/** The server level's chunk access: loaded chunks, loading on demand, tickets that keep areas loaded. */
public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    private final RandomState randomState;
    private final Map<Long, Integer> tickets = new HashMap<>();

    ServerChunkCache(ServerLevel level, long seed) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
        this.randomState = new RandomState(seed);
    }

    /** Only a loaded chunk, never loads. */
    @Nullable
    public LevelChunk getChunkNow(int cx, int cz) { return level.loadedChunk(cx, cz); }

    /** The chunk, loading (and generating) it if asked. */
    @Nullable
    public LevelChunk getChunk(int cx, int cz, boolean load) {
        LevelChunk c = level.loadedChunk(cx, cz);
        return c != null || !load ? c : level.loadChunk(cx, cz);
    }

    public boolean hasChunk(int cx, int cz) { return getChunkNow(cx, cz) != null; }

    public int getLoadedChunksCount() { return level.loadedChunks().size(); }

    public ThreadedLevelLightEngine getLightEngine() { return lightEngine; }

    public RandomState randomState() { return randomState; }

    /** Loads the chunks within the radius and keeps them from unloading. */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        for (int x = pos.x - radius + 1; x < pos.x + radius; x++) {
            for (int z = pos.z - radius + 1; z < pos.z + radius; z++) {
                tickets.merge(ChunkPos.asLong(x, z), 1, Integer::sum);
                getChunk(x, z, true);
            }
        }
    }

    /** Blocks changed since the last broadcast, sent to the players at the end of the level's tick. */
    private final Set<BlockPos> changed = new LinkedHashSet<>();

    public void blockChanged(BlockPos pos) { changed.add(pos.immutable()); }

    /** Sends each changed block's state now, and its block entity's update if it has one, to every player of the level. */
    void broadcastChanges() {
        if (changed.isEmpty()) return;
        for (BlockPos pos : changed) {
            ClientboundBlockUpdatePacket packet = new ClientboundBlockUpdatePacket(pos, level.getBlockState(pos));
            net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(pos);
            net.minecraft.network.protocol.Packet<?> data = be != null ? be.getUpdatePacket() : null;
            for (ServerPlayer p : level.players()) {
                p.connection.send(packet);
                if (data != null) p.connection.send(data);
            }
        }
        changed.clear();
    }

    /** Whether a ticket holds the chunk loaded. */
    public boolean isTicketed(int cx, int cz) { return tickets.containsKey(ChunkPos.asLong(cx, cz)); }
}
