// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.function.IntFunction;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

/** The client's copy of the world: chunks as the server sent them, the entities the client knows, time. */
public class ClientLevel extends Level {
    private final ClientLevelData clientLevelData = new ClientLevelData(levelData);
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    /** Host-set: whether the day time runs on between time updates from the server. */
    public boolean tickDayTime = true;
    /** Host-set: answers getEntity for ids the client holds no copy of (e.g. the server's entities). */
    @Nullable
    public IntFunction<Entity> entityMirror;

    public ClientLevel() {
        super(true);
    }

    @Override
    public ClientLevelData getLevelData() {
        return clientLevelData;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    /** A chunk from the server replaces the one held at its position. */
    public void handleChunk(ClientboundLevelChunkWithLightPacket packet) {
        addChunk(packet.createChunk(this));
    }

    public void dropChunk(int cx, int cz) {
        removeChunk(cx, cz);
    }

    public void addEntity(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
    }

    /** The entities the client holds, the player too. */
    public Iterable<Entity> entitiesForRendering() {
        return new ArrayList<>(entities);
    }

    public void removeEntity(int id) {
        entities.removeIf(e -> e.getId() == id);
    }

    @Nullable
    @Override
    public Entity getEntity(int id) {
        Entity e = super.getEntity(id);
        if (e == null && entityMirror != null) e = entityMirror.apply(id);
        return e;
    }

    public void setGameTime(long time) {
        levelData.gameTime = time;
    }

    @Override
    public void setDayTime(long time) {
        levelData.dayTime = time;
    }

    /** One client tick: time runs on, the entities held tick, removed ones are dropped. */
    public void tick() {
        levelData.gameTime++;
        if (tickDayTime) levelData.dayTime++;
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.isRemoved()) e.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }

    public static class ClientLevelData implements LevelData {
        private final Level.Data data;

        public ClientLevelData(Level.Data data) {
            this.data = data;
        }

        @Override
        public long getGameTime() {
            return data.gameTime;
        }

        @Override
        public long getDayTime() {
            return data.dayTime;
        }

        public void setDayTime(long time) {
            data.dayTime = time;
        }

        public void setGameTime(long time) {
            data.gameTime = time;
        }

        @Override
        public boolean isRaining() {
            return data.raining;
        }

        @Override
        public boolean isThundering() {
            return data.thundering;
        }
    }
}
