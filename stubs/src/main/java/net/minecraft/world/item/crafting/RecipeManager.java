// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.CommonHooks;

/** The level's recipes: a few vanilla smelting recipes, the mods' crafting recipes from data, and any the host adds. */
public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    /**
     * In this stub only these twelve smelting recipes exist before load, unlike Minecraft, where
     * the built-in recipes come from data as well.
     */
    public RecipeManager() {
        smelt("iron_ingot_from_smelting_raw_iron", Items.RAW_IRON, Items.IRON_INGOT, 0.7F);
        smelt("gold_ingot_from_smelting_raw_gold", Items.RAW_GOLD, Items.GOLD_INGOT, 1.0F);
        smelt("gold_ingot_from_smelting_gold_ore", Items.GOLD_ORE, Items.GOLD_INGOT, 1.0F);
        smelt("gold_ingot_from_smelting_deepslate_gold_ore", Items.DEEPSLATE_GOLD_ORE, Items.GOLD_INGOT, 1.0F);
        smelt("stone", Items.COBBLESTONE, Items.STONE, 0.1F);
        smelt("smooth_stone", Items.STONE, Items.SMOOTH_STONE, 0.1F);
        smelt("deepslate", Items.COBBLED_DEEPSLATE, Items.DEEPSLATE, 0.1F);
        // Only oak and spruce logs give charcoal here, unlike Minecraft, where the charcoal recipe
        // takes any log from a tag.
        smelt("charcoal_from_oak_log", Items.OAK_LOG, Items.CHARCOAL, 0.15F);
        smelt("charcoal_from_spruce_log", Items.SPRUCE_LOG, Items.CHARCOAL, 0.15F);
        smelt("cooked_beef", Items.BEEF, Items.COOKED_BEEF, 0.35F);
        smelt("cooked_porkchop", Items.PORKCHOP, Items.COOKED_PORKCHOP, 0.35F);
        smelt("cooked_mutton", Items.MUTTON, Items.COOKED_MUTTON, 0.35F);
    }

    private void smelt(String id, Item in, Item out, float xp) {
        add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace(id),
                new SmeltingRecipe("", Ingredient.of(in), new ItemStack(out), xp, 200)));
    }

    public void add(RecipeHolder<?> recipe) { recipes.add(recipe); }

    /** Host side: reads data/<ns>/recipe/<path>.json, as far as the mods' recipes go: shapeless, item ingredients, one result. */
    public void load(ResourceManager data) {
        for (Map.Entry<ResourceLocation, Resource> e : data.listResources("recipe/", l -> l.getPath().endsWith(".json")).entrySet()) {
            ResourceLocation file = e.getKey();
            JsonObject json = CommonHooks.read(e.getValue(), file);
            // Any recipe type other than shapeless crafting throws here, unlike Minecraft, which
            // reads every recipe type.
            if (!json.get("type").getAsString().equals("minecraft:crafting_shapeless")) throw new IllegalStateException("Unknown recipe type in " + file);
            List<Ingredient> ingredients = new ArrayList<>();
            // Each ingredient must name one item under "item"; Minecraft also accepts tags and
            // lists of choices.
            for (JsonElement i : json.getAsJsonArray("ingredients")) ingredients.add(Ingredient.of(item(i.getAsJsonObject().get("item"))));
            // The result's count is never read, so each result is one item, where Minecraft reads
            // an optional count.
            add(new RecipeHolder<>(ResourceManager.jsonId("recipe/", file),
                    new ShapelessRecipe(new ItemStack(item(json.getAsJsonObject("result").get("id"))), ingredients)));
        }
    }

    private static Item item(JsonElement id) {
        return BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id.getAsString()))
                .orElseThrow(() -> new IllegalStateException("Unknown item " + id + " in a recipe"));
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> r : recipes) if (r.value().getType() == type) out.add((RecipeHolder<T>) r);
        return out;
    }

    /** The first recipe of {@code type} that matches {@code input}. */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        for (RecipeHolder<T> r : this.<I, T>getAllRecipesFor(type)) if (r.value().matches(input, level)) return Optional.of(r);
        return Optional.empty();
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return recipes.stream().filter(r -> r.id().equals(id)).findFirst();
    }
}
