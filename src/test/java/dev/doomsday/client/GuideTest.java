/*
 * Each test opens the Guide with H and the Start tab, and closes any screen left open afterwards.
 * The assertions read the rendered text rows between bars to check chapters, the entry list,
 * scrolling, paging and links.
 */
package dev.doomsday.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.doomsday.Hosted;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** U2: the Guide's 7 chapters, its list, scrolling, paging and links, by mouse and keys. */
class GuideTest {

    @BeforeEach
    void open() {
        Hosted.run("key H", "click Start");
    }

    @AfterEach
    void close() {
        if (Hosted.host().mc.screen != null) Hosted.run("type esc");
    }

    @ParameterizedTest
    @CsvSource({"Start, WHAT THIS IS", "Arsenal, SOURCE", "Scars, PROTECTION", "Ground, The blocks each cataclysm leaves",
            "Salvage, ABILITY", "Workshop, THE WORKSHOP", "Commands, KEYS"})
    void eachChapterOpensFromItsTab(String tab, String heading) {
        assertTrue(Hosted.run("click " + tab).contains("| " + heading), tab);
    }

    @Test
    void arrowsStepChaptersAndTheListSelection() {
        // Left from Start, the first chapter, wraps round to Commands, whose page shows KEYS.
        assertTrue(Hosted.run("type left").contains("| KEYS |"));
        // Two steps right from Commands pass Start and reach Arsenal, whose page shows SOURCE.
        assertTrue(Hosted.run("type right", "type right").contains("| SOURCE |"));
        assertTrue(Hosted.run("click Io Eruption").contains("| Io Eruption | Core Tap |"));
        // Down moves the list selection from Io Eruption to the next entry.
        assertTrue(Hosted.run("type down").contains("| Sirius Railgun | Railgun |"));
    }

    @Test
    void scrollAndPagingMoveThePageAndTheList() {
        Hosted.run("click Arsenal", "click Io Eruption");
        // Scrolling over the page at x 300 moves the entry's header out of view while SOURCE
        // stays.
        String out = Hosted.run("scroll 300 150 -3");
        assertFalse(out.contains("| Io Eruption | Core Tap |"), out);
        assertTrue(out.contains("| SOURCE |"));
        // Page down takes SOURCE out of view and page up brings it back.
        assertFalse(Hosted.run("type pagedown").contains("| SOURCE |"));
        assertTrue(Hosted.run("type pageup").contains("| SOURCE |"));
        // Scrolling over the list at x 30 moves it, and the up and down counts show.
        assertTrue(Hosted.run("scroll 30 150 -1").contains("| ▲ 2   ▼ 5 |"));
    }

    @Test
    void theZoneLineAndTheScarLinkLeadToEachOther() {
        Hosted.run("click Arsenal", "click Io Eruption");
        // The zone line of an Arsenal entry leads to a Scars entry, and that entry's "In the
        // Volcanic Waste" line leads back.
        assertTrue(Hosted.run("click Volcanic Waste").contains("| Sulphur Fumes | In the Volcanic Waste"));
        assertTrue(Hosted.run("click In the Volcanic").contains("| Io Eruption | Core Tap |"));
    }
}
