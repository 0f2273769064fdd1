// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

/** Orders quads back to front by a distance of their centres. */
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0f, 0f, 0f);
    VertexSorting ORTHOGRAPHIC_Z = byDistance(v -> -v.z());

    static VertexSorting byDistance(float x, float y, float z) {
        Vector3f origin = new Vector3f(x, y, z);
        return byDistance(v -> origin.distanceSquared(v));
    }

    static VertexSorting byDistance(DistanceFunction f) {
        return centres -> {
            Integer[] order = new Integer[centres.length];
            float[] d = new float[centres.length];
            for (int i = 0; i < centres.length; i++) {
                order[i] = i;
                d[i] = f.apply(centres[i]);
            }
            java.util.Arrays.sort(order, (a, b) -> Float.compare(d[b], d[a]));
            int[] out = new int[order.length];
            for (int i = 0; i < out.length; i++) out[i] = order[i];
            return out;
        };
    }

    int[] sort(Vector3f[] centres);

    interface DistanceFunction {
        float apply(Vector3f centre);
    }
}
