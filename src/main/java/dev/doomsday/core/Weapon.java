/*
 * Fixed catalog of weapons, each given a celestial body, an RGB color, core and reach radii, a
 * cooldown in seconds and an impact value through the constructor. Display text comes from
 * translation keys built from the id. Lookups go either by position with wraparound or by exact id
 * match.
 */
package dev.doomsday.core;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The sky's weapons, each tied to a celestial body. {@link #reach} is the primary damage radius.
 */
public enum Weapon {
    /**
     * The argument order is id, body, color, core, reach, cooldownSeconds, impact. Reordering
     * these constants changes which weapon byIndex returns for a given number. Ids must stay
     * unique, since byId returns the first match.
     */
    SOLAR_LANCE("solar_lance", Celestial.SUN, 0xFFC24A, 72f, 650f, 180, 200),
    BETELGEUSE_NOVA("betelgeuse_nova", Celestial.BETELGEUSE, 0xFF5A3A, 150f, 760f, 240, 280),
    SAGITTARIUS_MAW("sagittarius_maw", Celestial.SAGITTARIUS_A, 0xB58CFF, 140f, 650f, 300, 220),
    MAGNETAR_QUAKE("magnetar_quake", Celestial.MAGNETAR, 0x7AD0FF, 30f, 760f, 240, 160),
    LUNAR_TIDE("lunar_tide", Celestial.MOON, 0xC8D8FF, 130f, 650f, 240, 200),
    PLUTO_WINTER("pluto_winter", Celestial.PLUTO, 0x9FE8FF, 160f, 750f, 240, 200),
    TABBY_SWARM("tabby_swarm", Celestial.TABBYS_STAR, 0xB0D0D8, 120f, 650f, 300, 240),
    APOPHIS_IMPACT("apophis_impact", Celestial.APOPHIS, 0xFF8A3D, 260f, 900f, 420, 380),
    IO_ERUPTION("io_eruption", Celestial.IO, 0xFFB040, 260f, 800f, 360, 220),
    SIRIUS_RAILGUN("sirius_railgun", Celestial.SIRIUS, 0x9CC8FF, 48f, 650f, 240, 180),
    PLEIADES_FALL("pleiades_fall", Celestial.PLEIADES, 0x6FA8FF, 115f, 820f, 360, 240),
    JOVIAN_STORM("jovian_storm", Celestial.JUPITER, 0xE0905A, 140f, 720f, 300, 260),
    SATURN_RINGFALL("saturn_ringfall", Celestial.SATURN, 0xE6D49A, 520f, 780f, 300, 360),
    HALLEY_COMET("halley_comet", Celestial.HALLEY, 0x9EDCF2, 200f, 780f, 360, 380),
    WR104_BURST("wr104_burst", Celestial.WR_104, 0xE8E2FF, 90f, 820f, 420, 200),
    KILONOVA_FORGE("kilonova_forge", Celestial.KILONOVA, 0xFFB45A, 110f, 700f, 480, 300),
    ANDROMEDA_COLLISION("andromeda_collision", Celestial.ANDROMEDA, 0xC8B4FF, 90f, 900f, 900, 480),
    MILKOMEDA_MERGER("milkomeda_merger", Celestial.MILKOMEDA, 0xFFD2B4, 90f, 1000f, 1200, 640);

    public final String id;
    public final Celestial body;
    public final int color;     // RGB 0xRRGGBB
    public final float core;
    public final float reach;
    public final int cooldownSeconds;
    public final int impact;

    Weapon(String id, Celestial body, int color, float core, float reach, int cooldownSeconds, int impact) {
        this.id = id;
        this.body = body;
        this.color = color;
        this.core = core;
        this.reach = reach;
        this.cooldownSeconds = cooldownSeconds;
        this.impact = impact;
    }

    /** Translatable display name. */
    public MutableComponent title() {
        // Keys follow weapon.doomsday.<id>, and the next two methods add .codename and .desc
        // suffixes. Renaming an id therefore needs matching translation entries.
        return Component.translatable("weapon.doomsday." + id);
    }

    /** Translatable codename. */
    public MutableComponent codename() {
        return Component.translatable("weapon.doomsday." + id + ".codename");
    }

    /** Translatable description. */
    public MutableComponent description() {
        return Component.translatable("weapon.doomsday." + id + ".desc");
    }

    /**
     * floorMod maps any int onto the 18 constants, negatives included. For example, -1 gives
     * MILKOMEDA_MERGER, and 18 wraps back to SOLAR_LANCE.
     */
    public static Weapon byIndex(int i) {
        Weapon[] all = values();
        return all[Math.floorMod(i, all.length)];
    }

    /**
     * The scan compares ids exactly and is case-sensitive. An unknown id returns null, and so does
     * a null id, because equals never matches null.
     */
    @Nullable
    public static Weapon byId(String id) {
        for (Weapon w : values()) {
            if (w.id.equals(id)) {
                return w;
            }
        }
        return null;
    }
}
