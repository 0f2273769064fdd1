// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.nbt;

import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public byte[] getAsArray() { return data; }
    public int size() { return data.length; }

    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public Tag copy() { return new ByteArrayTag(Arrays.copyOf(data, data.length)); }
    /**
     * Gives Arrays.toString text such as [1, 2], not the game's SNBT form [B;1B,2B].
     */
    @Override public String getAsString() { return Arrays.toString(data); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    @Override public String toString() { return getAsString(); }
}
