// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.gui.screens.worldselection;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creating or opening a singleplayer world: the save folder saves/&lt;name&gt; holds the world's settings
 * (world.properties: seed, game mode, game rules; the stand-in keeps no region files, so the terrain is
 * generated again), and the host's {@link #starter} starts the integrated server and joins the client.
 */
public class WorldOpenFlows {
    private static final Logger LOGGER = LoggerFactory.getLogger("WorldOpenFlows");

    /** Host-set: starts the integrated server on a world with this seed, game mode and rules, and joins the client. */
    public interface Starter {
        void start(String worldName, long seed, GameType gameType, GameRules rules);
    }

    @Nullable
    public static Starter starter;

    /** Opens an existing save; onFail runs when there is none or it cannot start. */
    public void openWorld(String worldName, Runnable onFail) {
        File props = new File(saveDir(worldName), "world.properties");
        Properties p = new Properties();
        try (Reader in = new FileReader(props)) {
            p.load(in);
        } catch (IOException e) {
            LOGGER.error("Cannot open world {}: {}", worldName, e.toString());
            onFail.run();
            return;
        }
        LOGGER.info("Opening world {}", worldName);
        GameRules rules = new GameRules();
        for (GameRules.Key<GameRules.BooleanValue> k : GameRules.booleanKeys()) {
            String v = p.getProperty("rule." + k.getId());
            if (v != null) rules.getRule(k).set(Boolean.parseBoolean(v), null);
        }
        start(worldName, Long.parseLong(p.getProperty("seed", "0")),
                GameType.valueOf(p.getProperty("gameType", "SURVIVAL")), rules, onFail);
    }

    /** Creates the save folder with the settings, then starts the world; on failure the parent screen comes back. */
    public void createFreshLevel(String worldName, LevelSettings settings, WorldOptions options,
            Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
        LOGGER.info("Creating world {}", worldName);
        WorldDimensions dims = dimensions.apply(RegistryAccess.fromClasspath());
        File dir = saveDir(worldName);
        Properties p = new Properties();
        p.setProperty("seed", Long.toString(options.seed()));
        p.setProperty("gameType", settings.gameType().name());
        p.setProperty("overworld", dims.overworld());
        for (GameRules.Key<GameRules.BooleanValue> k : GameRules.booleanKeys()) {
            p.setProperty("rule." + k.getId(), Boolean.toString(settings.gameRules().getBoolean(k)));
        }
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            try (Writer out = new FileWriter(new File(dir, "world.properties"))) {
                p.store(out, settings.levelName());
            }
        } catch (IOException e) {
            LOGGER.error("Cannot create world {}: {}", worldName, e.toString());
            Minecraft.getInstance().setScreen(parent);
            return;
        }
        start(worldName, options.seed(), settings.gameType(), settings.gameRules(),
                () -> Minecraft.getInstance().setScreen(parent));
    }

    private static File saveDir(String worldName) {
        return new File(new File(Minecraft.getInstance().gameDirectory, "saves"), worldName);
    }

    private static void start(String worldName, long seed, GameType gameType, GameRules rules, Runnable onFail) {
        Starter s = starter;
        if (s == null) {
            LOGGER.error("No integrated server to start world {}", worldName);
            onFail.run();
            return;
        }
        LOGGER.info("Starting world {} (seed {}, {})", worldName, seed, gameType);
        try {
            s.start(worldName, seed, gameType, rules);
        } catch (RuntimeException e) {
            LOGGER.error("World {} failed to start", worldName, e);
            onFail.run();
        }
    }
}
