package dev.doomsday.client.fx.effects;

import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Client-side smoke accumulator: puffs are collected during a frame, then sorted
 * far-to-near and drawn as smoke sprites, alternating between two smoke textures.
 */
public final class Clouds {

    /**
     * Puffs collected since the last draw; draw() empties the list, so it only ever holds one
     * frame's worth.
     */
    private final List<Puff> puffs = new ArrayList<>();

    /**
     * Optional remap applied to each puff's position when it is added. Null for none.
     */
    @Nullable
    public UnaryOperator<Vector3f> frame;

    private record Puff(Vector3f pos, float size, float roll, int rgb, float alpha, ResourceLocation tex) {}

    /** Accumulate one puff; nearly invisible or zero-sized puffs are skipped. */
    public void add(Vector3f pos, float size, float roll, int rgb, float alpha) {
        // Skipping a puff here also keeps it from taking a slot in the texture alternation below.
        if (alpha > 0.01F && size > 0.0F) {
            Vector3f p = frame == null ? pos : frame.apply(pos);
            // The texture is chosen by insertion index, so even puffs use SMOKE and odd puffs use
            // SMOKE_B.
            puffs.add(new Puff(p, size, roll, rgb, alpha, (puffs.size() & 1) == 0 ? Tex.SMOKE : Tex.SMOKE_B));
        }
    }

    /** Sort far-to-near and draw the accumulated cloud, then reset for the next frame. */
    public void draw(Canvas c) {
        Vector3f eye = c.eye;
        // Sorted by descending squared distance so the farthest puff is drawn first and nearer
        // translucent puffs blend over it. Squared distance gives the same order without a square
        // root.
        puffs.sort((a, b) -> Float.compare(b.pos.distanceSquared(eye), a.pos.distanceSquared(eye)));
        for (Puff p : puffs) c.smoke(p.tex, p.pos, p.size, p.roll, p.rgb, p.alpha);
        // Without this, puffs would pile up across frames and be drawn again.
        puffs.clear();
    }

    /**
     * A mushroom cloud: a stem rising from the base, a toroidal cap on top whose
     * underside glows while hot, a brief condensation ring around the stem and a
     * dust ring spreading out along the ground.
     */
    public void mushroom(Vector3f base, float r, float t, long seed, float alpha) {
        // A fixed seed draws the same random sequence every frame, so puffs move only through the
        // t-driven terms and don't jitter.
        Random rnd = new Random(seed);
        // Rise eases towards 1: about 0.63 at t=45 and 0.95 at t=135, so the cap settles near 1.55
        // r.
        float rise = 1 - (float) Math.exp(-t / 45.0);
        float height = r * 1.55F * rise;
        // Glow falls linearly from 1 at t=0 to 0 at t=320.
        float glow = Mth.clamp(1 - t / 320.0F, 0, 1);

        // the stem — rooted at ground, irregular columns
        int stem = 44;
        for (int i = 0; i < stem; i++) {
            // Each stem puff is jittered inside its own slice of height, so the column stays
            // evenly covered.
            float k = (i + rnd.nextFloat()) / stem;
            float h = height * k * 0.94F;
            float rad = r * (0.05F + 0.07F * k) * (0.6F + 0.8F * rnd.nextFloat());
            float ang = rnd.nextFloat() * Mth.TWO_PI + t * 0.004F;
            Vector3f p = new Vector3f(base).add(Mth.cos(ang) * rad, h, Mth.sin(ang) * rad);
            int col = Canvas.mix(0x6E5A4A, 0xB08060, glow * (1 - k) * 0.6F);
            add(p, r * (0.09F + 0.05F * rnd.nextFloat()) * (0.7F + 0.3F * rise), rnd.nextFloat() * 6.0F, col, 0.80F * alpha);
        }

        // the cap — a torus, its underside lit by the glow
        float major = r * (0.20F + 0.18F * rise);
        float minor = r * (0.09F + 0.08F * rise);
        int cap = 130;
        for (int i = 0; i < cap; i++) {
            float theta = rnd.nextFloat() * Mth.TWO_PI + t * 0.0025F;
            float phi = rnd.nextFloat() * Mth.TWO_PI - t * 0.012F;
            float ring = major + minor * Mth.cos(phi);
            Vector3f p = new Vector3f(base).add(
                    Mth.cos(theta) * ring,
                    height + minor * Mth.sin(phi) * 1.2F,
                    Mth.sin(theta) * ring);
            boolean under = Mth.sin(phi) < -0.1F;
            int col = under
                    ? Canvas.mix(0x7A6656, 0xFF9A4A, glow * 0.85F)
                    : Canvas.mix(0x9C928A, 0xE8D8C8, 0.3F + 0.3F * rnd.nextFloat());
            add(p, r * (0.10F + 0.06F * rnd.nextFloat()), rnd.nextFloat() * 6.0F, col, 0.85F * alpha);
        }

        // the condensation ring — a brief white ring around the stem
        float wilson = Mth.clamp((t - 4) / 10.0F, 0, 1) * Mth.clamp(1 - (t - 30) / 40.0F, 0, 1);
        // The ring ramps in between t=4 and t=14, then fades from t=30 to zero at t=70.
        if (wilson > 0) {
            for (int i = 0; i < 40; i++) {
                float ang = (i / 40.0F) * Mth.TWO_PI + rnd.nextFloat() * 0.1F;
                // The ring widens from 0.3 r to 0.55 r over the first 40 ticks.
                float rr = r * (0.3F + 0.25F * Mth.clamp(t / 40.0F, 0, 1));
                add(new Vector3f(base).add(Mth.cos(ang) * rr, height * 0.55F, Mth.sin(ang) * rr),
                        r * 0.08F, rnd.nextFloat() * 6.0F, 0xF4F4F8, 0.55F * wilson * alpha);
            }
        }

        // the base surge — a dust ring spreading outward along the ground
        float surge = Math.min(r, 8.0F * t);
        // The surge spreads at 8 per tick until it reaches r. Its alpha stays full until t=60 and
        // reaches zero at t=460.
        float surgeA = Mth.clamp(1 - (t - 60) / 400.0F, 0, 1);
        for (int i = 0; i < 90; i++) {
            float ang = rnd.nextFloat() * Mth.TWO_PI;
            float rr = surge * (0.75F + 0.25F * rnd.nextFloat());
            add(new Vector3f(base).add(
                            Mth.cos(ang) * rr,
                            r * 0.03F + rnd.nextFloat() * r * 0.05F,
                            Mth.sin(ang) * rr),
                    r * (0.07F + 0.05F * rnd.nextFloat()), rnd.nextFloat() * 6.0F,
                    0x8A7A68, 0.6F * surgeA * alpha);
        }
    }

    /**
     * A rising column of smoke that widens and fades with height, coloured from
     * bottom to top.
     *
     * @param base   the foot of the column
     * @param height how far it rises
     */
    public void column(Vector3f base, float width, float height, float t, long seed,
                       int bottom, int top, float alpha) {
        Random rnd = new Random(seed);
        // Puff count grows with the height-to-width ratio, with widths under 1 counted as 1. For
        // example, height 100 and width 10 give 60, within the 12..70 bounds.
        int n = (int) Mth.clamp(height / Math.max(1, width) * 6.0F, 12, 70);
        for (int i = 0; i < n; i++) {
            // k scrolls upward with t and wraps to 0, so puffs cycle up the column.
            float k = ((i + rnd.nextFloat()) / n + t * 0.004F) % 1.0F;
            float spread = width * (0.4F + 1.4F * k);
            float ang = rnd.nextFloat() * Mth.TWO_PI;
            Vector3f p = new Vector3f(base).add(
                    Mth.cos(ang) * spread * rnd.nextFloat(), height * k, Mth.sin(ang) * spread * rnd.nextFloat());
            // The k*8 term fades puffs in over the bottom eighth, so a puff wrapping back to the
            // foot doesn't pop into view.
            add(p, width * (0.9F + 1.2F * k), rnd.nextFloat() * 6.0F + t * 0.003F,
                    Canvas.mix(bottom, top, k), alpha * (0.85F - 0.5F * k) * Mth.clamp(k * 8, 0, 1));
        }
    }

    /**
     * A curtain of smoke rising from the segment a–b, fading as it climbs.
     */
    public void curtain(Vector3f a, Vector3f b, float height, float width, float t,
                        long seed, int rgb, float alpha) {
        Random rnd = new Random(seed);
        float len = a.distance(b);
        // One puff per 1.5 widths of segment, between 8 and 120. A 60-long segment with width 10
        // gives 9.
        int n = (int) Mth.clamp(len / Math.max(1, width) * 1.5F, 8, 120);
        for (int i = 0; i < n; i++) {
            float k = rnd.nextFloat();
            Vector3f p = new Vector3f(a).lerp(b, k);
            // Each puff climbs and wraps once every 100 ticks, fading as it rises.
            float rise = (rnd.nextFloat() + t * 0.01F) % 1.0F;
            p.add((rnd.nextFloat() - 0.5F) * width, height * rise, (rnd.nextFloat() - 0.5F) * width);
            add(p, width * (0.8F + rise), rnd.nextFloat() * 6.0F, rgb, alpha * (1 - rise));
        }
    }

    /**
     * A flat, slowly turning disc of cloud at height y, spread evenly over the radius.
     */
    public void shelf(Vector3f centre, float radius, float y, float t, long seed, int rgb, float alpha) {
        Random rnd = new Random(seed);
        int n = 160;
        for (int i = 0; i < n; i++) {
            float ang = rnd.nextFloat() * Mth.TWO_PI + t * 0.0004F;
            // The square root spreads puffs evenly over the disc's area rather than crowding the
            // centre.
            float rr = radius * (float) Math.sqrt(rnd.nextFloat());
            add(new Vector3f(centre).add(
                            Mth.cos(ang) * rr, y + (rnd.nextFloat() - 0.5F) * radius * 0.05F, Mth.sin(ang) * rr),
                    radius * (0.12F + 0.08F * rnd.nextFloat()), rnd.nextFloat() * 6.0F, rgb,
                    alpha * (0.7F + 0.3F * rnd.nextFloat()));
        }
    }
}
