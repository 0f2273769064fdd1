// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends com.mojang.brigadier.Message {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, args).fallback(fallback);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static Component nullToEmpty(String text) {
        return text == null ? empty() : literal(text);
    }

    Style getStyle();

    /** This part's own text (not the siblings). */
    String ownText();

    List<Component> getSiblings();

    /** The whole text: this part, then the siblings, with translation keys resolved. */
    default String getString() {
        StringBuilder sb = new StringBuilder(ownText());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    MutableComponent copy();

    MutableComponent plainCopy();

    FormattedCharSequence getVisualOrderText();
}
