/*
 * Each test opens the Arsenal by holding the uplink and pressing V. Afterwards it closes any
 * screen still open with esc and empties the hand, so the next test starts with no screen. Arming
 * is checked on both sides: the action bar carries the server's confirmation, and the held item's
 * tooltip shows the client's armed card.
 */
package dev.doomsday.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.doomsday.Hosted;
import dev.doomsday.core.Weapon;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** U1: the Arsenal's 18 cards, chosen by click or key, arm the uplink on the client and the server; the globe turns. */
class ArsenalTest {

    @BeforeEach
    void open() {
        Hosted.run("hold doomsday_uplink", "key V", "tick 10");
    }

    @AfterEach
    void close() {
        if (Hosted.host().mc.screen != null) Hosted.run("type esc");
        Hosted.run("hold minecraft:air");
    }

    @Test
    void aClickedCardArmsTheServersUplink() {
        // One tick renders the open screen, which prints each card's title between bars.
        String out = Hosted.run("tick 1");
        for (Weapon w : Weapon.values()) assertTrue(out.contains("| " + w.title().getString() + " |"), w.name());
        // "hold" with no item prints the held stack's tooltip, which shows the armed card after
        // the screen has closed.
        out = Hosted.run("click Pleiades Fall", "hold");
        assertTrue(out.contains("[actionbar] Armed: Pleiades Fall"), out);
        assertTrue(out.contains("[screen] closed"));
        assertTrue(out.contains("[tooltip] Armed: Pleiades Fall"));
    }

    @ParameterizedTest
    @CsvSource({"1, Solar Lance", "=, Jovian Storm", "shift+6, Milkomeda Merger"})
    void numberKeysArmTheirCard(String key, String title) {
        String out = Hosted.run("type " + key, "hold");
        assertTrue(out.contains("[actionbar] Armed: " + title), out);
        assertTrue(out.contains("[tooltip] Armed: " + title));
    }

    @Test
    void aKeyPastTheLastCardChoosesNothing() {
        // shift+7 lies past the 18 cards. It arms nothing and leaves the screen open until esc.
        String out = Hosted.run("type shift+7");
        assertFalse(out.contains("[actionbar]"), out);
        assertFalse(out.contains("[screen] closed"));
        assertTrue(Hosted.run("type esc").contains("[screen] closed"));
    }

    @Test
    void theGlobeTakesDragAndScrollButTheGridDoesNot() {
        // Dragging and scrolling at x 60 land on the globe, which handles them. The scroll at x
        // 300 lands on the card grid, which does not.
        String out = Hosted.run("drag 60 120 40 10", "scroll 60 120 2", "scroll 300 120 2");
        assertTrue(out.contains("drag: handled") && out.contains("scroll: handled") && out.contains("scroll: not handled"), out);
        assertFalse(out.contains("[screen] closed"));
        assertTrue(Hosted.run("key V").contains("[screen] closed"));
    }
}
