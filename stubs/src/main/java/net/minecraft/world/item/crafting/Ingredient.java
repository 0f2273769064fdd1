// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** What a recipe slot accepts: a set of items, or the items of a tag. */
public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0], null);

    private final ItemStack[] items;
    @Nullable private final TagKey<Item> tag;

    private Ingredient(ItemStack[] items, @Nullable TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient of(ItemLike... items) {
        return of(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new));
    }
    public static Ingredient of(ItemStack... stacks) {
        ItemStack[] s = Arrays.stream(stacks).filter(x -> !x.isEmpty()).toArray(ItemStack[]::new);
        return s.length == 0 ? EMPTY : new Ingredient(s, null);
    }
    public static Ingredient of(TagKey<Item> tag) { return new Ingredient(new ItemStack[0], tag); }

    /**
     * For a tag ingredient this stub gives an empty array, unlike Minecraft, where the array lists
     * the items in the tag.
     */
    public ItemStack[] getItems() { return items; }
    public boolean isEmpty() { return items.length == 0 && tag == null; }

    @Override public boolean test(@Nullable ItemStack stack) {
        // An empty stack never matches here, even for the EMPTY ingredient, unlike Minecraft,
        // where the empty ingredient matches an empty stack.
        if (stack == null || stack.isEmpty()) return false;
        if (tag != null && stack.is(tag)) return true;
        for (ItemStack s : items) if (s.is(stack.getItem())) return true;
        return false;
    }
}
