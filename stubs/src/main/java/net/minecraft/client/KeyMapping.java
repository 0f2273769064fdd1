// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    /** Every mapping made, so the host can find one by name or key. */
    public static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final IKeyConflictContext context;
    private final InputConstants.Key key;
    private final String category;
    private int clickCount;
    private boolean down;
    private boolean releaseAfterTick;

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.context = context;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
        ALL.add(this);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, keyCode, category);
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return down;
    }

    public boolean matches(int keyCode, int scanCode) {
        return key.getType() == InputConstants.Type.KEYSYM ? keyCode == key.getValue() : scanCode == key.getValue();
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    /** The bound key's name: the character for a printable key. */
    public Component getTranslatedKeyMessage() {
        int code = key.getValue();
        if (key.getType() == InputConstants.Type.KEYSYM && code == 32) return Component.literal("Space");
        if (key.getType() == InputConstants.Type.KEYSYM && code > 32 && code < 127) {
            return Component.literal(String.valueOf((char) code).toUpperCase(java.util.Locale.ROOT));
        }
        return Component.translatable("key.keyboard." + code);
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public IKeyConflictContext getKeyConflictContext() {
        return context;
    }

    // ---- host side ----

    /** A tap: queues one click and holds the key down until the end of the next client tick. */
    public void press() {
        clickCount++;
        down = true;
        releaseAfterTick = true;
    }

    /** Holds the key down (one click) until release(). */
    public void hold() {
        clickCount++;
        down = true;
        releaseAfterTick = false;
    }

    public void release() {
        down = false;
        releaseAfterTick = false;
    }

    /** Called by Minecraft.runTick after the tick: taps end. */
    public static void endTick() {
        for (KeyMapping k : ALL) {
            if (k.releaseAfterTick) k.release();
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
