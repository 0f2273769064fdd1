/*
 * Puts whole suits on the hosted player through text commands and checks the maximum health they
 * add, the effects a full suit keeps up, the nanoweave shield's timing and the starmatter fall cut
 * and mid-air leap. After each test, undress empties the armour slots on both the server player
 * and its client copy, clears effects, sends the player back to 0.5 64 0.5 and sets health to 20,
 * so no test inherits another's armour or damage.
 */
package dev.doomsday.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.doomsday.Hosted;
import host.HostExample;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** I6: the suits worn by the player: health, set bonuses and the leap. */
class SuitTest {
    @BeforeAll
    static void cleanWorld() {
        Hosted.fresh();
    }

    /** Puts on the four pieces of a suit. */
    static String wear(String suit) {
        // The four commands run in one call, so their output comes back as one string and a caller
        // can look for the line printed by the last piece, the boots.
        return Hosted.run("wear " + suit + "_helmet", "wear " + suit + "_chestplate", "wear " + suit + "_leggings", "wear " + suit + "_boots");
    }

    @AfterEach
    void undress() {
        HostExample host = Hosted.host();
        // Both sides are emptied: a piece left on either the server player or the client player
        // could keep its set bonus into the next test.
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            host.player.setItemSlot(s, ItemStack.EMPTY);
            host.mc.player.setItemSlot(s, ItemStack.EMPTY);
        }
        Hosted.run("/effect clear @s", "tp 0.5 64 0.5");
        host.player.setHealth(20F);
    }

    @Test
    void doomsdayPlatesAddTwoHealthEach() {
        // Four plates at 2 each lift the maximum from 20 to 28, while current health stays at 20.
        assertTrue(wear("doomsday").contains("[host] wearing Doomsday Boots (health 20.0/28.0)"));
    }

    @ParameterizedTest
    @CsvSource({"sunforged, fire_resistance", "starmatter, night_vision", "doomsday, fire_resistance", "doomsday, night_vision"})
    void fullSuitKeepsItsEffect(String suit, String effect) {
        wear(suit);
        // Twenty ticks give the suit time to apply its effect before "me" prints the player's
        // state with the effect keys.
        assertTrue(Hosted.run("tick 20", "me").contains("effect.minecraft." + effect));
    }

    @Test
    void nanoweaveShieldTakesOneHitEveryTwelveSeconds() {
        HostExample host = Hosted.host();
        // Runs only the ticks still needed to reach game time 250: from 100 it runs 150, and past
        // 250 it runs 0. That is more than the 240 ticks of one twelve-second cycle.
        Hosted.run("tick " + Math.max(0, 250 - host.level.getGameTime()));
        wear("nanoweave");
        // Irradiated IV hurts once every 8 ticks: the shield takes the first hit, not the next.
        Hosted.run("/effect give @s doomsday:irradiated 5 3", "tick 8");
        // Health still exactly 20 after the first hurt means the shield absorbed it.
        assertEquals(20F, host.player.getHealth());
        Hosted.run("tick 8");
        assertTrue(host.player.getHealth() < 20F);
    }

    @Test
    void starmatterCutsTheFallAndLeapsMidAir() {
        HostExample host = Hosted.host();
        wear("starmatter");
        // Ten blocks: 7 damage, cut to 40%.
        Hosted.run("tp 0.5 74 0.5", "tick 40");
        // 40% of 7 is 2.8, so the player lands at 17.2; tick 40 leaves time to reach the ground
        // from 74 down to 64.
        assertEquals(20F - 2.8F, host.player.getHealth(), 0.01F);
        host.player.setHealth(20F);
        Hosted.run("tp 0.5 74 0.5", "tick 8");
        // Eight ticks after the teleport the player is still falling; space then sends the gear
        // action packet with action 0.
        assertTrue(Hosted.run("key space").contains("[report] GearActionPacket[action=0]"));
        assertEquals(0F, host.player.fallDistance);
        Hosted.run("tick 40");
        // The leap reset the fall, so the landing costs less than the 2.8 of an uncut ten-block
        // drop.
        assertTrue(host.player.getHealth() > 20F - 2.8F);
    }
}
