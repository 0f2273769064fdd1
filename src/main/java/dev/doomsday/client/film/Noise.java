package dev.doomsday.client.film;

/**
 * Seeded 2D noise for the scar art: a lattice hash, fractal value noise and
 * a crack network. Pure functions with no state, so the decal's background
 * painter and the render thread may call them at once.
 */
final class Noise {

    private Noise() {
    }

    /** Deterministic hash of three ints, in [0, 1). */
    static float hash(int x, int y, int z) {
        // Each input is folded in through a full avalanche, so neighbouring lattice points and
        // neighbouring seeds come out unrelated.
        int h = mix(z * 0x9E3779B9 + 0x632BE5AB);
        h = mix(h + x);
        h = mix(h + y);
        // The top 24 bits fit a float's mantissa exactly, so the result never rounds up to 1.
        return (h >>> 8) * 0x1p-24f;
    }

    /**
     * Fractal value noise in [0, 1): {@code octaves} layers, each twice the
     * frequency and half the weight of the last, divided by the total weight.
     */
    static float fbm(float x, float y, int seed, int octaves) {
        float sum = 0f, amp = 1f, total = 0f;
        for (int o = 0; o < Math.max(1, octaves); o++) {
            // Every octave gets its own lattice values.
            sum += amp * value(x, y, seed + o * 0x3C6EF372);
            total += amp;
            // Scale by 2 and turn by about 37 degrees, so the octaves' lattices never line up.
            float nx = 1.6f * x + 1.2f * y;
            y = -1.2f * x + 1.6f * y;
            x = nx;
            amp *= 0.5f;
        }
        return sum / total;
    }

    /**
     * Distance, in lattice cells, to the nearest crack: the crack net is the
     * edges of a Voronoi diagram with one jittered point per cell, so the
     * value is 0 on a crack and rises to about 0.6 at most, deep in a cell.
     */
    static float cracks(float x, float y, int seed) {
        int cx = (int) Math.floor(x), cy = (int) Math.floor(y);
        // First pass: the nearest feature point, as an offset from (x, y).
        float nx = 0f, ny = 0f, best = Float.MAX_VALUE;
        int bx = cx, by = cy;
        for (int j = -1; j <= 1; j++)
            for (int i = -1; i <= 1; i++) {
                float dx = cx + i + point(cx + i, cy + j, seed, 0) - x;
                float dy = cy + j + point(cx + i, cy + j, seed, 1) - y;
                float d = dx * dx + dy * dy;
                if (d < best) {
                    best = d;
                    nx = dx;
                    ny = dy;
                    bx = cx + i;
                    by = cy + j;
                }
            }
        // Second pass: distance to each bisector between that point and its neighbours. The
        // wider window around the nearest point's cell finds every neighbour whose edge can be
        // closest.
        float edge = Float.MAX_VALUE;
        for (int j = -2; j <= 2; j++)
            for (int i = -2; i <= 2; i++) {
                int gx = bx + i, gy = by + j;
                float dx = gx + point(gx, gy, seed, 0) - x;
                float dy = gy + point(gx, gy, seed, 1) - y;
                float ex = dx - nx, ey = dy - ny;
                float len2 = ex * ex + ey * ey;
                // Skips the nearest point itself.
                if (len2 < 1e-8f) continue;
                // The midpoint of the two points, projected on the unit direction between them.
                float mx = (nx + dx) * 0.5f, my = (ny + dy) * 0.5f;
                float d = (mx * ex + my * ey) / (float) Math.sqrt(len2);
                edge = Math.min(edge, d);
            }
        return Math.max(0f, edge);
    }

    /** Smoothly interpolated lattice values, in [0, 1). */
    private static float value(float x, float y, int seed) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        float fx = x - x0, fy = y - y0;
        // Smoothstep weights, so the noise has no creases along the cell edges.
        fx = fx * fx * (3f - 2f * fx);
        fy = fy * fy * (3f - 2f * fy);
        float a = hash(x0, y0, seed), b = hash(x0 + 1, y0, seed);
        float c = hash(x0, y0 + 1, seed), d = hash(x0 + 1, y0 + 1, seed);
        float top = a + (b - a) * fx;
        float bottom = c + (d - c) * fx;
        return top + (bottom - top) * fy;
    }

    /** A cell's feature point, one coordinate within the cell, kept off its borders. */
    private static float point(int x, int y, int seed, int axis) {
        // 0.1 to 0.9: points never sit on a shared border, which keeps cells from collapsing.
        return 0.1f + 0.8f * hash(x, y, seed * 2 + axis + 0x5F356495);
    }

    /** Murmur3's finaliser: every input bit flips about half the output bits. */
    private static int mix(int h) {
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        return h;
    }
}
