// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinBuildHeight();

    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }

    /**
     * This matches Minecraft's section count only when the minimum build height and the height are
     * multiples of 16.
     */
    default int getSectionsCount() { return getHeight() >> 4; }

    default int getSectionIndex(int y) { return (y >> 4) - (getMinBuildHeight() >> 4); }

    default int getSectionYFromSectionIndex(int index) { return index + (getMinBuildHeight() >> 4); }

    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
}
