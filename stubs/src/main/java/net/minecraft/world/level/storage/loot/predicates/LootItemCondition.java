// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.storage.loot.predicates;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** A test on a loot roll. */
@FunctionalInterface
public interface LootItemCondition extends Predicate<LootContext> {

    /**
     * Host side: a condition of a data file. Only "minecraft:match_tool" with an "items" predicate
     * (an id, a list of ids or a "#tag") is known; any other condition or predicate key fails.
     */
    static LootItemCondition fromJson(JsonObject json) {
        String type = json.get("condition").getAsString();
        if (!ResourceLocation.parse(type).equals(ResourceLocation.withDefaultNamespace("match_tool")))
            throw new IllegalStateException("Unknown loot condition " + type);
        JsonObject predicate = json.has("predicate") ? json.getAsJsonObject("predicate") : new JsonObject();
        // The game's item predicate also accepts keys such as count and components, but here any
        // key other than items throws.
        for (String key : predicate.keySet())
            if (!key.equals("items")) throw new IllegalStateException("Unsupported match_tool predicate key " + key);
        if (!predicate.has("items")) return ctx -> ctx.hasParam(LootContextParams.TOOL);
        JsonElement items = predicate.get("items");
        if (items.isJsonPrimitive() && items.getAsString().startsWith("#")) {
            TagKey<Item> tag = TagKey.create(Registries.ITEM, ResourceLocation.parse(items.getAsString().substring(1)));
            return ctx -> {
                ItemStack tool = ctx.getParamOrNull(LootContextParams.TOOL);
                return tool != null && tool.is(tag);
            };
        }
        List<Item> allowed = new ArrayList<>();
        for (JsonElement e : items.isJsonArray() ? items.getAsJsonArray() : List.of(items)) {
            ResourceLocation id = ResourceLocation.parse(e.getAsString());
            if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalStateException("Unknown item " + id);
            allowed.add(BuiltInRegistries.ITEM.get(id));
        }
        return ctx -> {
            ItemStack tool = ctx.getParamOrNull(LootContextParams.TOOL);
            return tool != null && allowed.contains(tool.getItem());
        };
    }
}
