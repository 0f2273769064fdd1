// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal {
    @Nullable private UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * The game keeps tameness as its own flag; here it means having an owner.
     */
    public boolean isTame() { return owner != null; }
    @Nullable public UUID getOwnerUUID() { return owner; }
    public void setOwnerUUID(@Nullable UUID id) { owner = id; }
    public boolean isOwnedBy(LivingEntity e) { return owner != null && owner.equals(e.getUUID()); }
    @Override public boolean isAlliedTo(Entity other) { return other instanceof LivingEntity le && isOwnedBy(le) || super.isAlliedTo(other); }
}
