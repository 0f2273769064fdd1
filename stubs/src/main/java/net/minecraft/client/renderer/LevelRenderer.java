// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.renderer;

/** The world's chunk renderer: sections marked for a rebuild are counted; nothing is drawn. */
public class LevelRenderer {
    private long sectionsDirtied;

    public LevelRenderer() {
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        sectionsDirtied++;
    }

    /** Host side: how many section rebuilds were asked for. */
    public long sectionsDirtied() {
        return sectionsDirtied;
    }
}
