package dev.doomsday.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.doomsday.Hosted;
import org.junit.jupiter.api.Test;

/** U3: a held Geiger counter reads the dose of the radioactive blocks near the player on the HUD. */
class GeigerHudTest {

    private static float reading(String out) {
        Matcher m = Pattern.compile("GEIGER \\| ([0-9.]+) mSv/h").matcher(out);
        float last = -1;
        while (m.find()) last = Float.parseFloat(m.group(1));
        return last;
    }

    @Test
    void theHudShowsTheDoseOnlyWhileACounterIsHeld() {
        Hosted.fresh();
        // The needle eases from wherever it last stood.
        float far = reading(Hosted.run("hold geiger_counter", "tick 40"));
        assertTrue(far < 0.05f, "dose " + far);
        float near = reading(Hosted.run("set 2 64 2 doomsday:trinitite", "set 1 64 0 doomsday:trinitite", "tick 8"));
        assertTrue(near > 1f, "dose " + near);
        Hosted.run("hold minecraft:air");
        String out = Hosted.run("tick 1", "set 2 64 2 minecraft:air", "set 1 64 0 minecraft:air");
        assertFalse(out.contains("GEIGER"), out);
    }
}
