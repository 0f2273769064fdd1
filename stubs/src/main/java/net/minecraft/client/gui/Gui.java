// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.gui;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

public class Gui {
    @Nullable
    public Component overlayMessage;

    /** What the player sees: the action-bar line, printed. */
    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessage = message;
        System.out.println("[actionbar] " + message.getString());
    }
}
