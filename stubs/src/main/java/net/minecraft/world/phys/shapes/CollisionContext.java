// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.phys.shapes;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    CollisionContext EMPTY = () -> null;

    @Nullable
    Entity entity();

    static CollisionContext empty() { return EMPTY; }

    static CollisionContext of(@Nullable Entity entity) { return entity == null ? EMPTY : () -> entity; }
}
