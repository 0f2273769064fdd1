// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** A uniform a shader declares: a name, a type, and the values last set (kept, never sent to GL). */
public class Uniform extends AbstractUniform implements AutoCloseable {
    public static final int UT_INT1 = 0;
    public static final int UT_FLOAT1 = 4;
    public static final int UT_MAT3 = 9;
    public static final int UT_MAT4 = 10;

    private final String name;
    private final int type;
    private final int count;
    private final float[] floats;
    private final int[] ints;

    public Uniform(String name, int type, int count) {
        this.name = name;
        this.type = type;
        this.count = count;
        boolean isInt = type <= 3;
        this.ints = isInt ? new int[count] : null;
        this.floats = isInt ? null : new float[count];
    }

    /** The uniform type for the shader json's "type" name and count, as the game reads it. */
    public static int getTypeFromString(String type) {
        // There is no case for "matrix2x2", which the game maps to a type, so it gives -1 here.
        return switch (type) {
            case "int" -> UT_INT1;
            case "float" -> UT_FLOAT1;
            case "matrix3x3" -> UT_MAT3;
            case "matrix4x4" -> UT_MAT4;
            default -> -1;
        };
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    /**
     * Returns a copy, so writes do not reach the uniform; the game hands back its live buffer, and
     * null for an int uniform.
     */
    public FloatBuffer getFloatBuffer() {
        return floats == null ? FloatBuffer.allocate(0) : FloatBuffer.wrap(floats.clone());
    }

    public IntBuffer getIntBuffer() {
        return ints == null ? IntBuffer.allocate(0) : IntBuffer.wrap(ints.clone());
    }

    private void put(float... v) {
        if (floats != null) {
            for (int i = 0; i < v.length && i < floats.length; i++) floats[i] = v[i];
        } else {
            for (int i = 0; i < v.length && i < ints.length; i++) ints[i] = (int) v[i];
        }
    }

    @Override
    public void set(float x) {
        put(x);
    }

    @Override
    public void set(float x, float y) {
        put(x, y);
    }

    @Override
    public void set(float x, float y, float z) {
        put(x, y, z);
    }

    @Override
    public void set(float x, float y, float z, float w) {
        put(x, y, z, w);
    }

    @Override
    public void set(int x) {
        if (ints != null) ints[0] = x;
        else put(x);
    }

    @Override
    public void set(int x, int y) {
        if (ints != null && ints.length >= 2) {
            ints[0] = x;
            ints[1] = y;
        } else {
            put(x, y);
        }
    }

    @Override
    public void set(Vector3f v) {
        put(v.x, v.y, v.z);
    }

    @Override
    public void set(Matrix3f m) {
        float[] a = new float[9];
        m.get(a);
        put(a);
    }

    @Override
    public void set(Matrix4f m) {
        float[] a = new float[16];
        m.get(a);
        put(a);
    }

    @Override
    public void close() {
    }
}
