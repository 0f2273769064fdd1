// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

/** Posted on the mod bus once per registry; each DeferredRegister of that registry adds its entries. */
public class RegisterEvent extends Event {
    private final MappedRegistry<?> registry;

    public RegisterEvent(MappedRegistry<?> registry) {
        this.registry = registry;
    }

    /** Host side: posts the event for every static registry, in the game's order (blocks before items...). */
    public static void postAll(IEventBus modBus) {
        BuiltInRegistries.bootstrap();
        for (MappedRegistry<?> r : BuiltInRegistries.all()) modBus.post(new RegisterEvent(r));
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registry.key(); }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return key.location().equals(registry.key().location()) ? (Registry<T>) registry : null;
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> value) {
        if (!key.location().equals(registry.key().location())) return;
        MappedRegistry<T> r = (MappedRegistry<T>) registry;
        r.register(ResourceKey.create(key, name), value.get());
    }
}
