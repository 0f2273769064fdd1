// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** A bolt: unless visual only, it hurts and ignites what stands within three blocks on its first tick; gone after two ticks. */
public class LightningBolt extends Entity {
    private boolean visualOnly;
    private float damage = 5.0F;
    @Nullable private ServerPlayer cause;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    public void setVisualOnly(boolean v) { visualOnly = v; }
    public boolean isVisualOnly() { return visualOnly; }
    public void setDamage(float d) { damage = d; }
    public float getDamage() { return damage; }
    public void setCause(@Nullable ServerPlayer p) { cause = p; }
    @Nullable public ServerPlayer getCause() { return cause; }

    @Override public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (tickCount == 1 && !visualOnly) {
            for (Entity e : level().getEntities(this, getBoundingBox().inflate(3.0, 6.0, 3.0), Entity::isAlive)) {
                e.igniteForSeconds(8.0F);
                e.hurt(damageSources().lightningBolt(), damage);
            }
        }
        if (tickCount >= 2) discard();
    }
}
