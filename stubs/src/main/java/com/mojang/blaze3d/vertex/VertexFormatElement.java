// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.blaze3d.vertex;

/** One vertex attribute: its usage, component count and size in bytes. */
public record VertexFormatElement(int id, Type type, Usage usage, int count) {
    /**
     * Unlike the game's record, these elements carry no index field and are neither registered nor
     * checked by id.
     */
    public static final VertexFormatElement POSITION = new VertexFormatElement(0, Type.FLOAT, Usage.POSITION, 3);
    public static final VertexFormatElement COLOR = new VertexFormatElement(1, Type.UBYTE, Usage.COLOR, 4);
    public static final VertexFormatElement UV0 = new VertexFormatElement(2, Type.FLOAT, Usage.UV, 2);
    public static final VertexFormatElement UV1 = new VertexFormatElement(3, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement UV2 = new VertexFormatElement(4, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement NORMAL = new VertexFormatElement(5, Type.BYTE, Usage.NORMAL, 3);

    public int byteSize() {
        return type.size * count;
    }

    public enum Type {
        FLOAT(4), UBYTE(1), BYTE(1), USHORT(2), SHORT(2), UINT(4), INT(4);

        final int size;

        Type(int size) {
            this.size = size;
        }
    }

    public enum Usage {
        POSITION, NORMAL, COLOR, UV, GENERIC
    }
}
