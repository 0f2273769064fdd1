package dev.doomsday.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.doomsday.Hosted;
import dev.doomsday.core.Weapon;
import host.HostExample;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** T2: probes set out around an impact far from spawn, the death tally and the block reports in the log. */
class StrikeProbesTest {
    private static final int X = 4000, Z = 0;

    @AfterAll
    static void cleanWorld() {
        // The strike left a scar, lethal chunks and pending terrain work out there.
        Hosted.fresh();
    }

    /** What the mod logged (slf4j-simple writes to System.err) while the task ran. */
    private static String logged(Runnable task) {
        PrintStream old = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            task.run();
        } finally {
            System.setErr(old);
        }
        String text = out.toString(StandardCharsets.UTF_8);
        old.print(text);
        return text;
    }

    @Test
    void reportCountsTheProbesTheStrikeKilled() {
        HostExample host = Hosted.host();
        Weapon w = Weapon.SOLAR_LANCE;
        String before = logged(() -> {
            StrikeProbes.listen();
            StrikeProbes.spawn(host.level, w, X, Z, X - 1000, Z);
            // The far probe's chunk has no ticket: the server lets it go.
            Entity far = host.level.getEntities(null, new AABB(X - 1000, -64, Z - 1000, X + 1000, 320, Z + 1000),
                    e -> e.getTags().contains("doomsday_probe") && e.getName().getString().contains("far")).get(0);
            assertTrue(host.server.unloadChunk(host.level, far.chunkPosition().x, far.chunkPosition().z));
            StrikeProbes.report(host.level, w);
        });
        assertTrue(before.contains("[probe] solar_lance: 8 probes set out"), before);
        assertTrue(before.contains("Probe 8 (far 92% (unloaded)): UNKNOWN (chunk not loaded)"), before);
        assertTrue(before.contains("[probe] solar_lance: 7 of 8 probes alive; weapon deaths {}"), before);

        String after = logged(() -> {
            // The beam lands w.impact ticks after the call; the harm then spreads outward (the showcase waits 600).
            Hosted.strikeAt(w, X, Z, 1);
            Hosted.run("tick " + (w.impact + 600));
            // Waking loads the far probe's chunk again; it lies in the strike's reach.
            StrikeProbes.wake(host.level, w, X, Z);
            Hosted.run("tick 100");
            StrikeProbes.report(host.level, w);
            StrikeProbes.columns(host.level, w, X, Z);
        });
        Matcher died = Pattern.compile("\\[probe] Probe \\d \\(.*\\) died: .*\\[solar_lance]").matcher(after);
        int deaths = 0;
        while (died.find()) deaths++;
        assertEquals(8, deaths, after);
        assertTrue(after.contains("[probe] solar_lance: 0 of 8 probes alive; weapon deaths {solar_lance=8}"), after);
        for (int k : new int[] {0, 15, 30, 50, 75, 95}) {
            assertTrue(after.contains("[column] solar_lance @" + k + "%: top "), after);
        }
    }

    @Test
    void trenchCutsDownToTheFirstUnbreakableBlock() {
        // A 3 x 3 box of flat ground: grass at 63 down to -63 is 127 blocks a column, but bedrock at 0 stops one.
        Hosted.run("set " + (X + 300) + " 0 " + (Z + 300) + " minecraft:bedrock");
        String log = logged(() -> StrikeProbes.trench(Hosted.host().level, X + 299, X + 301, Z + 299, Z + 301));
        assertTrue(log.contains("[probe] trench 4299..4301 x 299..301: " + (8 * 127 + 63) + " blocks cut"), log);
    }
}
