// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** A shader input that may be set; this base ignores every value (an undeclared uniform). */
public class AbstractUniform {
    public void set(float x) {
    }

    public void set(float x, float y) {
    }

    public void set(float x, float y, float z) {
    }

    public void set(float x, float y, float z, float w) {
    }

    public void set(int x) {
    }

    public void set(int x, int y) {
    }

    public void set(Vector3f v) {
    }

    public void set(Matrix3f m) {
    }

    public void set(Matrix4f m) {
    }
}
