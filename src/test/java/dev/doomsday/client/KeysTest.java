/*
 * Checks the mod's J, H and V keys and the vanilla jump and sneak keys that the gear reads, using
 * the shared host. Each test sets up what it needs, such as held items and position. The world is
 * reset after the class because the scars and armour these tests leave stay in it.
 */
package dev.doomsday.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.doomsday.Hosted;
import dev.doomsday.client.film.FilmPlayer;
import host.HostExample;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** K1: the mod's keys J, H and V, and the vanilla jump and sneak keys read by the gear. */
class KeysTest {

    @AfterAll
    static void cleanGround() {
        Hosted.fresh();
    }

    @Test
    void jSkipsTheFilmAndHWaitsUntilItEnds() {
        // While a film plays, H opens nothing; once J has ended the film, H opens the Guide and a
        // second H closes it.
        String out = Hosted.run("/doomsday film solar_lance", "tick 2", "key H");
        assertFalse(out.contains("[screen] GuideScreen"), out);
        assertTrue(FilmPlayer.active());
        Hosted.run("key J");
        assertFalse(FilmPlayer.active());
        assertTrue(Hosted.run("key H").contains("[screen] GuideScreen"));
        assertTrue(Hosted.run("key H").contains("[screen] closed"));
    }

    @Test
    void vOpensTheArsenalOnlyWithAnUplinkInHand() {
        assertFalse(Hosted.run("hold geiger_counter", "key V").contains("[screen]"));
        assertTrue(Hosted.run("hold doomsday_uplink", "key V").contains("[screen] ArsenalScreen"));
        assertTrue(Hosted.run("key V").contains("[screen] closed"));
        Hosted.run("hold minecraft:air");
    }

    @Test
    void jumpAndSneakOnPlacedScarsRiftThePlayerUpAndDown() {
        HostExample h = Hosted.host();
        // useon places each scar on top of its stone, at 64 and 70. The player then stands on the
        // lower one at y 65.
        Hosted.run("set 0 63 3 minecraft:stone", "set 0 69 3 minecraft:stone", "hold void_scar 2", "useon 0 63 3",
                "useon 0 69 3", "hold minecraft:air", "tp 0.5 65 3.5", "tick 10", "key key.jump");
        // The rift lifts the player to 71, one above the upper scar, on the server and the client
        // alike.
        assertEquals(71.0, h.player.getY(), 1e-6);
        assertEquals(71.0, h.mc.player.getY(), 1e-6);
        Hosted.run("tick 8", "key key.sneak");
        // Sneaking brings the player back down to 65.
        assertEquals(65.0, h.player.getY(), 1e-6);
    }

    @Test
    void onlyAFullSuitLeapsInMidAir() {
        HostExample h = Hosted.host();
        // Without the suit, jumping in mid-air does nothing: the player keeps falling and fall
        // distance builds.
        Hosted.run("tp 5.5 90 5.5", "tick 5", "key key.jump");
        assertTrue(h.mc.player.getDeltaMovement().y < 0);
        assertTrue(h.player.fallDistance > 0);
        Hosted.run("wear starmatter_helmet", "wear starmatter_chestplate", "wear starmatter_leggings", "wear starmatter_boots",
                "tp 5.5 90 5.5", "tick 5", "key key.jump");
        // With all four starmatter pieces worn, the jump sets upward speed to 0.62 and clears fall
        // distance.
        assertEquals(0.62, h.mc.player.getDeltaMovement().y, 1e-6);
        assertEquals(0f, h.player.fallDistance);
    }
}
