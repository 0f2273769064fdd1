/*
 * Looks up ring opacity and luma at a normalized position. Both public methods clamp u to 0..1,
 * scale it across a table of samples and blend the two nearest entries linearly. The tables are
 * read only through sample. INNER and OUTER are exposed as constants, but this class takes u
 * directly and never converts a radius into it.
 */
package dev.doomsday.core;

import net.minecraft.util.Mth;

/**
 * Radial ring opacity and luma profiles, linearly interpolated over a normalized position. The
 * profile spans the radii {@link #INNER}..{@link #OUTER}.
 */
public final class RingProfile {
    private RingProfile() {}

    /**
     * These are the radii the profile spans according to the class comment. Nothing here uses
     * them, so any radius-to-u mapping must agree with these bounds for the tables to line up.
     */
    public static final float INNER = 1.185f;
    public static final float OUTER = 2.324f;

    /**
     * This table holds 256 samples (32 rows of 8), evenly spaced in u, so entry k sits at u = k /
     * 255. Index 0 is the inner end and the last entry is the outer end. Adding or removing
     * entries changes the spacing automatically, because sample scales by the table's own length.
     */
    private static final float[] OPACITY = {
        0.000f, 0.000f, 0.000f, 0.000f, 0.000f, 0.000f, 0.000f, 0.000f,
        0.000f, 0.000f, 0.000f, 0.000f, 0.000f, 0.005f, 0.043f, 0.051f,
        0.051f, 0.051f, 0.090f, 0.178f, 0.175f, 0.165f, 0.143f, 0.236f,
        0.313f, 0.197f, 0.179f, 0.301f, 0.267f, 0.195f, 0.209f, 0.333f,
        0.307f, 0.324f, 0.341f, 0.351f, 0.323f, 0.390f, 0.390f, 0.382f,
        0.425f, 0.395f, 0.340f, 0.401f, 0.435f, 0.432f, 0.389f, 0.425f,
        0.415f, 0.431f, 0.391f, 0.392f, 0.431f, 0.432f, 0.437f, 0.548f,
        0.420f, 0.393f, 0.422f, 0.416f, 0.474f, 0.531f, 0.356f, 0.382f,
        0.354f, 0.376f, 0.389f, 0.448f, 0.542f, 0.376f, 0.451f, 0.412f,
        0.409f, 0.575f, 0.532f, 0.648f, 0.491f, 0.567f, 0.616f, 0.652f,
        0.693f, 0.813f, 0.833f, 0.810f, 0.810f, 0.793f, 0.797f, 0.811f,
        0.820f, 0.813f, 0.797f, 0.809f, 0.812f, 0.824f, 0.818f, 0.807f,
        0.807f, 0.856f, 0.821f, 0.826f, 0.830f, 0.834f, 0.830f, 0.846f,
        0.855f, 0.881f, 0.923f, 0.933f, 0.930f, 0.927f, 0.931f, 0.932f,
        0.952f, 0.932f, 0.954f, 0.905f, 0.941f, 0.942f, 0.958f, 0.937f,
        0.926f, 0.932f, 0.913f, 0.910f, 0.927f, 0.935f, 0.929f, 0.940f,
        0.949f, 0.926f, 0.949f, 0.940f, 0.921f, 0.948f, 0.950f, 0.959f,
        0.954f, 0.954f, 0.924f, 0.927f, 0.941f, 0.954f, 0.961f, 0.952f,
        0.937f, 0.932f, 0.914f, 0.899f, 0.899f, 0.921f, 0.909f, 0.917f,
        0.881f, 0.944f, 0.912f, 0.927f, 0.919f, 0.921f, 0.897f, 0.930f,
        0.904f, 0.912f, 0.903f, 0.910f, 0.904f, 0.953f, 0.934f, 0.959f,
        0.938f, 0.918f, 0.850f, 0.721f, 0.175f, 0.441f, 0.423f, 0.386f,
        0.382f, 0.358f, 0.371f, 0.269f, 0.173f, 0.449f, 0.466f, 0.731f,
        0.532f, 0.586f, 0.638f, 0.677f, 0.762f, 0.826f, 0.844f, 0.825f,
        0.802f, 0.828f, 0.825f, 0.781f, 0.782f, 0.740f, 0.710f, 0.707f,
        0.717f, 0.696f, 0.716f, 0.706f, 0.689f, 0.686f, 0.688f, 0.694f,
        0.688f, 0.692f, 0.692f, 0.696f, 0.695f, 0.691f, 0.691f, 0.684f,
        0.695f, 0.689f, 0.690f, 0.723f, 0.691f, 0.692f, 0.694f, 0.701f,
        0.710f, 0.731f, 0.691f, 0.689f, 0.625f, 0.205f, 0.750f, 0.791f,
        0.795f, 0.787f, 0.793f, 0.799f, 0.812f, 0.809f, 0.816f, 0.808f,
        0.765f, 0.075f, 0.052f, 0.020f, 0.000f, 0.009f, 0.027f, 0.027f,
        0.027f, 0.027f, 0.027f, 0.027f, 0.044f, 0.120f, 0.073f, 0.015f
    };

    /**
     * This table uses the same 256-sample layout as OPACITY. sample reads each table by its own
     * length, so a size mismatch would not fail. It would only shift which luma pairs with which
     * opacity at a given u.
     */
    private static final float[] LUMA = {
        0.000f, 0.000f, 0.000f, 0.000f, 0.000f, 0.000f, 0.000f, 0.000f,
        0.000f, 0.000f, 0.000f, 0.000f, 0.000f, 1.000f, 1.000f, 1.000f,
        1.000f, 1.000f, 0.748f, 0.662f, 0.689f, 0.645f, 0.603f, 0.641f,
        0.582f, 0.691f, 0.704f, 0.605f, 0.670f, 0.701f, 0.719f, 0.581f,
        0.589f, 0.539f, 0.581f, 0.572f, 0.591f, 0.506f, 0.498f, 0.509f,
        0.459f, 0.527f, 0.589f, 0.491f, 0.463f, 0.479f, 0.529f, 0.509f,
        0.509f, 0.508f, 0.525f, 0.512f, 0.505f, 0.504f, 0.488f, 0.424f,
        0.512f, 0.552f, 0.508f, 0.501f, 0.456f, 0.435f, 0.585f, 0.541f,
        0.493f, 0.538f, 0.494f, 0.472f, 0.435f, 0.585f, 0.479f, 0.527f,
        0.517f, 0.432f, 0.438f, 0.429f, 0.516f, 0.464f, 0.462f, 0.452f,
        0.453f, 0.459f, 0.461f, 0.459f, 0.460f, 0.467f, 0.463f, 0.470f,
        0.463f, 0.461f, 0.466f, 0.456f, 0.455f, 0.464f, 0.461f, 0.458f,
        0.453f, 0.462f, 0.470f, 0.462f, 0.460f, 0.459f, 0.464f, 0.459f,
        0.462f, 0.470f, 0.482f, 0.500f, 0.500f, 0.475f, 0.500f, 0.493f,
        0.514f, 0.492f, 0.521f, 0.473f, 0.515f, 0.505f, 0.513f, 0.511f,
        0.487f, 0.498f, 0.485f, 0.483f, 0.485f, 0.490f, 0.493f, 0.507f,
        0.515f, 0.496f, 0.510f, 0.500f, 0.490f, 0.520f, 0.521f, 0.544f,
        0.537f, 0.526f, 0.501f, 0.502f, 0.518f, 0.542f, 0.546f, 0.534f,
        0.514f, 0.505f, 0.491f, 0.481f, 0.484f, 0.492f, 0.490f, 0.497f,
        0.478f, 0.532f, 0.497f, 0.508f, 0.501f, 0.498f, 0.489f, 0.512f,
        0.494f, 0.493f, 0.495f, 0.496f, 0.499f, 0.523f, 0.515f, 0.535f,
        0.485f, 0.467f, 0.431f, 0.444f, 0.864f, 0.529f, 0.541f, 0.554f,
        0.552f, 0.618f, 0.552f, 0.717f, 0.929f, 0.512f, 0.523f, 0.380f,
        0.470f, 0.450f, 0.437f, 0.432f, 0.419f, 0.433f, 0.436f, 0.435f,
        0.445f, 0.445f, 0.437f, 0.435f, 0.434f, 0.467f, 0.477f, 0.480f,
        0.462f, 0.485f, 0.472f, 0.485f, 0.494f, 0.495f, 0.491f, 0.483f,
        0.493f, 0.485f, 0.478f, 0.477f, 0.478f, 0.483f, 0.482f, 0.493f,
        0.474f, 0.476f, 0.484f, 0.476f, 0.478f, 0.473f, 0.489f, 0.483f,
        0.485f, 0.461f, 0.484f, 0.487f, 0.457f, 0.877f, 0.458f, 0.456f,
        0.449f, 0.443f, 0.440f, 0.444f, 0.441f, 0.443f, 0.435f, 0.415f,
        0.424f, 0.989f, 1.000f, 1.000f, 0.000f, 1.000f, 1.000f, 1.000f,
        1.000f, 1.000f, 1.000f, 1.000f, 1.000f, 0.722f, 0.979f, 1.000f
    };

    /**
     * The position is clamped, then scaled to c in 0..length-1 and split into a floor index i and
     * a fraction f, and the result is t[i]·(1-f) + t[i+1]·f. For u = 0.5 with 256 entries, c =
     * 127.5, so the result is the mean of entries 127 and 128. For u = 0.25, c = 63.75, which
     * weights entry 64 at three quarters.
     */
    private static float sample(float[] t, double u) {
        double c = Mth.clamp(u, 0.0, 1.0) * (t.length - 1);
        int i = (int) Math.floor(c);
        // At u = 1, c = 255 and i = 255, so i + 1 would run past the end. Capping j at the last
        // index gives f = 0 and returns the final entry unchanged. Clamping u first keeps i from
        // going negative.
        int j = Math.min(t.length - 1, i + 1);
        double f = c - i;
        return (float) (t[i] * (1 - f) + t[j] * f);
    }

    /** Opacity 0..1 at normalized position u (clamped to 0..1). */
    public static float opacity(double u) {
        return sample(OPACITY, u);
    }

    /** Luma 0..1 at normalized position u (clamped to 0..1). */
    public static float luma(double u) {
        return sample(LUMA, u);
    }
}
