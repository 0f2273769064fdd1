/*
 * Builds camera-facing ribbons, billboards, wire and solid boxes, shaded textured spheres,
 * atmosphere shells, rings and a sky dome from raw vertices. These vertices go into buffers that
 * DoomRenderTypes chooses from a MultiBufferSource, and every vertex passes through the pose
 * stack's current top matrix. Callers set per-frame state on the instance (eye position, camera
 * right/up axes, fade, depth, worldLines, pixel and level-of-detail angles) and then call the
 * drawing methods, each of which fetches its buffer and appends line pairs or quads. Line-like
 * calls go either to a native line render type or, when worldLines is set, to glow strips that
 * never shrink below a minimum on-screen width. Sphere and shell tessellation picks a segment
 * count from apparent size, reuses cached unit-sphere grids and grows static scratch arrays shared
 * by all instances, so one such call must finish before another starts.
 */
package dev.doomsday.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Immediate-mode drawing helper that writes lines, sprites and shapes into a buffer source.
 */
public final class Canvas {
    /**
     * Mode codes for sphere: VEIL selects the veil render type, EMIT and NIGHT the glow type, and
     * SURFACE or any other value the surface type; NIGHT also switches to dark-side shading.
     */
    public static final int SURFACE = 0;
    public static final int VEIL = 1;
    public static final int EMIT = 2;
    public static final int NIGHT = 3;

    /**
     * Vertex sink and transform: every drawing method takes pose.last() at call time, so pushes or
     * pops made between calls affect later shapes only.
     */
    public final MultiBufferSource src;
    public final PoseStack pose;
    /**
     * Camera position, used for distance-based width, glare and level of detail and for turning
     * strips to face the viewer; right and up are the screen axes that billboards are spanned
     * from.
     */
    public final Vector3f eye;
    public final Vector3f right;
    public final Vector3f up;

    /**
     * Passed to the render-type factories that take a depth flag; the solid, sky, veil and surface
     * types used here ignore it.
     */
    public boolean depth = true;
    /**
     * Multiplier applied to every alpha and, in shadowSphere, used as the alpha itself, so 0
     * suppresses nearly all output.
     */
    public float fade = 1f;

    /**
     * Multiplies the width of native lines so they keep their apparent thickness on wide windows.
     */
    public float lineScale = defaultLineScale();

    /**
     * Example: a 3840-pixel-wide window gives 2, a 1920-wide one gives 1, and anything narrower is
     * held at 1.
     */
    public static float defaultLineScale() {
        return Math.max(1f, Minecraft.getInstance().getWindow().getWidth() / 1920f);
    }

    /**
     * When true, lines and arcs become camera-facing glow strips measured in world units instead
     * of native lines, and glare uses GLARE as its default limit.
     */
    public boolean worldLines;

    /**
     * Angle covered by one screen pixel; halfWidth multiplies it by distance to get a pixel's
     * world size. lodAngle does the same for segments, and detail below 1 lowers the segment
     * ceiling there.
     */
    public float pixelAngle = 0.0016f;
    public float lodAngle = 0.0016f;
    public float detail = 1f;

    /**
     * WORLD_PX turns a pixel-style width into world units for strips; MIN_PX is the narrowest
     * on-screen width in pixels a strip may reach; GLARE is the apparent-size limit glare uses
     * under worldLines when glareLimit is unset.
     */
    public static final float WORLD_PX = 0.32f;
    public static final float MIN_PX = 1.5f;
    public static final float GLARE = 0.36f;
    public static final float FILM_GLARE = 0.7f;

    public Canvas(MultiBufferSource src, PoseStack pose, Vector3f eye, Vector3f right, Vector3f up) {
        this.src = src;
        this.pose = pose;
        this.eye = eye;
        this.right = right;
        this.up = up;
    }

    /**
     * Pulls one channel out of a packed 0xRRGGBB integer as a 0..1 float; the top byte is ignored.
     */
    public static float r(int rgb) { return ((rgb >> 16) & 0xFF) / 255f; }

    public static float g(int rgb) { return ((rgb >> 8) & 0xFF) / 255f; }

    public static float b(int rgb) { return (rgb & 0xFF) / 255f; }

    /**
     * Blends each channel linearly with t clamped to 0..1 and truncates toward zero. Example:
     * mix(0xFF0000, 0xFFFFFF, 0.7) gives green and blue 178.5, truncated to 178, so the result is
     * 0xFFB2B2.
     */
    public static int mix(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Multiplies each channel by k and clamps it to 0..255, so 0x808080 scaled by 3 saturates to
     * 0xFFFFFF and a negative k gives black.
     */
    public static int scale(int rgb, float k) {
        int r = Mth.clamp((int) (((rgb >> 16) & 0xFF) * k), 0, 255);
        int g = Mth.clamp((int) (((rgb >> 8) & 0xFF) * k), 0, 255);
        int b = Mth.clamp((int) ((rgb & 0xFF) * k), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    // ===================================================================== lines

    public void line(Vector3f a, Vector3f b, int rgb, float alpha, float width) {
        // Draws a segment with one colour and alpha at both ends.
        line(a.x, a.y, a.z, b.x, b.y, b.z, rgb, alpha, rgb, alpha, width);
    }

    /**
     * Alphas are faded first, and the segment is dropped only when both ends are at or below
     * 0.003, so a gradient that fades in from one end still draws.
     */
    public void line(float ax, float ay, float az, float bx, float by, float bz,
                      int rgbA, float alphaA, int rgbB, float alphaB, float width) {
        float aa = alphaA * fade;
        float ab = alphaB * fade;
        if (aa <= 0.003f && ab <= 0.003f) return;
        if (worldLines) {
            // The strip path receives alphas clamped to 0..1 and the width converted to world
            // units; it then applies its own minimum on-screen width.
            strip(ax, ay, az, bx, by, bz, rgbA, Mth.clamp(aa, 0f, 1f), rgbB, Mth.clamp(ab, 0f, 1f),
                    width * WORLD_PX);
            return;
        }
        // Line width is in pixels scaled by lineScale; a different width or depth flag can give a
        // different buffer, so equal widths batch together.
        VertexConsumer vc = src.getBuffer(DoomRenderTypes.lines(width * lineScale, depth));
        float nx = bx - ax;
        float ny = by - ay;
        float nz = bz - az;
        float len = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero-length segment has no direction for the normal and is skipped.
        if (len < 1e-5f) return;
        nx /= len;
        ny /= len;
        nz /= len;
        Matrix4f m = pose.last().pose();
        PoseStack.Pose n = pose.last();
        // The line vertex format carries a normal, set here to the unit direction of the segment
        // at both ends.
        vc.addVertex(m, ax, ay, az).setColor(r(rgbA), g(rgbA), b(rgbA), Mth.clamp(aa, 0f, 1f))
                .setNormal(n, nx, ny, nz);
        vc.addVertex(m, bx, by, bz).setColor(r(rgbB), g(rgbB), b(rgbB), Mth.clamp(ab, 0f, 1f))
                .setNormal(n, nx, ny, nz);
    }

    /**
     * Half of the larger of the requested world width and MIN_PX pixels at this distance. Example:
     * pixelAngle 0.0016 at distance 1000 gives 1.5 × 0.0016 × 1000 = 2.4, so a 0.32 width is
     * raised and the half-width is 1.2.
     */
    private float halfWidth(float x, float y, float z, float width) {
        float d = Mth.sqrt((x - eye.x) * (x - eye.x) + (y - eye.y) * (y - eye.y) + (z - eye.z) * (z - eye.z));
        return 0.5f * Math.max(width, MIN_PX * pixelAngle * d);
    }

    /**
     * Draws one quad spanning the segment, widened along a side vector perpendicular both to the
     * segment and to the view from its midpoint, so the strip faces the camera.
     */
    private void strip(float ax, float ay, float az, float bx, float by, float bz,
                        int rgbA, float alphaA, int rgbB, float alphaB, float width) {
        Vector3f axis = new Vector3f(bx - ax, by - ay, bz - az);
        // Segments shorter than 1e-4 produce no quad.
        if (axis.lengthSquared() < 1e-8f) return;
        Vector3f mid = new Vector3f(ax + bx, ay + by, az + bz).mul(0.5f);
        Vector3f side = new Vector3f(axis).cross(new Vector3f(eye).sub(mid));
        // When the eye lies on the segment's line the cross product vanishes, so any perpendicular
        // is used instead.
        if (side.lengthSquared() < 1e-8f) side = perpendicular(axis);
        side.normalize();
        // Each end gets its own half-width, so the far end of a long strip can be wider in world
        // units to keep its minimum pixel width.
        float ha = halfWidth(ax, ay, az, width);
        float hb = halfWidth(bx, by, bz, width);
        VertexConsumer vc = src.getBuffer(DoomRenderTypes.glow(Tex.GLOW, depth));
        Matrix4f m = pose.last().pose();
        // U runs 0 to 1 across the width and V stays at 0.5, so only one row of the texture is
        // sampled across the strip.
        vc.addVertex(m, ax - side.x * ha, ay - side.y * ha, az - side.z * ha).setUv(0f, 0.5f)
                .setColor(r(rgbA), g(rgbA), b(rgbA), alphaA);
        vc.addVertex(m, ax + side.x * ha, ay + side.y * ha, az + side.z * ha).setUv(1f, 0.5f)
                .setColor(r(rgbA), g(rgbA), b(rgbA), alphaA);
        vc.addVertex(m, bx + side.x * hb, by + side.y * hb, bz + side.z * hb).setUv(1f, 0.5f)
                .setColor(r(rgbB), g(rgbB), b(rgbB), alphaB);
        vc.addVertex(m, bx - side.x * hb, by - side.y * hb, bz - side.z * hb).setUv(0f, 0.5f)
                .setColor(r(rgbB), g(rgbB), b(rgbB), alphaB);
    }

    /**
     * Draws a connected camera-facing strip through the first n points, with optional per-point
     * alpha multipliers. Each point's side offset is computed once, so neighbouring quads share
     * edges without gaps.
     */
    public void ribbon(Vector3f[] pts, int n, float width, int rgb, @Nullable float[] alphas, float alpha, boolean closed) {
        // Needs at least two points, and all output is skipped when the overall faded alpha is
        // negligible before any per-point factor is applied.
        if (n < 2 || alpha * fade <= 0.003f) return;
        float[] sx = new float[n];
        float[] sy = new float[n];
        float[] sz = new float[n];
        for (int i = 0; i < n; i++) {
            Vector3f p = pts[i];
            // The tangent is next minus prev: central at interior points, one-sided at the open
            // ends where index clamping makes prev or next the point itself, and wrapped for
            // closed paths.
            Vector3f prev = closed ? pts[(i - 1 + n) % n] : pts[Math.max(0, i - 1)];
            Vector3f next = closed ? pts[(i + 1) % n] : pts[Math.min(n - 1, i + 1)];
            Vector3f t = new Vector3f(next).sub(prev);
            // Coincident neighbours give an arbitrary +X tangent so the cross product below stays
            // defined.
            if (t.lengthSquared() < 1e-8f) t.set(1f, 0f, 0f);
            Vector3f side = new Vector3f(t).cross(new Vector3f(eye).sub(p));
            if (side.lengthSquared() < 1e-8f) side = perpendicular(t);
            side.normalize().mul(halfWidth(p.x, p.y, p.z, width));
            sx[i] = side.x;
            sy[i] = side.y;
            sz[i] = side.z;
        }
        VertexConsumer vc = src.getBuffer(DoomRenderTypes.glow(Tex.GLOW, depth));
        Matrix4f m = pose.last().pose();
        float r = r(rgb);
        float g = g(rgb);
        float b = b(rgb);
        // A closed path adds a final quad from the last point back to the first; for example, n =
        // 4 closed gives segments 0-1, 1-2, 2-3 and 3-0, and open gives three.
        int segs = closed ? n : n - 1;
        for (int i = 0; i < segs; i++) {
            int j = (i + 1) % n;
            // Per-point alphas are indexed by point, so a segment fades between the values at its
            // two ends.
            float a0 = Mth.clamp(alpha * fade * (alphas != null ? alphas[i] : 1f), 0f, 1f);
            float a1 = Mth.clamp(alpha * fade * (alphas != null ? alphas[j] : 1f), 0f, 1f);
            // Segments whose two ends are both near invisible are skipped, which leaves gaps where
            // the alphas array is zero.
            if (a0 <= 0.003f && a1 <= 0.003f) continue;
            Vector3f p = pts[i];
            Vector3f q = pts[j];
            vc.addVertex(m, p.x - sx[i], p.y - sy[i], p.z - sz[i]).setUv(0f, 0.5f).setColor(r, g, b, a0);
            vc.addVertex(m, p.x + sx[i], p.y + sy[i], p.z + sz[i]).setUv(1f, 0.5f).setColor(r, g, b, a0);
            vc.addVertex(m, q.x + sx[j], q.y + sy[j], q.z + sz[j]).setUv(1f, 0.5f).setColor(r, g, b, a1);
            vc.addVertex(m, q.x - sx[j], q.y - sy[j], q.z - sz[j]).setUv(0f, 0.5f).setColor(r, g, b, a1);
        }
    }

    public void ribbon(Vector3f[] pts, int n, float width, int rgb, float alpha, boolean closed) {
        ribbon(pts, n, width, rgb, null, alpha, closed);
    }

    /**
     * Stacks three ribbons: a halo 3.2 times wider at 16% alpha, the core at 80%, and a narrow
     * core at 34% width blended 70% toward white at 85% alpha.
     */
    public void lightLine(Vector3f[] pts, int n, float width, int rgb, @Nullable float[] alphas, float alpha, boolean closed) {
        ribbon(pts, n, width * 3.2f, rgb, alphas, alpha * 0.16f, closed);
        ribbon(pts, n, width, rgb, alphas, alpha * 0.8f, closed);
        ribbon(pts, n, width * 0.34f, mix(rgb, 0xFFFFFF, 0.7f), alphas, alpha * 0.85f, closed);
    }

    public void lightLine(Vector3f[] pts, int n, float width, int rgb, float alpha, boolean closed) {
        lightLine(pts, n, width, rgb, null, alpha, closed);
    }

    /**
     * Four passes of decreasing width and increasing opacity (4× at 10%, 2× at 28%, 1× at full,
     * then a whitened core), with the core held to at least 0.5 wide.
     */
    public void glowLine(Vector3f a, Vector3f b, int rgb, float alpha, float width) {
        line(a.x, a.y, a.z, b.x, b.y, b.z, rgb, alpha * 0.10f, rgb, alpha * 0.10f, width * 4f);
        line(a.x, a.y, a.z, b.x, b.y, b.z, rgb, alpha * 0.28f, rgb, alpha * 0.28f, width * 2f);
        line(a.x, a.y, a.z, b.x, b.y, b.z, rgb, alpha, rgb, alpha, width);
        int hot = mix(rgb, 0xFFFFFF, 0.7f);
        line(a.x, a.y, a.z, b.x, b.y, b.z, hot, alpha * 0.8f, hot, alpha * 0.8f, Math.max(0.5f, width * 0.45f));
    }

    /**
     * Draws the first fraction t of the segment from a; t of 0 or less draws nothing and t above 1
     * is held at 1. Example: t = 0.25 ends a quarter of the way toward b.
     */
    public void lineTo(Vector3f a, Vector3f b, float t, int rgb, float alpha, float width, boolean glow) {
        if (t <= 0f) return;
        Vector3f e = new Vector3f(a).lerp(b, Mth.clamp(t, 0f, 1f));
        if (glow) glowLine(a, e, rgb, alpha, width);
        else line(a, e, rgb, alpha, width);
    }

    /**
     * Full circle in the plane of u and v; u and v should be unit and perpendicular for a round
     * result, since points are c + u·cos·r + v·sin·r.
     */
    public void circle(Vector3f c, float radius, Vector3f u, Vector3f v, int segments, int rgb, float alpha, float width) {
        arc(c, radius, u, v, 0f, Mth.TWO_PI, segments, rgb, alpha, width, false);
    }

    public void arc(Vector3f c, float radius, Vector3f u, Vector3f v, float a0, float a1, int segments, int rgb,
                     float alpha, float width, boolean glow) {
        // In world-line mode the arc becomes one open ribbon through segments + 1 sampled points,
        // at least two, so a full circle closes by having its last point equal its first.
        if (worldLines) {
            int n = Math.max(1, segments);
            Vector3f[] pts = new Vector3f[n + 1];
            for (int i = 0; i <= n; i++) {
                float a = a0 + (a1 - a0) * i / n;
                float cs = Mth.cos(a) * radius;
                float sn = Mth.sin(a) * radius;
                pts[i] = new Vector3f(c.x + u.x * cs + v.x * sn, c.y + u.y * cs + v.y * sn, c.z + u.z * cs + v.z * sn);
            }
            if (glow) lightLine(pts, n + 1, width * WORLD_PX, rgb, alpha, false);
            else ribbon(pts, n + 1, width * WORLD_PX, rgb, alpha, false);
            return;
        }
        float px = 0f;
        float py = 0f;
        float pz = 0f;
        // Native path: each sample after the first is joined to the previous one by its own line
        // or glowLine call.
        for (int i = 0; i <= segments; i++) {
            float a = a0 + (a1 - a0) * i / segments;
            float cs = Mth.cos(a) * radius;
            float sn = Mth.sin(a) * radius;
            float x = c.x + u.x * cs + v.x * sn;
            float y = c.y + u.y * cs + v.y * sn;
            float z = c.z + u.z * cs + v.z * sn;
            if (i > 0) {
                if (glow) glowLine(new Vector3f(px, py, pz), new Vector3f(x, y, z), rgb, alpha, width);
                else line(px, py, pz, x, y, z, rgb, alpha, rgb, alpha, width);
            }
            px = x;
            py = y;
            pz = z;
        }
    }

    /**
     * Splits the circle into equal steps and draws the first duty fraction of each as a
     * three-segment arc. Example: 12 dashes with duty 0.5 give 15-degree dashes every 30 degrees,
     * shifted by phase.
     */
    public void dashedCircle(Vector3f c, float radius, Vector3f u, Vector3f v, int dashes, float duty,
                              float phase, int rgb, float alpha, float width) {
        float step = Mth.TWO_PI / dashes;
        for (int i = 0; i < dashes; i++) {
            float a0 = phase + i * step;
            arc(c, radius, u, v, a0, a0 + step * duty, 3, rgb, alpha, width, false);
        }
    }

    /**
     * Radial tick marks starting at the given radius and pointing outward; every fifth tick,
     * starting with the first, is twice as long.
     */
    public void ticks(Vector3f c, float radius, Vector3f u, Vector3f v, int count, float len,
                       float phase, int rgb, float alpha, float width) {
        for (int i = 0; i < count; i++) {
            float a = phase + Mth.TWO_PI * i / count;
            float l = (i % 5 == 0) ? len * 2f : len;
            float cs = Mth.cos(a);
            float sn = Mth.sin(a);
            Vector3f dir = new Vector3f(u).mul(cs).add(new Vector3f(v).mul(sn));
            Vector3f p0 = new Vector3f(c).add(new Vector3f(dir).mul(radius));
            Vector3f p1 = new Vector3f(c).add(new Vector3f(dir).mul(radius + l));
            line(p0, p1, rgb, alpha, width);
        }
    }

    /**
     * Places n points evenly on the circle and joins point i to point (i + skip) mod n. skip 1
     * gives a regular polygon; n = 5 with skip 2 gives a five-pointed star.
     */
    public void polygon(Vector3f c, float radius, Vector3f u, Vector3f v, int n, int skip,
                         float phase, int rgb, float alpha, float width, boolean glow) {
        for (int i = 0; i < n; i++) {
            Vector3f a = onCircle(c, radius, u, v, phase + Mth.TWO_PI * i / n);
            Vector3f b = onCircle(c, radius, u, v, phase + Mth.TWO_PI * ((i + skip) % n) / n);
            if (glow) glowLine(a, b, rgb, alpha, width);
            else line(a, b, rgb, alpha, width);
        }
    }

    /**
     * Returns c + r(cos a · u + sin a · v) as a new vector; the inputs are not modified.
     */
    public static Vector3f onCircle(Vector3f c, float r, Vector3f u, Vector3f v, float a) {
        return new Vector3f(c)
                .add(new Vector3f(u).mul(Mth.cos(a) * r))
                .add(new Vector3f(v).mul(Mth.sin(a) * r));
    }

    /**
     * Seeded randomness makes each seed always produce the same figure: 3 to 5 strokes between
     * points of a 3×3 lattice. Draws where both ends fall on the same point are skipped, so fewer
     * strokes may appear.
     */
    public void glyph(Vector3f c, float size, Vector3f u, Vector3f v, long seed, int rgb, float alpha, float width) {
        Random r = new Random(seed);
        int strokes = 3 + r.nextInt(3);
        for (int i = 0; i < strokes; i++) {
            int a = r.nextInt(9);
            int b = r.nextInt(9);
            if (a == b) continue;
            Vector3f pa = lattice(c, size, u, v, a);
            Vector3f pb = lattice(c, size, u, v, b);
            line(pa, pb, rgb, alpha, width);
        }
    }

    /**
     * Maps index 0..8 to a 3×3 grid, with column i mod 3 and row i / 3, spaced half of size apart
     * and centred on c, so index 4 is c itself.
     */
    private static Vector3f lattice(Vector3f c, float size, Vector3f u, Vector3f v, int i) {
        float x = ((i % 3) - 1) * size * 0.5f;
        float y = ((i / 3) - 1) * size * 0.5f;
        return new Vector3f(c).add(new Vector3f(u).mul(x)).add(new Vector3f(v).mul(y));
    }

    // ===================================================================== solids

    public void wire(Polyhedra.Shape shape, Vector3f c, float radius, Quaternionf rot, int rgb, float alpha,
                      float width, boolean glow) {
        wire(shape, c, radius, rot, rgb, alpha, width, glow, 1f);
    }

    /**
     * Transforms the shape's vertices by rot, scales them by radius and offsets them by c, then
     * draws its edges in order. built, from 0 to 1, reveals edges one after another.
     */
    public void wire(Polyhedra.Shape shape, Vector3f c, float radius, Quaternionf rot, int rgb, float alpha,
                      float width, boolean glow, float built) {
        Vector3f[] p = new Vector3f[shape.verts().length];
        for (int i = 0; i < p.length; i++) {
            p[i] = rot.transform(new Vector3f(shape.verts()[i])).mul(radius).add(c);
        }
        int n = shape.edgeCount();
        for (int i = 0; i < n; i++) {
            // Edge i is drawn for the fraction built·n − i. Example: 12 edges with built 0.55
            // gives 6.6, so edges 0–5 are full, edge 6 is 60% drawn, and the loop stops at edge 7.
            float local = Mth.clamp(built * n - i, 0f, 1f);
            if (local <= 0f) break;
            Vector3f a = p[shape.edges()[i * 2]];
            Vector3f b = p[shape.edges()[i * 2 + 1]];
            lineTo(a, b, local, rgb, alpha, width, glow);
        }
        // Vertex glow sprites appear only once the whole shape is built.
        if (glow && built >= 1f) {
            for (Vector3f v : p) sprite(Tex.GLOW, v, radius * 0.16f + 0.05f, 0f, rgb, alpha * 0.6f);
        }
    }

    public void box(Vector3f c, float hx, float hy, float hz, Quaternionf rot, int rgb,
                     float faceAlpha, float edgeAlpha, float width) {
        // Corner index bits choose the sign per axis: bit 0 sets x, bit 1 sets y and bit 2 sets z,
        // so corner 0 is (−,−,−) and corner 7 is (+,+,+) before rotation.
        Vector3f[] k = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            k[i] = rot.transform(new Vector3f(
                    (i & 1) == 0 ? -hx : hx,
                    (i & 2) == 0 ? -hy : hy,
                    (i & 4) == 0 ? -hz : hz)).add(c);
        }
        // Faces and edges are optional on their own terms: an alpha at or below 0.003 skips that
        // part, and the face check uses the alpha before fade.
        if (faceAlpha > 0.003f) {
            VertexConsumer vc = src.getBuffer(DoomRenderTypes.add(depth));
            // Each row lists one face's four corners in perimeter order; hull and solidBox use the
            // same table.
            int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
            Matrix4f m = pose.last().pose();
            float a = Mth.clamp(faceAlpha * fade, 0f, 1f);
            for (int[] f : faces) {
                for (int idx : f) {
                    vc.addVertex(m, k[idx].x, k[idx].y, k[idx].z).setColor(r(rgb), g(rgb), b(rgb), a);
                }
            }
        }
        if (edgeAlpha > 0.003f) {
            int[][] edges = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
            for (int[] e : edges) line(k[e[0]], k[e[1]], rgb, edgeAlpha, width);
        }
    }

    /**
     * Draws an opaque-style box with each face's colour scaled by the cosine between its rotated
     * normal and light, floored at 16%; with no light every face gets a flat 0.75.
     */
    public void hull(Vector3f c, float hx, float hy, float hz, Quaternionf rot, int rgb, float alpha, @Nullable Vector3f light) {
        Vector3f[] k = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            k[i] = rot.transform(new Vector3f(
                    (i & 1) == 0 ? -hx : hx,
                    (i & 2) == 0 ? -hy : hy,
                    (i & 4) == 0 ? -hz : hz)).add(c);
        }
        VertexConsumer vc = src.getBuffer(DoomRenderTypes.solid());
        int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
        // Listed in the same order as faces: −Z, +Z, −Y, +Y, −X, +X, matching the corner bits each
        // face holds constant.
        Vector3f[] normals = {
                new Vector3f(0, 0, -1), new Vector3f(0, 0, 1), new Vector3f(0, -1, 0),
                new Vector3f(0, 1, 0), new Vector3f(-1, 0, 0), new Vector3f(1, 0, 0)};
        Matrix4f m = pose.last().pose();
        float a = Mth.clamp(alpha * fade, 0f, 1f);
        for (int fi = 0; fi < 6; fi++) {
            float s = 0.75f;
            if (light != null) {
                float ndl = rot.transform(new Vector3f(normals[fi])).dot(light);
                s = 0.16f + 0.84f * Math.max(0f, ndl);
            }
            for (int idx : faces[fi]) {
                vc.addVertex(m, k[idx].x, k[idx].y, k[idx].z)
                        .setColor(r(rgb) * s, g(rgb) * s, b(rgb) * s, a);
            }
        }
    }

    /**
     * Cube of half-size h with fixed per-face brightness instead of lighting; the +Y face is the
     * brightest at 1.0 and −Z the darkest at 0.55.
     */
    public void solidBox(Vector3f c, float h, Quaternionf rot, int rgb, float alpha) {
        Vector3f[] k = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            k[i] = rot.transform(new Vector3f(
                    (i & 1) == 0 ? -h : h, (i & 2) == 0 ? -h : h, (i & 4) == 0 ? -h : h)).add(c);
        }
        VertexConsumer vc = src.getBuffer(DoomRenderTypes.solid());
        int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
        float[] shade = {0.55f, 0.8f, 0.65f, 1f, 0.6f, 0.75f};
        Matrix4f m = pose.last().pose();
        float a = Mth.clamp(alpha * fade, 0f, 1f);
        for (int fi = 0; fi < 6; fi++) {
            float s = shade[fi];
            for (int idx : faces[fi]) {
                vc.addVertex(m, k[idx].x, k[idx].y, k[idx].z)
                        .setColor(r(rgb) * s, g(rgb) * s, b(rgb) * s, a);
            }
        }
    }

    // ===================================================================== additive glow

    public float glareLimit;

    /**
     * Returns an alpha multiplier that dims objects whose apparent size exceeds a limit. Example:
     * size 10 at distance 10 gives ratio 1 against the 0.36 limit, and 0.36^1.5 ≈ 0.216; the
     * result never falls below 0.06.
     */
    public float glare(Vector3f c, float size) {
        // An explicit positive glareLimit wins; otherwise the limit is GLARE only in world-line
        // mode, and with no limit nothing is dimmed.
        float limit = glareLimit > 0f ? glareLimit
                : worldLines ? GLARE : 0f;
        if (limit <= 0f) return 1f;
        float d = new Vector3f(c).sub(eye).length();
        // Distances under 0.5 are treated as 0.5, so an object at the eye gives a finite ratio.
        float ang = size / Math.max(0.5f, d);
        if (ang <= limit) return 1f;
        return Math.max(0.06f, (float) Math.pow(limit / ang, 1.5));
    }

    /**
     * Camera-facing square of half-extent size, rotated by roll within the right/up plane,
     * additive and glare-limited.
     */
    public void sprite(ResourceLocation tex, Vector3f c, float size, float roll, int rgb, float alpha) {
        float a = Mth.clamp(alpha * fade, 0f, 1f) * glare(c, size);
        if (a <= 0.003f || size <= 0f) return;
        VertexConsumer vc = src.getBuffer(DoomRenderTypes.glow(tex, depth));
        float cs = Mth.cos(roll) * size;
        float sn = Mth.sin(roll) * size;
        Vector3f ru = new Vector3f(right).mul(cs).add(new Vector3f(up).mul(sn));
        Vector3f uu = new Vector3f(up).mul(cs).sub(new Vector3f(right).mul(sn));
        quad(vc, c, ru, uu, rgb, a);
    }

    /**
     * Same billboard as sprite but drawn with the veil render type and without glare dimming.
     */
    public void smoke(ResourceLocation tex, Vector3f c, float size, float roll, int rgb, float alpha) {
        float a = Mth.clamp(alpha * fade, 0f, 1f);
        if (a <= 0.003f || size <= 0f) return;
        VertexConsumer vc = src.getBuffer(DoomRenderTypes.veil(tex));
        float cs = Mth.cos(roll) * size;
        float sn = Mth.sin(roll) * size;
        Vector3f ru = new Vector3f(right).mul(cs).add(new Vector3f(up).mul(sn));
        Vector3f uu = new Vector3f(up).mul(cs).sub(new Vector3f(right).mul(sn));
        quad(vc, c, ru, uu, rgb, a);
    }

    /**
     * Flat horizontal ring in the XZ plane at c.y, split into seg wedges. UVs are world offsets
     * divided by tile, so the texture repeats every tile units instead of stretching with the
     * radius.
     */
    public void tiled(ResourceLocation tex, Vector3f c, float inner, float outer, float tile,
                       int seg, int rgb, float alpha, boolean additive) {
        float a = Mth.clamp(alpha * fade, 0f, 1f);
        // Nothing is drawn unless outer is larger than inner.
        if (a <= 0.003f || outer <= inner) return;
        VertexConsumer vc = src.getBuffer(additive ? DoomRenderTypes.glow(tex, depth) : DoomRenderTypes.veil(tex));
        Matrix4f m = pose.last().pose();
        float r = r(rgb);
        float g = g(rgb);
        float b = b(rgb);
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg;
            float a1 = Mth.TWO_PI * (i + 1) / seg;
            float[][] pts = {
                    {Mth.cos(a0) * inner, Mth.sin(a0) * inner},
                    {Mth.cos(a0) * outer, Mth.sin(a0) * outer},
                    {Mth.cos(a1) * outer, Mth.sin(a1) * outer},
                    {Mth.cos(a1) * inner, Mth.sin(a1) * inner}
            };
            for (float[] p : pts) {
                vc.addVertex(m, c.x + p[0], c.y, c.z + p[1])
                        .setUv(p[0] / tile, p[1] / tile).setColor(r, g, b, a);
            }
        }
    }

    /**
     * Square quad spanned by u and v scaled by size as half-extents, for panels that keep a fixed
     * orientation instead of facing the camera.
     */
    public void plane(ResourceLocation tex, Vector3f c, Vector3f u, Vector3f v, float size, int rgb, float alpha) {
        float a = Mth.clamp(alpha * fade, 0f, 1f) * glare(c, size);
        if (a <= 0.003f) return;
        VertexConsumer vc = src.getBuffer(DoomRenderTypes.glow(tex, depth));
        quad(vc, c, new Vector3f(u).mul(size), new Vector3f(v).mul(size), rgb, a);
    }

    /**
     * Like plane but with separate half-extents per axis; glare is judged by the larger one.
     */
    public void plane2(ResourceLocation tex, Vector3f c, Vector3f u, Vector3f v,
                        float halfU, float halfV, int rgb, float alpha) {
        float a = Mth.clamp(alpha * fade, 0f, 1f) * glare(c, Math.max(halfU, halfV));
        if (a <= 0.003f) return;
        VertexConsumer vc = src.getBuffer(DoomRenderTypes.glow(tex, depth));
        quad(vc, c, new Vector3f(u).mul(halfU), new Vector3f(v).mul(halfV), rgb, a);
    }

    /**
     * Emits the corners c ∓ ru ∓ uu in winding order, with V = 0 at the +uu side, so the top of
     * the texture lies along uu.
     */
    private void quad(VertexConsumer vc, Vector3f c, Vector3f ru, Vector3f uu, int rgb, float a) {
        Matrix4f m = pose.last().pose();
        float r = r(rgb);
        float g = g(rgb);
        float b = b(rgb);
        vc.addVertex(m, c.x - ru.x - uu.x, c.y - ru.y - uu.y, c.z - ru.z - uu.z).setUv(0, 1).setColor(r, g, b, a);
        vc.addVertex(m, c.x + ru.x - uu.x, c.y + ru.y - uu.y, c.z + ru.z - uu.z).setUv(1, 1).setColor(r, g, b, a);
        vc.addVertex(m, c.x + ru.x + uu.x, c.y + ru.y + uu.y, c.z + ru.z + uu.z).setUv(1, 0).setColor(r, g, b, a);
        vc.addVertex(m, c.x - ru.x + uu.x, c.y - ru.y + uu.y, c.z - ru.z + uu.z).setUv(0, 0).setColor(r, g, b, a);
    }

    /**
     * Camera-facing strip of constant world half-width radius between a and b, with no minimum
     * pixel width, unlike strip and ribbon.
     */
    public void beam(Vector3f a, Vector3f b, float radius, int rgb, float alpha) {
        float al = Mth.clamp(alpha * fade, 0f, 1f);
        if (al <= 0.003f) return;
        Vector3f axis = new Vector3f(b).sub(a);
        // Endpoints closer than 1e-3 give nothing; an eye lying on the axis falls back to an
        // arbitrary perpendicular.
        if (axis.lengthSquared() < 1e-6f) return;
        axis.normalize();
        Vector3f mid = new Vector3f(a).add(b).mul(0.5f);
        Vector3f toEye = new Vector3f(eye).sub(mid);
        Vector3f side = new Vector3f(axis).cross(toEye);
        if (side.lengthSquared() < 1e-6f) side = perpendicular(axis);
        side.normalize().mul(radius);
        VertexConsumer vc = src.getBuffer(DoomRenderTypes.glow(Tex.GLOW, depth));
        Matrix4f m = pose.last().pose();
        float r = r(rgb);
        float g = g(rgb);
        float bl = b(rgb);
        vc.addVertex(m, a.x - side.x, a.y - side.y, a.z - side.z).setUv(0, 0.5f).setColor(r, g, bl, al);
        vc.addVertex(m, a.x + side.x, a.y + side.y, a.z + side.z).setUv(1, 0.5f).setColor(r, g, bl, al);
        vc.addVertex(m, b.x + side.x, b.y + side.y, b.z + side.z).setUv(1, 0.5f).setColor(r, g, bl, al);
        vc.addVertex(m, b.x - side.x, b.y - side.y, b.z - side.z).setUv(0, 0.5f).setColor(r, g, bl, al);
    }

    // ===================================================================== textured spheres

    public void sphere(ResourceLocation tex, Vector3f c, float radius, Quaternionf rot, @Nullable Vector3f light, float ambient,
                        int tint, float alpha, int segU, int segV, float uShift, float limb, int mode) {
        // Drawing is skipped early when faded alpha is negligible, before any tessellation work.
        float a = Mth.clamp(alpha * fade, 0f, 1f);
        if (a <= 0.003f) return;
        // The longitude count comes from apparent size, and the latitude count is scaled by the
        // same ratio with a floor of 4. Example: 64×32 requested, reduced to 20, gives round(32 ×
        // 20/64) = 10.
        int su = segments(c, radius, segU);
        int sv = Math.max(4, Math.round(segV * ((float) su / segU)));
        segU = su;
        segV = sv;
        VertexConsumer vc = src.getBuffer(mode == VEIL ? DoomRenderTypes.veil(tex)
                : (mode == EMIT || mode == NIGHT) ? DoomRenderTypes.glow(tex, depth)
                : DoomRenderTypes.surface(tex));
        Matrix4f m = pose.last().pose();
        float tr = r(tint);
        float tg = g(tint);
        float tb = b(tint);
        // The unit grid has segU + 1 columns per row, so the seam is duplicated with U of 0 and 1;
        // stride is that row length.
        float[] unit = unitSphere(segU, segV);
        int stride = segU + 1;
        int count = (segV + 1) * stride;
        // Scratch arrays are static and shared, grown only when too small and never shrunk; their
        // contents are valid only during this call.
        if (ballPos.length < count * 3) {
            ballPos = new float[count * 3];
            ballShade = new float[count];
        }
        float[] pos = ballPos;
        float[] shade = ballShade;
        // A single static vector is reused for each rotated normal to avoid allocating one per
        // vertex.
        Vector3f n = BALL_N;
        for (int k = 0; k < count; k++) {
            n.set(unit[k * 3], unit[k * 3 + 1], unit[k * 3 + 2]);
            rot.transform(n);
            float px = n.x * radius + c.x;
            float py = n.y * radius + c.y;
            float pz = n.z * radius + c.z;
            pos[k * 3] = px;
            pos[k * 3 + 1] = py;
            pos[k * 3 + 2] = pz;
            float s;
            if (mode == NIGHT && light != null) {
                // Night mode is bright only on the unlit side: s rises from 0 at n·light = −0.02
                // to 1 at −0.24.
                s = Mth.clamp((-n.dot(light) - 0.02f) / 0.22f, 0f, 1f);
            } else if (light != null) {
                float ndl = n.dot(light);
                // The day term reaches zero at n·light = −0.12, a little past the terminator, and
                // 1 when facing the light. With ambient 0.1 and ndl 0 it gives 0.1 + 0.9 ×
                // 0.107^0.9.
                float day = Mth.clamp((ndl + 0.12f) / 1.12f, 0f, 1f);
                s = ambient + (1f - ambient) * (float) Math.pow(day, 0.9);
            } else {
                s = 1f;
            }
            // Limb darkening: mu is the cosine between the normal and the direction to the eye,
            // and the factor is 1 − limb(1 − mu^0.55). Example: limb 0.5 halves the shade at the
            // silhouette and leaves the centre unchanged.
            if (limb > 0f) {
                float vx = eye.x - px;
                float vy = eye.y - py;
                float vz = eye.z - pz;
                float len = Mth.sqrt(vx * vx + vy * vy + vz * vz);
                float mu = len < 1e-6f ? 0f : Math.max(0f, (n.x * vx + n.y * vy + n.z * vz) / len);
                s *= 1f - limb * (1f - (float) Math.pow(mu, 0.55));
            }
            shade[k] = s;
        }
        // Each grid cell becomes one quad with corners (i,j), (i+1,j), (i+1,j+1), (i,j+1);
        // positions and shades come from the arrays filled above.
        for (int j = 0; j < segV; j++) {
            for (int i = 0; i < segU; i++) {
                emitSphere(vc, m, pos, shade, j * stride + i, i, j, segU, segV, uShift, tr, tg, tb, a);
                emitSphere(vc, m, pos, shade, j * stride + i + 1, i + 1, j, segU, segV, uShift, tr, tg, tb, a);
                emitSphere(vc, m, pos, shade, (j + 1) * stride + i + 1, i + 1, j + 1, segU, segV, uShift, tr, tg, tb, a);
                emitSphere(vc, m, pos, shade, (j + 1) * stride + i, i, j + 1, segU, segV, uShift, tr, tg, tb, a);
            }
        }
    }

    /**
     * Writes one sphere vertex with U shifted by uShift for texture scrolling and each colour
     * channel capped at 1 after shading.
     */
    private static void emitSphere(VertexConsumer vc, Matrix4f m, float[] pos, float[] shade, int k, int i, int j,
                                    int segU, int segV, float uShift, float r, float g, float b, float a) {
        float s = shade[k];
        vc.addVertex(m, pos[k * 3], pos[k * 3 + 1], pos[k * 3 + 2])
                .setUv((float) i / segU + uShift, (float) j / segV)
                .setColor(Math.min(1f, r * s), Math.min(1f, g * s), Math.min(1f, b * s), a);
    }

    private static float[] ballPos = new float[0];
    private static float[] ballShade = new float[0];
    private static final Vector3f BALL_N = new Vector3f();

    /**
     * Cache of unit-sphere grids keyed by segment counts; entries are kept for the life of the
     * class and are read without copying.
     */
    private static final Map<Integer, float[]> UNIT_BALLS = new HashMap<>();

    private static float[] unitSphere(int segU, int segV) {
        // The key packs segU above 12 bits of segV, so pairs are told apart while segV stays below
        // 4096.
        return UNIT_BALLS.computeIfAbsent(segU << 12 | segV, key -> {
            float[] n = new float[(segV + 1) * (segU + 1) * 3];
            int k = 0;
            for (int j = 0; j <= segV; j++) {
                // Row 0 is the +Y pole and row segV the −Y pole; longitude 0 points along +Z and
                // increases toward +X.
                float lat = Mth.PI * (0.5f - (float) j / segV);
                float cl = Mth.cos(lat);
                float sl = Mth.sin(lat);
                for (int i = 0; i <= segU; i++) {
                    float lon = Mth.TWO_PI * i / segU;
                    n[k++] = cl * Mth.sin(lon);
                    n[k++] = sl;
                    n[k++] = cl * Mth.cos(lon);
                }
            }
            return n;
        });
    }

    /**
     * Estimates the sphere's on-screen radius in pixels and converts it into a longitude count
     * rounded up to a multiple of 4. Example: radius 1 at distance 100 with lodAngle 0.0016 gives
     * px 6.25, then ceil(π·√9.47) = 10, rounded to 12.
     */
    public int segments(Vector3f c, float radius, int wanted) {
        float dx = c.x - eye.x;
        float dy = c.y - eye.y;
        float dz = c.z - eye.z;
        // Distance is at least the radius, so a camera inside or near the sphere does not push the
        // count up without bound.
        float d = Math.max(Mth.sqrt(dx * dx + dy * dy + dz * dz), radius);
        float px = radius / (d * Math.max(1e-5f, lodAngle));
        int n = (int) Math.ceil(Mth.PI * Math.sqrt(px / 0.66f));
        n = (n + 3) & ~3;
        // At detail 1 or more the ceiling is the requested count; otherwise it is wanted × detail
        // rounded up to a multiple of 4, but at least 12.
        int most = detail >= 1f ? wanted : Math.max(12, (int) (wanted * detail) + 3 & ~3);
        // The floor is 20, or the ceiling if that is lower, so the example's 12 becomes 20 when 64
        // is requested.
        return Mth.clamp(n, Math.min(most, 20), most);
    }

    // ===================================================================== shells

    public void atmosphere(Vector3f c, float radius, @Nullable Vector3f light, int rgb, float strength, int seg) {
        // Strength may reach 4 after fading, because brightness is carried in the vertex colour
        // and alpha is fixed at 1 for additive blending.
        float a = Mth.clamp(strength * fade, 0f, 4f) * glare(c, radius);
        if (a <= 0.003f) return;
        VertexConsumer vc = src.getBuffer(DoomRenderTypes.add(depth));
        Matrix4f m = pose.last().pose();
        // The grid uses half as many latitude rows as longitude columns.
        seg = segments(c, radius, seg);
        int segV = seg / 2;
        float[] unit = unitSphere(seg, segV);
        int stride = seg + 1;
        int count = (segV + 1) * stride;
        if (shellPos.length < count * 3) {
            shellPos = new float[count * 3];
            shellCol = new float[count * 3];
        }
        float[] p = shellPos;
        float[] col = shellCol;
        float cr = r(rgb);
        float cg = g(rgb);
        float cb = b(rgb);
        for (int k = 0; k < count; k++) {
            float nx = unit[k * 3];
            float ny = unit[k * 3 + 1];
            float nz = unit[k * 3 + 2];
            float px = nx * radius + c.x;
            float py = ny * radius + c.y;
            float pz = nz * radius + c.z;
            float vx = eye.x - px;
            float vy = eye.y - py;
            float vz = eye.z - pz;
            float len = Mth.sqrt(vx * vx + vy * vy + vz * vz);
            // mu is the cosine of the view angle on the shell and is not clamped, so negative
            // values mark the far side.
            float mu = len < 1e-6f ? 0f : (nx * vx + ny * vy + nz * vz) / len;
            float edge = Mth.clamp(mu / 0.28f, 0f, 1f);
            // The rim term (1 − mu)^2.6 brightens toward the edge, and a smoothstep of mu/0.28
            // fades it out just before the silhouette. Example: mu 0.14 gives 0.676 × 0.5 ≈ 0.338.
            float fres = mu < 0f ? 0f : (float) Math.pow(1f - mu, 2.6) * edge * edge * (3f - 2f * edge);
            float ndl = light == null ? 1f : nx * light.x + ny * light.y + nz * light.z;
            // Daylight factor: 0.35 at the terminator, full at n·light of about 0.81 and above,
            // zero on most of the night side.
            float lit = Mth.clamp(ndl * 0.8f + 0.35f, 0f, 1f);
            // A Gaussian in n·light peaking at the terminator adds a warm tint, weighted 1 : 0.45
            // : 0.15 across red, green and blue.
            float sunset = light == null ? 0f : (float) Math.exp(-ndl * ndl / 0.02f) * 0.8f;
            float kk = fres * lit * a;
            p[k * 3] = px;
            p[k * 3 + 1] = py;
            p[k * 3 + 2] = pz;
            col[k * 3] = Mth.clamp(cr * kk + sunset * fres * a * 1.0f, 0f, 1f);
            col[k * 3 + 1] = Mth.clamp(cg * kk + sunset * fres * a * 0.45f, 0f, 1f);
            col[k * 3 + 2] = Mth.clamp(cb * kk + sunset * fres * a * 0.15f, 0f, 1f);
        }
        for (int j = 0; j < segV; j++) {
            for (int i = 0; i < seg; i++) {
                int k0 = j * stride + i;
                int k1 = k0 + 1;
                int k2 = k0 + stride + 1;
                int k3 = k0 + stride;
                // Quads whose four corners sum to almost no colour are skipped, which drops most
                // of the face-on and far side of the shell.
                if (col[k0 * 3] + col[k0 * 3 + 1] + col[k0 * 3 + 2]
                        + col[k1 * 3] + col[k1 * 3 + 1] + col[k1 * 3 + 2]
                        + col[k2 * 3] + col[k2 * 3 + 1] + col[k2 * 3 + 2]
                        + col[k3 * 3] + col[k3 * 3 + 1] + col[k3 * 3 + 2] <= 0.002f) continue;
                vc.addVertex(m, p[k0 * 3], p[k0 * 3 + 1], p[k0 * 3 + 2])
                        .setColor(col[k0 * 3], col[k0 * 3 + 1], col[k0 * 3 + 2], 1f);
                vc.addVertex(m, p[k1 * 3], p[k1 * 3 + 1], p[k1 * 3 + 2])
                        .setColor(col[k1 * 3], col[k1 * 3 + 1], col[k1 * 3 + 2], 1f);
                vc.addVertex(m, p[k2 * 3], p[k2 * 3 + 1], p[k2 * 3 + 2])
                        .setColor(col[k2 * 3], col[k2 * 3 + 1], col[k2 * 3 + 2], 1f);
                vc.addVertex(m, p[k3 * 3], p[k3 * 3 + 1], p[k3 * 3 + 2])
                        .setColor(col[k3 * 3], col[k3 * 3 + 1], col[k3 * 3 + 2], 1f);
            }
        }
    }

    private static float[] shellPos = new float[0];
    private static float[] shellCol = new float[0];

    /**
     * Flat textured ring in the plane of u and v, with U running 0 at the inner edge to 1 at the
     * outer edge and V fixed at 0.5.
     */
    public void annulus(ResourceLocation tex, Vector3f c, float inner, float outer, Vector3f u, Vector3f v,
                         int seg, int tint, float alpha, boolean additive) {
        float a = Mth.clamp(alpha * fade, 0f, 1f);
        if (a <= 0.003f) return;
        VertexConsumer vc = src.getBuffer(additive ? DoomRenderTypes.glow(tex, depth) : DoomRenderTypes.veil(tex));
        Matrix4f m = pose.last().pose();
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg;
            float a1 = Mth.TWO_PI * (i + 1) / seg;
            Vector3f i0 = onCircle(c, inner, u, v, a0);
            Vector3f o0 = onCircle(c, outer, u, v, a0);
            Vector3f o1 = onCircle(c, outer, u, v, a1);
            Vector3f i1 = onCircle(c, inner, u, v, a1);
            vc.addVertex(m, i0.x, i0.y, i0.z).setUv(0, 0.5f).setColor(r(tint), g(tint), b(tint), a);
            vc.addVertex(m, o0.x, o0.y, o0.z).setUv(1, 0.5f).setColor(r(tint), g(tint), b(tint), a);
            vc.addVertex(m, o1.x, o1.y, o1.z).setUv(1, 0.5f).setColor(r(tint), g(tint), b(tint), a);
            vc.addVertex(m, i1.x, i1.y, i1.z).setUv(0, 0.5f).setColor(r(tint), g(tint), b(tint), a);
        }
    }

    /**
     * Textured ring split into segments around and radial bands outward. Each vertex gets grey
     * shading from ringVertex, and U follows the band position from inner (0) to outer (1).
     */
    public void ringSystem(ResourceLocation tex, Vector3f c, float planetR, float inner, float outer,
                            Vector3f u, Vector3f v, @Nullable Vector3f light, int segments, int radial, float alpha) {
        float a = Mth.clamp(alpha * fade, 0f, 1f);
        if (a <= 0.003f) return;
        VertexConsumer vc = src.getBuffer(DoomRenderTypes.veil(tex));
        Matrix4f m = pose.last().pose();
        Vector3f n = new Vector3f(u).cross(v).normalize();
        // Overall brightness depends on how squarely the light hits the ring plane: 0.3 when
        // edge-on, up to 1 when face-on, with a square root to soften the fall-off.
        float litSide = light == null ? 1f : 0.3f + 0.7f * (float) Math.sqrt(Math.abs(n.dot(light)));
        for (int i = 0; i < segments; i++) {
            float a0 = Mth.TWO_PI * i / segments;
            float a1 = Mth.TWO_PI * (i + 1) / segments;
            for (int k = 0; k < radial; k++) {
                float t0 = (float) k / radial;
                float t1 = (float) (k + 1) / radial;
                ringVertex(vc, m, c, u, v, a0, Mth.lerp(t0, inner, outer), t0, planetR, light, litSide, a);
                ringVertex(vc, m, c, u, v, a0, Mth.lerp(t1, inner, outer), t1, planetR, light, litSide, a);
                ringVertex(vc, m, c, u, v, a1, Mth.lerp(t1, inner, outer), t1, planetR, light, litSide, a);
                ringVertex(vc, m, c, u, v, a1, Mth.lerp(t0, inner, outer), t0, planetR, light, litSide, a);
            }
        }
    }

    private static void ringVertex(VertexConsumer vc, Matrix4f m, Vector3f c, Vector3f u, Vector3f v,
                                    float ang, float r, float tu, float planetR, @Nullable Vector3f light,
                                    float litSide, float a) {
        float cs = Mth.cos(ang) * r;
        float sn = Mth.sin(ang) * r;
        float dx = u.x * cs + v.x * sn;
        float dy = u.y * cs + v.y * sn;
        float dz = u.z * cs + v.z * sn;
        float shade = litSide;
        if (light != null) {
            float along = dx * light.x + dy * light.y + dz * light.z;
            // Only points on the side away from the light can be shadowed. Their distance from the
            // light line through the centre, in planet radii, ramps shade from 6% at 0.97 to full
            // at 1.03; at 1.0 the factor is 0.53.
            if (along < 0f) {
                float px = dx - light.x * along;
                float py = dy - light.y * along;
                float pz = dz - light.z * along;
                float off = Mth.sqrt(px * px + py * py + pz * pz) / planetR;
                shade *= 0.06f + 0.94f * Mth.clamp((off - 0.97f) / 0.06f, 0f, 1f);
            }
        }
        vc.addVertex(m, c.x + dx, c.y + dy, c.z + dz).setUv(tu, 0.5f).setColor(shade, shade, shade, a);
    }

    /**
     * Additive ring with one alpha along the inner edge and another along the outer edge, so it
     * fades across its width; it is skipped only when both are negligible.
     */
    public void shockRing(Vector3f c, float inner, float outer, Vector3f u, Vector3f v, int seg,
                           int rgb, float alphaIn, float alphaOut) {
        VertexConsumer vc = src.getBuffer(DoomRenderTypes.add(depth));
        Matrix4f m = pose.last().pose();
        float ai = Mth.clamp(alphaIn * fade, 0f, 1f);
        float ao = Mth.clamp(alphaOut * fade, 0f, 1f);
        if (ai <= 0.003f && ao <= 0.003f) return;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg;
            float a1 = Mth.TWO_PI * (i + 1) / seg;
            Vector3f i0 = onCircle(c, inner, u, v, a0);
            Vector3f o0 = onCircle(c, outer, u, v, a0);
            Vector3f o1 = onCircle(c, outer, u, v, a1);
            Vector3f i1 = onCircle(c, inner, u, v, a1);
            vc.addVertex(m, i0.x, i0.y, i0.z).setColor(r(rgb), g(rgb), b(rgb), ai);
            vc.addVertex(m, o0.x, o0.y, o0.z).setColor(r(rgb), g(rgb), b(rgb), ao);
            vc.addVertex(m, o1.x, o1.y, o1.z).setColor(r(rgb), g(rgb), b(rgb), ao);
            vc.addVertex(m, i1.x, i1.y, i1.z).setColor(r(rgb), g(rgb), b(rgb), ai);
        }
    }

    /**
     * Opaque black sphere with a fixed grid; seg / 2 latitude rows are computed with trigonometry
     * per vertex instead of the cache, and fade is used directly as alpha.
     */
    public void shadowSphere(Vector3f c, float radius, int seg) {
        VertexConsumer vc = src.getBuffer(DoomRenderTypes.solid());
        Matrix4f m = pose.last().pose();
        int segV = seg / 2;
        float a = Mth.clamp(fade, 0f, 1f);
        for (int j = 0; j < segV; j++) {
            for (int i = 0; i < seg; i++) {
                int[][] q = {{j, i}, {j, i + 1}, {j + 1, i + 1}, {j + 1, i}};
                for (int[] ij : q) {
                    float lat = Mth.PI * (0.5f - (float) ij[0] / segV);
                    float lon = Mth.TWO_PI * ij[1] / seg;
                    vc.addVertex(m,
                            c.x + radius * Mth.cos(lat) * Mth.sin(lon),
                            c.y + radius * Mth.sin(lat),
                            c.z + radius * Mth.cos(lat) * Mth.cos(lon))
                            .setColor(0f, 0f, 0f, a);
                }
            }
        }
    }

    /**
     * Fixed 48×24 sphere centred on the eye, so it follows the camera. Corners are emitted in the
     * opposite order to sphere, which reverses each quad's facing. UVs map longitude and latitude
     * over the whole texture, rotated by rot.
     */
    public void skyDome(ResourceLocation tex, float radius, Quaternionf rot, int tint, float alpha) {
        float a = Mth.clamp(alpha * fade, 0f, 1f);
        if (a <= 0.003f) return;
        VertexConsumer vc = src.getBuffer(DoomRenderTypes.sky(tex));
        Matrix4f m = pose.last().pose();
        int segU = 48;
        int segV = 24;
        for (int j = 0; j < segV; j++) {
            for (int i = 0; i < segU; i++) {
                int[][] q = {{j, i}, {j + 1, i}, {j + 1, i + 1}, {j, i + 1}};
                for (int[] ij : q) {
                    float lat = Mth.PI * (0.5f - (float) ij[0] / segV);
                    float lon = Mth.TWO_PI * ij[1] / segU;
                    Vector3f n = rot.transform(new Vector3f(
                            Mth.cos(lat) * Mth.sin(lon), Mth.sin(lat), Mth.cos(lat) * Mth.cos(lon)));
                    vc.addVertex(m, eye.x + n.x * radius, eye.y + n.y * radius, eye.z + n.z * radius)
                            .setUv((float) ij[1] / segU, (float) ij[0] / segV)
                            .setColor(r(tint), g(tint), b(tint), a);
                }
            }
        }
    }

    // ===================================================================== math

    public static Vector3f perpendicular(Vector3f n) {
        // Uses world Y unless n is within about 26 degrees of vertical, in which case it uses X,
        // so the cross product stays well away from zero length.
        Vector3f t = Math.abs(n.y) < 0.9f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
        return t.cross(n).normalize();
    }

    /**
     * Returns two unit vectors u and v perpendicular to n and to each other, for use as circle or
     * plane axes with onCircle, arc and annulus.
     */
    public static Vector3f[] basis(Vector3f n) {
        Vector3f nn = new Vector3f(n).normalize();
        Vector3f u = perpendicular(nn);
        Vector3f v = new Vector3f(nn).cross(u).normalize();
        return new Vector3f[]{u, v};
    }

    /**
     * Shared axis constants; methods in this class copy axis vectors before scaling them, so
     * passing these leaves them unchanged.
     */
    public static final Vector3f X = new Vector3f(1, 0, 0);
    public static final Vector3f Y = new Vector3f(0, 1, 0);
    public static final Vector3f Z = new Vector3f(0, 0, 1);
}
