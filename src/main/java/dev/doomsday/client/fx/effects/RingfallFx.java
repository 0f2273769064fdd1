package dev.doomsday.client.fx.effects;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.doomsday.client.fx.Glitter;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.fx.Shake;
import dev.doomsday.client.fx.WorldFx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.DoomRenderTypes;
import dev.doomsday.client.render.Tex;
import dev.doomsday.core.RingProfile;
import dev.doomsday.network.FxPacket;
import dev.doomsday.terra.shape.SaturnRingfall;

import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Saturn Ringfall: the ring drops from the sky and lands nearly flat, near
 * side first and far side last, then fire fronts race outward and inward
 * across the land.
 */
public class RingfallFx extends StrikeFx {

    private static final int ICE = 0xD8E8F4;
    private static final int GOLD = 0xE6D49A;
    private static final int BLUE = 0x9CC8F0;
    private static final int RINGLIGHT = 0xEADFCB;

    private static final int SEGMENTS = 256;
    private static final float TILT = (float) Math.PI / 20f; // close on broadside

    private final Clouds clouds = new Clouds();

    private final float inner, outer, reach;
    private final double contact; // impact azimuth around the target
    private final Vector3f toContact;
    private final Vector3f skyNormal, landNormal;

    public RingfallFx(FxPacket p) {
        super(p);
        SaturnRingfall m = new SaturnRingfall(target.x, target.y, target.z, seed, scale, 0L);
        inner = (float) m.inner;
        outer = (float) m.outer;
        reach = (float) m.reach;
        contact = m.contact;
        toContact = new Vector3f((float) Math.cos(contact), 0f, (float) Math.sin(contact));
        // Sky orientation follows the apparition; on landing the ring lies tilted slightly toward the contact side.
        skyNormal = Apparition.saturnFace().transform(new Vector3f(0, 1, 0));
        // Already unit length: toContact is unit in the xz plane, and sin²+cos² = 1. The normal
        // leans 9 degrees toward the contact side, so that edge sits lowest.
        landNormal = new Vector3f(toContact).mul(Mth.sin(TILT)).add(0, Mth.cos(TILT), 0).normalize();
    }

    @Override protected float blastFront(float s) { return outward(s); }

    /**
     * 520 matches the tick where tint and dust finish fading.
     */
    @Override public int life() { return impact() + 520; }

    /** Ticks for the ring to settle lying on the land. */
    private static float settle() { return 60f; }

    /** Lag of the fall across the ring's azimuth: near side lands first, far side last. */
    private float landing(double a) {
        // Runs from 0 at the contact azimuth to settle() on the opposite side. For example, an arc
        // a quarter turn from contact lands at tick 30. The cosine makes this symmetric in a -
        // contact, so the handedness of a ring-local angle does not matter.
        return settle() * (float) (1 - Math.cos(a - contact)) / 2f;
    }

    /** Inner ring edge eating inward across the lying ring. */
    private float inward(float s) { return inner - Math.max(0, s - settle()) * 8f; }

    /** Outer debris edge racing outward after the slam. */
    private float outward(float s) { return outer + Math.max(0, s - settle()) * 8f; }

    /** Tick after impact when the inward front reaches the centre. */
    private float converge() { return settle() + inner / 8f; }

    public boolean ringsAway(float age) { return age >= 0; }

    @Override
    public float[] tint(float age) {
        float s = age - impact();
        // Fades in over the 60 ticks before impact and fades out from 200 to 520 after it.
        float k = ramp(age, impact() - 60, impact()) * (1 - ramp(s, 200, 520));
        return new float[] { 0.78f, 0.82f, 0.88f, 0.45f * k };
    }

    @Override
    public void tick(int age) {
        int s = age - impact();

        // Approach rumble.
        if (s < 0 && age > 40)
            Shake.rumble(0.004f + 0.02f * ramp(age, impact() * 0.7f, impact()));

        // First contact: near side rolling down, far side last.
        if (s == 0) ImpactFrames.hit(point(contact, 2), 0.85f, GOLD, reach);
        // At half of settle, the arcs a quarter turn from contact are touching down.
        if (s == Math.round(settle() * 0.5f))
            ImpactFrames.hit(target, 0.7f, ICE, reach);
        // At s = settle the far side, contact + π, lands last.
        if (s == Math.round(settle()))
            ImpactFrames.hit(point(contact + Math.PI, 2), 0.95f, ICE, reach);

        // Continuous slam as the arcs land, with debris fountains where they touch down.
        if (s >= 0 && s <= settle() + 1) {
            for (int i = 0; i < 48; i++) {
                double a = Math.PI * 2 * i / 48;
                float l = landing(a);
                // The window (s-1, s] fires each of the 48 spokes on exactly one integer tick. The
                // contact spoke (l = 0) fires at s = 0. The loop bound settle+1 leaves room for
                // the far spoke at l = 60.
                if (l <= s - 1 || l > s) continue;
                for (float rr : new float[] { inner + (outer - inner) * 0.35f, outer - (outer - inner) * 0.2f })
                    Glitter.fountain(point(a, rr, 2), 40, 1.6f, 0.7f, 0.9f, 50, ICE, BLUE, 0xFFFFFF);
            }
            Shake.rumble(0.04f);
        }

        // The inward front reaches the centre.
        if (s == Math.round(converge())) {
            ImpactFrames.hit(target, 0.9f, ICE, reach);
            Glitter.fountain(target.add(0, 2, 0), 260, 2.6f, 0.6f, 1.1f, 70, 0xFFFFFF, ICE, BLUE);
        }
    }

    private Vec3 point(double a, double lift) { return point(a, (inner + outer) / 2, lift); }

    private Vec3 point(double a, double r, double lift) {
        double x = target.x + Math.cos(a) * r, z = target.z + Math.sin(a) * r;
        return new Vec3(x, groundY(x, z, target.y) + lift, z);
    }

    @Override
    public void render(Canvas c, float age, float partial) {
        float s = age - impact();

        Apparition.draw(c, weapon, seed, age,
                ramp(age, 0, impact()), 1 - ramp(s, 120, 300), false);

        Vector3f g = rel(target);

        // All arcs have landed by settle(), the largest value landing() can return.
        if (s < settle()) fallingRing(c, age, s);

        // Before landing: a gold ring on the ground marks where it will come down.
        if (s < 0) {
            groundRing(c, target, outer, 240, GOLD,
                    0.25f + 0.5f * ramp(age, impact() * 0.5f, impact()), 3f, 0.6f, 0.5f, age * 0.2f);
            WorldFx.bloom(1.3f + ramp(age, impact() * 0.6f, impact()));
            // Nothing on the ground exists before impact.
            return;
        }

        // Embers and steam where each arc of the ring has landed.
        Random r = new Random(seed + 3);
        int n = 120;
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            float since = s - landing(a);
            float rr = inner + (outer - inner) * r.nextFloat();
            float rr2 = inner + (outer - inner) * r.nextFloat();
            float jitter = r.nextFloat();
            // All three random draws come before this skip. That keeps each index's values the
            // same on every frame, whether or not its arc has landed yet.
            if (since < 0) continue; // this arc has not landed yet
            Vector3f p = rel(point(a, rr, 0));

            // Ember burst on creation.
            float flash = 1 - ramp(since, 0, 14);
            if (flash > 0) {
                c.sprite(Tex.FLARE, new Vector3f(p).add(0, 4, 0), (16 + 24 * flash) * scale,
                        since * 0.1f, 0xFFFFFF, 0.55f * flash);
                c.sprite(Tex.GLOW, p, 45 * scale, 0, ICE, 0.3f * flash);
            }
            // Steam from cooling ice.
            float steam = ramp(since, 2, 20) * (1 - ramp(since, 120, 300));
            if (steam > 0) {
                float hgt = 10 + 70 * ramp(since, 0, 100);
                clouds.add(rel(point(a, rr2, hgt * scale)), (34 + 30 * jitter) * scale,
                        jitter * 6 + s * 0.005f, 0xE8EEF4, 0.32f * steam);
            }
        }

        // The lying ring: distinct bands read as a Saturn ring.
        float glow = ramp(s, 0, 10) * (1 - 0.92f * ramp(s, 40, 300));
        for (int k = 0; k < 9; k++) {
            // Samples u = 0.08 to 0.88 in steps of 0.10. Only bands more opaque than 0.3 are
            // drawn.
            float u = 0.08f + k * 0.10f;
            float o = RingProfile.opacity(u);
            if (o <= 0.3f) continue;
            groundRing(c, target, inner + (outer - inner) * u, 300, BLUE,
                    0.45f * glow * o, 16f * o, 1f, 0, 0);
        }
        groundRing(c, target, inner, 360, GOLD, 0.5f * glow, 3f, 1.2f, 0, 0);
        groundRing(c, target, outer, 360, GOLD, 0.5f * glow, 3f, 1.2f, 0, 0);

        // Outward debris race and inward eat, each with its advancing fire front.
        float out = outward(s);
        // Starts at outer at s = settle and grows 8 per tick. It fades over the last 10% of reach
        // and is hidden beyond it.
        if (s > settle() && out < reach) {
            front(c, out, ICE, 1 - ramp(out, reach * 0.9f, reach), 5);
            wall(clouds, out, 30 * scale, 0xC8D0D8, 0.4f * (1 - out / reach), s);
        }
        float in = inward(s);
        // Shrinks 8 per tick from inner. With inner = 400, it is gone near s = settle + 50 = 110,
        // which is converge().
        if (s > settle() && in > 2) front(c, in, GOLD, 0.9f, 5);

        // The burst at the centre once the inward front arrives.
        float burst = s - converge();
        // The centre burst lasts 80 ticks after converge().
        if (burst > 0 && burst < 80) {
            float k = 1 - ramp(burst, 0, 80);
            c.sprite(Tex.FLARE, new Vector3f(g).add(0, 6, 0), 150 * scale * k + 20, 0, 0xFFFFFF, 0.85f * k);
            dome(c, burst, 180 * scale, 50, ICE, 1);
            clouds.column(new Vector3f(g), 18 * scale, 40 + 220 * ramp(burst, 0, 60),
                    burst, seed, 0xD8E0E8, 0xF4F8FC, 0.6f * k);
        }

        // Fine dust hanging over the terrain inside the reach.
        float dust = ramp(s, 20, 80) * (1 - ramp(s, 280, 520));
        if (dust > 0) {
            Random d = new Random(seed + 5);
            for (int i = 0; i < 90; i++) {
                // The square root spreads points evenly over the disc's area rather than crowding
                // them at the centre.
                float a = d.nextFloat() * (float) (Math.PI * 2), rr = reach * (float) Math.sqrt(d.nextFloat());
                float up = d.nextFloat();
                double x = target.x + Mth.cos(a) * rr, z = target.z + Mth.sin(a) * rr;
                float tw = 0.5f + 0.5f * Mth.sin(age * 0.2f + i);
                c.sprite(Tex.FLARE, rel(x, groundY(x, z, target.y) + 8 + up * 60, z),
                        3, age * 0.05f, ICE, 0.5f * dust * tw);
            }
        }

        clouds.draw(c);
        WorldFx.bloom(1.4f + 0.8f * (1 - ramp(s, 0, 80)));
    }

    /**
     * The ring in flight: approaching from the sky, turning to lie nearly flat,
     * then dropping arc by arc onto the land.
     */
    private void fallingRing(Canvas c, float age, float s) {
        float settle = settle();
        // With the plane tilted by TILT, the contact-side outer edge sits outer*sin(TILT) below
        // the centre. Raising the centre by that amount puts that edge on the ground at impact.
        float hc = outer * Mth.sin(TILT); // centre height above impact
        float drop = 0;

        Vector3f centre;
        float sc, air;
        if (s < 0) {
            // Before impact: the ring approaching from the sky.
            StrikeFx.Incoming in = incoming(target.add(0, hc, 0), age,
                    outer / Math.tan(Math.toRadians(7.7)), 0.3f, impact());
            centre = in.at();
            sc = in.scale();
            // 1 within 120 units, falling to 0 at 1020.
            air = (float) Mth.clamp(1 - (in.dist() - 120) / 900.0, 0, 1);
        } else {
            centre = rel(target.add(0, hc, 0));
            sc = 1;
            air = 1;
            // Reaches 2*hc at s = settle, exactly when the far edge, which starts 2*hc up, lands.
            // Arcs that pass below ground by then have already been culled as landed.
            drop = 2 * outer * Mth.sin(TILT) / settle * s; // tips to the land
        }

        // Turn from the sky orientation to lying nearly flat.
        float turn = smooth(ramp(age, impact() * 0.08f, impact() * 0.9f));
        Vector3f n = new Vector3f(skyNormal).lerp(landNormal, turn).normalize();
        // Projects toContact into the ring plane, so ring-local angle 0 points at the contact
        // side. That is why the landing tests below use contact + a.
        Vector3f e1 = new Vector3f(toContact).sub(new Vector3f(n).mul(toContact.dot(n))).normalize();
        Vector3f e2 = new Vector3f(n).cross(e1).normalize();

        float r0 = inner * sc, r1 = outer * sc;

        // Ring body as flat quads, skipping arcs that have already landed.
        VertexConsumer vc = c.src.getBuffer(DoomRenderTypes.veil(Tex.SATURN_RINGS));
        Matrix4f m = c.pose.last().pose();
        float shade = 0.82f;
        float cr = Canvas.r(RINGLIGHT) * shade, cg = Canvas.g(RINGLIGHT) * shade,
                cb = Canvas.b(RINGLIGHT) * shade;
        float alpha = Mth.clamp(c.fade, 0, 1);

        for (int i = 0; i < SEGMENTS; i++) {
            double a0 = Math.PI * 2 * i / SEGMENTS, a1 = Math.PI * 2 * (i + 1) / SEGMENTS;
            // Once an arc's midpoint has landed, its quad is dropped and the ground bands drawn in
            // render take over.
            if (s >= 0 && s >= landing(contact + (a0 + a1) / 2)) continue; // already resting

            Vector3f d0 = new Vector3f(e1).mul((float) Math.cos(a0)).add(new Vector3f(e2).mul((float) Math.sin(a0)));
            Vector3f d1 = new Vector3f(e1).mul((float) Math.cos(a1)).add(new Vector3f(e2).mul((float) Math.sin(a1)));
            Vector3f i0 = new Vector3f(d0).mul(r0).add(centre).sub(0, drop, 0);
            Vector3f o0 = new Vector3f(d0).mul(r1).add(centre).sub(0, drop, 0);
            Vector3f o1 = new Vector3f(d1).mul(r1).add(centre).sub(0, drop, 0);
            Vector3f i1 = new Vector3f(d1).mul(r0).add(centre).sub(0, drop, 0);
            vc.addVertex(m, i0.x, i0.y, i0.z).setUv(0, 0.5f).setColor(cr, cg, cb, alpha);
            vc.addVertex(m, o0.x, o0.y, o0.z).setUv(1, 0.5f).setColor(cr, cg, cb, alpha);
            vc.addVertex(m, o1.x, o1.y, o1.z).setUv(1, 0.5f).setColor(cr, cg, cb, alpha);
            vc.addVertex(m, i1.x, i1.y, i1.z).setUv(0, 0.5f).setColor(cr, cg, cb, alpha);
        }
        // Twinkling sparks across the falling ring's bands.
        Random r = new Random(seed + 11);
        for (int i = 0; i < 160; i++) {
            float u = 0.06f + 0.86f * r.nextFloat();
            float a = r.nextFloat() * (float) (Math.PI * 2);
            float tw = Mth.sin(age * (0.15f + r.nextFloat() * 0.3f) + i);
            // Only the top of the sine wave shows. Alpha rises from 0 at 0.55 to 0.9 at 1.
            if (tw < 0.55f) continue;
            if (s >= 0 && s >= landing(contact + a)) continue;
            float rr = (inner + (outer - inner) * u) * sc;
            Vector3f p = new Vector3f(e1).mul(Mth.cos(a) * rr).add(new Vector3f(e2).mul(Mth.sin(a) * rr))
                    .add(centre).sub(0, drop, 0);
            c.sprite(Tex.FLARE, p, Math.max(1.5f, 18 * sc * scale), i, 0xFFFFFF, (tw - 0.55f) * 2 * RingProfile.opacity(u));
        }

        // While airborne: light threads along the inner and outer edges, and cloud wisps trailing above.
        if (air > 0.01f) {
            for (float rr : new float[] { r0, r1 }) {
                // 97 points give 96 spans; point 96 repeats point 0 to close the loop.
                Vector3f[] pts = new Vector3f[97];
                float[] alphas = new float[97];
                for (int i = 0; i <= 96; i++) {
                    double a = Math.PI * 2 * i / 96;
                    pts[i] = new Vector3f(e1).mul((float) Math.cos(a) * rr)
                            .add(new Vector3f(e2).mul((float) Math.sin(a) * rr)).add(centre).sub(0, drop, 0);
                    // Landed stretches of the edge thread are hidden by zero alpha rather than
                    // removed.
                    alphas[i] = s >= 0 && s >= landing(contact + a) ? 0 : 1;
                }
                c.lightLine(pts, 97, Math.max(1.5f, 14 * sc * scale), 0xFF9A50, alphas, 0.8f * air, true);
            }
            Random v = new Random(seed + 13);
            for (int i = 0; i < 70; i++) {
                float a = v.nextFloat() * (float) (Math.PI * 2), u = v.nextFloat(), up = v.nextFloat();
                if (s >= 0 && s >= landing(contact + a)) continue;
                float rr = (inner + (outer - inner) * u) * sc;
                Vector3f p = new Vector3f(e1).mul(Mth.cos(a) * rr).add(new Vector3f(e2).mul(Mth.sin(a) * rr))
                        .add(centre).add(new Vector3f(sky).mul(sc * (40 + 260 * up) * scale)).sub(0, drop, 0);
                clouds.add(p, Math.max(2, sc * (40 + 60 * up) * scale), a + age * 0.003f, 0xE8ECF0,
                        0.35f * air * (1 - up));
            }
            clouds.draw(c);
        }
    }
}
