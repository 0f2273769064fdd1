package dev.doomsday.client.film;

import dev.doomsday.client.render.Canvas;
import dev.doomsday.core.Weapon;

import net.minecraft.util.Mth;

/**
 * Weapon-specific surface detail painted over the base scar from {@link ScarArt}: radial rays, mottling,
 * cracks with heat, and pits, plus the height field used for shading. Free of GL and deterministic from
 * the weapon and seed.
 */
final class ScarDetail {

    private ScarDetail() {
    }

    /// The weapon's detail mix, each 0..1: radial rays, crack lines, pits and crack heat.
    static float[] profile(Weapon w) {
        // No default branch: the switch must stay exhaustive over Weapon, so a new constant must
        // be added here.
        return switch (w) {
            case SOLAR_LANCE -> new float[] {0.5F, 0.6F, 0F, 1F};
            case BETELGEUSE_NOVA -> new float[] {1F, 0.6F, 0.6F, 0.6F};
            case SAGITTARIUS_MAW -> new float[] {0.2F, 0.7F, 0.2F, 0F};
            case MAGNETAR_QUAKE -> new float[] {0F, 1F, 0F, 0.3F};
            case LUNAR_TIDE -> new float[] {0.3F, 0.8F, 0.3F, 0F};
            case PLUTO_WINTER -> new float[] {0.2F, 0.9F, 0F, 0F};
            case TABBY_SWARM -> new float[] {0F, 0.3F, 0F, 0F};
            case APOPHIS_IMPACT -> new float[] {1F, 0.6F, 1F, 0.5F};
            case IO_ERUPTION -> new float[] {0.4F, 0.8F, 0.3F, 1F};
            case SIRIUS_RAILGUN -> new float[] {0.8F, 0.8F, 0.3F, 0.4F};
            case PLEIADES_FALL -> new float[] {0.7F, 0.4F, 0.7F, 0.5F};
            case JOVIAN_STORM -> new float[] {0.15F, 0.2F, 0F, 0F};
            case SATURN_RINGFALL -> new float[] {0.35F, 0.3F, 0.9F, 0F};
            case HALLEY_COMET -> new float[] {0.9F, 0.4F, 0.6F, 0F};
            case WR104_BURST -> new float[] {0F, 0.15F, 0F, 0F};
            case KILONOVA_FORGE -> new float[] {0.7F, 0.6F, 0.5F, 1F};
            case ANDROMEDA_COLLISION -> new float[] {0F, 0.1F, 0F, 0F};
            case MILKOMEDA_MERGER -> new float[] {0F, 0.12F, 0F, 0F};
        };
    }

    /// Adds the weapon's detail to the texel in {@code t} and returns its height. Mutates {@code t}.
    static float apply(Weapon w, float[] prof, int seed, float x, float y, float extent, float lod, float[] t) {
        float rays = prof[0];
        float cracks = prof[1];
        float pits = prof[2];
        float hot = prof[3];
        /// Height starts from the base luminance, a flat 0.35 where uncovered
        float a = t[3];
        // Example: an uncovered texel (a = 0) gets height 0.35.
        float h = (t[0] * 0.3F + t[1] * 0.59F + t[2] * 0.11F) * a + 0.35F * (1F - a);
        float r = Mth.sqrt(x * x + y * y);

        float mul = 1F;
        float add = 0F;

        /// Radial rays: angular noise streaks brighten a band around the centre
        if (rays > 0F) {
            float th = (float) Math.atan2(y, x);
            // Sampling on a circle of radius 6.5 makes the noise wrap seamlessly where atan2 jumps
            // at ±π. The r term bends the streaks slowly outward.
            float n = Noise.fbm(Mth.cos(th) * 6.5F + 40.0F, Mth.sin(th) * 6.5F + 40.0F + r * 0.7F, seed + 47, 3);
            float ray = smooth(0.56F, 0.76F, n) * band(r, 0.22F, Math.min(1.45F, extent * 0.95F)) * rays;
            if (ray > 0.01F) {
                // Bare texels get a base colour before rays give them coverage.
                if (a < 0.01F) {
                    base(t, 0.44F, 0.41F, 0.37F, r);
                }
                a = Math.max(a, ray * 0.45F);
                add += ray * 0.22F;
                h += ray * 0.07F;
            }
        }

        /// Covered ground gets mottling and cracks, weighted by its coverage
        float opaque = Math.min(1F, a * 1.3F);
        if (opaque > 0.01F) {
            // Octave counts step up with lod: 4 above 60, and a fine layer only above 150.
            float mott = 0.8F + 0.4F * Noise.fbm(x * 9F, y * 9F, seed + 41, lod > 60F ? 4 : 3);
            float fine = lod > 150F ? 0.88F + 0.24F * Noise.fbm(x * 60F, y * 60F, seed + 43, 2) : 1F;
            mul *= Mth.lerp(opaque, 1F, mott * fine);
            h += (mott - 1F) * 0.15F;
            if (cracks > 0F) {
                /// Crack lines along noise ridges; a finer net joins at high resolution
                float c1 = Noise.cracks(x * 21F, y * 21F, seed + 53);
                // The crack width narrows at high resolution.
                float line = 1F - smooth(0F, lod > 150F ? 0.07F : 0.12F, c1);
                if (lod > 150F) {
                    float c2 = Noise.cracks(x * 63F, y * 63F, seed + 59);
                    line = Math.max(line, 0.6F * (1F - smooth(0F, 0.06F, c2)));
                }
                /// Cracks fade out toward the rim and vary in strength across the mark
                float where = cracks * opaque * band(r, -1F, 1.1F) * (0.55F + 0.45F * Noise.fbm(x * 4F, y * 4F, seed + 61, 2));
                float l = line * where;
                mul *= 1F - 0.55F * l;
                h -= 0.22F * l;
                if (hot > 0F) {
                    // Heat falls to zero at r ≥ 1.
                    float heat = l * hot * (float) Math.pow(Math.max(0F, 1F - r), 1.4D) * 0.9F;
                    float hr = Mth.lerp(0.5F, Canvas.r(w.color), 1F);
                    float hg = Mth.lerp(0.5F, Canvas.g(w.color), 0.5F);
                    float hb = Mth.lerp(0.5F, Canvas.b(w.color), 0.15F);
                    // Screen blend: it only brightens and stays within 0..1 when its inputs do.
                    t[4] = 1F - (1F - t[4]) * (1F - hr * heat);
                    t[5] = 1F - (1F - t[5]) * (1F - hg * heat);
                    t[6] = 1F - (1F - t[6]) * (1F - hb * heat);
                }
            }
        }

        /// Two pit sizes, each only once the resolution can show it: bowls darken and dent, rims brighten
        /// and rise
        if (pits > 0F) {
            for (int sc = 0; sc < 2; sc++) {
                float cells = sc == 0 ? 24F : 66F;
                // Pit scales need at least cells × 2.2 texels per unit: 52.8 for 24 cells and
                // 145.2 for 66 cells.
                if (lod < cells * 2.2F) {
                    continue;
                }
                float density = pits * band(r, 0.32F, Math.min(1.55F, extent * 0.95F)) * (sc == 0 ? 0.32F : 0.45F);
                if (density <= 0.005F) {
                    continue;
                }
                float pit = pit(x * cells, y * cells, seed + 67 + sc * 13, density);
                // Zero means no pit reaches this point.
                if (pit == 0F) {
                    continue;
                }
                if (a < 0.01F) {
                    base(t, 0.4F, 0.38F, 0.35F, r);
                }
                a = Math.max(a, Math.abs(pit) * 0.7F);
                if (pit < 0F) {
                    mul *= 1F + pit * 0.32F;
                    h += pit * 0.3F * (sc == 0 ? 1F : 0.6F);
                } else {
                    add += pit * 0.16F;
                    h += pit * 0.2F * (sc == 0 ? 1F : 0.6F);
                }
            }
        }

        if (mul != 1F || add != 0F) {
            for (int ch = 0; ch <= 2; ch++) {
                // A weighting of (0.8 - 0.4·t) brightens dark channels more: t = 0 receives
                // 0.8·add and t = 1 receives 0.4·add.
                t[ch] = Mth.clamp(t[ch] * mul + add * (0.8F - t[ch] * 0.4F), 0F, 1F);
            }
        }
        t[3] = a;
        return h;
    }

    /// Slope shading from fine and broad height differences.
    static float relief(float east, float north, float broadEast, float broadNorth) {
        // Slopes facing north-west brighten; the result is kept within 0.45..1.55.
        return Mth.clamp(1F + (-east + north) * 3F + (-broadEast + broadNorth) * 1.10F, 0.45F, 1.55F);
    }

    private static void base(float[] t, float r, float g, float b, float radius) {
        t[0] = r;
        t[1] = g;
        t[2] = b;
        // Arrival can only move earlier. Ground added by detail arrives by distance, so r = 0.5
        // gives 0.35.
        t[7] = Math.min(t[7], Mth.clamp(radius * 0.7F, 0F, 1F));
    }

    /// Jittered pits on a cell grid: a cell holds one when its hash is at most <code>density</code>; the value
    /// is negative inside the bowl and positive on the rim, and the strongest of the neighbouring pits wins.
    private static float pit(float gx, float gy, int seed, float density) {
        int cx = Mth.floor(gx);
        int cy = Mth.floor(gy);
        float best = 0F;
        // Only the 3×3 neighbouring cells are searched.
        for (int j = -1; j <= 1; j++)
        for (int i = -1; i <= 1; i++) {
            int x = cx + i;
            int y = cy + j;
            if (Noise.hash(x, y, seed) > density) {
                continue;
            }
            float px = x + 0.2F + 0.6F * Noise.hash(x, y, seed + 1);
            float py = y + 0.2F + 0.6F * Noise.hash(x, y, seed + 2);
            float pr = 0.12F + 0.30F * (float) Math.pow(Noise.hash(x, y, seed + 3), 2.0D);
            float d = Mth.sqrt((gx - px) * (gx - px) + (gy - py) * (gy - py)) / pr;
            float v;
            // The bowl runs from -1 at the centre to 0 at d = 1. The rim is about 0.48 at d = 1,
            // peaks at 1 at d = 1.12 and reaches 0 at d = 1.35.
            if (d < 1F) {
                v = -(1F - d * d);
            } else if (d < 1.35F) {
                v = 1F - Math.abs(d - 1.12F) / 0.23F;
            } else {
                continue;
            }
            // Larger magnitude wins, so a deep bowl overrides a weak neighbouring rim.
            if (Math.abs(v) > Math.abs(best)) {
                best = v;
            }
        }
        return best;
    }

    private static float smooth(float e0, float e1, float x) {
        float t = Mth.clamp((x - e0) / (e1 - e0), 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    /// 1 between <code>lo</code> and <code>hi</code>, smoothly feathered at both ends.
    private static float band(float r, float lo, float hi) {
        // The rise spans lo..lo + 0.2 and the fall spans hi - 0.35..hi. With lo = -1 the rise lies
        // below r = 0, leaving only the outer fade.
        return smooth(lo, lo + 0.2F, r) * (1F - smooth(hi - 0.35F, hi, r));
    }

}
