/*
 * Pairs each Weapon constant with a relic name, an arm name, an arm kind and the biome key of its
 * scar. Lookups in both directions go by ordinal alone: weapon() indexes Weapon.values() with this
 * constant's ordinal, and of() indexes Gear.values() with the weapon's ordinal. Adding or
 * reordering a constant in one enum but not the other would break the pairing. The static block
 * checks this when the class initialises, requiring equal lengths and identical names slot by
 * slot.
 */
package dev.doomsday.gear;

import dev.doomsday.core.Weapon;
import dev.doomsday.terra.DoomBiomes;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

/**
 * The eighteen armaments: relic, arm name, arm kind and home scar biome.
 *
 * The order is the Weapon ordinal, so a Gear and a Weapon share a slot; the
 * static check below enforces it.
 */
public enum Gear {
    /**
     * Position matters. Each constant must sit at the ordinal of the Weapon with the same name, or
     * the static check throws.
     */
    SOLAR_LANCE("helios_ember", "sunspear", Arm.SPEAR, DoomBiomes.GLASSED_WASTE),
    BETELGEUSE_NOVA("nova_remnant", "requiem_mace", Arm.MACE, DoomBiomes.NUCLEAR_WASTELAND),
    SAGITTARIUS_MAW("horizon_shard", "event_horizon", Arm.SCYTHE, DoomBiomes.VOID_SCAR),
    MAGNETAR_QUAKE("lodestar", "starquake_maul", Arm.MAUL, DoomBiomes.SHATTERED_LAND),
    LUNAR_TIDE("moonstone", "moonsickle", Arm.SICKLE, DoomBiomes.MOONSTRUCK),
    PLUTO_WINTER("nitrogen_frost", "winters_fang", Arm.BLADE, DoomBiomes.FROZEN_WASTE),
    TABBY_SWARM("swarm_core", "swarmcaller", Arm.STAFF, DoomBiomes.NANITE_WASTE),
    APOPHIS_IMPACT("meteoric_iron", "apophis_hammer", Arm.HAMMER, DoomBiomes.IMPACT_WASTE),
    IO_ERUPTION("mantle_peridot", "mantle_cleaver", Arm.AXE, DoomBiomes.VOLCANIC_WASTE),
    SIRIUS_RAILGUN("degenerate_matter", "dog_star_railgun", Arm.GUN, DoomBiomes.GRAVITY_WELL),
    PLEIADES_FALL("pleiad_heartstone", "seven_sisters", Arm.BOW, DoomBiomes.STARFALL),
    JOVIAN_STORM("storm_glass", "stormglaive", Arm.GLAIVE, DoomBiomes.STORM_SCAR),
    SATURN_RINGFALL("ringstone", "saturns_halo", Arm.CHAKRAM, DoomBiomes.RING_SCAR),
    HALLEY_COMET("comet_nucleus", "halleys_edge", Arm.KATANA, DoomBiomes.COMET_BASIN),
    WR104_BURST("gamma_crystal", "pinwheel", Arm.WAND, DoomBiomes.STERILE_WASTE),
    KILONOVA_FORGE("kilonova_gold", "midas_maul", Arm.PICKHAMMER, DoomBiomes.TRANSMUTED_LAND),
    ANDROMEDA_COLLISION("spiral_core", "spiral_arm", Arm.SABRE, DoomBiomes.GALACTIC_SCAR),
    MILKOMEDA_MERGER("merger_core", "twin_nuclei", Arm.GREATSWORD, DoomBiomes.MERGER_SCAR);

    public final String relic;
    public final String arm;
    public final Arm kind;
    /**
     * Compared by key in home(), not by biome instance.
     */
    public final ResourceKey<Biome> scar;

    /** Base stats of an arm: damage, attack speed, extra reach, and whether it is charged. */
    public enum Arm {
        /**
         * Only GUN and BOW set charged, and both carry the lowest base damage, 3.
         */
        SPEAR(7, -2.7f, 1.0f, false),
        MACE(9, -3.0f, 0, false),
        SCYTHE(9, -2.8f, 1.0f, false),
        MAUL(10, -3.2f, 0, false),
        SICKLE(7, -2.3f, 0, false),
        BLADE(7, -2.2f, 0, false),
        STAFF(5, -2.5f, 0.5f, false),
        HAMMER(11, -3.3f, 0, false),
        AXE(10, -3.0f, 0, false),
        GUN(3, -2.4f, 0, true),
        BOW(3, -2.4f, 0, true),
        GLAIVE(8, -2.8f, 1.5f, false),
        CHAKRAM(7, -2.2f, 0, false),
        KATANA(8, -2.3f, 0.5f, false),
        WAND(4, -2.4f, 0, false),
        PICKHAMMER(8, -3.0f, 0, false),
        SABRE(8, -2.3f, 0.5f, false),
        GREATSWORD(12, -2.9f, 1.0f, false);

        public final int damage;
        public final float speed;
        public final float reach;
        public final boolean charged;

        Arm(int damage, float speed, float reach, boolean charged) {
            this.damage = damage;
            this.speed = speed;
            this.reach = reach;
            this.charged = charged;
        }
    }

    Gear(String relic, String arm, Arm kind, ResourceKey<Biome> scar) {
        this.relic = relic;
        this.arm = arm;
        this.kind = kind;
        this.scar = scar;
    }

    /**
     * Correct only because the static block has already matched both enums by length and by name.
     */
    public Weapon weapon() {
        return Weapon.values()[ordinal()];
    }

    /** The colour of this gear's weapon. */
    public int color() {
        return weapon().color;
    }

    /**
     * Inverse of weapon(). For any Gear g, of(g.weapon()) returns g, since both sides index by
     * ordinal.
     */
    public static Gear of(Weapon w) {
        return Gear.values()[w.ordinal()];
    }

    /** True in the scar biome that lent this relic. */
    public boolean home(Holder<Biome> biome) {
        // Holder.is matches the resource key, so any holder bound to the scar key counts as home.
        return biome.is(scar);
    }

    static {
        // Runs once, when Gear first initialises. A mismatch fails class initialisation, so the
        // first use of Gear then throws.
        if (Gear.values().length != Weapon.values().length) {
            throw new IllegalStateException("Gear and Weapon out of step");
        }
        for (Gear g : Gear.values()) {
            // Example: SOLAR_LANCE sits at ordinal 0, so Weapon ordinal 0 must also be named
            // SOLAR_LANCE.
            if (!g.name().equals(g.weapon().name())) {
                throw new IllegalStateException("Gear " + g + " is not in Weapon order");
            }
        }
    }
}
