// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A crafting recipe whose ingredients may lie anywhere in the grid. */
public class ShapelessRecipe implements Recipe<CraftingInput> {
    private final ItemStack result;
    private final List<Ingredient> ingredients;

    public ShapelessRecipe(ItemStack result, List<Ingredient> ingredients) {
        this.result = result;
        this.ingredients = ingredients;
    }

    /**
     * Each ingredient takes one item of the grid, in any order, and no item is left over. The first item an
     * ingredient accepts is taken, which is exact while each ingredient is one item, as in the mod's recipes.
     */
    @Override public boolean matches(CraftingInput input, Level level) {
        List<ItemStack> left = new ArrayList<>();
        for (ItemStack s : input.items()) if (!s.isEmpty()) left.add(s);
        if (left.size() != ingredients.size()) return false;
        for (Ingredient ingredient : ingredients) {
            int i = 0;
            while (i < left.size() && !ingredient.test(left.get(i))) i++;
            if (i == left.size()) return false;
            left.remove(i);
        }
        return true;
    }
    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    @Override public RecipeType<?> getType() { return RecipeType.CRAFTING; }
}
