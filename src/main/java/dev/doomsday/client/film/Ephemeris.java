package dev.doomsday.client.film;

import dev.doomsday.core.Celestial;

/** Approximate positions of solar-system bodies, stars and galaxies; planets and moons move on circles at their mean longitude. */
public final class Ephemeris {

    private Ephemeris() {
    }

    /**
     * Kilometres per astronomical unit; LY is kilometres per light year. All positions here are in
     * kilometres.
     */
    public static final double AU = 1.495978707e8;
    public static final double LY = 9.4607e12;

    /** Element rows: a (au), L0 in degrees at J2000, rate in degrees/day, mean radius km, which showcase model drives it. */
    public record Planet(String key, double au, double l0, double rate, double radiusKm,
                         dev.doomsday.client.render.Bodies.Planet kind) {
    }

    public static final Planet[] PLANETS = {
        new Planet("mercury", 0.387098, 252.250906, 4.092338796, 2439.7, dev.doomsday.client.render.Bodies.Planet.MERCURY),
        new Planet("venus", 0.723332, 181.979801, 1.602130474, 6051.8, dev.doomsday.client.render.Bodies.Planet.VENUS),
        new Planet("earth", 1.000000, 100.464572, 0.985609112, 6371.0, dev.doomsday.client.render.Bodies.Planet.EARTH),
        new Planet("mars", 1.523679, 355.433000, 0.524020776, 3389.5, dev.doomsday.client.render.Bodies.Planet.MARS),
        new Planet("jupiter", 5.2026, 34.351484, 0.083085654, 69911, dev.doomsday.client.render.Bodies.Planet.JUPITER),
        new Planet("saturn", 9.5549, 50.077471, 0.033461504, 58232, dev.doomsday.client.render.Bodies.Planet.SATURN),
        new Planet("uranus", 19.2184, 314.055005, 0.011723044, 25362, dev.doomsday.client.render.Bodies.Planet.URANUS),
        new Planet("neptune", 30.110387, 304.348665, 0.005981834, 24622, dev.doomsday.client.render.Bodies.Planet.NEPTUNE),
        new Planet("pluto", 39.482, 238.928810, 0.003975709, 1188.3, dev.doomsday.client.render.Bodies.Planet.PLUTO)
    };

    /** Catalogue object: right ascension and declination in degrees, distance in light years, RGB colour and draw size. */
    public record Star(String key, double ra, double dec, double ly, int colour, float size) {
        public double[] pos() {
            return eq(ra, dec, ly * LY);
        }
    }

    public static final Star[] NEAR = {
        new Star("alpha_centauri", 219.90, -60.83, 4.37, 0xFFF2D0, 1.4f),
        new Star("barnard", 269.45, 4.69, 5.96, 0xFF9A7A, 0.8f),
        new Star("sirius", 101.29, -16.72, 8.6, 0xCFE3FF, 1.8f),
        new Star("procyon", 114.83, 5.22, 11.46, 0xFFF8E8, 1.3f),
        new Star("altair", 297.70, 8.87, 16.7, 0xFFFFFF, 1.3f),
        new Star("vega", 279.23, 38.78, 25.0, 0xDDE8FF, 1.5f)
    };
    public static final Star[] FAR = {
        new Star("polaris", 37.95, 89.26, 433, 0xFFF0D0, 1.4f),
        new Star("pleiades", 56.75, 24.12, 444, 0x9CC4FF, 1.6f),
        new Star("betelgeuse", 88.79, 7.41, 548, 0xFF7A50, 1.8f),
        new Star("rigel", 78.63, -8.20, 860, 0xB8CCFF, 1.6f),
        new Star("tabby", 301.56, 44.46, 1470, 0xF4F0DC, 1.2f),
        new Star("sgr_a", 266.42, -29.01, 26670, 0xFF8A3D, 2.0f),
        new Star("magnetar", 272.16, -20.41, 50000, 0x7FD8FF, 1.4f),
        new Star("wr104", 270.52, -23.63, 8000, 0xE8E2FF, 1.6f)
    };
    public static final Star[] GALAXIES = {
        new Star("lmc", 80.89, -69.76, 163_000, 0xD8E0FF, 7000f),
        new Star("smc", 13.19, -72.83, 206_000, 0xD8E0FF, 3500f),
        new Star("andromeda", 10.68, 41.27, 2_537_000, 0xFFE8D0, 110000f),
        new Star("triangulum", 23.46, 30.66, 2_730_000, 0xD8E0FF, 30000f),
        new Star("m87", 187.71, 12.39, 53_500_000, 0xFFE8C8, 60000f),
        new Star("ngc4993", 197.45, -23.38, 130_000_000, 0xFFD8B0, 30000f)  // the neutron-star merger galaxy
    };

    /** Right ascension/declination (degrees) at a distance in kilometres, in the dome frame. */
    public static double[] eq(double raDeg, double decDeg, double dist) {
        // Example: ra = 0, dec = 0 gives (dist, 0, 0), and ra = 90 gives (0, 0, -dist).
        double ra = Math.toRadians(raDeg), dec = Math.toRadians(decDeg);
        // +X is the vernal equinox, +Y the celestial north pole; right ascension turns toward -Z
        return new double[]{Math.cos(dec) * Math.cos(ra) * dist,
            Math.sin(dec) * dist,
            -Math.cos(dec) * Math.sin(ra) * dist};
    }

    // Ecliptic axes in the dome frame (obliquity about 23.44 degrees); N_GAL is the galactic north pole
    // (right ascension 192.86, declination 27.13), GC_DIR the direction to the galactic centre
    static final double[] E1 = {1, 0, 0},
    E2 = {0, 0.39778, -0.91748},
    N_ECL = {0, 0.91748, 0.39778};
    /**
     * Distance 1 makes both of these unit vectors.
     */
    static final double[] N_GAL = eq(192.86, 27.13, 1), GC_DIR = eq(266.40, -28.94, 1);

    /**
     * Heliocentric position in kilometres, dome frame, for J2000-day {@code d}. The planet circles in the ecliptic plane ({@code E1 = +X}, {@code N_ECL} =
     * ecliptic north) - no node or inclination terms.
     */
    public static double[] planet(Planet p, double d) {
        // Java % keeps the sign of the dividend, so longitudes before J2000 come out negative.
        // Adding 360 and taking % again maps them into [0, 360); for example, -30 becomes 330.
        double lon = Math.toRadians(((p.l0 + p.rate * d) % 360 + 360) % 360);
        // The radius is fixed, with no eccentricity.
        double r = p.au * AU;
        return ecl(Math.cos(lon) * r, Math.sin(lon) * r, 0);
    }

    /**
     * Days since J2000 (2000-01-01 12:00 UTC) by the system clock.
     */
    public static double days() {
        // 86,400,000 ms per day. The result is fractional and negative before the epoch.
        return (System.currentTimeMillis() - 946728000000L) / 86400000.0;
    }

    public static double[] earth(double d) {
        // Indices into PLANETS assume the listed order: 2 is Earth, 4 Jupiter, 5 Saturn, 8 Pluto.
        return planet(PLANETS[2], d);
    }

    /** The Moon's offset from Earth in kilometres, on a circle in the ecliptic plane (no inclination terms). */
    public static double[] moonFromEarth(double d) {
        double lon = Math.toRadians(((218.316 + 13.176396 * d) % 360 + 360) % 360);
        return ecl(Math.cos(lon) * 384_400.0, Math.sin(lon) * 384_400.0, 0);
    }

    public static double[] ioFromJupiter(double d) {
        double lon = Math.toRadians(((106.080 + 203.4889538 * d) % 360 + 360) % 360);
        return ecl(Math.cos(lon) * 421_700.0, Math.sin(lon) * 421_700.0, 0);
    }

    /**
     * Heliocentric position of a showcase body in kilometres, dome frame, for J2000-day {@code d}.
     */
    public static double[] target(Celestial body, double d) {
        return switch (body) {
            case SUN -> new double[]{0, 0, 0};
            case MOON -> add(earth(d), moonFromEarth(d));
            case PLUTO -> planet(PLANETS[8], d);
            case IO -> add(planet(PLANETS[4], d), ioFromJupiter(d));
            case APOPHIS -> {
                var e = earth(d);
                // 0.002 au is about 299,196 km in the plane. The fixed 1.1 rad angle and the
                // 59,839 km height above the ecliptic hold Apophis at a constant offset from
                // Earth.
                double r = 0.002 * AU;  // fixed offset of 0.002 au from Earth
                yield add(e, ecl(Math.cos(1.1) * r, Math.sin(1.1) * r, 59839.14828));
            }
            // Sirius is in NEAR; find() searches only FAR and would throw.
            case SIRIUS -> findNear("sirius").pos();
            case BETELGEUSE -> find("betelgeuse").pos();
            case PLEIADES -> find("pleiades").pos();
            case TABBYS_STAR -> find("tabby").pos();
            case SAGITTARIUS_A -> find("sgr_a").pos();
            case MAGNETAR -> find("magnetar").pos();
            case JUPITER -> planet(PLANETS[4], d);
            case SATURN -> planet(PLANETS[5], d);
            case HALLEY -> halleyAt(halleyMeanAnomaly(d));
            case WR_104 -> find("wr104").pos();
            // GALAXIES[5] is ngc4993 and [2] is andromeda, so reordering GALAXIES changes these
            // targets.
            case KILONOVA -> GALAXIES[5].pos();
            case ANDROMEDA, MILKOMEDA -> GALAXIES[2].pos();
        };
    }

    /**
     * Throws for a key not in FAR.
     */
    static Star find(String key) {
        for (var s : FAR) if (s.key.equals(key)) return s;
        throw new IllegalArgumentException(key);
    }

    static Star findNear(String key) {
        for (var s : NEAR) if (s.key.equals(key)) return s;
        throw new IllegalArgumentException(key);
    }

    // 1P/Halley orbital elements: semi-major axis in au, eccentricity, inclination, longitude of the ascending node,
    // argument of perihelion, and perihelion time in J2000 days.
    static final double HALLEY_A = 17.834, HALLEY_E = 0.96714;
    private static final double HALLEY_I = Math.toRadians(162.26), HALLEY_NODE = Math.toRadians(58.42),
        HALLEY_PERI = Math.toRadians(111.33), HALLEY_TP = -5074.50;

    /**
     * Comet position in kilometres at mean anomaly {@code m} (radians): solve Kepler, true anomaly, perifocal plane, node/inclination rotations, then ecliptic to world as planet().
     */
    public static double[] halleyAt(double m) {
        double e = HALLEY_E, ea = m;
        // Newton's method on E - e sin E = M, starting from E = M, runs a fixed 30 steps with no
        // tolerance check.
        for (int i = 0; i < 30; i++) ea -= (ea - e * Math.sin(ea) - m) / (1 - e * Math.cos(ea));
        // The half-angle atan2 form keeps the true anomaly in the correct quadrant.
        double nu = 2 * Math.atan2(Math.sqrt(1 + e) * Math.sin(ea / 2), Math.sqrt(1 - e) * Math.cos(ea / 2));
        double r = HALLEY_A * (1 - e * Math.cos(ea)) * AU;
        double u = HALLEY_PERI + nu;  // plus the argument of perihelion
        // Rotates the orbit by node and inclination into ecliptic axes. An inclination above 90
        // degrees makes the orbit retrograde.
        double x = r * (Math.cos(HALLEY_NODE) * Math.cos(u) - Math.sin(HALLEY_NODE) * Math.sin(u) * Math.cos(HALLEY_I));
        double y = r * (Math.sin(HALLEY_NODE) * Math.cos(u) + Math.cos(HALLEY_NODE) * Math.sin(u) * Math.cos(HALLEY_I));
        double z = r * (Math.sin(u) * Math.sin(HALLEY_I));
        return ecl(x, y, z);
    }

    /**
     * Mean anomaly of Halley in radians at J2000-day {@code d}; period = a^1.5 * 365.25 days.
     */
    public static double halleyMeanAnomaly(double d) {
        // The period is 17.834^1.5 * 365.25, about 27,508 days, so n is about 0.01309 degrees per
        // day, converted to radians.
        double n = Math.toRadians(360.0 / (Math.pow(HALLEY_A, 1.5) * 365.25));
        // Before perihelion the result is negative, which Kepler's equation handles.
        return (n * (d - HALLEY_TP)) % (2 * Math.PI);
    }

    static double[] ecl(double x, double y, double z) {
        // x and y are along E1 and E2 in the ecliptic plane; z is along ecliptic north.
        return new double[]{x * E1[0] + y * E2[0] + z * N_ECL[0], x * E1[1] + y * E2[1] + z * N_ECL[1],
            x * E1[2] + y * E2[2] + z * N_ECL[2]};
    }

    static double[] add(double[] a, double[] b) {
        return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    static double len(double[] a) {
        return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
    }
}
