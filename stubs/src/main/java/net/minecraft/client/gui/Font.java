// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Every character is one unit wide; a line is 9 high. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        // Section-sign formatting codes count as characters here, while Minecraft's Font gives
        // them no width.
        return text == null ? 0 : text.codePointCount(0, text.length());
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(FormattedCharSequence.plain(text));
    }

    /** Word-wrapped lines no wider than maxWidth (a word longer than a line is cut). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // Every line gets the outer component's one style, so the styles of sibling parts are
        // lost; Minecraft's Font keeps each part's own style through the split.
        Style style = text.getStyle() == null ? Style.EMPTY : text.getStyle();
        for (String line : wrap(text.getString(), Math.max(1, maxWidth))) out.add(FormattedCharSequence.forward(line, style));
        return out;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.min(text.codePointCount(0, text.length()), Math.max(0, maxWidth));
        return text.substring(0, text.offsetByCodePoints(0, n));
    }

    static List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            int lineWidth = 0;
            for (String word : para.split(" ", -1)) {
                int w = word.codePointCount(0, word.length());
                int need = lineWidth == 0 ? w : lineWidth + 1 + w;
                if (lineWidth > 0 && need > maxWidth) {
                    lines.add(line.toString());
                    line.setLength(0);
                    lineWidth = 0;
                }
                // A word wider than a line is cut into line-sized pieces.
                while (w > maxWidth) {
                    int cut = word.offsetByCodePoints(0, maxWidth);
                    if (lineWidth > 0) {
                        lines.add(line.toString());
                        line.setLength(0);
                        lineWidth = 0;
                    }
                    lines.add(word.substring(0, cut));
                    word = word.substring(cut);
                    w = word.codePointCount(0, word.length());
                }
                if (lineWidth > 0) {
                    line.append(' ');
                    lineWidth++;
                }
                line.append(word);
                lineWidth += w;
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
