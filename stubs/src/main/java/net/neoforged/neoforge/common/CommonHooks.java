// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;

public final class CommonHooks {
    /**
     * The global loot modifiers in force, in order. The game loads them from data/neoforge/loot_modifiers/
     * global_loot_modifiers.json; the stand-in reads no codecs, so the host adds them here.
     */
    public static final List<IGlobalLootModifier> LOOT_MODIFIERS = new ArrayList<>();

    private CommonHooks() {}

    /** Runs every loot modifier over the drops of one roll. */
    public static ObjectArrayList<ItemStack> modifyLoot(ObjectArrayList<ItemStack> loot, LootContext context) {
        for (IGlobalLootModifier m : LOOT_MODIFIERS) loot = m.apply(loot, context);
        return loot;
    }
}
