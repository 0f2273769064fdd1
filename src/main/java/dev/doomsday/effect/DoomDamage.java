package dev.doomsday.effect;

import dev.doomsday.Doomsday;
import dev.doomsday.core.Weapon;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Damage sources for the mod's own damage types.
 *
 * <p>The three types the world deals are {@link #OBLITERATED}, {@link #BLAST} and
 * {@link #RADIATION}. Weapon damage uses a type keyed by the {@link Weapon}'s
 * {@link Weapon#id id}, and its death message is built from {@link DamageType#msgId()}.
 */
public final class DoomDamage {

    /**
     * These keys name data-driven damage types. Each must exist in the level's damage type
     * registry, or every source built from it throws.
     */
    public static final ResourceKey<DamageType> OBLITERATED = key("obliterated");
    public static final ResourceKey<DamageType> BLAST = key("blast_wave");
    public static final ResourceKey<DamageType> RADIATION = key("radiation");

    private DoomDamage() {}

    /** Key of a damage type in the mod's namespace. */
    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Doomsday.id(path));
    }

    /** A damage source of a registered type, with an optional attacking entity. */
    public static DamageSource source(Level level, ResourceKey<DamageType> type, @Nullable Entity by) {
        // Throws rather than returning null when the type is not registered in this level's
        // registry access.
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(type), by);
    }

    public static DamageSource obliterated(ServerLevel level, @Nullable Entity by) {
        return source(level, OBLITERATED, by);
    }

    public static DamageSource blast(ServerLevel level, @Nullable Entity by) {
        return source(level, BLAST, by);
    }

    /**
     * Damage dealt by a weapon. The damage type is looked up under the weapon's own id,
     * so each weapon has its own death message.
     */
    public static DamageSource weapon(ServerLevel level, Weapon weapon, @Nullable Entity by) {
        // Needs a damage type registered under each weapon's id. For a weapon without one this
        // throws on every call.
        return new Strike(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(key(weapon.id)), by);
    }

    /**
     * Weapon damage with its own death message: the ".player" variant names the attacker
     * (or whoever gets the kill credit), unless there is none or it is the victim itself.
     */
    private static final class Strike extends DamageSource {
        Strike(net.minecraft.core.Holder<DamageType> type, @Nullable Entity by) {
            super(type, by);
        }

        @Override
        public Component getLocalizedDeathMessage(net.minecraft.world.entity.LivingEntity dead) {
            // Translation keys follow the vanilla pattern. Language files therefore need both this
            // key and its ".player" form for every weapon type.
            String key = "death.attack." + this.type().msgId();
            // The direct attacker comes first. Otherwise the victim's kill credit is used, so a
            // death with no attacker can still name who caused it.
            var by = getEntity() != null ? getEntity() : dead.getKillCredit();
            return by == null || by == dead
                    ? Component.translatable(key, dead.getDisplayName())
                    : Component.translatable(key + ".player", dead.getDisplayName(),
                            by.getDisplayName());
        }
    }
}
