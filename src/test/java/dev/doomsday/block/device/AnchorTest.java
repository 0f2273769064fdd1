/*
 * Builds stepped pyramids of a base block with /fill, places an anchor on top, and checks the
 * action bar, the player's and mobs' effects, flight and spawn blocking. The world is reset before
 * every test because anchors and painted biomes stay in it. An anchor inside a painted biome
 * reports "at home" with a power that depends on the pyramid; outside one it reports power 1.
 */
package dev.doomsday.block.device;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.doomsday.Hosted;
import dev.doomsday.effect.DoomEffects;
import host.HostExample;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** B2: anchors set by the player on pyramids of their base blocks. */
class AnchorTest {
    @BeforeEach
    void cleanWorld() {
        Hosted.fresh();
    }

    /** A four-step pyramid of {@code base} under x 68 z, the anchor placed on it from 10 blocks away. */
    static String anchorOnPyramid(String anchor, String base, int x, int z) {
        // Seven lines in all: four /fill layers, then the teleport, the held item and the use.
        String[] lines = new String[7];
        // With x = 20, s = 4 fills a 9 by 9 layer from 16 to 24 at y 64, and s = 1 fills a 3 by 3
        // layer at y 67. The pyramid therefore spans y 64 to 67, and the anchor is used on the top
        // block.
        for (int s = 4; s >= 1; s--) {
            lines[4 - s] = "/fill " + (x - s) + " " + (68 - s) + " " + (z - s) + " " + (x + s) + " " + (68 - s) + " " + (z + s) + " doomsday:" + base;
        }
        lines[4] = "tp " + (x + 10.5) + " 64 " + (z + 10.5);
        lines[5] = "hold " + anchor;
        lines[6] = "useon " + x + " 67 " + z;
        return Hosted.run(lines);
    }

    @Test
    void homeAnchorWardsAtItsTierBuffsPlayersAndHarmsHostiles() {
        HostExample host = Hosted.host();
        // Paints nuclear wasteland around the column where the pyramid stands, which puts the
        // anchor at home.
        Hosted.run("biome doomsday:nuclear_wasteland 20 20 12");
        anchorOnPyramid("nova_reactor", "trinitite", 20, 20);
        // The zombie spawns eight blocks east of the anchor, inside its ward.
        Hosted.run("spawn minecraft:zombie 28 20");
        assertTrue(Hosted.run("tick 40").contains("[actionbar] Under the Nova Reactor, at home, power 4"));
        assertTrue(Hosted.run("me").contains("effect.minecraft.haste 2 ") && Hosted.run("me").contains("effect.minecraft.strength 2 "));
        // The box covers only the zombie's column, so get(0) is the zombie spawned above.
        Zombie zombie = host.level.getEntitiesOfClass(Zombie.class, new AABB(28, 60, 20, 29, 70, 21)).get(0);
        assertTrue(zombie.hasEffect(DoomEffects.IRRADIATED));
        // A step taken out of the pyramid: tier 2, Haste I and Strength I, after the next measure.
        Hosted.run("/setblock 23 65 17 minecraft:air", "tick 80", "/effect clear @s", "tick 21");
        // The removed block at 23 65 17 is a corner of the s = 3 layer, which spans x 17 to 23 and
        // z 17 to 23.
        assertTrue(Hosted.run("me").contains("effect.minecraft.haste 1 ") && Hosted.run("me").contains("effect.minecraft.strength 1 "));
    }

    @Test
    void awayFromHomeAnAnchorWorksAtPowerOne() {
        // No biome is painted at -20 -20, so this anchor is away from home.
        anchorOnPyramid("nova_reactor", "trinitite", -20, -20);
        assertTrue(Hosted.run("tick 40").contains("[actionbar] Under the Nova Reactor, power 1"));
        String me = Hosted.run("me");
        assertTrue(me.contains("effect.minecraft.haste 1 ") && !me.contains("strength"), me);
    }

    @Test
    void wardCleansesItsEffects() {
        // Standing next to the ore inside the glassed waste for 40 ticks gives the player both
        // Irradiated and Sunstroke.
        Hosted.run("biome doomsday:glassed_waste -10 -10 12", "tp -9.5 64 -9.5", "/setblock -8 64 -9 doomsday:nova_remnant_ore", "tick 40");
        String me = Hosted.run("me");
        assertTrue(me.contains("Irradiated") && me.contains("Sunstroke"), me);
        anchorOnPyramid("nova_reactor", "cooled_slag", -10, 8);
        anchorOnPyramid("helios_altar", "fused_glass", 5, -10);
        // Both anchors stand a few blocks from the player's spot at -9.5 -9.5, and after 60 ticks
        // back there neither effect remains.
        me = Hosted.run("tp -9.5 64 -9.5", "tick 60", "me");
        assertFalse(me.contains("Irradiated") || me.contains("Sunstroke"), me);
    }

    @Test
    void homeTideEngineGrantsFlightThatEndsOutsideItsWard() {
        // The tide engine's base is a two-layer pyramid, starmatter under galactic core, inside
        // painted galactic scar.
        Hosted.run("biome doomsday:galactic_scar -40 40 12", "/fill -42 64 38 -38 64 42 doomsday:starmatter",
                "/fill -41 65 39 -39 65 41 doomsday:galactic_core", "tp -30.5 64 40.5", "hold tide_engine", "useon -40 65 40");
        assertTrue(Hosted.run("tick 50").contains("[actionbar] The Tide Engine lets you fly"));
        assertTrue(Hosted.host().player.getAbilities().mayfly);
        // The teleport goes about a hundred blocks away, outside the ward, and flight is taken
        // away within 30 ticks.
        assertTrue(Hosted.run("tp 60.5 64 -60.5", "tick 30").contains("[actionbar] You can no longer fly"));
        assertFalse(Hosted.host().player.getAbilities().mayfly);
    }

    @Test
    void gravityAnchorStopsNaturalHostileSpawnsInItsReach() {
        // The anchor is placed against the block at -49 63 -49. A zombie four blocks off is
        // cancelled, a cow there still spawns, and a zombie at x 60 lies outside the anchor's
        // reach.
        Hosted.run("tp -40.5 64 -40.5", "hold gravity_anchor", "useon -49 63 -49", "tick 5");
        assertTrue(Hosted.run("spawn minecraft:zombie -45 -45").contains("[host] spawn cancelled: entity.minecraft.zombie"));
        assertTrue(Hosted.run("spawn minecraft:cow -45 -45").contains("[host] spawned entity.minecraft.cow"));
        assertTrue(Hosted.run("spawn minecraft:zombie 60 -45").contains("[host] spawned entity.minecraft.zombie"));
    }
}
