// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    public int getLoadedChunksCount() {
        return level.loadedChunks().size();
    }
}
