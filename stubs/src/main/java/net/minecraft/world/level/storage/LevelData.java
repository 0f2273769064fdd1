// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.storage;

/** Time and weather of a level. */
public interface LevelData {
    long getGameTime();

    long getDayTime();

    boolean isRaining();

    boolean isThundering();
}
