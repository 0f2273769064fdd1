package dev.doomsday.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.joml.Vector3f;

/**
 * Wireframe solids for {@link Canvas#wire}: the five Platonic solids, a
 * geodesic cage and seeded crystal shards, all with circumradius 1 about
 * the origin.
 */
public final class Polyhedra {

    /**
     * Not meant to be instantiated; every member is static.
     */
    private Polyhedra() {}

    /**
     * A vertex list and an edge list. Edges are stored as index pairs in the
     * order a build-up reveals them: outward from vertex 0, each edge pointing
     * away from it, so a half-drawn edge grows from the part already drawn.
     */
    public static final class Shape {
        private final Vector3f[] verts;
        private final int[] edges;

        private Shape(Vector3f[] verts, int[] edges) {
            this.verts = verts;
            this.edges = edges;
        }

        /** Unit-radius vertices; shared, so callers copy before changing one. */
        public Vector3f[] verts() {
            return verts;
        }

        /** Flat index pairs: edge i joins verts[edges[2i]] and verts[edges[2i + 1]]. */
        public int[] edges() {
            return edges;
        }

        public int edgeCount() {
            return edges.length / 2;
        }
    }

    /** The golden ratio, which places the icosahedron's and dodecahedron's corners. */
    private static final float PHI = (1f + (float) Math.sqrt(5)) / 2f;

    // Corner sets; edges are the pairs at the shortest distance. The inradius to circumradius
    // ratios are 1/3 (tetrahedron), 0.5774 (cube, octahedron) and 0.7947 (dodecahedron,
    // icosahedron), the ratios Geometry.kepler nests them by.
    public static final Shape TETRA = solid(new float[][]{
            {1, 1, 1}, {1, -1, -1}, {-1, 1, -1}, {-1, -1, 1}});

    public static final Shape CUBE = solid(new float[][]{
            {-1, -1, -1}, {1, -1, -1}, {-1, 1, -1}, {1, 1, -1},
            {-1, -1, 1}, {1, -1, 1}, {-1, 1, 1}, {1, 1, 1}});

    public static final Shape OCTA = solid(new float[][]{
            {0, 1, 0}, {1, 0, 0}, {0, 0, 1}, {-1, 0, 0}, {0, 0, -1}, {0, -1, 0}});

    public static final Shape DODECA = solid(dodecaCorners());

    public static final Shape ICOSA = solid(icosaCorners());

    /** The icosahedron with every face split in four, its new corners pushed out to radius 1:
     *  42 corners and 120 edges. */
    public static final Shape GEO1 = geodesic(icosaCorners());

    /**
     * Shards are small, but the same few seeds are asked for every frame, so recent ones are
     * kept. A slot holds an immutable entry, so a racing read sees a whole entry or a stale one,
     * never a half-built one; a stale one fails the seed check and is rebuilt.
     */
    private static final int CACHE = 256;
    private static final Cached[] SHARDS = new Cached[CACHE];

    private record Cached(long seed, Shape shape) {}

    /**
     * A crystal: a prism of four to six uneven sides, with a long point on top
     * and a short one below, leaning a little. The same seed always gives the
     * same shape.
     */
    public static Shape shard(long seed) {
        // Fibonacci hashing spreads nearby seeds (seed + i * 7) over different slots.
        int slot = (int) ((seed * 0x9E3779B97F4A7C15L) >>> 56) & (CACHE - 1);
        Cached c = SHARDS[slot];
        if (c != null && c.seed == seed) {
            return c.shape;
        }
        Shape s = buildShard(seed);
        SHARDS[slot] = new Cached(seed, s);
        return s;
    }

    private static Shape buildShard(long seed) {
        Random r = new Random(seed);
        int n = 4 + r.nextInt(3);
        float top = 0.35f + 0.25f * r.nextFloat();      // height of the upper ring
        float bottom = -0.3f - 0.25f * r.nextFloat();   // height of the lower ring
        float width = 0.22f + 0.16f * r.nextFloat();
        float twist = r.nextFloat() * 6.2831855f;
        // Vertex 0 is the top point, 1..n the upper ring, n+1..2n the lower ring, 2n+1 the
        // bottom point.
        Vector3f[] v = new Vector3f[2 * n + 2];
        v[0] = new Vector3f((r.nextFloat() - 0.5f) * 0.25f, 1f, (r.nextFloat() - 0.5f) * 0.25f);
        for (int i = 0; i < n; i++) {
            // Uneven faces: each corner's angle and distance from the axis wander a little.
            float a = twist + 6.2831855f * (i + (r.nextFloat() - 0.5f) * 0.4f) / n;
            float w = width * (0.75f + 0.5f * r.nextFloat());
            float x = (float) Math.cos(a) * w, z = (float) Math.sin(a) * w;
            v[1 + i] = new Vector3f(x, top + (r.nextFloat() - 0.5f) * 0.1f, z);
            v[1 + n + i] = new Vector3f(x * 0.9f, bottom + (r.nextFloat() - 0.5f) * 0.1f, z * 0.9f);
        }
        v[2 * n + 1] = new Vector3f((r.nextFloat() - 0.5f) * 0.15f, bottom - 0.15f - 0.2f * r.nextFloat(),
                (r.nextFloat() - 0.5f) * 0.15f);
        int[] e = new int[5 * n * 2];
        int k = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            e[k++] = 0;             e[k++] = 1 + i;          // top facet
            e[k++] = 1 + i;         e[k++] = 1 + j;          // upper ring
            e[k++] = 1 + i;         e[k++] = 1 + n + i;      // prism side
            e[k++] = 1 + n + i;     e[k++] = 1 + n + j;      // lower ring
            e[k++] = 1 + n + i;     e[k++] = 2 * n + 1;      // bottom facet
        }
        // The farthest corner is moved to radius 1, as the solids have.
        float max = 0f;
        for (Vector3f p : v) max = Math.max(max, p.length());
        for (Vector3f p : v) p.div(max);
        return ordered(v, e);
    }

    // --- construction ---

    /** A convex solid from its corners, scaled to radius 1, edged by nearest neighbours. */
    private static Shape solid(float[][] corners) {
        Vector3f[] v = new Vector3f[corners.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = new Vector3f(corners[i][0], corners[i][1], corners[i][2]).normalize();
        }
        return ordered(v, nearest(v));
    }

    /** Every pair at the shortest corner distance; for a Platonic solid those are its edges. */
    private static int[] nearest(Vector3f[] v) {
        float min = Float.MAX_VALUE;
        for (int i = 0; i < v.length; i++)
            for (int j = i + 1; j < v.length; j++)
                min = Math.min(min, v[i].distanceSquared(v[j]));
        List<Integer> e = new ArrayList<>();
        for (int i = 0; i < v.length; i++)
            for (int j = i + 1; j < v.length; j++)
                // A relative tolerance absorbs float rounding; the next distance is far larger.
                if (v[i].distanceSquared(v[j]) <= min * 1.001f) {
                    e.add(i);
                    e.add(j);
                }
        return e.stream().mapToInt(Integer::intValue).toArray();
    }

    private static float[][] icosaCorners() {
        // (0, ±1, ±φ) and its cyclic permutations.
        float[][] c = new float[12][];
        int k = 0;
        for (int s1 = -1; s1 <= 1; s1 += 2)
            for (int s2 = -1; s2 <= 1; s2 += 2) {
                c[k++] = new float[]{0, s1, s2 * PHI};
                c[k++] = new float[]{s1, s2 * PHI, 0};
                c[k++] = new float[]{s2 * PHI, 0, s1};
            }
        return c;
    }

    private static float[][] dodecaCorners() {
        // The cube's corners (±1, ±1, ±1), then (0, ±1/φ, ±φ) and its cyclic permutations.
        float[][] c = new float[20][];
        int k = 0;
        for (int i = 0; i < 8; i++) {
            c[k++] = new float[]{(i & 1) == 0 ? -1 : 1, (i & 2) == 0 ? -1 : 1, (i & 4) == 0 ? -1 : 1};
        }
        for (int s1 = -1; s1 <= 1; s1 += 2)
            for (int s2 = -1; s2 <= 1; s2 += 2) {
                c[k++] = new float[]{0, s1 / PHI, s2 * PHI};
                c[k++] = new float[]{s1 / PHI, s2 * PHI, 0};
                c[k++] = new float[]{s2 * PHI, 0, s1 / PHI};
            }
        return c;
    }

    /** One subdivision of the icosahedron: each edge gets its midpoint, each face four faces. */
    private static Shape geodesic(float[][] corners) {
        List<Vector3f> v = new ArrayList<>();
        for (float[] c : corners) v.add(new Vector3f(c[0], c[1], c[2]).normalize());
        int[] base = nearest(v.toArray(new Vector3f[0]));
        int n = v.size();
        // Neighbour sets of the icosahedron; a face is three corners that are all neighbours.
        boolean[][] adj = new boolean[n][n];
        for (int i = 0; i < base.length; i += 2) {
            adj[base[i]][base[i + 1]] = adj[base[i + 1]][base[i]] = true;
        }
        Map<Long, Integer> mid = new HashMap<>();
        List<Integer> e = new ArrayList<>();
        // Each old edge becomes two half edges through its midpoint.
        for (int i = 0; i < base.length; i += 2) {
            int a = base[i], b = base[i + 1];
            int m = midpoint(v, mid, a, b);
            e.add(a); e.add(m);
            e.add(m); e.add(b);
        }
        // Each face adds the three edges of its middle triangle.
        for (int a = 0; a < n; a++)
            for (int b = a + 1; b < n; b++)
                for (int c = b + 1; c < n; c++)
                    if (adj[a][b] && adj[b][c] && adj[a][c]) {
                        int ab = midpoint(v, mid, a, b), bc = midpoint(v, mid, b, c), ca = midpoint(v, mid, c, a);
                        e.add(ab); e.add(bc);
                        e.add(bc); e.add(ca);
                        e.add(ca); e.add(ab);
                    }
        return ordered(v.toArray(new Vector3f[0]), e.stream().mapToInt(Integer::intValue).toArray());
    }

    /** The index of the midpoint of a and b, on the unit sphere, added once per edge. */
    private static int midpoint(List<Vector3f> v, Map<Long, Integer> mid, int a, int b) {
        long key = (long) Math.min(a, b) << 32 | Math.max(a, b);
        return mid.computeIfAbsent(key, k -> {
            v.add(new Vector3f(v.get(a)).add(v.get(b)).normalize());
            return v.size() - 1;
        });
    }

    /**
     * Orders the edges for the build-up: by breadth-first depth from vertex 0,
     * spokes out of a layer before the ring that joins the next one, and each
     * edge turned to start at its shallower end.
     */
    private static Shape ordered(Vector3f[] v, int[] e) {
        int n = v.length, m = e.length / 2;
        int[] depth = new int[n];
        Arrays.fill(depth, Integer.MAX_VALUE);
        depth[0] = 0;
        int[] queue = new int[n];
        int head = 0, tail = 0;
        queue[tail++] = 0;
        while (head < tail) {
            int a = queue[head++];
            for (int i = 0; i < m; i++) {
                int x = e[2 * i], y = e[2 * i + 1];
                int b = x == a ? y : y == a ? x : -1;
                if (b >= 0 && depth[b] == Integer.MAX_VALUE) {
                    depth[b] = depth[a] + 1;
                    queue[tail++] = b;
                }
            }
        }
        int[] turned = new int[e.length];
        for (int i = 0; i < m; i++) {
            int a = e[2 * i], b = e[2 * i + 1];
            boolean swap = depth[a] > depth[b] || (depth[a] == depth[b] && a > b);
            turned[2 * i] = swap ? b : a;
            turned[2 * i + 1] = swap ? a : b;
        }
        // The sum of both depths puts spokes from layer d (2d + 1) before the ring of layer d + 1
        // (2d + 2); ties keep their build order, since the sort is stable.
        Integer[] order = new Integer[m];
        for (int i = 0; i < m; i++) order[i] = i;
        Arrays.sort(order, Comparator.comparingLong(i -> (long) depth[turned[2 * i]] + depth[turned[2 * i + 1]]));
        int[] out = new int[e.length];
        for (int i = 0; i < m; i++) {
            out[2 * i] = turned[2 * order[i]];
            out[2 * i + 1] = turned[2 * order[i] + 1];
        }
        return new Shape(v, out);
    }
}
