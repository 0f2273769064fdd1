// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Sources of the vanilla damage types, looked up in the level's damage-type registry. A vanilla type that no data file
 * defines is built in (the game ships them in its own data pack).
 */
public class DamageSources {
    /** Vanilla damage-type tag membership, by type path. */
    private static final Map<TagKey<DamageType>, Set<String>> TAGS = Map.of(
            DamageTypeTags.IS_FALL, Set.of("fall"),
            DamageTypeTags.IS_FIRE, Set.of("in_fire", "on_fire", "lava", "lightning_bolt"),
            DamageTypeTags.BYPASSES_ARMOR, Set.of("on_fire", "fall", "out_of_world", "generic_kill", "magic", "freeze", "drown", "starve"),
            DamageTypeTags.BYPASSES_INVULNERABILITY, Set.of("out_of_world", "generic_kill"),
            DamageTypeTags.BYPASSES_COOLDOWN, Set.of(),
            DamageTypeTags.BYPASSES_RESISTANCE, Set.of("out_of_world", "generic_kill"));

    private final Registry<DamageType> registry;

    public DamageSources(RegistryAccess access) {
        this.registry = access.registryOrThrow(Registries.DAMAGE_TYPE);
    }

    /** Tag membership: the registry's tags (from data files), else the vanilla table above. */
    static boolean inTag(Holder<DamageType> type, TagKey<DamageType> tag) {
        if (type.is(tag)) return true;
        Set<String> members = TAGS.get(tag);
        if (members == null) return false;
        return type.unwrapKey().map(k -> k.location().getNamespace().equals("minecraft") && members.contains(k.location().getPath()))
                .orElse(members.contains(type.value().msgId()));
    }

    public Holder<DamageType> holder(ResourceKey<DamageType> key) {
        // Any absent key, not only vanilla ones, gets a keyless direct holder with exhaustion 0.1;
        // the game's lookup throws instead.
        return registry.getHolder(key).<Holder<DamageType>>map(h -> h)
                .orElseGet(() -> Holder.direct(new DamageType(key.location().getPath(), 0.1F)));
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) { return new DamageSource(holder(key), entity); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(holder(key), direct, causing);
    }

    /**
     * The game builds these common sources once and returns the same object; each call here builds
     * a new one.
     */
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }
    public DamageSource lightningBolt() { return source(DamageTypes.LIGHTNING_BOLT); }
    public DamageSource freeze() { return source(DamageTypes.FREEZE); }
    public DamageSource starve() { return source(DamageTypes.STARVE); }
    public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD); }
    public DamageSource playerAttack(Player p) { return source(DamageTypes.PLAYER_ATTACK, p); }
}
