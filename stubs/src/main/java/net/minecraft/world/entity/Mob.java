// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.DifficultyInstance;
import net.minecraft.world.level.Level;

/** A mob: a target, persistence and no-AI flags. The stand-in has no AI goals. */
public abstract class Mob extends LivingEntity {
    @Nullable private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    @Nullable public LivingEntity getTarget() { return target; }
    public void setTarget(@Nullable LivingEntity target) { this.target = target; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setNoAi(boolean v) { noAi = v; }
    public boolean isNoAi() { return noAi; }

    @Nullable public SpawnGroupData finalizeSpawn(ServerLevel level, DifficultyInstance difficulty, MobSpawnType type,
            @Nullable SpawnGroupData data) {
        return data;
    }

    @Override protected void travel() {
        if (!noAi) super.travel();
    }
}
