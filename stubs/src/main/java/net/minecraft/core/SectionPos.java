// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
    public static SectionPos of(ChunkPos chunk, int y) { return new SectionPos(chunk.x, y, chunk.z); }
    public static SectionPos of(BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }
    public static SectionPos of(long packed) { return new SectionPos(x(packed), y(packed), z(packed)); }

    public static int blockToSectionCoord(int block) { return block >> 4; }
    public static int blockToSectionCoord(double block) { return (int) Math.floor(block) >> 4; }
    public static int sectionRelative(int block) { return block & 15; }
    public static int sectionToBlockCoord(int section) { return section << 4; }
    public static int sectionToBlockCoord(int section, int offset) { return (section << 4) + offset; }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    public static int x(long packed) { return (int) (packed << 0 >> 42); }
    public static int y(long packed) { return (int) (packed << 44 >> 44); }
    public static int z(long packed) { return (int) (packed << 22 >> 42); }

    public int x() { return getX(); }
    public int y() { return getY(); }
    public int z() { return getZ(); }
    public int minBlockX() { return getX() << 4; }
    public int minBlockY() { return getY() << 4; }
    public int minBlockZ() { return getZ() << 4; }
    public int maxBlockX() { return minBlockX() + 15; }
    public int maxBlockY() { return minBlockY() + 15; }
    public int maxBlockZ() { return minBlockZ() + 15; }
    public long asLong() { return asLong(getX(), getY(), getZ()); }
    public BlockPos origin() { return new BlockPos(minBlockX(), minBlockY(), minBlockZ()); }
    public ChunkPos chunk() { return new ChunkPos(getX(), getZ()); }
}
