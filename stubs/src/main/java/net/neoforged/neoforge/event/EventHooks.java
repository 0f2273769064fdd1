// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.neoforged.neoforge.event;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.DifficultyInstance;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.furnace.FurnaceFuelBurnTimeEvent;

public final class EventHooks {
    private EventHooks() {}

    /** Posts {@link FinalizeSpawnEvent}; unless it is cancelled the mob's finalizeSpawn runs. */
    @Nullable public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevel level, DifficultyInstance difficulty,
            MobSpawnType type, @Nullable SpawnGroupData data) {
        FinalizeSpawnEvent ev = NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(), mob.getZ(),
                difficulty, type, data));
        if (ev.isCanceled()) return ev.getSpawnData();
        return mob.finalizeSpawn(level, ev.getDifficulty(), ev.getSpawnType(), ev.getSpawnData());
    }

    /** How long {@code stack} burns in a furnace: {@code vanilla} unless a listener sets a time. */
    public static int getItemBurnTime(ItemStack stack, int vanilla, @Nullable RecipeType<?> type) {
        return NeoForge.EVENT_BUS.post(new FurnaceFuelBurnTimeEvent(stack, vanilla, type)).getBurnTime();
    }
}
