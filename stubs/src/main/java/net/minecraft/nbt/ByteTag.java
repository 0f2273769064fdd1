// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    public static ByteTag valueOf(byte data) { return new ByteTag(data); }
    public static ByteTag valueOf(boolean b) { return new ByteTag((byte) (b ? 1 : 0)); }

    @Override public byte getId() { return Tag.TAG_BYTE; }
    @Override public Number getAsNumber() { return data; }
}
