// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Draws nothing; keeps every string drawn (in every instance) until the host clears the list. */
public class GuiGraphics {
    private static final List<String> DRAWN = Collections.synchronizedList(new ArrayList<>());
    private static final List<Drawn> DRAWN_AT = Collections.synchronizedList(new ArrayList<>());

    /** Host side: a string drawn and its box on the GUI (the pose applied), so the host can point at it. */
    public record Drawn(String text, float x0, float y0, float x1, float y1) {
    }

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    // ---- host side ----

    /** The strings drawn since the last clear, in draw order. */
    public static List<String> drawn() {
        synchronized (DRAWN) {
            return new ArrayList<>(DRAWN);
        }
    }

    /** The strings drawn since the last clear with their boxes, in draw order. */
    public static List<Drawn> drawnAt() {
        synchronized (DRAWN_AT) {
            return new ArrayList<>(DRAWN_AT);
        }
    }

    public static void clearDrawn() {
        DRAWN.clear();
        DRAWN_AT.clear();
    }

    private static void record(String s) {
        if (s != null && !s.isEmpty()) DRAWN.add(s);
    }

    // ---- the mod's calls ----

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        // Keeps the text in a static list, which the game's class does not do; the game draws it
        // instead.
        record(text);
        if (text != null && !text.isEmpty()) {
            org.joml.Vector3f a = pose.last().pose().transformPosition(x, y, 0, new org.joml.Vector3f());
            org.joml.Vector3f b = pose.last().pose().transformPosition(x + font.width(text), y + font.lineHeight, 0, new org.joml.Vector3f());
            DRAWN_AT.add(new Drawn(text, Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y)));
        }
        return x + font.width(text);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, FormattedCharSequence.plain(text), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    /**
     * Only records the lines, unlike the game, which draws the tooltip box beside the cursor.
     */
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        for (FormattedCharSequence line : lines) record(FormattedCharSequence.plain(line));
    }

    /**
     * Draws nothing here, unlike the game, which fills the rectangle with the colour.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    /**
     * Draws nothing, unlike the game, which draws the texture region.
     */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    /**
     * Does nothing, unlike the game, which submits the batched draws.
     */
    public void flush() {
    }
}
