// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The items in a crafting grid, row by row; empty slots hold {@link ItemStack#EMPTY}. */
public record CraftingInput(int width, int height, List<ItemStack> items) implements RecipeInput {
    @Override public ItemStack getItem(int index) { return items.get(index); }
    @Override public int size() { return items.size(); }
}
