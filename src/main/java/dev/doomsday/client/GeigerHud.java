package dev.doomsday.client;

import dev.doomsday.effect.Radiation;
import dev.doomsday.item.GeigerCounterItem;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * HUD readout and clicking of a held Geiger counter. The dose is sampled client-side at the
 * player's position and shown on a logarithmic dial.
 */
public final class GeigerHud {
    private static final RandomSource RANDOM = RandomSource.create();
    /** Dose at which harm begins; marked on the dial. */
    private static final float HARM = 0.6F;
    /**
     * render() draws only while this is true. It is cleared when there is no player or no counter
     * is held.
     */
    private static boolean active;
    private static float dose;
    private static float needle;
    private static int flash;

    private GeigerHud() {
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            active = false;
            return;
        }
        boolean held = mc.player.getMainHandItem().getItem() instanceof GeigerCounterItem
                || mc.player.getOffhandItem().getItem() instanceof GeigerCounterItem;
        if (!held) {
            active = false;
            // The needle is not reset, so it eases from its last value when the counter is held
            // again.
            dose = 0F;
            return;
        }
        active = true;
        // Sample the dose every fourth tick.
        if (mc.player.tickCount % 4 == 0) {
            dose = Radiation.doseAt(mc.level, mc.player.blockPosition());
        }
        // Damp the needle so it moves smoothly towards the sampled dose.
        needle = Mth.lerp(0.25F, needle, dose);
        if (flash > 0) flash--;
        // Random clicks at a rate that climbs steeply with the needle, at most three per tick.
        float rate = 0.4F + needle * 9F + needle * needle * 6F;
        int clicks = 0;
        float chance = Math.min(0.95F, rate / 20F);
        while (RANDOM.nextFloat() < chance && clicks < 3) {
            clicks++;
            // Each extra click in the same tick is half as likely as the one before.
            chance *= 0.5F;
        }
        for (int i = 0; i < clicks; i++) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_HAT.value(),
                    1.8F + RANDOM.nextFloat() * 0.4F, 0.25F + Math.min(0.35F, needle * 0.15F)));
            // The label lights white for two ticks after a click.
            flash = 2;
        }
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        int width = g.guiWidth();
        int height = g.guiHeight();
        if (!active || mc.options.hideGui) return;
        int w = 92;
        int h = 22;
        int x = width / 2 + 98;
        int y = height - h - 2;
        g.fill(x, y, x + w, y + h, 0xB0101418);
        g.fill(x, y, x + w, y + 1, 0xFF3A4048);
        // The red band starts at 0.6, which equals HARM.
        int colour = needle < 0.15F ? 0x6AFF6A : needle < 0.6F ? 0xFFC040 : 0xFF4A3A;
        // Logarithmic dial; the red mark shows where harm begins.
        float fraction = Mth.clamp((float) (Math.log10(1F + needle * 10F) / Math.log10(51F)), 0F, 1F);
        int bx = x + 4;
        int bw = w - 8;
        g.fill(bx, y + 14, bx + bw, y + 18, 0xFF22282E);
        // The bar is at least 1 pixel wide, so it still shows at zero dose.
        g.fill(bx, y + 14, bx + Math.max(1, (int) (bw * fraction)), y + 18, 0xFF000000 | colour);
        int harm = bx + (int) (bw * Math.log10(1F + HARM * 10F) / Math.log10(51F));
        g.fill(harm, y + 12, harm + 1, y + 20, 0xFFFF4A3A);
        String label = I18n.get("hud.doomsday.geiger");
        g.drawString(mc.font, label, x + 4, y + 3, flash > 0 ? 0xFFFFFFFF : 0xFFB0B0B0, false);
        // The readout shows the needle times 10, so a needle of 0.6 reads "6.00".
        String value = String.format(Locale.ROOT, "%.2f", needle * 10F) + " " + I18n.get("hud.doomsday.unit");
        g.drawString(mc.font, value, x + w - 4 - mc.font.width(value), y + 3, 0xFF000000 | colour, false);
    }
}
