package dev.doomsday.core;

import java.util.Random;

/**
 * Direction in the sky a weapon's celestial body is fired from: a fixed elevation per weapon and an
 * azimuth derived from a per-shot seed.
 */
public final class Sky {
    private Sky() {}

    /** Weapon-dependent elevation above the horizon, in radians. */
    public static float elevation(Weapon w) {
        // The switch must cover every Weapon; a new constant without a case fails to compile.
        float deg = switch (w) {
            case SOLAR_LANCE, SIRIUS_RAILGUN -> 80f;
            case BETELGEUSE_NOVA -> 26f;
            case IO_ERUPTION -> 32f;
            case LUNAR_TIDE, APOPHIS_IMPACT -> 38f;
            case MAGNETAR_QUAKE -> 44f;
            case PLUTO_WINTER -> 50f;
            case SAGITTARIUS_MAW -> 56f;
            case TABBY_SWARM -> 60f;
            case PLEIADES_FALL -> 64f;
            case JOVIAN_STORM -> 36f;
            case SATURN_RINGFALL -> 46f;
            case HALLEY_COMET -> 24f;
            case WR104_BURST -> 40f;
            case KILONOVA_FORGE -> 58f;
            case ANDROMEDA_COLLISION -> 52f;
            case MILKOMEDA_MERGER -> 80f;
        };
        return (float) Math.toRadians(deg);
    }

    /** Azimuth in radians, derived deterministically from {@code seed}. */
    public static float azimuth(long seed) {
        // The same seed always yields the same azimuth, in the range [0, 2π).
        return new Random(seed * 31L + 7L).nextFloat() * ((float) (Math.PI * 2));
    }

    /** Unit vector toward the celestial at this weapon's elevation and the seed's azimuth. */
    public static double[] dir(Weapon w, long seed) {
        double el = elevation(w);
        double az = azimuth(seed);
        // Y is up. The length is 1, since cos²el·(cos²az + sin²az) + sin²el = 1. At 80° elevation
        // the y component is about 0.985.
        return new double[] { Math.cos(el) * Math.cos(az), Math.sin(el), Math.cos(el) * Math.sin(az) };
    }
}
