// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class InventoryScreen extends Screen {
    protected final Player player;

    public InventoryScreen(Player player) {
        super(Component.translatable("container.crafting"));
        this.player = player;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Only the title is drawn; the game also draws slots, items and the player.
        guiGraphics.drawString(font, title.getString(), 97, 8, 0x404040, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
