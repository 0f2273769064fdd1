// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(null);
    private static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        // A min above its max gives EMPTY here, where Minecraft throws IllegalArgumentException.
        if (x1 >= x2 || y1 >= y2 || z1 >= z2) return EMPTY;
        if (x1 <= 0 && y1 <= 0 && z1 <= 0 && x2 >= 1 && y2 >= 1 && z2 >= 1) return BLOCK;
        return new VoxelShape(new AABB(x1, y1, z1, x2, y2, z2));
    }
}
