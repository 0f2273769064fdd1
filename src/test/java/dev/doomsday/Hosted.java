package dev.doomsday;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import dev.doomsday.core.Weapon;
import dev.doomsday.strike.Strikes;
import host.HostExample;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The host example shared by every test: the mod loads once per JVM, as in the game, and each test drives the same
 * player and world through input lines.
 */
public final class Hosted {
    private static HostExample host;

    private Hosted() {
    }

    public static synchronized HostExample host() {
        if (host == null) {
            try {
                host = HostExample.start(true);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return host;
    }

    /** Stops the running server and starts a new one on a fresh world, with the same client and player name. */
    public static synchronized HostExample fresh() {
        if (host != null) {
            host.stop();
            host = null;
        }
        return host();
    }

    /** Stops the server and starts it again from what it saved (a reload of the same world), same client and player. */
    public static synchronized HostExample reload() {
        host = host().reload();
        return host;
    }

    /** Strikes the ground of column x z with the given seed, as /doomsday strike w at x z does with a drawn one. */
    public static synchronized void strikeAt(Weapon w, int x, int z, int seed) {
        ServerLevel level = host().level;
        level.getChunk(x >> 4, z >> 4);
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        Strikes.launch(level, w, new Vec3(x + 0.5, y, z + 0.5), host.player, seed, DoomConfig.SCALE.get().floatValue());
    }

    /** Runs the lines as the example's input and returns what it printed. */
    public static synchronized String run(String... lines) {
        HostExample h = host();
        return printed(() -> {
            for (String line : lines) {
                h.run(line);
            }
        });
    }

    /** What the example printed while the task ran (also passed on to the console). */
    public static synchronized String printed(Runnable task) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            task.run();
        } finally {
            System.setOut(old);
        }
        String text = out.toString(StandardCharsets.UTF_8);
        old.print(text);
        return text;
    }
}
