/*
 * Draws a multi-chapter guide as an immediate-mode screen with no widgets. Each render call clears
 * its hit rectangles, click actions, deferred item icons and tooltip, then draws the tab bar, the
 * left list in three chapters, and the current chapter's page, recording clickable areas and icons
 * as it goes. Page helpers thread a running y coordinate, shifted by an eased scroll, and draw
 * only what falls between top() and bottom(). After the 2D pass the depth buffer is cleared and
 * the gathered stacks and any tooltip are drawn. Mouse handlers use the rectangles from the last
 * frame, and static fields keep the chapter and selections between openings.
 */
package dev.doomsday.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.doomsday.Doomsday;
import dev.doomsday.block.DoomBlocks;
import dev.doomsday.block.device.AnchorKind;
import dev.doomsday.block.device.Devices;
import dev.doomsday.client.film.Overlay;
import dev.doomsday.client.fx.Screen2D;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.core.Weapon;
import dev.doomsday.gear.Gear;
import dev.doomsday.gear.GearItems;
import dev.doomsday.gear.Suit;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The guide book: how to use the mod, what each cataclysm leaves behind, the gear
 * salvaged from it, the workshop, and the keys and commands.
 */
public class GuideScreen extends Screen {

    /**
     * Prefix for every guide translation key, so a tab name is looked up as G + "chapter." + the
     * lower-cased constant name.
     */
    private static final String G = "guide.doomsday.";

    /** Accent colour. */
    private static final int ACCENT = 0xFF8A50;
    /**
     * Packed RGB without alpha: TEXT colours body paragraphs and DIM colours intros, source labels
     * and captions.
     */
    private static final int TEXT = 0xD4D4D4;
    private static final int DIM = 0x8C8C8C;

    /**
     * Tabs are drawn in declaration order, and the chapter-cycling keys step through ordinals with
     * wrap-around, so reordering the constants changes both.
     */
    enum Chapter { START, ARSENAL, SCARS, GROUND, SALVAGE, WORKSHOP, COMMANDS }

    /**
     * weapon is the Weapon ordinal picked in ARSENAL and SALVAGE, effect is the Weapon ordinal
     * picked in SCARS, and revealSelection asks the next render to scroll the list to the picked
     * row.
     */
    private Chapter chapter;
    private int weapon;
    private int effect;
    private boolean revealSelection = true;

    /**
     * scroll is the offset actually drawn and is eased toward scrollTarget each frame;
     * scrollTarget is clamped once the page height is known.
     */
    private float scroll;
    private float scrollTarget;
    /**
     * Pixel offset of the left list, kept apart from the page scroll; list rows are 14 pixels
     * tall.
     */
    private float listScroll;
    /**
     * Height the current page took when it was last laid out; the scrollbar length is sized from
     * it.
     */
    private float contentHeight;
    /**
     * Start time in milliseconds; render turns it into seconds since opening, which animates the
     * weapon glyphs.
     */
    private final long opened = Util.getMillis();

    /** Click targets built fresh each frame; no widgets are placed. */
    private final List<float[]> hits = new ArrayList<>();
    /**
     * Parallel to hits: actions.get(i) runs when a click lands in hits.get(i), so every add to one
     * list must be paired with an add to the other.
     */
    private final List<Runnable> actions = new ArrayList<>();
    /** Block icons pending their depth-cleared pass. */
    private final List<Object[]> icons = new ArrayList<>();
    /**
     * Lines for the hovered cell, set during layout; when several cells are hovered the last one
     * drawn wins, and it stays null when nothing is hovered.
     */
    private List<FormattedCharSequence> tooltip;

    /* ------------------------------------------------------------------ */
    /*  Where each cataclysm leaves its scar and what washes up on it.     */
    /* ------------------------------------------------------------------ */

    /** Biome and effect id for each cataclysm's scar. */
    private static final Map<Weapon, String[]> ZONE = new EnumMap<>(Weapon.class);

    /**
     * Fills both tables for one cataclysm: ZONE gets the {biome, effect} ids and GROUND gets the
     * given blocks followed by a supplier for the cataclysm's ore. Even LUNAR_TIDE, which passes
     * no blocks, ends up with a one-entry list. Field initializers and static blocks run in
     * textual order, so the static block calling this must stay below the ZONE and GROUND
     * declarations.
     */
    @SafeVarargs
    private static void zone(Weapon w, String biome, String effect,
                             DeferredHolder<Block, Block>... blocks) {
        ZONE.put(w, new String[] {biome, effect});
        // List.of gives an immutable list, so it is copied before the ore is appended. Both the
        // holders and the lambda are suppliers, so no block is resolved until a row is drawn or a
        // tooltip is built.
        List<Supplier<Block>> all = new ArrayList<>(List.of(blocks));
        all.add(() -> DoomBlocks.ore(w));   // every scar has its veins
        GROUND.put(w, all);
    }

    /** The blocks proper to each scar; the cataclysm's vein is appended to every list. */
    private static final Map<Weapon, List<Supplier<Block>>> GROUND = new EnumMap<>(Weapon.class);
    static {
        // The biome id becomes a "biome.doomsday." key, and the effect id becomes an
        // "effect.doomsday." key and the name of the effect texture returned by icon().
        zone(Weapon.SOLAR_LANCE,           "glassed_waste",      "sunstroke",
                DoomBlocks.SUNFIRE_GLASS, DoomBlocks.FUSED_GLASS, DoomBlocks.MOLTEN_SLAG,
                DoomBlocks.COOLED_SLAG, DoomBlocks.SCORCHED_EARTH, DoomBlocks.CHARRED_LOG);
        zone(Weapon.BETELGEUSE_NOVA,       "nuclear_wasteland",  "irradiated",
                DoomBlocks.TRINITITE, DoomBlocks.NOVA_CRYSTAL, DoomBlocks.FALLOUT_ASH,
                DoomBlocks.MOLTEN_SLAG, DoomBlocks.COOLED_SLAG, DoomBlocks.SCORCHED_EARTH,
                DoomBlocks.CHARRED_LOG);
        zone(Weapon.SAGITTARIUS_MAW,       "void_scar",          "time_dilation",
                DoomBlocks.VOID_SCAR);
        zone(Weapon.MAGNETAR_QUAKE,        "shattered_land",     "magnetic_storm",
                DoomBlocks.FAULT_ROCK);
        zone(Weapon.LUNAR_TIDE,            "moonstruck_land",    "low_gravity");
        zone(Weapon.PLUTO_WINTER,          "frozen_waste",       "deep_freeze",
                DoomBlocks.CRYO_ICE, DoomBlocks.PERMAFROST);
        zone(Weapon.TABBY_SWARM,           "nanite_waste",       "nanite_swarm",
                DoomBlocks.NANITE_GOO, DoomBlocks.INERT_NANITE, DoomBlocks.NANITE_CIRCUIT);
        zone(Weapon.APOPHIS_IMPACT,        "impact_waste",       "impact_winter",
                DoomBlocks.FAULT_ROCK, DoomBlocks.MOLTEN_SLAG, DoomBlocks.COOLED_SLAG,
                DoomBlocks.SCORCHED_EARTH, DoomBlocks.VOLCANIC_ASH);
        zone(Weapon.IO_ERUPTION,           "volcanic_waste",     "sulphur_fumes",
                DoomBlocks.VOLCANIC_ASH, DoomBlocks.ASH_BLOCK, DoomBlocks.MOLTEN_SLAG,
                DoomBlocks.COOLED_SLAG);
        zone(Weapon.SIRIUS_RAILGUN,        "gravity_well",       "crushing_gravity",
                DoomBlocks.COMPRESSED_STONE, DoomBlocks.FAULT_ROCK);
        zone(Weapon.PLEIADES_FALL,         "starfall_waste",     "starlit",
                DoomBlocks.STAR_SHARD, DoomBlocks.COMPRESSED_STONE, DoomBlocks.MOLTEN_SLAG,
                DoomBlocks.COOLED_SLAG);
        zone(Weapon.JOVIAN_STORM,          "storm_scar",         "gale",
                DoomBlocks.FULGURITE, DoomBlocks.SCOURED_STONE);
        zone(Weapon.SATURN_RINGFALL,       "ring_scar",          "ring_hail",
                DoomBlocks.RING_ICE, DoomBlocks.RING_DUST, DoomBlocks.DIRTY_ICE);
        zone(Weapon.HALLEY_COMET,          "comet_basin",        "outgassing",
                DoomBlocks.COMET_DUST, DoomBlocks.DIRTY_ICE);
        zone(Weapon.WR104_BURST,           "sterile_waste",      "sterilized",
                DoomBlocks.BLEACHED_GRASS, DoomBlocks.BLEACHED_LOG, DoomBlocks.BURST_GLASS);
        zone(Weapon.KILONOVA_FORGE,        "transmuted_land",    "heavy_metal",
                DoomBlocks.KILONOVA_SLAG);
        zone(Weapon.ANDROMEDA_COLLISION,   "galactic_scar",      "galactic_tide",
                DoomBlocks.STARMATTER, DoomBlocks.GALACTIC_CORE, DoomBlocks.DUST_LANE,
                DoomBlocks.STARDUST, DoomBlocks.NEBULA_GAS);
        zone(Weapon.MILKOMEDA_MERGER,      "merger_scar",        "tidal_pulse",
                DoomBlocks.STARBURST_CRYSTAL, DoomBlocks.STARMATTER, DoomBlocks.GALACTIC_CORE,
                DoomBlocks.DUST_LANE, DoomBlocks.STARDUST, DoomBlocks.NEBULA_GAS);
    }

    /** Where the book stays between openings. */
    private static Chapter lastChapter = Chapter.START;
    /**
     * Both default to 0, the first cataclysm, until a screen is closed or open(Weapon) sets one.
     */
    private static int lastWeapon;
    private static int lastEffect;

    /**
     * Restores where the book was left from the static fields, which removed() writes on close.
     */
    protected GuideScreen() {
        super(Component.translatable("guide.doomsday.title"));
        this.chapter = lastChapter;
        this.weapon = lastWeapon;
        this.effect = lastEffect;
    }

    /**
     * Each call builds a new screen; state carries over only through the static fields.
     */
    public static void open() {
        Minecraft.getInstance().setScreen(new GuideScreen());
    }

    /**
     * The statics must be written before open(), because the constructor reads them. The SCARS
     * selection is left as it was.
     */
    public static void open(Weapon w) {
        lastChapter = Chapter.ARSENAL;
        lastWeapon = w.ordinal();
        open();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the guide.
        return false;
    }

    @Override
    public void removed() {
        // Saves the position so the next open resumes on the same chapter and rows.
        lastChapter = chapter;
        lastWeapon = weapon;
        lastEffect = effect;
    }

    /**
     * Three percent of the window width with a floor of 8: width 400 gives 12 and width 200 gives
     * 8.
     */
    private float margin() {
        return Math.max(8, width * 0.03f);
    }

    private float top() {
        // The 40 pixels below the margin hold the title, subtitle, rule and tab row, whose hit box
        // ends at margin + 38.
        return margin() + 40;
    }

    private float bottom() {
        // Leaves room below the content for the footer text drawn at height - margin - 6.
        return height - margin() - 12;
    }

    private boolean listed() {
        // Chapters that show the left list; the content column moves right to make room for it.
        return chapter == Chapter.ARSENAL || chapter == Chapter.SCARS || chapter == Chapter.SALVAGE;
    }

    /** The lists whose rows are cataclysms rather than zones; they share the pane. */
    private boolean byWeapon() {
        // SCARS is the other listed chapter, and its rows read and write effect instead.
        return chapter == Chapter.ARSENAL || chapter == Chapter.SALVAGE;
    }

    private float listW() {
        // Thirty percent of the width, capped at 150: width 400 gives 120 and width 600 gives 150.
        return Math.min(150, width * 0.30f);
    }

    private float contentX() {
        // The list sits at margin, the divider at listW + 6, and the content starts 14 past the
        // list's right edge.
        return listed() ? margin() + listW() + 14 : margin();
    }

    private float contentW() {
        // Keeps 6 pixels at the right for the 2-pixel scrollbar drawn at width - margin - 2.
        return width - contentX() - margin() - 6;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // A non-null forceMouse replaces the real cursor for both hover tests and the tooltip
        // position.
        if (forceMouse != null) { mouseX = forceMouse[0]; mouseY = forceMouse[1]; }
        renderBackground(g, mouseX, mouseY, partial);

        // Seconds since opening, passed to the glyph drawing.
        float t = (Util.getMillis() - opened) / 1000f;
        // Moves 35 percent of the remaining gap each frame: from 0 toward 100 it reads 35, then
        // 57.75, then about 72.5.
        scroll = Mth.lerp(0.35f, scroll, scrollTarget);
        // The click targets, icons and tooltip are rebuilt by this frame's layout, and
        // mouseClicked reads whatever the last frame left.
        hits.clear();
        actions.clear();
        icons.clear();
        tooltip = null;
        float m = margin();

        // Runs before list() draws so the chosen row is already in view this frame. The flag is
        // cleared even in unlisted chapters, so it never waits for a later one.
        if (revealSelection && listed()) keepInList();
        revealSelection = false;

        Screen2D.begin();
        try {
            // One dark panel across the whole window.
            Screen2D.rect(0, 0, width, height, 0.020f, 0.025f, 0.035f, 0.86f);

            Overlay.text(I18n.get(G + "title").toUpperCase(Locale.ROOT), m, m,
                    1.3f, 0xFFFFFF, 1f, true);
            Overlay.text(I18n.get(G + "subtitle"), m, m + 13, 0.62f, DIM, 1f, false);
            Screen2D.rect(m, m + 22, width - m, m + 22.6f, 1f, 0.54f, 0.31f, 0.6f);

            tabs(m, m + 27, mouseX, mouseY);

            if (listed()) {
                list(mouseX, mouseY, t);
                Screen2D.rect(m + listW() + 6, top(), m + listW() + 6.6f, bottom(),
                        0.3f, 0.30f, 0.34f, 0.6f);
            }

            // Layout starts above the band by the scroll amount. Helpers advance y whether or not
            // they draw, so y - start is the whole page height.
            float y = top() - scroll;
            float start = y;
            switch (chapter) {
                case START -> y = start(y);
                case ARSENAL -> y = weaponPage(Weapon.byIndex(weapon), y, t, mouseX, mouseY);
                case SCARS -> y = effectPage(effect, y, mouseX, mouseY);
                case GROUND -> y = ground(y, mouseX, mouseY);
                case SALVAGE -> y = salvagePage(Weapon.byIndex(weapon), y, mouseX, mouseY);
                case WORKSHOP -> y = workshop(y, mouseX, mouseY);
                case COMMANDS -> y = commands(y);
            }
            contentHeight = y - start;

            // The largest useful scroll is content height minus viewport height: a page of 500 in
            // a 300 band gives 200. The clamp comes after layout, so an overshoot set by input is
            // corrected from the next frame on.
            float max = Math.max(0, contentHeight - (bottom() - top()));
            scrollTarget = Mth.clamp(scrollTarget, 0, max);

            Overlay.text(I18n.get(G + "close"), m, height - m - 6, 0.58f, 0x6E6E6E, 1f, false);
            if (max > 1) {
                // The arrow stays while the target is more than one pixel short of the end.
                Overlay.textRight(I18n.get(G + "scroll")
                        + (scrollTarget < max - 1 ? "  ▼" : ""), width - m, height - m - 6,
                        0.58f, 0x6E6E6E, 1f);
                // A thin bar on the lane edge, so a long page shows where it is.
                float span = bottom() - top();
                // The bar shows the visible share of the page: a 300 band over 600 of content
                // gives 150, never less than 12. Its position follows the eased scroll, not the
                // target.
                float bar = Math.max(12, span * span / contentHeight);
                float at = top() + (span - bar) * (scroll / max);
                Screen2D.rect(width - m - 2, at, width - m, at + bar, 1, 0.54f, 0.31f, 0.55f);
            }
        } finally {
            // Closing the 2D pass in finally keeps begin and end paired even when a page throws.
            Screen2D.end();
        }

        // Clear depth so the item icons draw over the panel.
        RenderSystem.clear(256, Minecraft.ON_OSX);
        // Each entry is {stack, x, y} with an optional scale fourth: 2 for the salvage arm and
        // 0.68 for list rows. The pose is translated first so the scale grows the icon from its
        // top-left corner.
        for (Object[] icon : icons) {
            float sc = icon.length > 3 ? (float) icon[3] : 1f;
            g.pose().pushPose();
            g.pose().translate((float) icon[1], (float) icon[2], 0);
            g.pose().scale(sc, sc, 1);
            g.renderItem((ItemStack) icon[0], 0, 0);
            g.pose().popPose();
        }
        // Drawn last so it sits above the icons.
        if (tooltip != null) g.renderTooltip(font, tooltip, mouseX, mouseY);
    }

    /* ---------------------------------------------------------------- */
    /*  Chrome: the tab bar and the cataclysm list                       */
    /* ---------------------------------------------------------------- */

    private void tabs(float x, float y, int mx, int my) {
        // Tabs go left to right, each spaced from the next by its text width plus 16. The hover
        // test only picks the text colour.
        for (Chapter c : Chapter.values()) {
            String name = I18n.get(G + "chapter." + c.name().toLowerCase(Locale.ROOT));
            float w = Overlay.width(name, 0.78f);
            boolean on = c == chapter;
            boolean hot = mx >= x - 3 && mx <= x + w + 3 && my >= y - 2 && my <= y + 10;
            if (on) {
                Screen2D.rect(x - 3, y - 2, x + w + 3, y + 10, 1, 0.54f, 0.31f, 0.16f);
                Screen2D.rect(x - 3, y + 10, x + w + 3, y + 11, 1, 0.54f, 0.31f, 0.9f);
            }
            // The current tab is white, a hovered one light grey and the rest darker grey.
            Overlay.text(name, x, y, 0.78f, on ? 0xFFFFFF : hot ? 0xE0E0E0 : 0x9A9A9A, 1f, false);
            Chapter target = c;
            // Copied to a local so each lambda captures its own chapter. The tabs sit above the
            // pane, so they are registered here rather than clipped to it by click().
            hits.add(new float[] {x - 3, y - 2, x + w + 3, y + 11});
            actions.add(() -> goTo(target));
            x += w + 16;
        }
    }

    /**
     * Choosing the current chapter again changes nothing and makes no sound. Both scroll values
     * are zeroed so the new page does not ease in from the old offset.
     */
    private void goTo(Chapter c) {
        if (c == chapter) return;
        chapter = c;
        scrollTarget = 0;
        scroll = 0;
        listScroll = 0;
        revealSelection = true;   // bring the chosen row back into view
        sound();
    }

    /**
     * Lists every Weapon in 14-pixel rows for all three listed chapters, with one row per
     * cataclysm.
     */
    private void list(int mx, int my, float t) {
        float x = margin();
        float y0 = top();
        int n = Weapon.values().length;
        // Rows total minus band height: 18 rows (252) in a 200 band give 52. The clamp here also
        // undoes overshoot from wheel and key input.
        float max = Math.max(0, n * 14f - (bottom() - y0));
        listScroll = Mth.clamp(listScroll, 0, max);

        // The hidden rows announce themselves.
        int above = (int) Math.ceil(listScroll / 14f - 0.01f);
        int below = (int) Math.ceil((max - listScroll) / 14f - 0.01f);
        if (above > 0 || below > 0) {
            String more = (above > 0 ? "▲ " + above : "") + (above > 0 && below > 0 ? "   " : "")
                    + (below > 0 ? "▼ " + below : "");
            Overlay.textRight(more, x + listW(), bottom() + 2, 0.6f, ACCENT, 1f);
        }

        for (int i = 0; i < n; i++) {
            float y = y0 + i * 14f - listScroll;
            // Rows that are only partly inside the band (with 1 pixel of slack) are skipped, not
            // clipped.
            if (y < y0 - 1 || y + 14 > bottom() + 1) continue;
            Weapon w = Weapon.byIndex(i);
            // The highlight follows weapon or effect, whichever this chapter's rows stand for.
            boolean sel = byWeapon() ? i == weapon : i == effect;
            boolean hot = mx >= x && mx <= x + listW() && my >= y && my < y + 14;
            // Fill alpha is 0.20 for the selected row and 0.08 for a hovered one, in the
            // cataclysm's colour.
            if (sel || hot) {
                Screen2D.rect(x, y, x + listW(), y + 14 - 1, Canvas.r(w.color), Canvas.g(w.color), Canvas.b(w.color),
                        sel ? 0.20f : 0.08f);
            }
            if (sel) {
                Screen2D.rect(x, y, x + 1.5f, y + 14 - 1, Canvas.r(w.color), Canvas.g(w.color), Canvas.b(w.color), 0.9f);
            }
            String name;
            if (chapter == Chapter.ARSENAL) {
                // The weapon's own glyph.
                Glyphs.draw(w, x + 9, y + 7 - 0.5f, 5.2f, t, w.color, 1);
                name = w.title().getString();
            } else if (chapter == Chapter.SALVAGE) {
                // SALVAGE rows show the arm item, queued for the depth-cleared icon pass.
                icons.add(new Object[] {new ItemStack(GearItems.arm(w)), x + 3, y + 1.5f, 0.68f});
                name = I18n.get("item.doomsday." + Gear.of(w).arm);
            } else {
                // SCARS rows show the effect's texture and name; the row index is still a Weapon
                // ordinal.
                String id = ZONE.get(w)[1];
                Overlay.image(icon(id), x + 3, y + 2.5f, 9, 9, 1);
                name = I18n.get("effect.doomsday." + id);
            }
            // A name longer than the pane shrinks rather than spills past the edge.
            float scale = Math.min(0.72f, (listW() - 22) / Math.max(1, Overlay.width(name, 1f)));
            // Subtracting half the scaled 9-pixel text height centres the label in the row.
            Overlay.text(name, x + 19, y + 7 - 4.5f * scale, scale, sel ? 0xFFFFFF : 0xBDBDBD, 1f, false);
            // A per-row local for the lambda; click() trims the target to the band.
            int index = i;
            click(x, y, x + listW(), y + 14, () -> select(index));
        }
    }

    /**
     * Writes weapon or effect depending on the chapter and resets the page scroll. Picking the
     * current row again does nothing. It does not move the list; the key handler calls keepInList
     * afterwards.
     */
    private void select(int i) {
        if (byWeapon()) {
            if (i == weapon) return;
            weapon = i;
        } else {
            if (i == effect) return;
            effect = i;
        }
        scrollTarget = 0;
        scroll = 0;
        sound();
    }

    /* ---------------------------------------------------------------- */
    /*  Chapters                                                         */
    /* ---------------------------------------------------------------- */

    private float start(float y) {
        float x = contentX();
        // Each part reads a heading key "start.<part>.h" and a body key "start.<part>". Only the
        // safety heading uses the redder colour.
        String[] parts = {"what", "uplink", "arm", "fire", "after", "safety", "geiger"};
        for (String p : parts) {
            y = heading(I18n.get(G + "start." + p + ".h"), x, y,
                    p.equals("safety") ? 0xFF6A50 : ACCENT);
            y = para(I18n.get(G + "start." + p), x, y, contentW(), 0.72f, TEXT) + 8;
        }
        return y;
    }

    private float weaponPage(Weapon w, float y, float t, int mx, int my) {
        float x = contentX();
        float cw = contentW();
        // The glyph radius is 9 percent of the content width, capped at 26: cw 200 gives 18. The
        // text width always leaves room for the glyph's diameter plus 10.
        float glyph = Math.min(26, cw * 0.09f);
        float textW = cw - glyph * 2 - 10;   // reserved whether or not it is drawn

        if (visible(y, glyph * 2)) {
            // Centred one radius in from the right edge and one radius below the top of the page.
            Glyphs.draw(w, x + cw - glyph, y + glyph, glyph, t, w.color, 1);
        }
        String title = w.title().getString();
        // The title is scaled to fit textW, up to 1.25.
        y = line(title, x, y, Math.min(1.25f, textW / Math.max(1, Overlay.width(title, 1f))), w.color, true);
        y = line(w.codename().getString(), x, y + 1, 0.72f, 0xB0B0B0, false) + 4;

        // Two translation lookups built from the celestial body's id, the name and its ".kind"
        // entry, joined with a dash.
        String body = I18n.get("celestial.doomsday." + w.body.id)
                + " - " + I18n.get("celestial.doomsday." + w.body.id + ".kind");
        y = line(I18n.get(G + "weapon.source").toUpperCase(Locale.ROOT), x, y, 0.55f, DIM, false);
        y = para(body, x, y, textW, 0.7f, 0xE8E8E8);
        y = line(I18n.get(G + "weapon.distance", w.body.distance), x, y, 0.62f, DIM, false) + 3;

        // Core and reach are rounded to whole numbers. The key label comes from the weapon's
        // ordinal through keyLabel.
        String stats = I18n.get("screen.doomsday.arsenal.stats",
                Math.round(w.core), Math.round(w.reach), w.cooldownSeconds)
                + "   ·   " + I18n.get(G + "weapon.key", keyLabel(w.ordinal()));
        y = line(stats, x, y, 0.66f, w.color, false) + 6;

        y = para(w.description().getString(), x, y, cw, 0.72f, TEXT) + 8;

        // The zone line links to SCARS at the same ordinal, because the effect list is indexed by
        // Weapon.
        String[] zone = ZONE.get(w);
        y = heading(I18n.get(G + "weapon.leaves"), x, y, ACCENT);
        String zoneLine = I18n.get(G + "weapon.zone",
                I18n.get("biome.doomsday." + zone[0]), I18n.get("effect.doomsday." + zone[1]));
        if (visible(y, 12)) Overlay.image(icon(zone[1]), x, y - 1, 11, 11, 1);
        float before = y;
        y = para(zoneLine, x + 15, y, cw - 15, 0.7f, 0xE0E0E0);
        int target = w.ordinal();
        click(x, before - 2, x + cw, y, () -> {
            chapter = Chapter.SCARS;
            effect = target;
            scrollTarget = 0;
            scroll = 0;
            revealSelection = true;
            sound();
        });
        // The hover tint is drawn only when the whole linked block is in the band.
        if (mx >= x && mx <= x + cw && my >= before - 2 && my <= y && visible(before, y - before)) {
            Screen2D.rect(x - 2, before - 2, x + cw, y, 1, 1, 1, 0.05f);
        }
        y += 8;

        y = heading(I18n.get(G + "weapon.blocks"), x, y, ACCENT);
        // The lists built by zone() always end with the cataclysm's ore.
        List<Supplier<Block>> blocks = GROUND.get(w);
        if (blocks.isEmpty()) {
            y = para(I18n.get(G + "weapon.no_blocks"), x, y, cw, 0.7f, DIM);
        } else {
            y = blockRow(blocks, x, y, cw, mx, my, w);
        }
        return y + 10;
    }

    private float effectPage(int i, float y, int mx, int my) {
        float x = contentX();
        float cw = contentW();
        // Each cataclysm has one effect, so the effect index picks the Weapon and ZONE gives its
        // ids.
        Weapon w = Weapon.byIndex(i);
        String[] zone = ZONE.get(w);
        String id = zone[1];

        y = para(I18n.get(G + "scars.intro"), x, y, cw, 0.62f, DIM) + 8;

        if (visible(y, 24)) Overlay.image(icon(id), x, y, 22, 22, 1);
        // Drawn 28 to the right to clear the 22-pixel icon, in the cataclysm's colour.
        y = line(I18n.get("effect.doomsday." + id), x + 28, y + 2, 1.15f, w.color, true);
        float linkY = y;
        String where = I18n.get(G + "effect.where", I18n.get("biome.doomsday." + zone[0]), w.title().getString());
        y = para(where, x + 28, y, cw - 28, 0.66f, 0xB8B8B8) + 8;
        int target = w.ordinal();
        // The link covers the "where" text but not the 8-pixel gap added after it, and clicking it
        // opens that cataclysm's ARSENAL page.
        click(x + 28, linkY - 1, x + cw, y - 8, () -> {
            chapter = Chapter.ARSENAL;
            weapon = target;
            scrollTarget = 0;
            scroll = 0;
            revealSelection = true;
            sound();
        });

        // One bullet per numbered line the language file has.
        for (int k = 1; I18n.exists(G + "effect." + id + "." + k); k++) {
            // The bullet is skipped when its line is outside the band, but para still advances y.
            if (visible(y, 9)) Overlay.text("•", x + 2, y, 0.72f, w.color, 1, false);
            y = para(I18n.get(G + "effect." + id + "." + k), x + 10, y, cw - 10, 0.72f, TEXT) + 3;
        }
        y += 5;
        // The ".label" entry holds a key suffix, which is looked up again under G + "effect." for
        // the heading text. A label of "x" reads "guide.doomsday.effect.x".
        String label = I18n.get(G + "effect." + I18n.get(G + "effect." + id + ".label"));
        y = heading(label, x, y, ACCENT);
        y = para(I18n.get(G + "effect." + id + ".tip"), x, y, cw, 0.72f, 0xE8E8E8);
        return y + 10;
    }

    private float ground(float y, int mx, int my) {
        float x = contentX();
        float cw = contentW();
        y = para(I18n.get(G + "ground.intro"), x, y, cw, 0.66f, DIM) + 8;
        for (Weapon w : Weapon.values()) {
            List<Supplier<Block>> blocks = GROUND.get(w);
            // Skips any cataclysm whose list is empty.
            if (blocks.isEmpty()) continue;
            // Label in the cataclysm's colour, its blocks to the right.
            float labelW = Math.min(150, cw * 0.32f);
            String name = w.title().getString();
            float scale = Math.min(0.72f, labelW / Math.max(1, Overlay.width(name, 1f)));
            if (visible(y, 18)) Overlay.text(name, x, y + 5, scale, w.color, 1, false);
            // blockRow returns the y below its last row, so seven blocks in a six-per-row area
            // take two rows.
            y = blockRow(blocks, x + labelW + 8, y, cw - labelW - 8, mx, my, w) + 2;
        }
        return y + 8;
    }

    private float commands(float y) {
        float x = contentX();
        float cw = contentW();
        y = heading(I18n.get(G + "keys.h"), x, y, ACCENT);
        // Numbered lists run from 1 until the first missing key, so a gap in the numbering ends
        // the list there.
        y = para(I18n.get(G + "keys.1"), x, y, cw, 0.72f, TEXT) + 8;

        y = heading(I18n.get(G + "commands.h"), x, y, ACCENT);
        for (int k = 1; I18n.exists(G + "commands." + k); k++) {
            y = para(I18n.get(G + "commands." + k), x, y, cw, 0.7f, TEXT) + 3;
        }
        y += 6;

        y = heading(I18n.get(G + "settings.h"), x, y, ACCENT);
        for (int k = 1; I18n.exists(G + "settings." + k); k++) {
            y = para(I18n.get(G + "settings." + k), x, y, cw, 0.7f, TEXT) + 3;
        }
        return y + 8;
    }

    /** A row (wrapping) of blocks: icon cell, plain-language tooltip on hover. */
    private float blockRow(List<? extends Supplier<Block>> blocks, float x, float y, float w,
                           int mx, int my, Weapon from) {
        // 18-pixel squares on a 20-pixel pitch leave a 2-pixel gap. perRow is at least 1 so a
        // narrow area still lays out: w 130 gives 6 per row, and 7 blocks return y + 40.
        float cell = 20;
        int perRow = Math.max(1, (int) (w / cell));
        for (int i = 0; i < blocks.size(); i++) {
            float bx = x + (i % perRow) * cell;
            float by = y + (i / perRow) * cell;
            // Cells outside the band are skipped but still counted in the returned height.
            if (!visible(by, 18)) continue;
            // The supplier is resolved only for cells that are drawn.
            Block b = blocks.get(i).get();
            boolean hot = mx >= bx && mx < bx + 18 && my >= by && my < by + 18;
            Screen2D.rect(bx, by, bx + 18, by + 18, hot ? 0.25f : 0.12f, hot ? 0.22f : 0.12f,
                    hot ? 0.20f : 0.15f, 0.9f);
            // Offset 1 inside the 18-pixel square; the icon pass draws it at scale 1.
            icons.add(new Object[] {new ItemStack(b.asItem()), bx + 1, by + 1});
            if (hot) tooltip = blockTip(b);
        }
        return y + ((blocks.size() + perRow - 1) / perRow) * cell;
    }

    /** Block name, its guide description, and the cataclysms that leave it. */
    private List<FormattedCharSequence> blockTip(Block b) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // The registry path picks the guide description key, G + "block." + path.
        String id = BuiltInRegistries.BLOCK.getKey(b).getPath();
        out.add(Component.translatable(b.getDescriptionId())
                .withStyle(s -> s.withColor(0xFFFFFF)).getVisualOrderText());
        out.addAll(font.split(Component.translatable(G + "block." + id)
                .withStyle(s -> s.withColor(0xC8C8C8)), 220));

        StringBuilder by = new StringBuilder();
        // Checks every cataclysm's ground list by block identity and adds a cataclysm's name each
        // time the block is found in its list.
        for (Weapon w : Weapon.values()) {
            for (Supplier<Block> r : GROUND.get(w)) {
                if (r.get() == b) by.append(by.isEmpty() ? "" : ", ").append(w.title().getString());
            }
        }
        // The "left by" line is added only when at least one cataclysm matched.
        if (!by.isEmpty()) {
            out.addAll(font.split(Component.translatable(G + "ground.left_by", by.toString())
                    .withStyle(s -> s.withColor(ACCENT)), 220));
        }
        return out;
    }

    /** The salvaged arm of a cataclysm: its ability, passive, recipe, vein and anchors. */
    private float salvagePage(Weapon w, float y, int mx, int my) {
        float x = contentX();
        float cw = contentW();
        // The gear record supplies the arm, relic and scar ids used as translation keys below.
        Gear gear = Gear.of(w);

        y = para(I18n.get(G + "salvage.intro"), x, y, cw, 0.62f, DIM) + 8;

        // The arm itself, with its name and the cataclysm it came from.
        ItemStack arm = new ItemStack(GearItems.arm(w));
        // At scale 2 the 16-pixel item fills 32 of the 34-pixel box, offset 1 on each side.
        if (visible(y, 34)) {
            Screen2D.rect(x, y, x + 34, y + 34, 0.12f, 0.12f, 0.15f, 0.9f);
            icons.add(new Object[] {arm, x + 1, y + 1, 2f});
            if (mx >= x && mx < x + 34 && my >= y && my < y + 34) tooltip = itemTip(arm);
        }
        String name = I18n.get("item.doomsday." + gear.arm);
        // The returned y is ignored; the page steps down a fixed 40 below, clearing the 34-pixel
        // box.
        line(name, x + 42, y + 3, Math.min(1.2f, (cw - 44) / Math.max(1, Overlay.width(name, 1f))),
                w.color, true);
        line(I18n.get("tooltip.doomsday.arm.from", w.title().getString()), x + 42, y + 17,
                0.62f, DIM, false);
        y += 40;

        // The ability and the passive.
        y = heading(I18n.get(G + "salvage.ability.h") + " - " + I18n.get("item.doomsday." + gear.arm + ".ability"),
                x, y, ACCENT);
        y = para(I18n.get("item.doomsday." + gear.arm + ".ability.desc"), x, y, cw, 0.72f, TEXT) + 6;

        y = heading(I18n.get(G + "salvage.passive.h"), x, y, 0x7FD8E8);
        y = para(I18n.get("item.doomsday." + gear.arm + ".passive"), x, y, cw, 0.72f, TEXT) + 4;

        // The scar the arm is attuned to.
        y = para(I18n.get("tooltip.doomsday.arm.attuned", I18n.get("biome.doomsday." + gear.scar.location().getPath())),
                x, y, cw, 0.66f, 0xC8A0FF) + 4;

        // The Milkomeda arm has its own recipe text; every other names its relic
        // and its signature block.
        String recipe = w == Weapon.MILKOMEDA_MERGER
                ? I18n.get(G + "salvage.recipe.milkomeda")
                : I18n.get(G + "salvage.recipe",
                        I18n.get("item.doomsday." + gear.relic), signature(w));
        y = para(recipe, x, y, cw, 0.66f, 0xB8B8B8);
        y = para(I18n.get(G + "salvage.hilt"), x, y, cw, 0.62f, DIM) + 8;

        // The vein it is refined down from.
        y = heading(I18n.get(G + "salvage.vein.h"), x, y, ACCENT);
        // The ore block and the relic it refines to. A 60-wide row fits three cells, so both sit
        // on one row and the text starts at 46, past the two 20-pixel cells.
        List<ItemStack> vein = List.of(new ItemStack(DoomBlocks.ore(w)), new ItemStack(GearItems.relic(w)));
        float after = itemRow(vein, x, y, 60, mx, my);
        float textX = x + 46;
        float ty = line(I18n.get("item.doomsday." + gear.relic), textX, y, 0.8f, w.color, false);
        ty = para(I18n.get("item.doomsday." + gear.relic + ".desc"), textX, ty, cw - 46, 0.66f, TEXT);
        // The next section starts below whichever ends lower, the icons or the text beside them.
        y = Math.max(after, ty) + 3;
        y = para(I18n.get(G + "salvage.vein.where"), x, y, cw, 0.66f, 0xB8B8B8);

        // The anchors whose homes include this arm's scar.
        y = para(I18n.get(G + "salvage.old"), x, y, cw, 0.62f, DIM) + 8;
        // Each anchor whose homes contain this arm's scar gets its own heading and entry; when
        // none match, the section is only the intro line.
        for (AnchorKind k : AnchorKind.values()) {
            if (!k.homes().contains(gear.scar)) continue;
            y = heading(I18n.get(G + "salvage.anchor.h"), x, y, ACCENT);
            y = anchorEntry(k, x, y, cw, mx, my) + 6;
        }
        return y + 6;
    }

    /** The display name of the signature block a relic's recipe asks for. */
    private static String signature(Weapon w) {
        // A switch expression over an enum with no default must cover every constant, so adding a
        // Weapon fails to compile until it gets a case here. LUNAR_TIDE names the vanilla calcite
        // block.
        Block b = switch (w) {
            case SOLAR_LANCE -> DoomBlocks.SUNFIRE_GLASS.get();
            case LUNAR_TIDE -> Blocks.CALCITE;
            case SIRIUS_RAILGUN -> DoomBlocks.COMPRESSED_STONE.get();
            case PLEIADES_FALL -> DoomBlocks.STAR_SHARD.get();
            case JOVIAN_STORM -> DoomBlocks.FULGURITE.get();
            case APOPHIS_IMPACT -> DoomBlocks.COOLED_SLAG.get();
            case IO_ERUPTION -> DoomBlocks.ASH_BLOCK.get();
            case SAGITTARIUS_MAW -> DoomBlocks.VOID_SCAR.get();
            case MAGNETAR_QUAKE -> DoomBlocks.FAULT_ROCK.get();
            case BETELGEUSE_NOVA -> DoomBlocks.NOVA_CRYSTAL.get();
            case PLUTO_WINTER -> DoomBlocks.CRYO_ICE.get();
            case TABBY_SWARM -> DoomBlocks.NANITE_CIRCUIT.get();
            case SATURN_RINGFALL -> DoomBlocks.RING_ICE.get();
            case HALLEY_COMET -> DoomBlocks.DIRTY_ICE.get();
            case WR104_BURST -> DoomBlocks.BURST_GLASS.get();
            case KILONOVA_FORGE -> DoomBlocks.KILONOVA_SLAG.get();
            case ANDROMEDA_COLLISION -> DoomBlocks.GALACTIC_CORE.get();
            case MILKOMEDA_MERGER -> DoomBlocks.STARBURST_CRYSTAL.get();
        };
        return b.getName().getString();
    }

    /** One anchor: its look, its world effect, where it goes, the recipe's base blocks. */
    private float anchorEntry(AnchorKind k, float x, float y, float cw, int mx, int my) {
        // One icon in a 22-wide row, with the name, effect, homes and base blocks stacked to its
        // right at x + 26.
        ItemStack stack = new ItemStack(Devices.anchor(k));
        float after = itemRow(List.of(stack), x, y, 22, mx, my);
        float tx = x + 26;
        float ty = line(Devices.anchor(k).getName().getString(), tx, y, 0.8f, k.colour, false);
        ty = para(I18n.get("tooltip.doomsday.anchor." + k.id), tx, ty, cw - 26, 0.66f, TEXT) + 2;
        // The home biome names are joined with commas in the order homes() returns them.
        StringBuilder homes = new StringBuilder();
        for (ResourceKey<Biome> h : k.homes()) {
            homes.append(homes.isEmpty() ? "" : ", ").append(I18n.get("biome.doomsday." + h.location().getPath()));
        }
        ty = para(I18n.get(G + "workshop.anchor.home", homes.toString()), tx, ty, cw - 26, 0.62f, 0xC8A0FF);
        if (visible(ty, 18)) Overlay.text(I18n.get(G + "workshop.anchor.base"), tx, ty + 5, 0.62f, DIM, 1, false);
        // The base blocks are wrapped in suppliers so blockRow can take them. Passing null as the
        // source cataclysm is fine because blockRow never reads it.
        List<Supplier<Block>> base = new ArrayList<>();
        for (Block b : k.baseBlocks()) base.add(() -> b);
        // Indented 34 past the "base" label; the entry ends at whichever is lower, the icon or
        // this row.
        ty = blockRow(base, tx + 34, ty, cw - 60, mx, my, null);
        return Math.max(after, ty);
    }

    /** Anchors, suits, useful ground blocks and tools. */
    private float workshop(float y, int mx, int my) {
        float x = contentX();
        float cw = contentW();
        y = heading(I18n.get(G + "workshop.intro.h"), x, y, ACCENT);
        y = para(I18n.get(G + "workshop.intro"), x, y, cw, 0.72f, TEXT) + 8;

        y = heading(I18n.get(G + "workshop.anchors.h"), x, y, ACCENT);
        y = para(I18n.get(G + "workshop.anchors"), x, y, cw, 0.68f, TEXT) + 6;
        // Every anchor kind is listed here, unlike the salvage page, which keeps only those homed
        // in one scar.
        for (AnchorKind k : AnchorKind.values()) y = anchorEntry(k, x, y, cw, mx, my) + 6;
        y += 4;

        y = heading(I18n.get(G + "workshop.suits.h"), x, y, ACCENT);
        y = para(I18n.get(G + "workshop.suits"), x, y, cw, 0.68f, TEXT) + 6;
        for (Suit su : Suit.values()) {
            List<ItemStack> pieces = new ArrayList<>();
            // Each suit has four pieces, indices 0 to 3, and the 84-wide row fits all four cells
            // on one line.
            for (int i = 0; i < 4; i++) pieces.add(new ItemStack(GearItems.piece(su, i)));
            float after = itemRow(pieces, x, y, 84, mx, my);
            float tx = x + 88;
            float ty = line(I18n.get(G + "suit." + su.id), tx, y, 0.76f, 0xFFFFFF, false);
            ty = para(I18n.get("tooltip.doomsday.suit." + su.id), tx, ty, cw - 88, 0.64f, TEXT);
            y = Math.max(after, ty) + 5;
        }
        y += 4;

        y = heading(I18n.get(G + "workshop.ground.h"), x, y, ACCENT);
        for (String b : List.of("molten_slag", "nanite_goo", "void_scar", "cryo_ice",
                "sunfire_glass", "volcanic_ash", "charred_log", "bleached_log",
                "kilonova_slag", "nanite_circuit", "nebula_gas")) {
            // Each id is looked up in the block registry under the mod's namespace and also names
            // its "use." guide text.
            Block block = BuiltInRegistries.BLOCK.get(Doomsday.id(b));
            float after = itemRow(List.of(new ItemStack(block)), x, y, 22, mx, my);
            float ty = para(I18n.get(G + "use." + b), x + 26, y + 1, cw - 26, 0.66f, TEXT);
            y = Math.max(after, ty) + 3;
        }
        y += 6;
        y = heading(I18n.get(G + "workshop.tools.h"), x, y, ACCENT);
        // Each entry pairs an item with the key suffix of its description.
        for (Object[] tool : List.of(
                new Object[] {GearItems.RELIC_DOWSER.get(), "relic_dowser"},
                new Object[] {GearItems.CATACLYSM_CORE.get(), "cataclysm_core"},
                new Object[] {GearItems.BOTTLED_NEBULA.get(), "bottled_nebula"},
                new Object[] {GearItems.MACHINE_SCRAP.get(), "machine_scrap"})) {
            ItemStack stack = new ItemStack((Item) tool[0]);
            float after = itemRow(List.of(stack), x, y, 22, mx, my);
            float ty = para(I18n.get(G + "workshop.tool." + tool[1]), x + 26, y + 1, cw - 26, 0.66f, TEXT);
            y = Math.max(after, ty) + 3;
        }
        return y + 8;
    }

    /** Item icons wrapping to width, deferred and tooltipped like the block rows. */
    private float itemRow(List<ItemStack> items, float x, float y, float w, int mx, int my) {
        // Same geometry as blockRow, but it takes ready-made stacks and shows the vanilla item
        // tooltip.
        float cell = 20;
        int perRow = Math.max(1, (int) (w / cell));
        for (int i = 0; i < items.size(); i++) {
            float bx = x + (i % perRow) * cell;
            float by = y + (i / perRow) * cell;
            if (!visible(by, 18)) continue;
            boolean hot = mx >= bx && mx < bx + 18 && my >= by && my < by + 18;
            Screen2D.rect(bx, by, bx + 18, by + 18, hot ? 0.25f : 0.12f, hot ? 0.22f : 0.12f,
                    hot ? 0.20f : 0.15f, 0.9f);
            icons.add(new Object[] {items.get(i), bx + 1, by + 1});
            if (hot) tooltip = itemTip(items.get(i));
        }
        return y + ((items.size() + perRow - 1) / perRow) * cell;
    }

    /** The vanilla item tooltip, wrapped to width. */
    private List<FormattedCharSequence> itemTip(ItemStack stack) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // Each tooltip component is wrapped at 240 pixels, a little wider than block tips.
        for (Component c : Screen.getTooltipFromItem(minecraft, stack)) {
            out.addAll(font.split(c, 240));
        }
        return out;
    }

    private boolean visible(float y, float h) {
        // True only when the element fits entirely in the band, with 1 pixel of slack at each end.
        return y >= top() - 1 && y + h <= bottom() + 1;
    }

    private float heading(String s, float x, float y, int rgb) {
        // Headings are upper-cased and always take 11 pixels, drawn or not.
        if (visible(y, 10)) Overlay.text(s.toUpperCase(Locale.ROOT), x, y, 0.72f, rgb, 1, false);
        return y + 11;
    }

    private float line(String s, float x, float y, float scale, int rgb, boolean shadow) {
        if (visible(y, 9 * scale)) Overlay.text(s, x, y, scale, rgb, 1, shadow);
        // Advances by the scaled glyph height plus 2: scale 0.72 advances about 8.48.
        return y + 9 * scale + 2;
    }

    /** Wrapped text; only the lines that fall in the viewport are emitted. */
    private float para(String s, float x, float y, float w, float scale, int rgb) {
        // The wrap width is divided by scale because font.split measures unscaled text: 200 at
        // 0.72 wraps at 277. Only code points are copied, so any styling in the split lines is
        // dropped.
        float lineH = 9 * scale + 1.6f;
        for (FormattedCharSequence seq : font.split(Component.literal(s), (int) (w / scale))) {
            if (visible(y, lineH)) {
                StringBuilder sb = new StringBuilder();
                seq.accept((index, style, cp) -> {
                    sb.appendCodePoint(cp);
                    return true;
                });
                Overlay.text(sb.toString(), x, y, scale, rgb, 1, false);
            }
            y += lineH;
        }
        return y;
    }

    /**
     * Targets are clipped to the band so scrolled-away parts under the header or footer never take
     * clicks.
     */
    private void click(float x0, float y0, float x1, float y1, Runnable action) {
        // Only the visible part of a part-scrolled element is clickable.
        float a = Math.max(y0, top());
        // The lower limit has 2 pixels of slack past bottom(); a target entirely outside the band
        // is not registered.
        float b = Math.min(y1, bottom() + 2);
        if (b <= a) return;
        hits.add(new float[] {x0, a, x1, b});
        actions.add(action);
    }

    /**
     * The effect id names a texture under the mod's mob_effect folder.
     */
    private static ResourceLocation icon(String effect) {
        return Doomsday.id("textures/mob_effect/" + effect + ".png");
    }

    /**
     * Ordinals 0–8 give "1"–"9", 9 gives "0", 10 gives "-", 11 gives "=", and from 12 on it counts
     * up with Shift, so 12 gives "Shift+1".
     */
    private static String keyLabel(int i) {
        if (i < 9) return String.valueOf(i + 1);
        return switch (i) {
            case 9 -> "0";
            case 10 -> "-";
            case 11 -> "=";
            default -> "Shift+" + (i - 11);
        };
    }

    /**
     * Guards against a null minecraft field, and plays the page-turn sound for tabs and
     * selections.
     */
    private void sound() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance
                    .forUI(SoundEvents.BOOK_PAGE_TURN, 1f, 0.9f));
        }
    }

    /* ---------------------------------------------------------------- */
    /*  Input                                                            */
    /* ---------------------------------------------------------------- */

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only button 0 is handled. Targets are checked newest first, so a later target wins where
        // two overlap; the tabs, registered first, lose.
        if (button == 0) {
            for (int i = hits.size() - 1; i >= 0; i--) {
                float[] r = hits.get(i);
                if (mx >= r[0] && mx <= r[2] && my >= r[1] && my <= r[3]) {
                    actions.get(i).run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double delta) {
        // Over the list pane one notch moves two rows (28 pixels), otherwise the page moves 24.
        // Both are clamped at the next render, and the event is always consumed.
        if (listed() && mx < margin() + listW() + 6) {
            listScroll -= (float) delta * 14f * 2f;
        } else {
            scrollTarget -= (float) delta * 24f;
        }
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The guide key also closes the guide.
        if (DoomKeys.GUIDE.matches(key, scan)) {
            onClose();
            return true;
        }
        int n = Weapon.values().length;
        switch (key) {
            // The first case moves to the next chapter, wrapping after the last. The second adds
            // the chapter count before the modulo so it cannot go negative: from START, (0 + 7 -
            // 1) % 7 gives COMMANDS.
            case 262, 258 -> { goTo(Chapter.values()[(chapter.ordinal() + 1) % Chapter.values().length]); return true; }
            case 263 -> { goTo(Chapter.values()[(chapter.ordinal() + Chapter.values().length - 1) % Chapter.values().length]); return true; }
            // In listed chapters this moves the selection down with wrap-around and scrolls the
            // list to it at once; elsewhere it scrolls the page 24.
            case 264 -> {
                if (listed()) {
                    select(((byWeapon() ? weapon : effect) + 1) % n);
                    keepInList();
                } else scrollTarget += 24;
                return true;
            }
            // Same as above in the other direction; adding n before the modulo wraps the first row
            // to the last.
            case 265 -> {
                if (listed()) {
                    select(((byWeapon() ? weapon : effect) + n - 1) % n);
                    keepInList();
                } else scrollTarget -= 24;
                return true;
            }
            // Pages by the band height minus 20, so 20 pixels of the old view stay visible.
            case 267 -> { scrollTarget += bottom() - top() - 20; return true; }
            case 266 -> { scrollTarget -= bottom() - top() - 20; return true; }
            default -> {
                return super.keyPressed(key, scan, mods);
            }
        }
    }

    /** Moves the list minimally so the selection row is on screen. */
    private void keepInList() {
        // Scrolls only as far as needed: row 20 sits at 280, so in a 200 band with listScroll 0 it
        // becomes 280 + 14 - 200 = 94. A row already in view leaves listScroll unchanged.
        int sel = byWeapon() ? weapon : effect;
        float y = sel * 14f;
        float span = bottom() - top();
        if (y < listScroll) listScroll = y;
        else if (y + 14 > listScroll + span) listScroll = y + 14 - span;
    }

    /** When set, overrides the mouse position passed to {@link #render}. */
    public static int[] forceMouse;
}
