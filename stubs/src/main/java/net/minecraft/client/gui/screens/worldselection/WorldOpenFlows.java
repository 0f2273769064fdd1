// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The host starts its one world itself; opening or creating another world only logs. */
public class WorldOpenFlows {
    private static final Logger LOGGER = LoggerFactory.getLogger("WorldOpenFlows");

    public void openWorld(String worldName, Runnable onFail) {
        LOGGER.info("openWorld({}) ignored: the host runs one world", worldName);
    }

    public void createFreshLevel(String worldName, LevelSettings settings, WorldOptions options,
            Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
        LOGGER.info("createFreshLevel({}) ignored: the host runs one world", worldName);
    }
}
