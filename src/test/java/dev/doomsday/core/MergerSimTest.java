/*
 * Runs MergerSim.main with seed 7 and an output path, then reads the PNG back. It checks that the
 * picture is GRID by GRID, uses only five colours, and lights some but fewer than half of its
 * pixels. It checks that a bright colour lies under each core of the print that MergerSim.get(7,
 * 5000, 0) returns, and that a second run with the same seed writes identical bytes.
 */
package dev.doomsday.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** T3: MergerSim.main(seed, out.png) writes the density picture of the merger's print. */
class MergerSimTest {

    @Test
    void writesTheDensityPictureWithBothCoresBright(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("merger.png");
        MergerSim.main(new String[] {"7", out.toString()});
        BufferedImage image = ImageIO.read(out.toFile());
        assertEquals(MergerSim.GRID, image.getWidth());
        assertEquals(MergerSim.GRID, image.getHeight());
        // These are the five RGB values allowed; 0 is the unlit background.
        Set<Integer> palette = Set.of(0xFFD78C, 0xE6DCFF, 0x9682DC, 0x463778, 0);
        int lit = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // The mask drops alpha so only the RGB value is compared.
                int rgb = image.getRGB(x, y) & 0xFFFFFF;
                assertTrue(palette.contains(rgb), Integer.toHexString(rgb));
                if (rgb != 0) lit++;
            }
        }
        // Some pixels but fewer than half of them are lit: the density must mark the print, not
        // flood the frame.
        assertTrue(lit > 0 && lit < MergerSim.GRID * MergerSim.GRID / 2, "lit " + lit);
        // Each core sits in a dense spot: unit-disc coordinates map onto the grid, +y up.
        MergerSim.Print print = MergerSim.get(7, 5000, 0).print;
        for (double[] core : new double[][] {print.core1, print.core2}) {
            // x maps [-1, 1] onto [0, GRID), and y is flipped because image rows grow downward; a
            // core at 0 0 lands at column GRID/2 and row GRID-1-GRID/2.
            int x = (int) ((core[0] * 0.5 + 0.5) * MergerSim.GRID), y = MergerSim.GRID - 1 - (int) ((core[1] * 0.5 + 0.5) * MergerSim.GRID);
            int rgb = image.getRGB(x, y) & 0xFFFFFF;
            // Only the first two palette values count as a core's dense spot.
            assertTrue(rgb == 0xFFD78C || rgb == 0xE6DCFF, "core at " + x + "," + y + ": " + Integer.toHexString(rgb));
        }
        // The same seed gives the same picture.
        Path again = dir.resolve("again.png");
        MergerSim.main(new String[] {"7", again.toString()});
        // Byte-for-byte equal files show the run depends only on the seed.
        assertArrayEquals(Files.readAllBytes(out), Files.readAllBytes(again));
    }
}
