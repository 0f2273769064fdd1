package dev.doomsday.client;

import dev.doomsday.client.film.Film3D;
import dev.doomsday.client.film.Overlay;
import dev.doomsday.client.film.ScarMap;
import dev.doomsday.client.fx.Screen2D;
import dev.doomsday.client.render.Bodies;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.core.Weapon;
import dev.doomsday.item.UplinkItem;
import dev.doomsday.network.DoomNetwork;
import dev.doomsday.network.SelectWeaponPacket;

import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * The Arsenal: a grid of weapon cards for the uplink, beside an Earth the player can turn.
 * Choosing a card arms that weapon and closes the screen.
 */
public class ArsenalScreen extends Screen {

    /** Light direction for the globe. */
    private static final Vector3f SUN = new Vector3f(-0.6F, 0.4F, 0.7F).normalize();
    private static final Bodies.Starfield STARS = new Bodies.Starfield(0x5B, 700, 5000, 12000);

    private final InteractionHand hand;
    private final long opened = Util.getMillis();
    private int hovered = -1;

    // The world beside the grid: an Earth you keep. Yaw is free to wind all the way round, pitch is
    // not, and both carry their last velocity after release and coast to a stop — a globe you have
    // given a push, not a slider.
    private float yaw = 0.55F;
    /**
     * π/10, or 18 degrees of tilt; pitch is kept within ±80 degrees.
     */
    private float pitch = 0.31415927F;
    private float yawVel, pitchVel;
    private float zoom = 1F;
    private boolean dragging;
    private long lastFrame = Util.getMillis();
    /**
     * Far in the past, so the idle wind-up runs at full strength from the first frame.
     */
    private long lastTouch = -100_000;

    /**
     * With 14 weapons LEFT is 2, so 3 rows seat 12 and the last two share a banner; with 15, LEFT
     * is 3 and ROWS is 4.
     */
    private static final int COLS = 4;

    /** How many weapons are left over once every full row of four is seated. */
    private static final int LEFT = Weapon.values().length % COLS;
    /** 1 or 2 left weapons become a banner; 3 reflow into the grid as a short last row. */
    private static final boolean BANNER = LEFT == 1 || LEFT == 2;
    /** Grid rows directly seated; a reflowed row of 3 counts as a full one. */
    private static final int ROWS = BANNER ? Weapon.values().length / COLS
            : (Weapon.values().length + COLS - 1) / COLS;
    /** Banner height as a fraction of a grid card. */
    private static final float BANNER_H = 0.52F;

    protected ArsenalScreen(InteractionHand hand) {
        super(Component.translatable("screen.doomsday.arsenal"));
        this.hand = hand;
    }

    public static void open(InteractionHand hand) {
        Minecraft.getInstance().setScreen(new ArsenalScreen(hand));
    }

    /** The game keeps running while the arsenal is open. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private Weapon armed() {
        ItemStack stack = minecraft != null && minecraft.player != null
                ? minecraft.player.getItemInHand(hand) : ItemStack.EMPTY;
        // Without an uplink in hand the first weapon is shown as armed, so one card is always
        // marked.
        return stack.getItem() instanceof UplinkItem ? UplinkItem.selected(stack) : Weapon.SOLAR_LANCE;
    }

    // ---- layout -------------------------------------------------------------------------------------------

    private float gridX() {
        return width * 0.42F;
    }

    private float gridY() {
        return height * 0.16F;
    }

    private float cardW() {
        // Four cards and three 4 px gaps fill 56% of the width: at width 400 each card is (224 -
        // 12) / 4 = 53 px.
        return (width * 0.56F - (COLS - 1) * 4F) / COLS;
    }

    private float cardH() {
        // The column grows taller for each row past three; a banner row takes some height back.
        return (height * (0.58F + 0.06F * Math.max(0, ROWS - 3) - (BANNER ? 0.1F : 0.0F)) - 4 * (ROWS - 1)) / ROWS;
    }

    private float gridH() {
        // Each row counts its trailing 4 px gap, so the details text starts below a gap.
        return ROWS * (cardH() + 4F) + (BANNER ? cardH() * BANNER_H + 4F : 0F);
    }

    /** The card spanning cell {@code i} — a banner stretched across what the row would have held. */
    private float[] card(int i) {
        int first = Weapon.values().length - LEFT;
        if (BANNER && i >= first) {
            float y = gridY() + ROWS * (cardH() + 4F);
            float full = COLS * cardW() + (COLS - 1) * 4F;
            // The banner cards split the full row width: with two, each is (4w + 12 - 4) / 2 = 2w
            // + 4.
            float w = (full - (LEFT - 1) * 4F) / LEFT;
            float x = gridX() + (i - first) * (w + 4F);
            return new float[]{x, y, x + w, y + cardH() * BANNER_H};
        }
        float x = gridX() + (i % COLS) * (cardW() + 4F);
        float y = gridY() + (i / COLS) * (cardH() + 4F);
        return new float[]{x, y, x + cardW(), y + cardH()};
    }

    private int cardAt(double mx, double my) {
        for (int i = 0; i < Weapon.values().length; i++) {
            float[] b = card(i);
            // Edges are inclusive and gaps hit nothing; the first match wins.
            if (mx >= b[0] && mx <= b[2] && my >= b[1] && my <= b[3]) return i;
        }
        return -1;
    }

    // ---- drawing ------------------------------------------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // No backdrop dimming: the Earth turning behind the arsenal stays visible.
        float t = (Util.getMillis() - opened) / 1000F;
        // The globe is drawn before the 2D pass so the grid and text sit over it; hover is
        // recomputed every frame.
        globe(t);
        hovered = cardAt(mouseX, mouseY);
        Weapon armed = armed();

        Screen2D.begin();
        try {
            // A plate behind the grid (not the whole screen) so the text stays legible. Its left edge
            // stops where the globe's half of the screen begins.
            Screen2D.rect(gridX() - 10, 0, width, height, 0f, 0f, 0f, 0.55F);

            Overlay.text(I18n.get("screen.doomsday.arsenal").toUpperCase(Locale.ROOT),
                    gridX(), gridY() - 24, 1.3F, 0xFFFFFF, 1F, true);
            Overlay.text(I18n.get("screen.doomsday.arsenal.hint"),
                    gridX(), gridY() - 11, 0.7F, 0x9A9A9A, 1F, false);
            // Right-aligned so it never fights the hint for the same line.
            Overlay.textRight(I18n.get("screen.doomsday.arsenal.guide"),
                    width - 14, gridY() - 24, 0.65F, 0xFF8A50, 1F);

            for (int i = 0; i < Weapon.values().length; i++)
                drawCard(i, Weapon.byIndex(i), armed, t);

            Weapon focus = hovered >= 0 ? Weapon.byIndex(hovered) : armed;
            details(focus, t);

            // The planet label and the scar count, under the globe.
            Overlay.text(I18n.get("screen.doomsday.arsenal.planet"),
                    14, height - 34, 0.8F, 0xB0B0B0, 1F, false);
            Overlay.text(I18n.get("screen.doomsday.arsenal.scars", ScarMap.count()),
                    14, height - 22, 0.9F, 0xFF8A50, 1F, false);

            // State the affordance, or the Earth reads as decoration.
            Overlay.text(I18n.get("screen.doomsday.arsenal.spin"), 14, height - 46, 0.6F, 0xA8A8A8, 1F, true);
        } finally {
            Screen2D.end();
        }
    }

    /**
     * The Earth beside the grid: turned by dragging, coasting after release, zoomed by scrolling.
     */
    private void globe(float t) {
        long now = Util.getMillis();
        // Clamped to 0.1 s so a stalled frame cannot make one huge coast step.
        float dt = Mth.clamp((now - lastFrame) / 1000F, 0F, 0.1F);
        lastFrame = now;
        if (!dragging) {
            // Let go of a drag and it keeps its momentum, but it never quite forgets its purpose: it
            // drifts to a stop, waits a moment, then winds up again like a planet on a long axis.
            float decay = (float) Math.exp(-dt * 2.2F);
            yawVel *= decay;
            pitchVel *= decay;
            // Zero until 2.5 s after the last touch, then rises to 1 over the next 2.5 s.
            float idle = Mth.clamp((now - lastTouch - 2500L) / 2500F, 0F, 1F);
            // Eases the yaw speed toward 0.012 per second, faster as idle reaches 1.
            yawVel += (0.012F - yawVel) * idle * dt * 1.5F;
            yaw += yawVel * dt;
            pitch = Mth.clamp(pitch + pitchVel * dt, -1.3962634F, 1.3962634F);
        }

        // Camera distance and aim both scale with zoom, so the framing keeps its shape; aiming
        // right of the origin puts the globe left of centre.
        float dist = 360F * zoom;
        Film3D.Cam cam = new Film3D.Cam(
                new Vector3f(0, 40 * zoom, dist),
                new Vector3f(118 * zoom, 18F * zoom, 0),
                new Vector3f(0, 1, 0), 40F);

        Canvas c = Film3D.begin(cam);
        try {
            c.skyDome(Tex.MILKY_WAY, 20_000, new Quaternionf().rotateX(-0.9F).rotateY(0.6F + t * 0.002F), 0xFFFFFF, 0.7F);
            STARS.draw(c, new Vector3f(), t, 0.8F, null);
            Quaternionf tilt = new Quaternionf().rotationX(pitch);
            Bodies.planet(c, Bodies.Planet.EARTH, new Vector3f(), 100F, tilt, yaw, SUN, 1F, 160);
            // Same radius, tilt and yaw as the planet, so the scars stay on its surface.
            ScarMap.draw(c, new Vector3f(), 100F, tilt, yaw, SUN, 1F);
        } finally {
            Film3D.end();
        }
    }

    /** Does this screen-space point reach past the grid into the globe's hemisphere? */
    private boolean overPlanet(double mx) {
        // Matches the left edge of the grid plate; only x is tested.
        return mx < gridX() - 10;
    }

    private void drawCard(int i, Weapon w, Weapon armed, float t) {
        float[] b = card(i);
        boolean hot = i == hovered;
        boolean on = w == armed;

        // Staggered fade-in: card 10 starts at 0.3 s and is fully shown at 0.5 s.
        float appear = Mth.clamp((t - i * 0.03F) / 0.2F, 0F, 1F);
        Screen2D.rect(b[0], b[1], b[2], b[3], 0.04F, 0.05F, 0.07F, 0.85F * appear);
        if (hot || on)
            Screen2D.rect(b[0], b[1], b[2], b[3], Canvas.r(w.color), Canvas.g(w.color), Canvas.b(w.color),
                    (on ? 0.18F : 0.1F) * appear);

        int frame = on ? w.color : hot ? 0xD0D0D0 : 0x404650;
        Overlay.brackets(b[0], b[1], b[2], b[3], 6, on ? 1.5F : 1F, frame, appear);

        float pad = 5F;
        Overlay.text(keyLabel(i), b[0] + pad, b[1] + pad, 0.7F, 0x707070, appear, false);

        // The glyph sits against the card's right edge: centred vertically on wide banners, in the
        // top corner on grid cards.
        float h = b[3] - b[1];
        // Grid cards are exactly cardW wide, so only banner cards pass this test.
        boolean wide = (b[2] - b[0]) > cardW() * 1.5F;
        float iconSize = wide ? h * 0.8F : Math.min(cardH() * 0.42F, cardW() * 0.3F);

        Glyphs.draw(w, b[2] - pad - iconSize * 0.5F - 2F, wide ? b[1] + h * 0.5F : b[1] + pad + iconSize * 0.5F + 1F,
                iconSize * 0.5F, t, w.color, appear);

        float textX = wide ? b[0] + pad + 16F : b[0] + pad;
        String title = w.title().getString();
        float maxW = (wide ? (b[2] - b[0]) - iconSize - 16F : cardW()) - pad * 2F;
        // The title shrinks to fit the width, capped at 0.95; the floor of 1 avoids dividing by
        // zero on an empty string.
        float scale = Math.min(0.95F, maxW / Math.max(1F, Overlay.width(title, 1F)));
        Overlay.text(title, textX, wide ? b[1] + h * 0.5F - 9F : b[3] - pad - 19F,
                scale, 0xFFFFFF, appear, true);

        String code = w.codename().getString();
        float cs = Math.min(0.7F, maxW / Math.max(1F, Overlay.width(code, 1F)));
        Overlay.text(code, textX, wide ? b[1] + h * 0.5F + 2F : b[3] - pad - 8F,
                cs, w.color, appear, false);

        if (on)
            Overlay.text(I18n.get("screen.doomsday.arsenal.armed"), b[0] + pad + 9F, b[1] + pad + 0.5F,
                    0.6F, w.color, appear * (0.6F + 0.4F * Mth.sin(t * 6F)), false);
    }

    private void details(Weapon w, float t) {
        float x = gridX();
        float y = gridY() + gridH() + 6F;
        float wrap = width - x - 14F;

        Overlay.text(w.title().getString(), x, y, 1F, w.color, 1F, true);

        // If the description does not fit at the normal size, it is rewrapped in smaller type; lines
        // that still don't fit are cut off with an ellipsis.
        float room = (height - 12) - (y + 12) - 10F;
        float scale = 0.75F;
        float lineH = 8F;
        // The wrap width is divided by the scale because the font measures text at full size.
        List<FormattedCharSequence> lines = font.split(w.description(), (int) (wrap / scale));
        if (lines.size() * lineH > room) {
            scale = 0.62F;
            lineH = 6.6F;
            lines = font.split(w.description(), (int) (wrap / scale));
        }
        // At least one line is always shown, even when room is smaller than a line.
        int shown = Math.max(1, Math.min(lines.size(), (int) (room / lineH)));
        for (int i = 0; i < shown; i++) {
            StringBuilder sb = new StringBuilder();
            // FormattedCharSequence yields code points with styles; we want plain text here.
            lines.get(i).accept((index, style, cp) -> {
                sb.appendCodePoint(cp);
                return true;
            });
            if (i == shown - 1 && shown < lines.size()) sb.append("\u2026");
            Overlay.text(sb.toString(), x, y + 12 + i * lineH, scale, 0xC8C8C8, 1F, false);
        }

        String stats = I18n.get("screen.doomsday.arsenal.stats",
                Math.round(w.core), Math.round(w.reach), w.cooldownSeconds);
        Overlay.text(stats, x, y + 14 + shown * lineH, 0.7F, 0x8A8A8A, 1F, false);
    }

    // ---- input --------------------------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int i = cardAt(mx, my);
        // A card click is checked first; a card never lies left of the plate, so the two cannot
        // overlap.
        if (i >= 0 && button == 0) {
            choose(i);
            return true;
        }
        // The globe is there to be grabbed: off the grid it answers a press as a drag.
        if (button == 0 && overPlanet(mx)) {
            dragging = true;
            // Grabbing the globe stops any coasting at once.
            yawVel = pitchVel = 0F;
            lastTouch = Util.getMillis();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging && button == 0) {
            // Rotation per pixel shrinks with screen height and with zoom.
            float perPixel = 1F / (height * 1.6F * zoom);
            float dYaw = (float) -dx * perPixel;
            float dPitch = (float) dy * perPixel * Mth.TWO_PI * 0.5F;
            yaw += dYaw;
            pitch = Mth.clamp(pitch + dPitch, -1.3962634F, 1.3962634F);
            // What it inherits is the hand's speed the instant it lets go, half-smoothed so one
            // jittery mouse event cannot fling it across the horizon.
            long now = Util.getMillis();
            // An 8 ms floor keeps two events close together in time from making a huge speed.
            float dt = Math.max(0.008F, (now - lastTouch) / 1000F);
            yawVel = Mth.lerp(0.5F, yawVel, dYaw / dt);
            pitchVel = Mth.lerp(0.5F, pitchVel, dPitch / dt);
            lastTouch = now;
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (dragging && button == 0) {
            dragging = false;
            // Holding still before you let go means "stop here", not "throw".
            if (Util.getMillis() - lastTouch > 80L) yawVel = pitchVel = 0F;
            // Restarts the idle clock, so the wind-up waits 2.5 s from release.
            lastTouch = Util.getMillis();
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double delta) {
        if (overPlanet(mx)) {
            // Each notch multiplies zoom by 0.9 per unit of delta; a smaller zoom moves the camera
            // closer; kept between 0.62 and 1.5.
            zoom = Mth.clamp(zoom * (float) Math.pow(0.9, delta), 0.62F, 1.5F);
            lastTouch = Util.getMillis(); // scrolling is handling it as much as dragging is
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, delta);
    }

    private static String keyLabel(int i) {
        // Slots 0 to 8 show 1 to 9; from slot 12 on, "⇧1" means shift+1, matching keyPressed.
        if (i < 9) return String.valueOf(i + 1);
        return switch (i) {
            case 9 -> "0";
            case 10 -> "-";
            case 11 -> "=";
            default -> "\u21E7" + (i - 11); // shift row
        };
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Bit 1 is GLFW's shift modifier.
        boolean shift = (mods & 1) != 0;
        // Digit row by key code; with shift held, the digits reach the slots past twelve.
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) {
            int i = shift ? 12 + (key - GLFW.GLFW_KEY_1) : key - GLFW.GLFW_KEY_1;
            // A digit beyond the last weapon is still consumed, but nothing is chosen.
            if (i < Weapon.values().length) choose(i);
            return true;
        }
        if (key == GLFW.GLFW_KEY_0 || key == GLFW.GLFW_KEY_MINUS || key == GLFW.GLFW_KEY_EQUAL) {
            // Shift is not checked here, so shift with 0, - or = still picks slot 9, 10 or 11.
            choose(key == GLFW.GLFW_KEY_0 ? 9 : key == GLFW.GLFW_KEY_MINUS ? 10 : 11);
            return true;
        }
        // The key that opens the arsenal also closes it.
        if (DoomKeys.ARSENAL.matches(key, scan)) {
            onClose();
            return true;
        }
        if (DoomKeys.GUIDE.matches(key, scan)) {
            // The guide opens on the hovered weapon, otherwise the armed one.
            GuideScreen.open(hovered >= 0 ? Weapon.byIndex(hovered) : armed());
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    private void choose(int i) {
        Weapon w = Weapon.byIndex(i);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            ItemStack stack = mc.player.getItemInHand(hand);
            // Only an uplink in hand is changed on the client, yet the packet below is sent either
            // way with just the index.
            if (stack.getItem() instanceof UplinkItem) UplinkItem.select(stack, w);
            mc.gui.setOverlayMessage(Component.translatable("message.doomsday.armed",
                    w.title().withStyle(s -> s.withColor(w.color))), false);
        }
        DoomNetwork.toServer(new SelectWeaponPacket(i));
        // A click for the selection, then the beacon chime.
        mc.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.UI_BUTTON_CLICK.value(), 0.7F + i * 0.05F));
        // The click's pitch rises 0.05 per slot: slot 0 plays at 0.7, slot 6 at 1.0.
        mc.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.BEACON_POWER_SELECT, 1.4F, 0.4F));
        onClose();
    }
}
