// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry: entries in registration order, by id, by value, plus tag membership. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    @Nullable private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<TagKey<T>, Set<ResourceKey<T>>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** With a default key, get() of a missing id answers the default entry (as the block and item registries do). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, @Nullable ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    /**
     * Accepts entries at any time, unlike Minecraft, which throws once the registry has been
     * frozen.
     */
    public synchronized Holder.Reference<T> register(ResourceKey<T> k, T value) {
        if (byLocation.containsKey(k.location())) throw new IllegalStateException("Duplicate registration " + k);
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key + ": " + k);
        Holder.Reference<T> ref = new Holder.Reference<>(k, this, value);
        byLocation.put(k.location(), ref);
        byValue.put(value, ref);
        byId.add(ref);
        return ref;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Nullable private Holder.Reference<T> ref(@Nullable ResourceLocation id) { return id == null ? null : byLocation.get(id); }

    @Override
    @Nullable public T get(@Nullable ResourceLocation id) {
        Holder.Reference<T> r = ref(id);
        if (r == null && defaultKey != null) r = byLocation.get(defaultKey);
        return r == null ? null : r.value();
    }

    @Override @Nullable public T get(@Nullable ResourceKey<T> k) { return k == null ? null : get(k.location()); }
    @Override public Optional<T> getOptional(@Nullable ResourceLocation id) { return Optional.ofNullable(ref(id)).map(Holder.Reference::value); }
    @Override public Optional<T> getOptional(@Nullable ResourceKey<T> k) { return k == null ? Optional.empty() : getOptional(k.location()); }

    @Override
    @Nullable public ResourceLocation getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r.key().location() : defaultKey;
    }

    @Override public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }

    /**
     * With a default key this still gives -1 for an unregistered value; Minecraft's defaulted
     * registry gives the default entry's id instead.
     */
    @Override public int getId(@Nullable T value) {
        Holder.Reference<T> r = value == null ? null : byValue.get(value);
        return r == null ? -1 : byId.indexOf(r);
    }

    /**
     * Gives null for an id out of range even with a default key, whereas Minecraft's defaulted
     * registry gives the default value.
     */
    @Override @Nullable public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }
    @Override public int size() { return byId.size(); }
    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> r : byId) out.add(Map.entry(r.key(), r.value()));
        return out;
    }

    @Override public Set<ResourceKey<T>> registryKeySet() { return byId.stream().map(Holder.Reference::key).collect(Collectors.toCollection(LinkedHashSet::new)); }
    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    @Override public boolean containsKey(ResourceKey<T> k) { return byLocation.containsKey(k.location()); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(ref(k.location())); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(ref(id)); }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }

    @Override public Stream<Holder.Reference<T>> holders() { return new ArrayList<>(byId).stream(); }

    @Override
    public Iterator<T> iterator() {
        List<T> values = new ArrayList<>();
        for (Holder.Reference<T> r : byId) values.add(r.value());
        return values.iterator();
    }

    // ---- tags ----

    /** Puts an entry into a tag (the host's tag loading and the vanilla tag tables use this). */
    public synchronized void bindTag(TagKey<T> tag, ResourceKey<T> entry) {
        tags.computeIfAbsent(tag, t -> new LinkedHashSet<>()).add(entry);
    }

    public void bindTag(TagKey<T> tag, T value) {
        Holder.Reference<T> r = byValue.get(value);
        if (r == null) throw new IllegalArgumentException("Not registered in " + key + ": " + value);
        bindTag(tag, r.key());
    }

    public boolean isInTag(TagKey<T> tag, ResourceKey<T> entry) {
        Set<ResourceKey<T>> s = tags.get(tag);
        return s != null && s.contains(entry);
    }

    public boolean isInTag(TagKey<T> tag, T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null && isInTag(tag, r.key());
    }

    public Stream<TagKey<T>> tagsOf(ResourceKey<T> entry) {
        return tags.entrySet().stream().filter(e -> e.getValue().contains(entry)).map(Map.Entry::getKey);
    }

    public Set<TagKey<T>> getTagNames() { return Collections.unmodifiableSet(tags.keySet()); }

    @Override
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        List<Holder<T>> out = new ArrayList<>();
        for (ResourceKey<T> k : tags.getOrDefault(tag, Set.of())) {
            Holder.Reference<T> r = ref(k.location());
            if (r != null) out.add(r);
        }
        return out;
    }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
