package dev.doomsday.client.film;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.doomsday.client.fx.Screen2D;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Draw;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Screen-space overlay helpers for films: text, images, lines, rings, discs, corner brackets,
 * letterbox bars, vignette and distance formatting. Coordinates are Screen2D pixels.
 */
public final class Overlay {
	private Overlay() {}

	public static Font font() {
		return Minecraft.getInstance().font;
	}

	/** Pixel width of {@code s} at {@code scale}. */
	public static float width(String s, float scale) {
		return font().width(s) * scale;
	}

	/**
	 * Draw text with its top-left at ({@code x}, {@code y}), scaled by {@code scale}, in {@code rgb}
	 * with an {@code alpha} of 0–1. Nothing is drawn for near-zero alpha or an empty string.
	 */
	public static void text(String s, float x, float y, float scale, int rgb, float alpha, boolean shadow) {
		if (alpha <= .02f || s.isEmpty()) return;
		var mc = Minecraft.getInstance();
		GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
		g.pose().pushPose();
		g.pose().translate(x, y, 0);
		g.pose().scale(scale, scale, 1);
		// The font draws any colour whose alpha is below 4 fully opaque, so the floor of 5 keeps
		// faint text faint. Alpha 0.03 gives 7.
		int a = Mth.clamp((int) (alpha * 255), 5, 255);
		g.drawString(font(), s, 0, 0, (a << 24) | (rgb & 0xFFFFFF), shadow);
		g.pose().popPose();
		// Flushed now so the text lands in draw order with the immediate quads, not at the end of
		// the frame. The blend and depth state the overlay relies on is then set again.
		g.flush();
		RenderSystem.enableBlend();
		RenderSystem.disableDepthTest();
	}

	/** Right-aligned {@link #text}; {@code right} is where the string ends. */
	public static void textRight(String s, float right, float y, float scale, int rgb, float alpha) {
		text(s, right - width(s, scale), y, scale, rgb, alpha, false);
	}

	/** Centre-aligned {@link #text}; {@code cx} is the horizontal centre of the string. */
	public static void textCentre(String s, float cx, float y, float scale, int rgb, float alpha) {
		text(s, cx - width(s, scale) / 2f, y, scale, rgb, alpha, false);
	}

	/**
	 * The first {@code chars} characters of {@code s}, followed by a block caret while the whole
	 * string hasn't been revealed yet.
	 */
	public static String typed(String s, float chars) {
		// Fractional counts truncate: typed("ABC", 1.7) gives "A█". Once the count reaches the
		// length, the caret is dropped.
		int n = Mth.clamp((int) chars, 0, s.length());
		return n < s.length() ? s.substring(0, n) + "\u2588" : s;
	}

	/**
	 * A 256×256 texture drawn at ({@code x}, {@code y}) and scaled to {@code w}×{@code h}, faded by
	 * {@code alpha} 0–1.
	 */
	public static void image(ResourceLocation tex, float x, float y, float w, float h, float alpha) {
		if (alpha <= .02f) return;
		var mc = Minecraft.getInstance();
		GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
		RenderSystem.enableBlend();
		RenderSystem.setShaderColor(1, 1, 1, alpha);
		g.pose().pushPose();
		g.pose().translate(x, y, 0);
		// The source is assumed to be 256×256; w 128 scales by 0.5.
		g.pose().scale(w / 256f, h / 256f, 1);
		g.blit(tex, 0, 0, 0f, 0f, 256, 256, 256, 256);
		g.pose().popPose();
		g.flush();
		// The tint is reset so the fade doesn't leak into later drawing.
		RenderSystem.setShaderColor(1, 1, 1, 1);
		RenderSystem.disableDepthTest();
	}

	/**
	 * A thick line drawn as a quad of width {@code w}. {@code a} is a 0–1 alpha.
	 */
	public static void line(float x0, float y0, float x1, float y1, float w, int rgb, float a) {
		if (a <= .01f) return;
		float dx = x1 - x0, dy = y1 - y0, len = Mth.sqrt(dx * dx + dy * dy);
		// A zero-length line has no direction, and the division below would blow up.
		if (len < .01f) return;
		// Half-width offset perpendicular to the line. dx 10, dy 0, w 4 gives (0, 2).
		float nx = -dy / len * w * .5f, ny = dx / len * w * .5f;
		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		var bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
		float r = Canvas.r(rgb), g = Canvas.g(rgb), b = Canvas.b(rgb);
		bb.addVertex(x0 - nx, y0 - ny, 0).setColor(r, g, b, a);
		bb.addVertex(x1 - nx, y1 - ny, 0).setColor(r, g, b, a);
		bb.addVertex(x1 + nx, y1 + ny, 0).setColor(r, g, b, a);
		bb.addVertex(x0 + nx, y0 + ny, 0).setColor(r, g, b, a);
		Draw.flush(bb);
	}

	/**
	 * A segmented ring — {@code segs} segments, each drawn over a {@code duty} 0–1 fraction of its
	 * arc. {@code phase} rotates the ring; radius {@code r} and thickness {@code w} in pixels.
	 */
	public static void circle(float cx, float cy, float r, float w, int segs, float phase, float duty,
			int rgb, float a) {
		for (int i = 0; i < segs; i++) {
			// With 4 segments and duty 0.5, each piece spans 45° and is followed by a 45° gap.
			float a0 = phase + Mth.TWO_PI * i / segs, a1 = a0 + Mth.TWO_PI / segs * duty;
			line(cx + Mth.cos(a0) * r, cy + Mth.sin(a0) * r, cx + Mth.cos(a1) * r, cy + Mth.sin(a1) * r, w, rgb, a);
		}
	}

	/**
	 * A solid filled disc.
	 */
	public static void disc(float cx, float cy, float r, int rgb, float a) {
		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		var bb = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_FAN,
				DefaultVertexFormat.POSITION_COLOR);
		bb.addVertex(cx, cy, 0).setColor(Canvas.r(rgb), Canvas.g(rgb), Canvas.b(rgb), a);
		int seg = 48; // negative angles: with Y pointing down this winds the fan counterclockwise on screen
		// i runs to seg inclusive, so the last rim vertex repeats the first and closes the fan.
		for (int i = 0; i <= seg; i++) {
			float an = -Mth.TWO_PI * i / seg;
			bb.addVertex(cx + Mth.cos(an) * r, cy + Mth.sin(an) * r, 0)
					.setColor(Canvas.r(rgb), Canvas.g(rgb), Canvas.b(rgb), a);
		}
		Draw.flush(bb);
	}

	/**
	 * Corner brackets of arm {@code len} and thickness {@code w} around a rect.
	 */
	public static void brackets(float x0, float y0, float x1, float y1, float len, float w, int rgb, float a) {
		line(x0, y0, x0 + len, y0, w, rgb, a);
		line(x0, y0, x0, y0 + len, w, rgb, a);
		line(x1, y0, x1 - len, y0, w, rgb, a);
		line(x1, y0, x1, y0 + len, w, rgb, a);
		line(x0, y1, x0 + len, y1, w, rgb, a);
		line(x0, y1, x0, y1 - len, w, rgb, a);
		line(x1, y1, x1 - len, y1, w, rgb, a);
		line(x1, y1, x1, y1 - len, w, rgb, a);
	}

	/**
	 * Cinematic letterbox bars at a fraction {@code k} 0–1 of their full height. Ease-out so they
	 * move fast at first and settle.
	 */
	public static void letterbox(float k) {
		// e = 1 − (1 − k)². k 0.5 gives 0.75; full height is 9% of the screen, 54 px at 600.
		float e = 1 - (1 - Mth.clamp(k, 0, 1)) * (1 - Mth.clamp(k, 0, 1));
		float h = Screen2D.height() * .09f * e;
		Screen2D.rect(0, 0, Screen2D.width(), h, 0, 0, 0, 1);
		Screen2D.rect(0, Screen2D.height() - h, Screen2D.width(), Screen2D.height(), 0, 0, 0, 1);
	}

	/**
	 * Edge vignette, drawn through {@link Screen2D}.
	 */
	public static void vignette(float a) {
		Screen2D.vignette(a);
	}

	/**
	 * A distance in kilometres as localized text: millions of light years, light years (from 0.5),
	 * billions of km, millions of km or km.
	 */
	public static String formatDistance(double km) {
		double ly = km / 9_460_700_000_000.0; // km per light year
		if (ly >= 1e6) return I18n.get("film.doomsday.unit.mly", String.format(Locale.ROOT, "%.2f", ly / 1e6));
		// Whole numbers from 100 ly up. Locale.ROOT keeps '.' decimals and ',' grouping whatever
		// the game language.
		if (ly >= .5) return I18n.get("film.doomsday.unit.ly", String.format(Locale.ROOT, ly >= 100 ? "%,.0f" : "%,.1f", ly));
		// Reached only below half a light year, about 4.73e12 km; 2.5e9 km reads "2.50".
		if (km >= 1e9) return I18n.get("film.doomsday.unit.bkm", String.format(Locale.ROOT, "%.2f", km / 1e9));
		if (km >= 1e6) return I18n.get("film.doomsday.unit.mkm", String.format(Locale.ROOT, "%.1f", km / 1e6));
		return I18n.get("film.doomsday.unit.km", String.format(Locale.ROOT, "%,.0f", km));
	}
}
