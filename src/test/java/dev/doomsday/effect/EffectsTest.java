/*
 * Checks radiation dose and scar-biome marks on the hosted player. Each case places blocks or
 * paints biomes with text commands, ticks 20, and then reads the "me" report or the player's
 * effects. The world is reset once before the class, and after each case armour, game mode,
 * effects and health are reset so every row starts from a bare survival player.
 */
package dev.doomsday.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.doomsday.Hosted;
import dev.doomsday.gear.Gear;
import host.HostExample;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

/** E1: radiation from the blocks around the player, and the marks of the scar biomes. */
class EffectsTest {
    @BeforeAll
    static void cleanWorld() {
        Hosted.fresh();
    }

    @AfterEach
    void restore() {
        HostExample host = Hosted.host();
        // All four armour slots are emptied, since Scarwalker pieces from one row would otherwise
        // lower the next row's dose.
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            host.player.setItemSlot(s, ItemStack.EMPTY);
        }
        Hosted.run("/gamemode survival", "/effect clear @s");
        // Health is refilled, since radiation ticks from one case may have hurt the player.
        host.player.setHealth(20F);
    }

    /** Dose 0.15 from one trinitite block, 1.48 from one ore of the nova, 4.44 from three; Scarwalker pieces cut it by 23% each. */
    @ParameterizedTest
    @CsvSource({"-50, trinitite, 0, survival, ''", "-30, nova_remnant_ore, 0, survival, Irradiated 1",
            "-10, nova_remnant_ore nova_remnant_ore nova_remnant_ore, 0, survival, Irradiated 3",
            "10, nova_remnant_ore nova_remnant_ore nova_remnant_ore, 2, survival, Irradiated 2",
            "30, nova_remnant_ore nova_remnant_ore nova_remnant_ore, 4, survival, ''",
            "50, nova_remnant_ore nova_remnant_ore nova_remnant_ore, 0, creative, ''"})
    void doseNearRadioactiveBlocksIrradiates(int x, String blocks, int scarwalker, String mode, String expected) {
        // Up to three blocks go east, west and south of the player's column at z 40, one offset
        // per block in the list.
        String[] around = {"1 0", "-1 0", "0 1"};
        String[] b = blocks.split(" ");
        for (int i = 0; i < b.length; i++) {
            String[] d = around[i].split(" ");
            // Blocks sit at height 64, the player's own level, right beside the standing spot.
            Hosted.run("/setblock " + (x + Integer.parseInt(d[0])) + " 64 " + (40 + Integer.parseInt(d[1])) + " doomsday:" + b[i]);
        }
        String[] pieces = {"helmet", "chestplate", "leggings", "boots"};
        // Pieces are worn in this order, so a count of 2 wears helmet and chestplate.
        for (int i = 0; i < scarwalker; i++) Hosted.run("wear scarwalker_" + pieces[i]);
        // Each row stands at its own x, 20 apart, so blocks from other rows stay out of range;
        // effects are cleared just before the 20 ticks of exposure.
        String me = Hosted.run("tp " + (x + 0.5) + " 64 40.5", "/gamemode " + mode, "/effect clear @s", "tick 20", "me");
        // The report is cut down to "Irradiated N", or empty if no such effect shows; the last row
        // expects creative mode to get no effect despite three ores.
        assertEquals(expected, me.contains("Irradiated") ? me.replaceAll("(?s).*(Irradiated \\d).*", "$1") : "", me);
    }

    @ParameterizedTest
    @EnumSource(Gear.class)
    void scarBiomeMarksThePlayer(Gear g) {
        HostExample host = Hosted.host();
        // Five patches a row, 24 blocks apart from -48: for example ordinal 7 lands at x 0 and z
        // -24.
        int x = -48 + 24 * (g.ordinal() % 5), z = -48 + 24 * (g.ordinal() / 5);
        Hosted.run("biome " + g.scar.location() + " " + x + " " + z + " 6", "tp " + (x + 0.5) + " 64 " + (z + 0.5), "/effect clear @s", "tick 20");
        // Zones.markOf maps the biome under the player to its effect, and each scar biome must
        // have one.
        var mark = Zones.markOf(host.level.getBiome(host.player.blockPosition()));
        assertNotNull(mark);
        assertTrue(host.player.hasEffect(mark), g.scar.location() + " marks");
    }

    @Test
    void sealedSuitStripsHarmfulMarksOnly() {
        // Two patches 20 blocks apart, one per biome, and the full four-piece Scarwalker suit.
        Hosted.run("biome doomsday:glassed_waste 0 -60 6", "biome doomsday:moonstruck_land 20 -60 6", "wear scarwalker_helmet",
                "wear scarwalker_chestplate", "wear scarwalker_leggings", "wear scarwalker_boots");
        // Glassed waste's Sunstroke is removed by the sealed suit.
        assertFalse(Hosted.run("tp 0.5 64 -59.5", "tick 20", "me").contains("Sunstroke"));
        // Moonstruck land's Low Gravity stays on even with the suit.
        assertTrue(Hosted.run("tp 20.5 64 -59.5", "tick 20", "me").contains("Low Gravity"));
    }
}
