// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry entry known by its id before it exists; resolves once the registry event has run. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    @SuppressWarnings("unchecked")
    private Optional<Holder.Reference<R>> ref() {
        MappedRegistry<R> registry = (MappedRegistry<R>) BuiltInRegistries.lookup(key.registry());
        return registry == null ? Optional.empty() : registry.getHolder(key);
    }

    @Override
    public R value() {
        // A registry that cannot be found also ends here as unbound, where NeoForge throws
        // IllegalStateException for a missing registry.
        return ref().orElseThrow(() -> new NullPointerException("Trying to access unbound value: " + key)).value();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() { return (T) value(); }

    public ResourceLocation getId() { return key.location(); }
    public ResourceKey<R> getKey() { return key; }

    @Override public boolean isBound() { return ref().isPresent(); }
    @Override public boolean is(ResourceLocation id) { return key.location().equals(id); }
    @Override public boolean is(ResourceKey<R> k) { return key == k; }
    @Override public boolean is(TagKey<R> tag) { return ref().map(r -> r.is(tag)).orElse(false); }
    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }
    @Override public Stream<TagKey<R>> tags() { return ref().map(Holder.Reference::tags).orElse(Stream.empty()); }
    @Override public Kind kind() { return Kind.REFERENCE; }
    @Override public Holder<R> getDelegate() { return ref().<Holder<R>>map(r -> r).orElse(this); }

    /** Equal to any registry holder of the same key (the registry's own Reference too). */
    @Override public boolean equals(Object o) {
        return o instanceof Holder<?> h && h.kind() == Kind.REFERENCE && h.unwrapKey().orElse(null) == key;
    }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return "DeferredHolder{" + key + "}"; }
}
