package dev.doomsday.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * T1: a showcase part, started as the README says (the host example with -Ddoomsday.showcase=true), creates its world
 * through the client, runs its script, leaves its screenshots and stops the game. Each run is its own JVM: the
 * property changes the mod's command levels and FX for the whole process.
 */
class ShowcaseTest {

    /** Runs the part in a fresh JVM in the folder (its game directory is run/ there); returns what it printed. */
    private static String showcase(String part, Path dir) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Ddoomsday.showcase=true", "-Ddoomsday.showcase.part=" + part, "-Dhost.maxTicks=3000",
                "-cp", classPath(), "host.HostExample")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), log);
        assertTrue(log.contains("[showcase] done"), log);
        return log;
    }

    /** This JVM's class path: java.class.path, after the entries of a launcher's own class loaders. */
    private static String classPath() {
        List<String> entries = new java.util.ArrayList<>();
        for (ClassLoader l = ShowcaseTest.class.getClassLoader(); l != null; l = l.getParent()) {
            if (l instanceof java.net.URLClassLoader u) {
                for (java.net.URL url : u.getURLs()) entries.add(new File(java.net.URI.create(url.toString())).getPath());
            }
        }
        entries.add(System.getProperty("java.class.path"));
        return String.join(File.pathSeparator, entries);
    }

    private static List<String> shots(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir.resolve("run/screenshots"))) {
            return files.map(f -> f.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void arsenalPartEndsAndLeavesItsScreenshots(@TempDir Path dir) throws Exception {
        String log = showcase("arsenal", dir);
        assertTrue(log.contains("Creating world doomsday_showcase_arsenal"), log);
        assertTrue(log.contains("[screen] ArsenalScreen"), log);
        assertEquals(List.of("doomsday_arsenal.png", "doomsday_arsenal_spun.png", "doomsday_arsenal_zoomed.png"), shots(dir));
        for (String shot : shots(dir)) {
            BufferedImage image = ImageIO.read(new File(dir.toFile(), "run/screenshots/" + shot));
            assertEquals(854, image.getWidth());
            assertEquals(480, image.getHeight());
        }
        assertTrue(Files.readString(dir.resolve("run/saves/doomsday_showcase_arsenal/world.properties")).contains("gameType=CREATIVE"));
    }

    @Test
    void filmPartPlaysTheFilmAndFiresNoStrike(@TempDir Path dir) throws Exception {
        // "film:<id>" holds the weapon id, which alone would select that weapon's strike.
        String log = showcase("film:sirius_railgun", dir);
        assertTrue(log.contains("Creating world doomsday_showcase_films"), log);
        assertFalse(log.contains("[terra]"), log);
        assertEquals(16, shots(dir).stream().filter(s -> s.startsWith("doomsday_film_sirius_railgun_")).count(), shots(dir).toString());
    }
}
