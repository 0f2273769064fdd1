// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.neoforged.neoforge.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class CommonHooks {
    /**
     * The global loot modifiers in force, in order, filled by {@link #loadLootModifiers} from
     * data/neoforge/loot_modifiers/global_loot_modifiers.json as the game does.
     */
    public static final List<IGlobalLootModifier> LOOT_MODIFIERS = new ArrayList<>();

    private CommonHooks() {}

    /**
     * Host side: reads every copy of the list ("replace": true drops the entries before it), then
     * each entry's data/<ns>/loot_modifiers/<path>.json through the codec registered under its "type".
     */
    public static void loadLootModifiers(ResourceManager data) {
        Set<ResourceLocation> entries = new LinkedHashSet<>();
        ResourceLocation list = ResourceLocation.fromNamespaceAndPath("neoforge", "loot_modifiers/global_loot_modifiers.json");
        for (Resource res : data.getResourceStack(list)) {
            JsonObject o = read(res, list);
            if (o.has("replace") && o.get("replace").getAsBoolean()) entries.clear();
            for (JsonElement e : o.getAsJsonArray("entries")) entries.add(ResourceLocation.parse(e.getAsString()));
        }
        List<IGlobalLootModifier> out = new ArrayList<>();
        for (ResourceLocation id : entries) {
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "loot_modifiers/" + id.getPath() + ".json");
            Resource res = data.getResource(file).orElseThrow(() -> new IllegalStateException("Missing loot modifier " + file));
            JsonObject o = read(res, file);
            ResourceLocation type = ResourceLocation.parse(o.get("type").getAsString());
            MapCodec<? extends IGlobalLootModifier> codec = NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.get(type);
            if (codec == null) throw new IllegalStateException("Unknown loot modifier type " + type + " in " + file);
            try {
                out.add(codec.decode(o));
            } catch (RuntimeException ex) {
                throw new IllegalStateException("Bad loot modifier " + file, ex);
            }
        }
        LOOT_MODIFIERS.clear();
        LOOT_MODIFIERS.addAll(out);
    }

    /** Host side: one data file as a JSON object. */
    public static JsonObject read(Resource res, ResourceLocation file) {
        try (Reader in = res.openAsReader()) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException | RuntimeException ex) {
            throw new IllegalStateException("Bad data file " + file, ex);
        }
    }

    /** Runs every loot modifier over the drops of one roll. */
    public static ObjectArrayList<ItemStack> modifyLoot(ObjectArrayList<ItemStack> loot, LootContext context) {
        for (IGlobalLootModifier m : LOOT_MODIFIERS) loot = m.apply(loot, context);
        return loot;
    }
}
