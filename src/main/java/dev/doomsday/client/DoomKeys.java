/*
 * Declares three in-game key mappings in one shared category: J skips the playing film, V opens
 * the Arsenal and H opens the guide. DoomClient registers them and ClientEvents polls them each
 * client tick.
 */
package dev.doomsday.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

public final class DoomKeys {
    /**
     * Skipping has no player or screen check in the tick loop, so each press calls
     * FilmPlayer.skip.
     */
    public static final KeyMapping SKIP_FILM = new KeyMapping("key.doomsday.skip_film",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J, "key.categories.doomsday");

    /** Opens the Arsenal while an uplink is held in either hand. */
    public static final KeyMapping ARSENAL = new KeyMapping("key.doomsday.arsenal",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_V, "key.categories.doomsday");

    /** Opens the guide. */
    public static final KeyMapping GUIDE = new KeyMapping("key.doomsday.guide",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H, "key.categories.doomsday");

    private DoomKeys() {
    }
}
