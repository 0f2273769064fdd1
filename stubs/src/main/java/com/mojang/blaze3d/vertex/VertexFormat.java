// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A list of named vertex attributes and the size of one vertex. */
public class VertexFormat {
    private final List<String> names;
    private final List<VertexFormatElement> elements;
    private final int vertexSize;

    VertexFormat(List<String> names, List<VertexFormatElement> elements, int vertexSize) {
        this.names = Collections.unmodifiableList(names);
        this.elements = Collections.unmodifiableList(elements);
        this.vertexSize = vertexSize;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    @Override
    public String toString() {
        return "VertexFormat" + names;
    }

    public static class Builder {
        private final List<String> names = new ArrayList<>();
        private final List<VertexFormatElement> elements = new ArrayList<>();
        /**
         * Only the running byte total is kept, so the built format knows its vertex size; unlike
         * the game's VertexFormat, this stub records no per-element offsets.
         */
        private int offset;

        Builder() {
        }

        public Builder add(String name, VertexFormatElement element) {
            names.add(name);
            elements.add(element);
            offset += element.byteSize();
            return this;
        }

        public Builder padding(int bytes) {
            offset += bytes;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(new ArrayList<>(names), new ArrayList<>(elements), offset);
        }
    }

    /**
     * The game's Mode also records whether primitives are connected and computes index counts;
     * this stub keeps only the GL mode, primitive length and stride.
     */
    public enum Mode {
        LINES(4, 2, 2),
        LINE_STRIP(5, 2, 1),
        DEBUG_LINES(1, 2, 2),
        DEBUG_LINE_STRIP(3, 2, 1),
        TRIANGLES(4, 3, 3),
        TRIANGLE_STRIP(5, 3, 1),
        TRIANGLE_FAN(6, 3, 1),
        QUADS(4, 4, 4);

        public final int asGLMode;
        public final int primitiveLength;
        public final int primitiveStride;

        Mode(int asGLMode, int primitiveLength, int primitiveStride) {
            this.asGLMode = asGLMode;
            this.primitiveLength = primitiveLength;
            this.primitiveStride = primitiveStride;
        }
    }
}
