// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.biome.Biome;

/**
 * The registries a world sees: the data-driven ones (damage types, biomes) read from data/ on the
 * classpath, and every static one from BuiltInRegistries.
 */
public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.location()));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    /** Host side: reads data/<ns>/damage_type/*.json, data/<ns>/worldgen/biome/*.json and the tag files. */
    static RegistryAccess load(ResourceManager data) {
        BuiltInRegistries.bootstrap();
        Map<ResourceLocation, MappedRegistry<?>> dynamic = new LinkedHashMap<>();
        dynamic.put(Registries.DAMAGE_TYPE.location(), fill(data, Registries.DAMAGE_TYPE,
                o -> new DamageType(o.get("message_id").getAsString(), o.has("exhaustion") ? o.get("exhaustion").getAsFloat() : 0F)));
        dynamic.put(Registries.BIOME.location(), fill(data, Registries.BIOME, Biome::fromJson));
        // The vanilla data pack always has the normal world preset (here: the host's flat overworld).
        MappedRegistry<net.minecraft.world.level.levelgen.presets.WorldPreset> presets = new MappedRegistry<>(Registries.WORLD_PRESET);
        // This registry holds just this one preset with an empty WorldPreset, while the vanilla
        // data pack also ships flat, large biomes, amplified, single biome and debug presets.
        presets.register(net.minecraft.world.level.levelgen.presets.WorldPresets.NORMAL, new net.minecraft.world.level.levelgen.presets.WorldPreset());
        dynamic.put(Registries.WORLD_PRESET.location(), presets);
        for (MappedRegistry<?> r : dynamic.values()) loadTags(data, r);
        for (MappedRegistry<?> r : BuiltInRegistries.all()) loadTags(data, r);
        return new Loaded(dynamic);
    }

    static RegistryAccess fromClasspath() {
        return load(ClasspathResourceManager.DATA);
    }

    private static <T> MappedRegistry<T> fill(ResourceManager data, ResourceKey<? extends Registry<T>> key, Function<JsonObject, T> make) {
        MappedRegistry<T> reg = new MappedRegistry<>(key);
        String dir = Registries.elementsDirPath(key);
        for (Map.Entry<ResourceLocation, Resource> e : data.listResources(dir, l -> l.getPath().endsWith(".json")).entrySet()) {
            ResourceLocation file = e.getKey();
            ResourceLocation id = ResourceManager.jsonId(dir + "/", file);
            try (Reader in = e.getValue().openAsReader()) {
                reg.register(ResourceKey.create(key, id), make.apply(JsonParser.parseReader(in).getAsJsonObject()));
            } catch (IOException | RuntimeException ex) {
                throw new IllegalStateException("Bad " + key.location() + " entry " + file, ex);
            }
        }
        return reg;
    }

    /** Tag files data/<ns>/tags/<registry>/<name>.json ("values": ids, "#tag" references, {"id", "required"}). */
    private static <T> void loadTags(ResourceManager data, MappedRegistry<T> reg) {
        String dir = Registries.tagsDirPath(reg.key());
        Map<ResourceLocation, Set<String>> raw = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Resource> e : data.listResources(dir, l -> l.getPath().endsWith(".json")).entrySet()) {
            ResourceLocation file = e.getKey();
            ResourceLocation id = ResourceManager.jsonId(dir + "/", file);
            Set<String> values = raw.computeIfAbsent(id, k -> new LinkedHashSet<>());
            for (Resource res : data.getResourceStack(file)) {
                try (Reader in = res.openAsReader()) {
                    JsonObject o = JsonParser.parseReader(in).getAsJsonObject();
                    if (o.has("replace") && o.get("replace").getAsBoolean()) values.clear();
                    for (JsonElement v : o.getAsJsonArray("values"))
                        values.add(v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString());
                } catch (IOException | RuntimeException ex) {
                    throw new IllegalStateException("Bad tag file " + file, ex);
                }
            }
        }
        for (ResourceLocation tag : raw.keySet()) {
            TagKey<T> key = TagKey.create(reg.key(), tag);
            Deque<ResourceLocation> todo = new ArrayDeque<>();
            Set<ResourceLocation> seen = new HashSet<>();
            todo.add(tag);
            while (!todo.isEmpty()) {
                ResourceLocation t = todo.pop();
                if (!seen.add(t)) continue;
                for (String v : raw.getOrDefault(t, Set.of())) {
                    if (v.startsWith("#")) {
                        todo.add(ResourceLocation.parse(v.substring(1)));
                    } else {
                        ResourceLocation entry = ResourceLocation.parse(v);
                        // An entry that is not in the registry, even one marked "required", and a
                        // "#tag" reference to a tag with no file are skipped without error here,
                        // whereas the game reports such a tag as having missing references and
                        // does not build it.
                        if (reg.containsKey(entry)) reg.bindTag(key, ResourceKey.create(reg.key(), entry));
                    }
                }
            }
        }
    }

    final class Loaded implements RegistryAccess {
        private final Map<ResourceLocation, MappedRegistry<?>> dynamic;

        Loaded(Map<ResourceLocation, MappedRegistry<?>> dynamic) {
            this.dynamic = dynamic;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            MappedRegistry<?> r = dynamic.get(key.location());
            if (r == null) r = BuiltInRegistries.lookup(key.location());
            return Optional.ofNullable((Registry<E>) r);
        }
    }
}
