package dev.doomsday.client.film;

import dev.doomsday.core.MergerSim;
import dev.doomsday.core.RingProfile;
import dev.doomsday.core.Sky;
import dev.doomsday.core.Weapon;
import dev.doomsday.terra.Cataclysm;
import dev.doomsday.terra.shape.JovianStorm;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;

/**
 * Per-weapon content of the scar texture, driven only by the stamp's seed
 * and normalized patch coordinates.
 *
 * <p>Contract: {@link #texel} fills {@code out[0..3]} with the ground albedo
 * as straight-alpha RGBA, {@code out[4..6]} with the emission, and
 * {@code out[7]} with the arrival: the normalized time at which that texel
 * appears.
 */
public final class ScarArt {

    /**
     * Slot indices into the texel array; SIZE is the length it must have.
     */
    public static final int AR = 0, AG = 1, AB = 2, AA = 3, GR = 4, GG = 5, GB = 6, ARRIVAL = 7, SIZE = 8;

    private ScarArt() {
    }

    /**
     * Stamp patch size in degrees per weapon, grown with the square root of
     * the physical scale (floored at 0.25).
     */
    public static float degrees(Weapon w, float scale) {
        float base = switch (w) {
            case SOLAR_LANCE -> 16f;
            case BETELGEUSE_NOVA -> 22f;
            case SAGITTARIUS_MAW -> 16f;
            case MAGNETAR_QUAKE -> 24f;
            case LUNAR_TIDE -> 15f;
            case PLUTO_WINTER -> 23f;
            case TABBY_SWARM -> 18f;
            case APOPHIS_IMPACT -> 26f;
            case IO_ERUPTION -> 20f;
            case SIRIUS_RAILGUN -> 17f;
            case PLEIADES_FALL -> 22f;
            case JOVIAN_STORM -> 22f;
            case SATURN_RINGFALL -> 24f;
            case HALLEY_COMET -> 24f;
            case WR104_BURST -> 26f;
            case KILONOVA_FORGE -> 20f;
            case ANDROMEDA_COLLISION -> 28f;
            case MILKOMEDA_MERGER -> 30f;
        };
        // Scale is floored at 0.25, so the patch never shrinks below half its base; scale 4
        // doubles it, e.g. 16 becomes 32 degrees.
        return base * Mth.sqrt(Math.max(0.25f, scale));
    }

    /** Margin factor applied over {@link #degrees}. */
    public static float margin(Weapon w) {
        // Weapons whose plumes or ejecta reach past the disc get a wider margin.
        return switch (w) {
            // Wider margin for the grammars that draw a plume or reach out to r = 1.65.
            case APOPHIS_IMPACT, BETELGEUSE_NOVA, IO_ERUPTION -> 1.7f;
            default -> 1.2f;
        };
    }

    /** Seeded rift orientation, in radians. */
    public static float riftAngle(int seed) {
        // A rift is a line, so half a turn covers every orientation.
        return Noise.hash(seed, 11, 3) * (float) Math.PI;
    }

    /** Sideways offset of the rift's centre line at position {@code u} along it. */
    public static float riftMeander(int seed, float u) {
        float p = Noise.hash(seed, 5, 1) * 6.2831855f;
        float p2 = Noise.hash(seed, 9, 2) * 6.2831855f;
        // The centre line strays at most 0.075 to either side.
        return 0.05f * Mth.sin(u * 6.3f + p) + 0.025f * Mth.sin(u * 17f + p2);
    }

    /** Prevailing wind for the dragged-plume grammars. */
    public static float windAngle(int seed) {
        // A wind direction needs a full turn, unlike the rift angle.
        return Noise.hash(seed, 3, 17) * 6.2831855f;
    }

    /**
     * Sample the weapon's grammar at patch coordinates {@code (x, y)} into
     * {@code o}, which is cleared first; the arrival defaults to 1.
     */
    public static void texel(Weapon w, int seed, float x, float y, float[] o) {
        // Every output slot is reset first because the grammars only composite onto it; o must
        // hold at least SIZE values.
        for (int i = 0; i < SIZE; i++) o[i] = 0;
        // Texels a grammar never touches arrive last.
        o[ARRIVAL] = 1f;
        switch (w) {
            case SOLAR_LANCE -> lance(seed, x, y, o);
            case BETELGEUSE_NOVA -> nova(seed, x, y, o);
            case SAGITTARIUS_MAW -> singularity(seed, x, y, o);
            case MAGNETAR_QUAKE -> rift(seed, x, y, o);
            case LUNAR_TIDE -> lunar(seed, x, y, o);
            case PLUTO_WINTER -> cryo(seed, x, y, o);
            case TABBY_SWARM -> goo(seed, x, y, o);
            case APOPHIS_IMPACT -> extinction(seed, x, y, o);
            case IO_ERUPTION -> coreTap(seed, x, y, o);
            case SIRIUS_RAILGUN -> sirius(seed, x, y, o);
            case PLEIADES_FALL -> pleiades(seed, x, y, o);
            case JOVIAN_STORM -> hypercane(seed, x, y, o);
            case SATURN_RINGFALL -> ringfall(seed, x, y, o);
            case HALLEY_COMET -> comet(seed, x, y, o);
            case WR104_BURST -> burst(seed, x, y, o);
            case KILONOVA_FORGE -> kilonova(seed, x, y, o);
            case ANDROMEDA_COLLISION -> galaxy(seed, x, y, o);
            case MILKOMEDA_MERGER -> merger(seed, x, y, o);
        }
    }

    /** Star positions and relative sizes {x, y, size} for the Pleiades grammar. */
    public static final float[][] PLEIADES = {
            {-0.22f, -0.10f, 1.00f}, {-0.82f, -0.18f, 0.80f}, {0.71f, -0.09f, 0.78f},
            {0.37f, 0.31f, 0.72f}, {0.19f, -0.35f, 0.62f}, {0.59f, 0.46f, 0.58f},
            {-0.83f, -0.05f, 0.45f}};
    /** Pairs of {@link #PLEIADES} indices joined by glowing lines. */
    public static final int[][] PLEIADES_LINKS = {
            {6, 1}, {1, 0}, {0, 4}, {4, 2}, {2, 5}, {5, 3}, {3, 0}};

    // ─── Per-weapon grammars ───

    private static void lance(int seed, float x, float y, float[] o) {
        // Charred core, a lit channel ring, and streaked ejecta out to the rim.
        float r = Mth.sqrt(x * x + y * y);
        float n = Noise.fbm(x * 6, y * 6, seed, 4);
        // Dividing by a noisy radius makes the disc edge wobble instead of being a circle.
        float rr = r / (0.85f + 0.30f * Noise.fbm(x * 2.5f, y * 2.5f, seed + 1, 3));
        if (rr > 1.0f) return;
        // Radially oriented noise for the ejecta streaks.
        float streak = rays(seed, x, y, r, 4f);
        if (rr < 0.16f) {
            over(o, 0.06f, 0.02f, 0.01f, 1f);
            float k = 1f - rr / 0.16f;
            glow(o, 1f, 0.72f, 0.30f, 0.55f + 0.45f * k);
        } else if (rr < 0.40f) {
            over(o, Mth.lerp(n, 0.85f, 0.55f), Mth.lerp(n, 0.78f, 0.50f),
                    Mth.lerp(n, 0.60f, 0.40f), 0.95f);
            float k = 1f - (rr - 0.16f) / 0.24f;
            glow(o, 1f, 0.50f, 0.15f, 0.35f * k * k);
        } else {
            float cov = (1f - smooth(0.4f, 1f, rr)) * (0.55f + 0.45f * streak) * 0.9f;
            over(o, 0.13f * (0.8f + 0.4f * n), 0.09f * (0.8f + 0.4f * n),
                    0.06f * (0.8f + 0.4f * n), cov);
        }
        // Arrival grows outward from 0 at the centre to 0.9 at the edge.
        o[ARRIVAL] = Mth.clamp(rr, 0f, 1f) * 0.9f;
    }

    private static void nova(int seed, float x, float y, float[] o) {
        // Faceted glowing core, a pale rim ring, dark ejecta, and a plume
        // dragged along the seeded wind.
        float r = Mth.sqrt(x * x + y * y);
        float n = Noise.fbm(x * 6, y * 6, seed, 4);
        float rr = r / (0.88f + 0.24f * Noise.fbm(x * 2.5f, y * 2.5f, seed + 1, 3));
        float wind = windAngle(seed);
        float u = x * Mth.cos(wind) + y * Mth.sin(wind);
        float v = -x * Mth.sin(wind) + y * Mth.cos(wind);
        // Downwind plume widening with distance.
        float arrival = 1f;
        // The plume exists only downwind; at u = 1 its width is 0.37.
        if (u > 0f) {
            float width = 0.12f + 0.25f * u;
            float plume = (float) Math.exp(-(v / width) * (v / width))
                    * (1f - smooth(0.3f, 1.6f, u)) * (0.6f + 0.4f * n);
            if (plume > 0.01f) {
                over(o, 0.32f, 0.34f, 0.28f, 0.60f * plume);
                glow(o, 0.40f, 0.90f, 0.30f, 0.06f * plume);
                // Set before the disc branch, which can only lower it with min.
                arrival = 0.3f + u * 0.45f;
            }
        }
        // Drawn after the plume so the disc composites over it.
        if (rr < 1f) {
            if (rr < 0.24f) {
                // Core: crack seams and a facet grid, glowing along the seams.
                float seam = smooth(0f, 0.09f, Noise.cracks(x * 36, y * 36, seed + 5));
                float facet = 0.6f + 0.8f * Noise.hash(
                        Mth.floor(x * 36), Mth.floor(y * 36), seed + 6);
                float m = (0.55f + 0.45f * seam) * Math.min(1.2f, facet);
                over(o, Mth.lerp(n, 0.30f, 0.50f) * m, Mth.lerp(n, 0.50f, 0.72f) * m,
                        Mth.lerp(n, 0.28f, 0.40f) * m, 1f);
                glow(o, 0.45f, 1f, 0.35f, 0.42f * (1f - rr / 0.24f) * seam * Math.min(1f, facet));
            } else if (rr < 0.31f) {
                // Narrow pale rim ring.
                over(o, 0.62f, 0.58f, 0.48f, 1f);
            } else {
                // Dark ejecta fading towards the edge.
                float k = 0.80f + 0.40f * n;
                over(o, 0.10f * k, 0.09f * k, 0.08f * k,
                        (1f - smooth(0.31f, 1f, rr)) * 0.85f);
            }
            arrival = Math.min(arrival, rr * 0.85f);
        }
        o[ARRIVAL] = arrival;
    }

    private static void singularity(int seed, float x, float y, float[] o) {
        // A black horizon inside log-spiral accretion arms, with a glowing lensed rim.
        float r = Mth.sqrt(x * x + y * y);
        float n = Noise.fbm(x * 5, y * 5, seed, 3);
        float rr = r / (0.9f + 0.2f * Noise.fbm(x * 2f, y * 2f, seed + 1, 3));
        if (rr > 1.05f) return;
        if (rr < 0.36f) {
            over(o, 0.015f, 0f, 0.03f, 1f);
            o[ARRIVAL] = 0.45f + 0.5f * (rr / 0.36f);
        } else {
            float ang = (float) Math.atan2(y, x);
            float spiral = ang + (float) Math.log(rr) * 2.6f;
            // Narrow arms: (0.5+0.5cos)^4 keeps dark lanes between them.
            float arm = (float) Math.pow(0.5f + 0.5f * Mth.cos(3f * spiral + 1.5f * n), 4);
            float cov = arm * (1f - smooth(0.6f, 1.05f, rr)) * 0.85f;
            over(o, 0.08f, 0.05f, 0.12f, cov);
            glow(o, 0.7f, 0.45f, 1f, 0.15f * arm * (1f - rr));
            // Arms arrive from the outside in: 0 at rr = 1.05, reaching 0.4 at the horizon edge
            // (0.69 = 1.05 - 0.36), just before the horizon's own 0.45 to 0.95.
            o[ARRIVAL] = (1.05f - rr) / 0.69f * 0.4f;
        }
        // Glowing ring at the horizon's edge.
        float lip = (float) Math.exp(-(rr - 0.36f) / 0.025f * ((rr - 0.36f) / 0.025f));
        glow(o, 0.70f, 0.45f, 1f, 0.80f * lip);
    }

    private static void rift(int seed, float x, float y, float[] o) {
        // A meandering glowing fissure along the seeded rift angle, with side branches.
        float phi = riftAngle(seed);
        float cx = Mth.cos(phi), cy = Mth.sin(phi);
        // u runs along the rift and v across it.
        float u = x * cx + y * cy, v = -x * cy + y * cx;
        float arrival = 1f;
        if (Math.abs(u) < 1f) {
            float vv = Math.abs(v - riftMeander(seed, u));
            // Zero at both ends of the fissure, so it tapers to the 0.004 minimum width.
            float taper = Mth.sqrt(1f - u * u);
            float w = 0.030f * taper + 0.004f;
            // Pale disturbed ground beside the fissure.
            if (vv < 0.22f) over(o, 0.50f, 0.42f, 0.33f, 0.25f * (1f - vv / 0.22f) * taper);
            // Dark walls, then the near-black gap.
            float walls = (1f - smooth(1.8f * w, 5f * w, vv)) * 0.80f;
            if (walls > 0f) over(o, 0.25f, 0.14f, 0.11f, walls);
            // Drawn after the walls so the near-black gap covers them.
            if (vv < 1.8f * w) over(o, 0.06f, 0.02f, 0.01f, 1f - smooth(1.2f * w, 1.8f * w, vv));
            // Glow along the fissure's centre.
            float core = (float) Math.exp(-(vv / w) * (vv / w));
            glow(o, 1f, 0.42f, 0.12f, 0.95f * core);
            if (vv < 0.22f) arrival = Math.abs(u) * 0.85f;
        }
        // Branch fissures: short glowing offshoots tapering from their junction.
        for (int i = 0; i < 6; i++) {
            float bu = (Noise.hash(seed, i, 41) - 0.5f) * 1.4f;
            float side = Noise.hash(seed, i, 43) < 0.5f ? -1f : 1f;
            float bang = phi + side * (0.5f + 0.6f * Noise.hash(seed, i, 47));
            float blen = 0.15f + 0.30f * Noise.hash(seed, i, 53);
            float off = riftMeander(seed, bu);
            // Branch root sits on the meandering centre line at position bu.
            float bx = cx * bu - cy * off, by = cy * bu + cx * off;
            float dx = Mth.cos(bang), dy = Mth.sin(bang);
            // Clamping to [0, blen] turns this into a distance to a segment starting at the root.
            float t = Mth.clamp((x - bx) * dx + (y - by) * dy, 0f, blen);
            float px = x - bx - dx * t, py = y - by - dy * t;
            float d = Mth.sqrt(px * px + py * py);
            float w = 0.012f * (1f - t / blen) + 0.002f;
            if (d < 4f * w) {
                over(o, 0.08f, 0.03f, 0.02f, 1f - smooth(w, 4f * w, d));
                float core = (float) Math.exp(-(d / w) * (d / w));
                glow(o, 1f, 0.40f, 0.10f, 0.80f * core);
                // A branch arrives later the farther its root is from the middle and the farther
                // along it the texel lies.
                arrival = Math.min(arrival, Math.abs(bu) * 0.85f + t * 0.6f);
            }
        }
        o[ARRIVAL] = arrival;
    }

    private static void skybreaker(int seed, float x, float y, float[] o) {
        // Dark crater with a darker ring, speckled ejecta and a cyan rim glow.
        float r = Mth.sqrt(x * x + y * y);
        float n = Noise.fbm(x * 6, y * 6, seed, 4);
        float rr = r / (0.88f + 0.24f * Noise.fbm(x * 2.5f, y * 2.5f, seed + 1, 3));
        if (rr > 0.85f) return;
        if (rr < 0.30f) {
            over(o, 0.04f, 0.03f, 0.025f, 1f);
        } else if (rr < 0.42f) {
            float k = 0.7f + 0.5f * n;
            over(o, 0.09f * k, 0.06f * k, 0.045f * k, 1f);
        } else if (Noise.fbm(x * 14, y * 14, seed + 5, 2) > 0.58f) {
            over(o, 0.35f, 0.30f, 0.25f, 0.85f * (1f - smooth(0.5f, 0.8f, rr)));
        }
        float lip = (float) Math.exp(-(rr - 0.42f) / 0.03f * ((rr - 0.42f) / 0.03f));
        glow(o, 0.45f, 0.85f, 1f, 0.50f * lip);
        o[ARRIVAL] = rr * 0.8f;
    }

    private static void cryo(int seed, float x, float y, float[] o) {
        // Pale ice sheet with a noisy edge, split by cracks that glow cold.
        float r = Mth.sqrt(x * x + y * y);
        float edge = 0.78f + 0.32f * Noise.fbm(x * 2.2f, y * 2.2f, seed, 4);
        float cov = 1f - smooth(edge - 0.12f, edge, r);
        if (cov <= 0f) return;
        float n = Noise.fbm(x * 7, y * 7, seed + 2, 3);
        // crack is 1 on a crack and 0 beyond 0.06 from it.
        float crack = 1f - smooth(0f, 0.06f, Noise.cracks(x * 9, y * 9, seed));
        float cr = Mth.lerp(n, 0.86f, 0.97f), cg = Mth.lerp(n, 0.92f, 0.99f), cb = 0.98f;
        over(o, Mth.lerp(crack * 0.8f, cr, 0.45f), Mth.lerp(crack * 0.8f, cg, 0.65f),
                Mth.lerp(crack * 0.8f, cb, 0.90f), 0.95f * cov);
        // Cold emission inside the cracks.
        glow(o, 0.5f, 0.8f, 1f, 0.25f * crack * Math.max(0f, 1f - r) * cov);
        // Arrival scales with the local edge, so the noisy boundary arrives last.
        o[ARRIVAL] = Mth.clamp(r / edge, 0f, 1f) * 0.95f;
    }

    private static void goo(int seed, float x, float y, float[] o) {
        // Hex plates sealed by a luminous cell network.
        float r = Mth.sqrt(x * x + y * y);
        float edge = 0.75f + 0.35f * Noise.fbm(x * 3, y * 3, seed, 5);
        float cov = (1f - smooth(edge - 0.05f, edge, r)) * 0.92f;
        if (cov <= 0f) return;
        float n = Noise.fbm(x * 8, y * 8, seed + 2, 3);
        // Hex-ish tiling: lines where the cell distance nears the border.
        float line = 1f - smooth(0f, 0.06f, 0.5f - hexDistance(x * 18, y * 18));
        float k = 0.85f + 0.3f * n;
        over(o, Mth.lerp(line, 0.52f * k, 0.30f), Mth.lerp(line, 0.55f * k, 0.32f),
                Mth.lerp(line, 0.60f * k, 0.36f), cov);
        // Luminous leading front at the sheet's edge.
        float front = (float) Math.exp(-((r - edge) / 0.03f) * ((r - edge) / 0.03f))
                * Noise.fbm(x * 20, y * 20, seed + 3, 2);
        glow(o, 0.65f, 1f, 1f, 0.60f * front + 0.08f * line * cov);
        o[ARRIVAL] = Mth.clamp(r / edge, 0f, 1f);
    }

    private static void extinction(int seed, float x, float y, float[] o) {
        // Impact crater with a molten floor, pale rim, dark ejecta blanket
        // and pale rays, over a wide dust haze.
        float r = Mth.sqrt(x * x + y * y);
        if (r > 1.65f) return;
        float n = Noise.fbm(x * 6, y * 6, seed, 4);
        float rr = r / (0.90f + 0.20f * Noise.fbm(x * 2, y * 2, seed + 1, 3));
        // Baseline for the haze; rays and the disc replace it with min where they arrive earlier.
        float arrival = 0.35f + r * 0.35f;
        // Faint dust haze over the whole patch.
        over(o, 0.18f, 0.17f, 0.17f, 0.28f * (1f - r / 1.65f));
        // Pale ejecta rays beyond the rim.
        float ray = Mth.clamp((float) Math.pow(rays(seed + 3, x, y, r, 5f), 3) * 2.2f, 0f, 1f);
        float rayCov = ray * (1f - smooth(0.37f, 1.65f, r)) * 0.70f;
        if (rayCov > 0.01f && rr > 0.37f) {
            over(o, 0.62f, 0.57f, 0.52f, rayCov);
            arrival = Math.min(arrival, 0.20f + r * 0.40f);
        }
        if (rr < 1f) {
            if (rr < 0.30f) {
                // Crater floor with a central peak and glowing melt patches.
                float k = 0.80f + 0.40f * n;
                over(o, 0.11f * k, 0.08f * k, 0.07f * k, 1f);
                if (r < 0.035f) {
                    over(o, 0.42f, 0.36f, 0.30f, 1f);
                }
                float melt = Mth.clamp((Noise.fbm(x * 8, y * 8, seed + 4, 3) - 0.35f) * 2.5f, 0f, 1f)
                        * (1f - rr / 0.30f);
                glow(o, 1f, 0.42f, 0.12f, 0.55f * melt + 0.10f);
            } else if (rr < 0.37f) {
                // Pale rim ring.
                over(o, 0.58f, 0.48f, 0.40f, 1f);
            } else {
                // Dark ejecta blanket thinning outward.
                float cov = (float) Math.pow(1f - smooth(0.37f, 1f, rr), 1.5f) * 0.90f;
                over(o, 0.22f, 0.16f, 0.12f, cov);
            }
            arrival = Math.min(arrival, rr * 0.55f);
        }
        o[ARRIVAL] = arrival;
    }

    private static void coreTap(int seed, float x, float y, float[] o) {
        // Ridged dark cone around a glowing vent, radial glowing fissures,
        // and an ash plume dragged along the seeded wind.
        float r = Mth.sqrt(x * x + y * y);
        float n = Noise.fbm(x * 6, y * 6, seed, 4);
        float wind = windAngle(seed);
        float u = x * Mth.cos(wind) + y * Mth.sin(wind);
        float v = -x * Mth.sin(wind) + y * Mth.cos(wind);
        float arrival = 1f;
        // Downwind ash plume widening with distance.
        if (u > 0f) {
            float width = 0.10f + 0.20f * u;
            float plume = (float) Math.exp(-(v / width) * (v / width))
                    * (1f - smooth(0.2f, 1.6f, u)) * (0.6f + 0.4f * n);
            if (plume > 0.01f) {
                over(o, 0.22f, 0.21f, 0.20f, 0.55f * plume);
                arrival = 0.3f + u * 0.4f;
            }
        }
        float rr = r / (0.90f + 0.20f * Noise.fbm(x * 2.5f, y * 2.5f, seed + 1, 3));
        if (rr < 0.32f) {
            float ridge = rays(seed + 2, x, y, r, 6f);
            float k = 0.7f + 0.6f * ridge;
            over(o, 0.14f * k, 0.10f * k, 0.08f * k, 1f - smooth(0.26f, 0.32f, rr));
            arrival = Math.min(arrival, rr * 0.7f);
        }
        if (r < 0.05f) {
            over(o, 0.30f, 0.08f, 0.02f, 1f); // vent mouth
            glow(o, 1f, 0.85f, 0.45f, (float) Math.sqrt(1f - r / 0.05f));
            // The vent mouth appears first.
            arrival = 0f;
        }
        for (int i = 0; i < 5; i++) {
            // Five fissures spaced a fifth of a turn apart, each jittered by a seeded angle.
            float a = 6.2831855f * i / 5f + (Noise.hash(seed, i, 61) - 0.5f) * 0.9f;
            float len = 0.5f + 0.35f * Noise.hash(seed, i, 67);
            float dx = Mth.cos(a), dy = Mth.sin(a);
            float t = x * dx + y * dy;
            // Only positive projections count, so each fissure leaves the vent on one side,
            // starting just outside the vent.
            if (t <= 0.03f || t >= len) continue;
            float wander = 0.03f * Mth.sin(t * 14f + i * 2.1f);
            float d = Math.abs(-x * dy + y * dx - wander);
            float w = 0.018f * (1f - t / len) + 0.004f;
            if (d < 3f * w) {
                // Wavy radial fissure tapering away from the vent.
                float core = (float) Math.exp(-(d / w) * (d / w));
                over(o, 0.05f, 0.02f, 0.01f, core);
                glow(o, 1f, 0.45f, 0.10f, 0.85f * core);
                arrival = Math.min(arrival, 0.2f + t / len * 0.7f);
            }
        }
        o[ARRIVAL] = arrival;
    }

    private static void lunar(int seed, float x, float y, float[] o) {
        // Dark core, crushed rim, and concentric pale ripples fading outward.
        float r = Mth.sqrt(x * x + y * y);
        float rr = r / (0.88f + 0.24f * Noise.fbm(x * 2.5f, y * 2.5f, seed + 1, 3));
        if (rr > 1.05f) return;
        float n = Noise.fbm(x * 6, y * 6, seed, 4);
        if (rr < 0.28f) {
            over(o, 0.05f, 0.04f, 0.05f, 1f);
            glow(o, 0.55f, 0.70f, 1f, 0.15f * (1f - rr / 0.28f));
        } else if (rr < 0.36f) {
            float k = 0.7f + 0.5f * n;
            over(o, 0.22f * k, 0.20f * k, 0.20f * k, 1f); // crushed rim
        } else {
            // Concentric ripples.
            float wave = 0.5f + 0.5f * Mth.sin((rr - 0.36f) * 40f);
            float fade = 1f - smooth(0.4f, 1.05f, rr);
            over(o, Mth.lerp(wave, 0.18f, 0.62f), Mth.lerp(wave, 0.18f, 0.64f),
                    Mth.lerp(wave, 0.22f, 0.72f), 0.35f * fade);
            glow(o, 0.60f, 0.75f, 1f, 0.12f * wave * fade);
        }
        // Centred at rr = 0.30, inside the crushed-rim band from 0.28 to 0.36.
        float lip = (float) Math.exp(-(rr - 0.30f) / 0.025f * ((rr - 0.30f) / 0.025f));
        glow(o, 0.65f, 0.80f, 1f, 0.50f * lip);
        o[ARRIVAL] = Mth.clamp(rr, 0f, 1f) * 0.9f;
    }

    private static void sirius(int seed, float x, float y, float[] o) {
        // A tiny black hole with a glowing rim, dark shading around it,
        // and thin glowing radial lines of seeded length.
        float r = Mth.sqrt(x * x + y * y);
        if (r > 1.05f) return;
        if (r < 0.07f) {
            over(o, 0f, 0f, 0.01f, 1f);
        } else {
            // 0 at the hole edge and 1 at the r = 1.05 cut-off, since 0.98 = 1.05 - 0.07.
            float k = (r - 0.07f) / 0.98f;
            over(o, 0.12f, 0.12f, 0.16f, 0.75f * (float) Math.pow(1f - k, 1.4));
        }
        // Glowing rim around the hole.
        float rim = (float) Math.exp(-((r - 0.075f) / 0.012f) * ((r - 0.075f) / 0.012f));
        glow(o, 0.6f, 0.8f, 1f, 0.90f * rim);
        // Radial lines every 10 degrees, each reaching a seeded distance.
        float ang = (float) Math.atan2(y, x);
        // Ten degrees in radians.
        float step = 0.17453294f;
        // Angular offset from the nearest 10-degree line times r approximates the distance across
        // it.
        float d = Math.abs(ang - Math.round(ang / step) * step) * r;
        // Each line takes its reach from its own index.
        float reach = 0.45f + 0.55f * Noise.hash(Math.round(ang / step), 0, seed);
        // The line width shrinks from 0.016 towards 0.006 as r grows.
        if (r > 0.08f && r < reach && d < 0.006f + 0.010f * (1f - r)) {
            over(o, 0.04f, 0.02f, 0.02f, 1f);
            glow(o, 1f, 0.45f, 0.12f, 0.80f * (1f - r / reach));
        }
        o[ARRIVAL] = Mth.clamp(r, 0f, 1f) * 0.8f;
    }

    private static void pleiades(int seed, float x, float y, float[] o) {
        // Seven small craters at the star positions, joined by glowing lines.
        float arrival = 1f;
        for (int i = 0; i < PLEIADES.length; i++) {
            float dx = x - PLEIADES[i][0], dy = y - PLEIADES[i][1];
            // Crater radius scales with the star's relative size: 0.14 for the largest.
            float cr = 0.14f * PLEIADES[i][2];
            float d = Mth.sqrt(dx * dx + dy * dy) / cr;
            if (d >= 2.6f) continue;
            if (d < 1f) {
                over(o, 0.08f, 0.08f, 0.12f, 1f);
                glow(o, 0.45f, 0.65f, 1f, 0.60f * (1f - d));
            } else if (d < 1.2f) {
                over(o, 0.62f, 0.66f, 0.72f, 1f);
            } else {
                // Ejecta fades to zero at d = 2.6, which is 1.2 + 1.4, matching the skip above.
                over(o, 0.12f, 0.10f, 0.10f, 0.60f * (1f - (d - 1.2f) / 1.4f));
            }
            // The i * 0.1 term makes the craters appear in table order; the links (0.75 to 0.95)
            // come after all of them.
            arrival = Math.min(arrival, i * 0.1f + d * 0.04f);
        }
        for (int[] l : PLEIADES_LINKS) {
            float ax = PLEIADES[l[0]][0], ay = PLEIADES[l[0]][1];
            float bx = PLEIADES[l[1]][0], by = PLEIADES[l[1]][1];
            float vx = bx - ax, vy = by - ay;
            // Point-to-segment projection clamped to the segment; every linked pair in the table
            // has distinct endpoints, so the divisor is never zero.
            float t = Mth.clamp(((x - ax) * vx + (y - ay) * vy) / (vx * vx + vy * vy), 0f, 1f);
            float px = ax + vx * t - x, py = ay + vy * t - y;
            float d = Mth.sqrt(px * px + py * py);
            if (d < 0.03f) {
                float core = (float) Math.exp(-(d / 0.012f) * (d / 0.012f));
                over(o, 0.06f, 0.03f, 0.02f, 1f - smooth(0.012f, 0.03f, d));
                glow(o, 1f, 0.50f, 0.15f, 0.90f * core);
                arrival = Math.min(arrival, 0.75f + t * 0.20f);
            }
        }
        o[ARRIVAL] = arrival;
    }

    private static void hypercane(int seed, float x, float y, float[] o) {
        // A storm eye surrounded by four log-spiral bands wound at the
        // storm's pitch.
        float r = Mth.sqrt(x * x + y * y);
        float rr = r / (0.88f + 0.24f * Noise.fbm(x * 2.5f, y * 2.5f, seed + 1, 3));
        if (rr > 1f) return;
        float n = Noise.fbm(x * 6, y * 6, seed, 4);
        float eye = 0.19444445f;
        float edge = 1f - smooth(0.86f, 1f, rr);
        if (rr < eye) {
            over(o, 0.44f + 0.06f * n, 0.42f + 0.05f * n, 0.40f, 1f);
            o[ARRIVAL] = 0.10f * rr / eye;
            return;
        }
        // Four spiral bands: light, dark, and mid-tone between them.
        float theta = (float) Math.atan2(-y, x);
        // The 0.001 floor keeps log away from zero at the centre.
        float wind = (float) (Math.log(Math.max(0.001f, r) / eye) / Math.tan(JovianStorm.PITCH));
        float phase = (theta - wind) * 4f / 6.2831855f;
        // Keeps the fractional part in [0, 1) so each of the four bands repeats once per quarter
        // turn.
        phase -= Mth.floor(phase);
        if (phase < 0.34f) {
            over(o, 0.52f + 0.08f * n, 0.47f + 0.07f * n, 0.42f, 0.95f * edge);
        } else if (phase > 0.44f && phase < 0.66f) {
            over(o, 0.27f, 0.23f, 0.20f, 0.92f * edge);
        } else {
            over(o, 0.36f, 0.31f, 0.24f, 0.80f * edge);
        }
        // Continues the eye's ramp: 0.10 at the eye edge up to 1 at rr = 1.
        o[ARRIVAL] = 0.10f + 0.90f * (rr - eye) / (1f - eye);
    }

    private static void ringfall(int seed, float x, float y, float[] o) {
        // The ring system laid on the ground: banded by the ring profile,
        // with dark edge marks, a frosted interior and scattered specks
        // outside. Arrival follows the angle from the seeded contact point.
        float r = Mth.sqrt(x * x + y * y);
        if (r > 1f) return;
        float n = Noise.fbm(x * 8, y * 8, seed, 3);
        float outer = 0.6666667f;
        float inner = outer * RingProfile.INNER / RingProfile.OUTER;
        float rim = 0.03846154f;
        float theta = (float) Math.atan2(-y, x);
        float contact = (float) (Cataclysm.hash(seed, 3, 5, 81) * Math.PI * 2.0);
        // 0 at the seeded contact angle, 1 on the opposite side, so rings arrive from the contact
        // point around.
        float pair = (1f - Mth.cos(theta - contact)) / 2f;
        // Small radial wobble so the band edges are not perfect circles.
        float wob = (n - 0.5f) * 0.006f;
        float rr = r + wob;
        if (rr >= inner && rr <= outer) {
            // Sample the ring profile across the band.
            float u = (rr - inner) / (outer - inner);
            float op = RingProfile.opacity(u);
            float lu = RingProfile.luma(u);
            if (op < 0.30f) {
                // Gaps read as a pale separation.
                over(o, 0.80f, 0.82f, 0.84f, 0.55f);
            } else {
                float k = Mth.clamp((lu - 0.30f) / 0.30f, 0f, 1f);
                float b = 0.42f + 0.50f * k + 0.05f * n;
                over(o, b * 0.96f, b * 0.99f, Math.min(1f, b * 1.06f), 0.60f + 0.40f * op);
                glow(o, 0.5f, 0.75f, 1f, 0.22f * op);
            }
            o[ARRIVAL] = 0.05f + 0.25f * pair;
        } else if (rr > outer && rr < outer + rim || rr < inner && rr > inner - rim) {
            // Dark mark along each band edge, fading away from it.
            float k = rr > outer ? (rr - outer) / rim : (inner - rr) / rim;
            over(o, 0.34f, 0.33f, 0.32f, 0.90f * (1f - k * 0.6f));
            o[ARRIVAL] = 0.06f + 0.26f * pair;
        } else if (rr < inner) {
            // Frosted interior.
            over(o, 0.86f, 0.88f, 0.90f, 0.45f + 0.30f * n);
            // The interior arrives after the bands: 0.35 at the inner edge up to 0.90 at the
            // centre.
            o[ARRIVAL] = 0.35f + 0.55f * (inner - rr) / inner;
        } else {
            // Sparse pale specks outside the rings, thinning outward.
            float k = (rr - outer) / (1f - outer);
            if (Noise.fbm(x * 30, y * 30, seed + 4, 2) > 0.62f + 0.20f * k) {
                over(o, 0.82f, 0.86f, 0.90f, 0.70f * (1f - k));
            }
            o[ARRIVAL] = 0.35f + 0.65f * k;
        }
    }

    private static void comet(int seed, float x, float y, float[] o) {
        float r = Mth.sqrt(x * x + y * y);
        if (r > 1f) return;
        // An elliptical impact head aligned with the sky azimuth, a dark
        // ring around it, and a dark deposit kept off one side, with
        // streaks on the other.
        double az = Sky.azimuth(seed);
        float ux = (float) -Math.cos(az), uy = (float) Math.sin(az);
        float u = x * ux + y * uy;
        float v = -x * uy + y * ux;
        float along = 0.27564102f;
        float across = 0.1923077f;
        // Elliptical distance: 1 on the edge of a head whose semi-axes are along and across,
        // centred 0.026 forward along u.
        float rho = Mth.sqrt((u - 0.026f) * (u - 0.026f) / (along * along) + v * v / (across * across));
        float n = Noise.fbm(x * 7, y * 7, seed, 3);
        if (rho < 1f) {
            over(o, 0.16f + 0.04f * n, 0.30f + 0.05f * n, 0.40f, 1f);
            o[ARRIVAL] = 0.15f * rho;
        } else if (rho < 1.32f) {
            over(o, 0.32f, 0.30f, 0.29f, 0.95f);
            o[ARRIVAL] = 0.16f;
        } else {
            // Floor avoids dividing by zero at the origin.
            float len = Math.max(0.0001f, Mth.sqrt(u * u + v * v));
            float cos = u / len;
            // The deposit is absent behind the head and thickest to the sides.
            float forbidden = Mth.clamp((cos + 0.72f) / 0.5f, 0f, 1f);
            float sides = 0.55f + 0.65f * Math.abs(v) / len;
            // Deposit thickness falls with the cube of the elliptical distance.
            float thick = 7f * forbidden * sides / (rho * rho * rho);
            float cover = Mth.clamp(thick / 2.5f, 0f, 1f);
            if (cos > 0.35f) {
                // Thin radial streaks ahead of the head.
                float ang = (float) Math.atan2(v, u);
                float rays = Math.abs(Mth.sin(ang * 23f + n * 3f));
                if (rays < 0.08f) cover = Math.max(cover, (1f - rays / 0.08f) * (1.1f - r) * 0.8f);
            }
            over(o, 0.11f, 0.10f, 0.09f, 0.90f * cover);
            o[ARRIVAL] = 0.15f + 0.85f * r;
        }
    }

    private static void burst(int seed, float x, float y, float[] o) {
        // A bright white core on a pale disc, with green streaks stretched
        // along the beam axis.
        float r = Mth.sqrt(x * x + y * y);
        float rr = r / (0.90f + 0.20f * Noise.fbm(x * 2.5f, y * 2.5f, seed + 1, 3));
        if (rr > 1f) return;
        // The beam axis follows the sky azimuth.
        double az = Sky.azimuth(seed);
        float bx = (float) Math.cos(az), by = (float) -Math.sin(az);
        float along = x * bx + y * by;
        float perp = -x * by + y * bx;
        if (rr < 0.11f) {
            over(o, 0.95f, 0.94f, 0.96f, 1f);
            glow(o, 0.9f, 0.9f, 1f, 0.4f * (1f - rr / 0.11f));
        } else {
            over(o, 0.86f, 0.83f, 0.74f, 0.85f * (1f - smooth(0.8f, 1f, rr)));
            // Anisotropic bands dragged along the beam.
            float streak = Noise.fbm(perp * 22, along * 2.5f, seed, 3);
            if (streak > 0.6f) {
                over(o, 0.30f, 0.44f, 0.22f, 0.8f * Mth.clamp((streak - 0.6f) * 8f, 0f, 1f)
                        * (1f - smooth(0.85f, 1f, rr)));
            }
        }
        o[ARRIVAL] = 0.25f * rr;
    }

    private static void kilonova(int seed, float x, float y, float[] o) {
        // A glowing crater inside a dark mantle, with golden glints and
        // glowing fault lines fading outward.
        float r = Mth.sqrt(x * x + y * y);
        float rr = r / (0.88f + 0.24f * Noise.fbm(x * 2.5f, y * 2.5f, seed + 1, 3));
        if (rr > 1f) return;
        float crater = 0.15714286f;
        if (rr < crater) {
            over(o, 0.20f, 0.10f, 0.06f, 1f);
            glow(o, 1f, 0.66f, 0.28f, 0.70f * (1f - rr / crater));
            o[ARRIVAL] = 0.1f * rr / crater;
            return;
        }
        float k = (rr - crater) / (1f - crater);
        over(o, 0.27f, 0.15f, 0.10f, 0.65f * (1f - k * 0.7f)); // mantle
        if (Noise.fbm(x * 40, y * 40, seed + 2, 2) > 0.68f + 0.15f * k) {
            over(o, 0.90f, 0.70f, 0.30f, 0.8f * (1f - k)); // glint
            glow(o, 1f, 0.80f, 0.35f, 0.25f * (1f - k));
        }
        // Faults: thin glowing lines where the noise crosses its midpoint.
        if (Math.abs(Noise.fbm(x * 5, y * 5, seed + 3, 3) - 0.5f) < 0.02f * (1.3f - k)) {
            glow(o, 1f, 0.75f, 0.30f, 0.45f * (1f - k));
        }
        o[ARRIVAL] = 0.1f + 0.9f * rr;
    }

    private static void galaxy(int seed, float x, float y, float[] o) {
        // A bright core, two log-spiral arms with dust lanes on their
        // leading edge, and coloured nebula clouds over the disc.
        float r = Mth.sqrt(x * x + y * y);
        float rr = r / (0.92f + 0.16f * Noise.fbm(x * 2.5f, y * 2.5f, seed + 1, 3));
        if (rr > 1f) return;
        float core = 0.10f;
        if (rr < core) {
            float k = rr / core;
            over(o, 1f, 0.86f, 0.62f, 1f);
            glow(o, 1f, 0.84f, 0.55f, 0.85f - 0.45f * k);
            o[ARRIVAL] = 0f;
            return;
        }
        // Noise warp so the arms are not a perfect spiral.
        float jx = x + (Noise.fbm(x * 9, y * 9, seed + 2, 3) - 0.5f) * 0.035f;
        float jy = y + (Noise.fbm(x * 9, y * 9, seed + 3, 3) - 0.5f) * 0.035f;
        float theta = (float) Math.atan2(jy, jx);
        float wind = (float) (Math.log(Math.max(core, Mth.sqrt(jx * jx + jy * jy)) / core)
                / Math.tan(Math.toRadians(14.0)));
        // Two arms, rotated by a seeded offset.
        float phase = (theta - wind + (seed % 628) / 100f) * 2f / 6.2831855f;
        phase -= Mth.floor(phase);
        // 0 on an arm's spine and 1 halfway between the two arms.
        float fromSpine = Math.min(phase, 1f - phase) * 2f;
        // Arms narrow towards the rim.
        float out = rr;
        float width = 0.22f * (1f - 0.45f * out);
        over(o, 0.16f, 0.13f, 0.24f, 0.55f * (1f - 0.6f * out) + 0.10f); // dim substrate
        float onArm = 0f;
        if (fromSpine < width) {
            float spine = 1f - fromSpine / width;
            onArm = spine * spine * (3f - 2f * spine);
            over(o, 0.74f, 0.72f, 0.92f, 0.35f + 0.50f * onArm);
            glow(o, 0.62f, 0.58f, 0.95f, (0.10f + 0.40f * onArm) * (1f - 0.55f * out));
            if (Noise.fbm(x * 70, y * 70, seed + 4, 2) > 0.72f) {
                glow(o, 1f, 1f, 1f, 0.45f * (1f - 0.5f * out)); // star grains
            }
        } else if (phase > 1f - width * 0.5f - 0.09f && phase < 1f - width * 0.5f) {
            // Dark dust lane beside the arm.
            over(o, 0.06f, 0.04f, 0.05f, 0.9f);
        } else {
            over(o, 0.5f, 0.5f, 0.62f, 0.18f * (1f - out)); // faint gas between the arms
            if (Noise.fbm(x * 90, y * 90, seed + 5, 2) > 0.78f) {
                glow(o, 0.9f, 0.9f, 1f, 0.30f * (1f - out));
            }
        }
        // Nebula clouds, denser on the arms and towards the centre.
        float cloud = Noise.fbm(x * 14, y * 14, seed + 6, 4) * 0.65f
                + Noise.fbm(x * 40, y * 40, seed + 7, 2) * 0.35f;
        // Clouds need a higher value towards the rim and a lower one on the arms, so they gather
        // on the arms and near the centre.
        float threshold = 0.56f + 0.18f * out - 0.12f * onArm;
        if (cloud > threshold) {
            float thick = Math.min(1f, (cloud - threshold) / 0.18f);
            float hue = Noise.fbm(x * 5, y * 5, seed + 8, 2);
            // Pink, lavender or teal by a low-frequency hue noise.
            if (hue < 0.45f - 0.20f * out) {
                glow(o, 1f, 0.43f, 0.70f, 0.32f * thick);
            } else if (hue < 0.65f) {
                glow(o, 0.78f, 0.70f, 1f, 0.28f * thick);
            } else {
                glow(o, 0.37f, 0.88f, 0.82f, 0.30f * thick);
            }
        }
        // Core glow falling off outward.
        glow(o, 1f, 0.86f, 0.60f, 0.45f * (float) Math.exp(-(rr - core) * 16f));
        o[ARRIVAL] = rr;
    }

    // Merger print cached for the most recently requested seed.
    private static int printSeed = Integer.MIN_VALUE;
    @Nullable private static MergerSim.Print printCache;
    /**
     * Single-entry cache shared by every caller, so it is synchronized; alternating between two
     * seeds rebuilds the print on every switch. The null check covers the first call, whatever
     * seed it asks for.
     */
    private static synchronized MergerSim.Print print(int seed) {
        if (printCache == null || printSeed != seed) {
            printCache = MergerSim.get(seed, 5000, 0).print;
            printSeed = seed;
        }
        return printCache;
    }

    private static void merger(int seed, float x, float y, float[] o) {
        // Coloured from the simulated merger's two density components
        // (indices 0 and 1), banded by total density.
        double u = x, v = -y;
        if (u * u + v * v > 1.10) return;
        MergerSim.Print p = print(seed);
        double mw = p.density(u, v, 0);
        double m31 = p.density(u, v, 1);
        double d = mw + m31;
        float r = Mth.sqrt(x * x + y * y);
        if (d < 0.04) return;
        // How evenly the two components are mixed here.
        float mix = (float) (Math.min(mw, m31) / Math.max(1e-6, d));
        over(o, 0.15f, 0.12f, 0.20f, 0.1f + 0.5f * (float) Math.min(1.0, d / 0.3));
        if (d >= 8.0) {
            // Densest regions: a bright core.
            float k = (float) Math.min(1.0, (d - 8.0) / 30.0);
            over(o, 0.95f, 0.80f, 0.55f, 1f);
            glow(o, 1f, 0.80f, 0.50f, 0.30f + 0.35f * k);
        } else if (d >= 0.30) {
            // Body: tinted warm or cool by the first component's share,
            // with a pink glow where the two mix.
            float k = (float) Math.min(1.0, (d - 0.30) / 4.0);
            float warm = (float) (mw / d);
            over(o, Mth.lerp(warm, 0.74f, 0.96f), Mth.lerp(warm, 0.74f, 0.84f),
                    Mth.lerp(warm, 1.00f, 0.70f), 0.55f + 0.40f * k);
            glow(o, Mth.lerp(warm, 0.55f, 0.95f), Mth.lerp(warm, 0.62f, 0.72f),
                    Mth.lerp(warm, 1.00f, 0.50f), 0.25f + 0.40f * k);
            glow(o, 1f, 0.43f, 0.70f, 0.65f * mix * Math.min(1f, (float) d / 1f));
        } else if (d >= 0.10) {
            // Faint outskirts.
            float k = (float) ((d - 0.10) / 0.2);
            over(o, 0.62f, 0.60f, 0.78f, 0.20f + 0.35f * k);
            glow(o, 0.60f, 0.62f, 0.95f, 0.06f + 0.12f * k);
        } else {
            // Faintest rim: glow only.
            glow(o, 0.60f, 0.60f, 0.80f, (float) (d - 0.04) * 1.2f);
        }
        o[ARRIVAL] = Mth.clamp(r, 0f, 1f);
    }

    // ─── noise and field helpers ───

    private static float rays(int seed, float x, float y, float r, float freq) {
        // Very near the centre the direction is undefined, so a mid value is returned instead of
        // dividing by almost zero.
        if (r < 1.0e-4f) return 0.5f;
        return Noise.fbm(x / r * freq, y / r * freq, seed + 9, 2);
    }

    /** Hex-cell distance from the nearest cell centre (about 0.5 at the cell border). */
    private static float hexDistance(float x, float y) {
        // Two offset rectangular grids; the nearer centre picks the cell.
        float sx = 1f, sy = 1.7320508f;
        float ax = mod(x, sx) - sx * 0.5f, ay = mod(y, sy) - sy * 0.5f;
        float bx = mod(x - sx * 0.5f, sx) - sx * 0.5f, by = mod(y - sy * 0.5f, sy) - sy * 0.5f;
        float gx, gy;
        if (ax * ax + ay * ay < bx * bx + by * by) {
            gx = Math.abs(ax);
            gy = Math.abs(ay);
        } else {
            gx = Math.abs(bx);
            gy = Math.abs(by);
        }
        // Hexagonal metric: the larger of the distance to the slanted edge pair (the 0.866 factor
        // is sin 60 degrees) and to the vertical edge pair.
        return Math.max(gx * 0.5f + gy * 0.8660254f, gx);
    }

    /**
     * Floor-based remainder, so for positive m the result lies in [0, m) even for negative a:
     * mod(-0.25, 1) = 0.75.
     */
    private static float mod(float a, float m) {
        return a - m * net.minecraft.util.Mth.floor(a / m);
    }

    /**
     * Smoothstep between e0 and e1; e0 must differ from e1. smooth(0, 1, 0.25) = 0.0625 * 2.5 =
     * 0.15625.
     */
    static float smooth(float e0, float e1, float x) {
        float t = Mth.clamp((x - e0) / (e1 - e0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Straight-alpha "over" composite of a top layer onto the accumulator. */
    private static void over(float[] o, float r, float g, float b, float a) {
        a = Mth.clamp(a, 0f, 1f);
        if (a <= 0f) return;
        float da = o[AA];
        float out = a + da * (1f - a);
        o[AR] = (r * a + o[AR] * da * (1f - a)) / out;
        o[AG] = (g * a + o[AG] * da * (1f - a)) / out;
        o[AB] = (b * a + o[AB] * da * (1f - a)) / out;
        o[AA] = out;
    }

    /**
     * Screen blend of the emission: each channel becomes 1 - (1 - old)(1 - c*k), so it never
     * exceeds 1 for inputs in [0, 1], and the order of glow calls does not change the result. Old
     * 0.5 under c*k = 0.5 gives 0.75.
     */
    private static void glow(float[] o, float r, float g, float b, float k) {
        k = Mth.clamp(k, 0f, 1f);
        if (k <= 0f) return;
        o[GR] = 1f - (1f - o[GR]) * (1f - r * k);
        o[GG] = 1f - (1f - o[GG]) * (1f - g * k);
        o[GB] = 1f - (1f - o[GB]) * (1f - b * k);
    }
}
