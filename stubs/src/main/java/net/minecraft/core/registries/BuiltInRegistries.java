// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.core.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    /**
     * A plain map stands in for the game's registry of registries, so only the registries added
     * below or passed to register can be found by name.
     */
    private static final Map<ResourceLocation, MappedRegistry<?>> ALL = new LinkedHashMap<>();

    // in the order the registry events run: what an entry needs is registered before it
    public static final MappedRegistry<SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT, null);
    public static final MappedRegistry<MobEffect> MOB_EFFECT = add(Registries.MOB_EFFECT, null);
    public static final MappedRegistry<ArmorMaterial> ARMOR_MATERIAL = add(Registries.ARMOR_MATERIAL, null);
    public static final MappedRegistry<Block> BLOCK = add(Registries.BLOCK, "air");
    /**
     * Entity types have no default entry here, unlike the game, where an unknown id in this
     * registry falls back to pig.
     */
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE, null);
    public static final MappedRegistry<Item> ITEM = add(Registries.ITEM, "air");
    public static final MappedRegistry<ParticleType<?>> PARTICLE_TYPE = add(Registries.PARTICLE_TYPE, null);
    public static final MappedRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(Registries.BLOCK_ENTITY_TYPE, null);
    public static final MappedRegistry<CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.CREATIVE_MODE_TAB, null);

    private static final String[] VANILLA = {"net.minecraft.sounds.SoundEvents", "net.minecraft.world.effect.MobEffects",
            "net.minecraft.world.level.block.Blocks", "net.minecraft.world.entity.EntityType", "net.minecraft.world.item.Items",
            "net.minecraft.core.particles.ParticleTypes"};
    private static boolean bootstrapped;

    private BuiltInRegistries() {}

    /** Host side: runs the static initialisers that register the vanilla entries (once). */
    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        for (String name : VANILLA) {
            try {
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Missing vanilla class " + name, e);
            }
        }
    }

    private static <T> MappedRegistry<T> add(ResourceKey<? extends Registry<T>> key, @Nullable String defaultKey) {
        MappedRegistry<T> r = new MappedRegistry<>(key, defaultKey == null ? null : ResourceLocation.withDefaultNamespace(defaultKey));
        register(r);
        return r;
    }

    /** Host side: makes a registry reachable by its key (NeoForge's own registries use this too). */
    public static synchronized void register(MappedRegistry<?> registry) {
        ALL.put(registry.key().location(), registry);
    }

    /** The static registry with this key, or null. */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T> MappedRegistry<T> lookup(ResourceKey<? extends Registry<T>> key) {
        return (MappedRegistry<T>) lookup(key.location());
    }

    @Nullable
    public static synchronized MappedRegistry<?> lookup(ResourceLocation registryName) {
        net.neoforged.neoforge.registries.NeoForgeRegistries.bootstrap();
        return ALL.get(registryName);
    }

    public static synchronized Collection<MappedRegistry<?>> all() {
        net.neoforged.neoforge.registries.NeoForgeRegistries.bootstrap();
        return Collections.unmodifiableCollection(ALL.values());
    }
}
