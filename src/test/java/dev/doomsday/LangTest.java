/*
 * Checks that the mod's registered content shows English text rather than raw translation keys. It
 * starts the shared host first, so that registries and the language table are loaded. It then
 * walks the mod's blocks, items and their tooltips, mob effects, entity types, creative tabs, the
 * Weapon and Celestial enums, damage types and key mappings, and passes each string to english.
 * Biomes have no Component to read here, so for them the test asks the language table whether the
 * key exists.
 */
package dev.doomsday;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import dev.doomsday.core.Celestial;
import dev.doomsday.core.Weapon;
import host.HostExample;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.junit.jupiter.api.Test;

/** Every name, tooltip and death message of the registered content reads as English, not as a raw key. */
class LangTest {
    /**
     * A missing translation renders as its own key. The pattern matches a lowercase prefix, then
     * ".doomsday." or ".attack.", then path characters, as in "death.attack.x", so any match means
     * a key leaked through.
     */
    private static final Pattern RAW = Pattern.compile("\\b[a-z]+\\.(doomsday|attack)\\.[a-z0-9_.]+");

    /**
     * find() searches the whole string, so a key buried inside a longer sentence or tooltip also
     * fails.
     */
    private static void english(Component c) {
        String s = c.getString();
        assertFalse(RAW.matcher(s).find(), "untranslated: " + s);
    }

    @Test
    void everyKeyTheContentUsesHasAnEntry() {
        HostExample host = Hosted.host();
        String ns = Doomsday.MODID;
        BuiltInRegistries.BLOCK.entrySet().stream().filter(e -> e.getKey().location().getNamespace().equals(ns))
                .forEach(e -> english(e.getValue().getName()));
        BuiltInRegistries.ITEM.entrySet().stream().filter(e -> e.getKey().location().getNamespace().equals(ns)).forEach(e -> {
            ItemStack stack = new ItemStack(e.getValue());
            english(stack.getHoverName());
            List<Component> tips = new ArrayList<>();
            // appendHoverText needs a TooltipContext, and one built from the host's level provides
            // the registry access that tooltips may read.
            e.getValue().appendHoverText(stack, Item.TooltipContext.of(host.level), tips, TooltipFlag.NORMAL);
            tips.forEach(LangTest::english);
        });
        BuiltInRegistries.MOB_EFFECT.entrySet().stream().filter(e -> e.getKey().location().getNamespace().equals(ns))
                .forEach(e -> english(e.getValue().getDisplayName()));
        BuiltInRegistries.ENTITY_TYPE.entrySet().stream().filter(e -> e.getKey().location().getNamespace().equals(ns))
                .forEach(e -> english(e.getValue().getDescription()));
        BuiltInRegistries.CREATIVE_MODE_TAB.entrySet().stream().filter(e -> e.getKey().location().getNamespace().equals(ns))
                .forEach(e -> english(e.getValue().getDisplayName()));
        for (Weapon w : Weapon.values()) {
            english(w.title());
            english(w.codename());
            english(w.description());
        }
        for (Celestial c : Celestial.values()) {
            english(c.title());
            english(c.kind());
        }
        // Biomes are data-driven, so they are read from the level's registry access and not from
        // BuiltInRegistries, and each is checked for a "biome.<namespace>.<path>" entry.
        host.level.registryAccess().registryOrThrow(Registries.BIOME).keySet().stream()
                .filter(id -> id.getNamespace().equals(ns))
                .forEach(id -> assertTrue(Language.getInstance().has("biome." + ns + "." + id.getPath()), id.toString()));
        // The zombie supplies an attacker, so each mod damage type is checked twice: once with no
        // killer and once with a killer.
        var zombie = EntityType.ZOMBIE.create(host.level);
        host.level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).holders()
                .filter(h -> h.key().location().getNamespace().equals(ns)).forEach(h -> {
                    english(new DamageSource(h).getLocalizedDeathMessage(host.player));
                    english(new DamageSource(h, zombie).getLocalizedDeathMessage(host.player));
                });
        // Key mappings carry no registry namespace, so they are selected by the mod id appearing
        // in their name, and both the name and the category are translated.
        KeyMapping.ALL.stream().filter(k -> k.getName().contains(ns)).forEach(k -> {
            english(Component.translatable(k.getName()));
            english(Component.translatable(k.getCategory()));
        });
    }
}
