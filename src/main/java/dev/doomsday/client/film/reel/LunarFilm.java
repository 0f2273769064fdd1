package dev.doomsday.client.film.reel;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.film.Film3D;
import dev.doomsday.client.film.StrikeFilm;
import dev.doomsday.client.render.Bodies;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.DoomRenderTypes;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FilmPacket;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Lunar Tide — a tidal engine on the Moon charges its pylons and releases a beam
 *  toward Earth; at the target a slab of crust is lifted free, shedding rock as it
 *  rises. */
public class LunarFilm extends StrikeFilm {
    private static final int BLUE = 0xC8D8FF;
    private static final float LUNA = 80f;

    /** Engine site on the Moon's surface. */
    private final Vector3f site = new Vector3f(-0.25f, 0.55f, 0.8f).normalize().mul(LUNA);
    /** Earth's position in the source scene. */
    private final Vector3f earthAway = new Vector3f(-700f, 320f, -1300f);
    /** Root tips of the chunk's underside, in tangent space (x,y scaled by radius, z by depth). */
    private final Vector3f[] rootTips;

    public LunarFilm(FilmPacket p) {
        super(p, 4.2f, 1f, 7.2f, 0.9f);
        // Root tips come from the packet seed, so the same seed gives the same underside. x and y
        // fall in [-0.7, 0.7) and z in [0.6, 1.1).
        Random r = new Random(seed);
        rootTips = new Vector3f[9];
        for (int i = 0; i < rootTips.length; i++) {
            rootTips[i] = new Vector3f(
                    (r.nextFloat() - 0.5f) * 1.4f,
                    (r.nextFloat() - 0.5f) * 1.4f,
                    0.6f + r.nextFloat() * 0.5f);
        }
        cue(0.4f, SoundEvents.CONDUIT_AMBIENT, 0.6f, 1.0f);
        cue(1.5f, SoundEvents.BEACON_ACTIVATE, 1.2f, 1.0f);
        cue(3.2f, SoundEvents.CONDUIT_ACTIVATE, 0.6f, 1.0f);
        cue(impact + 0.2f, SoundEvents.DEEPSLATE_BREAK, 0.5f, 1.0f);
        cue(impact + 1.0f, SoundEvents.BEACON_AMBIENT, 0.5f, 1.0f);
    }

    /** Pylon charge, 0→1. */
    private float pylons(float s) {
        // The charge window of 1–3.2 s matches the pylon caption and the CONDUIT_ACTIVATE cue at
        // 3.2.
        return ramp(s, 1f, 3.2f);
    }

    // ---------------- stage 1 — the engine ----------------

    /** Approach the site, pass close by the engine while it charges, then look past it toward Earth. */
    @Override
    protected Film3D.Cam sourceCam(float s) {
        Vector3f n = new Vector3f(site).normalize();
        // Three camera phases: 0–1.6 s, 1.6–3.3 s and 3.3 s to source. The last phase divides by
        // source - 3.3, so source must stay above 3.3.
        if (s < 1.6f) {
            // approach the site from high above
            float k = smooth(s / 1.6f);
            return look(new Vector3f(n).mul(260f).add(-120f, 60f, 40f)
                            .lerp(new Vector3f(n).mul(200f).add(-60f, 40f, 60f), k),
                    site, 44f);
        }
        if (s < 3.3f) {
            // edge in close to the engine as the pylons charge
            float k = smooth((s - 1.6f) / 1.7f);
            // n must not be parallel to UP, or this cross product is zero and normalizing it
            // fails.
            Vector3f side = new Vector3f(n).cross(UP).normalize();
            Vector3f eye = new Vector3f(site).add(new Vector3f(n).mul(26f + 10f * k))
                    .add(new Vector3f(side).mul(55f - 15f * k));
            return new Film3D.Cam(eye, new Vector3f(site).add(new Vector3f(n).mul(16f)), n, 50f);
        }
        // the release: sit behind the engine, looking along the line toward Earth
        float k = smooth((s - 3.3f) / (source - 3.3f));
        Vector3f eye = new Vector3f(site).add(new Vector3f(n).mul(40f))
                .sub(new Vector3f(earthAway).sub(site).normalize().mul(70f - 20f * k));
        return look(eye, new Vector3f(earthAway).lerp(site, 0.85f), 52f);
    }

    @Override
    protected void sourceScene(Canvas c, float s) {
        Cosmos.sky(c, s, 1f);
        Vector3f light = new Vector3f(-0.6f, 0.3f, 0.75f).normalize();
        Bodies.planet(c, Bodies.Planet.MOON, ORIGIN, LUNA,
                new Quaternionf().rotateY(2.4f), 0.5f, light, 1f, 128);
        Bodies.planet(c, Bodies.Planet.EARTH, earthAway, R, new Quaternionf(), 0.3f,
                light, 1f, 96);

        // the engine, sunk slightly into the surface
        Vector3f n = new Vector3f(site).normalize();
        float charge = pylons(s);
        Cosmos.model("tidal_engine", new Vector3f(site).add(new Vector3f(n).mul(-0.5f)),
                new Quaternionf().rotationTo(new Vector3f(0, 1, 0), n),
                1.4f, light, 0xFFFFFF, 1.3f, 1f + 3f * charge);

        // eight pylon tips light up one after another as the charge builds,
        // each linking to the spire once it is mostly lit
        Vector3f[] basis = Canvas.basis(n);
        for (int i = 0; i < 8; i++) {
            float a = Mth.TWO_PI * i / 8f;
            // Pylon i lights while charge*9 - i goes from 0 to 1, i.e. as charge goes from i/9 to
            // (i+1)/9, so pylon 0 starts at once and pylon 7 is full at charge 8/9.
            float on = ramp(charge * 9f - i, 0f, 1f);      // staggered
            Vector3f tip = new Vector3f(site)
                    .add(new Vector3f(basis[0]).mul(Mth.cos(a) * 19.6f))
                    .add(new Vector3f(basis[1]).mul(Mth.sin(a) * 19.6f))
                    .add(new Vector3f(n).mul(17.4f));
            Vector3f spire = new Vector3f(site).add(new Vector3f(n).mul(38f));
            c.sprite(Tex.GLOW, tip, 6f * on, 0, BLUE, on);
            if (on > 0.5f) c.glowLine(tip, spire, BLUE, 0.5f * on, 1.4f);
        }
        // the spire above the engine, glowing brighter with the charge
        Vector3f spire = new Vector3f(site).add(new Vector3f(n).mul(38f));
        c.sprite(Tex.GLOW, spire, 10f + 40f * charge, 0, BLUE, 0.4f + 0.6f * charge);
        c.sprite(Tex.FLARE, spire, 10f + 80f * charge * charge, s, 0xFFFFFF, charge);
        // the release: a beam toward Earth with rings travelling along it
        float fire = ramp(s, source - 0.6f, source - 0.3f);
        if (fire > 0f) {
            Vector3f dir = new Vector3f(earthAway).sub(spire).normalize();
            Vector3f end = new Vector3f(dir).mul(2000f).add(spire);
            c.beam(spire, end, 20f * fire, BLUE, 0.4f);
            c.beam(spire, end, 6f * fire, 0xFFFFFF, 0.9f);
            Vector3f[] bb = Canvas.basis(dir);
            for (int i = 0; i < 10; i++) {
                // The ten rings sit 0.1 apart in phase. Each one travels from 40 to 640 units
                // along the beam in 0.5 s, widens from 18 to 48 and fades out as k nears 1.
                float k = (s * 2f + i / 10f) % 1f;
                c.circle(new Vector3f(dir).mul(40f + k * 600f).add(spire), 18f + k * 30f,
                        bb[0], bb[1], 48, BLUE, (1f - k) * fire, 2f);
            }
            Film3D.bloom(2f);
        }
    }

    // ---------------- stage 2 — the arrival ----------------

    /** Radius of the lifted chunk. */
    private float chunkRadius() {
        return scarDegrees() * 0.42f;
    }

    /** Height of the chunk above its site; it starts rising shortly after the hit. */
    private float lift(float s) {
        // The chunk rises from 0.3 s to 4.6 s after the hit and peaks at 1.6 units.
        float hit = impact - arrive;
        return unit() * 1.6f * smooth(ramp(s, hit + 0.3f, hit + 4.6f));
    }

    /** Slow tilt of the chunk as it rises. */
    private Quaternionf tumble(float s) {
        float k = ramp(s, impact - arrive + 0.6f, impactAct);
        return new Quaternionf().rotateZ(k * 0.7f).rotateX(0.18f * Mth.sin(k * 3f));
    }

    @Override
    protected Film3D.Cam impactCam(float s) {
        float hit = impact - arrive;
        if (s < hit) return impactCamera(s, -0.35f, 0.12f);
        float h = lift(s);
        Vector3f chunk = target(h);
        float k = ramp(s, hit, impactAct);
        float u = unit();
        Vector3f eye = new Vector3f(chunk).add(new Vector3f(u * 1.3f, u * 0.7f, u * 0.9f)
                .lerp(new Vector3f(u * 1.8f, u * 1.4f, u * 3.2f), smooth(k)));
        // The camera's aim starts 0.4h below the chunk and settles on it as k reaches 1.
        return look(eye, new Vector3f(chunk).sub(0f, 0f, h * 0.4f).lerp(chunk, smooth(k)),
                Mth.lerp(k, 50f, 46f));
    }

    @Override
    protected float growth(float s) {
        return easeOut(ramp(s, impact - arrive, impact - arrive + 1.8f));
    }

    @Override
    protected float shake(float s) {
        float d = since(s);
        // one decaying bump at the release, plus a slow swell while the chunk rises
        return d < 0 ? 0.08f : 1.2f * (float) Math.exp(-d * 1.6f) + 0.2f * window(d, 0f, 4.6f, 0.3f, 1f);
    }

    // ---------------- stage 3 — the lift ----------------

    @Override
    protected void impactScene(Canvas c, float s) {
        earthStage(c, s);

        float th = chunkRadius();
        float hit = impact - arrive;
        float h = lift(s);
        float u = unit();

        // the tidal field reaching from the Moon to the site, fading out before the act ends
        float field = ramp(s, 0f, 0.4f) * (1f - ramp(s, impactAct - 1.6f, impactAct - 0.6f));
        Vector3f from = new Vector3f(MOON).normalize().mul(700f);
        if (field > 0f) {
            // field lines from the Moon to the chunk's rim
            for (int i = 0; i < 36; i++) {
                float a = Mth.TWO_PI * i / 36f + s * 0.6f;
                c.line(from, around(th * 1.05f, a, h), BLUE, 0.35f * field, 2f);
            }
            // the beam itself
            c.beam(from, target(h), u * 0.4f, BLUE, 0.22f * field);
            c.beam(from, target(h), u * 0.1f, 0xE0F8FF, 0.6f * field);
            // a band around the site
            band(c, th * 0.9f, th * 1.15f, 0.3f, BLUE, 0.9f * field, 0f);
        }

        float d = s - hit;
        // Before the hit, only the tidal field is drawn.
        if (d < 0) return;

        // the hit: a bright flash band, a shock dome and expanding rings
        band(c, th * 0.95f, th * 1.35f, 0.35f, 0xFFFFFF, 0.9f * (1f - ramp(d, 0f, 0.8f)), 0f);
        shockDome(c, d, th * 1.4f, BLUE, 1.6f, 0.9f);
        for (int i = 0; i < 6; i++) {
            // Ring i starts 0.4 + 0.45*i s after the hit, so the last starts at 2.65 s. Each ring
            // lives 3.5 s.
            float t = d - 0.4f - i * 0.45f;
            if (t > 0 && t < 3.5f) {
                float ring = th * 1.3f + scarDegrees() * 1.6f * easeOut(t / 3.5f);
                band(c, ring * 0.95f, ring, 0.5f, BLUE, 0f, 0.45f * (1f - t / 3.5f));
            }
        }
        // debris around the rim
        debrisRing(c, d, th * 1.8f, 2.2f, 0x7A6A58, 0.55f, u * 0.08f);

        chunk(c, s, h);

        // rock slabs breaking off the rising chunk and falling away
        Random r = new Random(seed + 3);
        // Break-off times are spread over the first 5 s after the hit.
        for (int i = 0; i < 70; i++) {
            float start = r.nextFloat() * 5f;
            float rx = r.nextFloat() - 0.5f, ry = r.nextFloat() - 0.5f, rz = r.nextFloat();
            float t = d - start;
            if (t < 0 || t > 2.5f) continue;
            Vector3f p0 = new Vector3f(tumble(s).transform(new Vector3f(rx * th
                            * DEG * 2f,
                            ry * th * DEG * 2f,
                            -rz * u * 0.2f)))
                    .add(target(lift(hit + start)));
            Cosmos.model("rock_slab", new Vector3f(p0).sub(0f, 0f, u * 0.25f * t * t),
                    new Quaternionf().rotateXYZ(t * 3f, t * 2f, i),
                    u * 0.02f * (1f - t / 3f), new Vector3f(SUN), 0xFFF0D8, 1.2f, 1f);
        }
        Film3D.bloom(1.4f);
    }

    /**
     * The lifted chunk: an Earth-textured top, a rock underside tapering to its
     * root tips, a glow beneath it and a pulsing rim.
     */
    private void chunk(Canvas c, float s, float h) {
        float th = chunkRadius();
        Quaternionf rot = tumble(s);
        Vector3f pivot = target(h);
        Quaternionf inv = new Quaternionf(earth).conjugate();

        // 1. the top — Earth's texture sampled by direction over the cap
        int rings = 10, seg = 40;
        VertexConsumer top = c.src.getBuffer(DoomRenderTypes.surface(Tex.EARTH));
        Matrix4f m = c.pose.last().pose();
        for (int j = 0; j < rings; j++) {
            for (int i = 0; i < seg; i++) {
                // The corners of one quad as (ring, segment) pairs, in winding order. Ring 0 has
                // radius 0, so the innermost quads collapse to triangles at the centre.
                float[][] q = {{j, i}, {j + 1, i}, {j + 1, i + 1}, {j, i + 1}};
                for (float[] ji : q) {
                    Vector3f surf = around(th * ji[0] / rings,
                            Mth.TWO_PI * ji[1] / seg, 0f);
                    // The direction is turned by the inverse of earth before the lookup. au comes
                    // from the longitude (atan2 / 2π, plus spin). av maps straight up (y = 1) to 0
                    // and straight down to 1.
                    Vector3f nn = inv.transform(new Vector3f(surf).normalize());
                    float au = (float) Math.atan2(nn.x, nn.z) / Mth.TWO_PI + spin;
                    // The clamp keeps asin inside its domain when normalizing leaves y slightly
                    // beyond ±1.
                    float av = 0.5f - (float) Math.asin(Mth.clamp(nn.y, -1f, 1f))
                            / (float) Math.PI;
                    // Every chunk point is shifted down by R in z, from the Earth's centre to the
                    // target, before the tumble rotation.
                    // The underside and the rim glow use the same offset, so change them together
                    // or the parts separate.
                    Vector3f p = rot.transform(new Vector3f(surf).sub(0f, 0f, R)).add(pivot);
                    float shade = 0.35f + 0.65f * Math.max(0f,
                            rot.transform(new Vector3f(surf).normalize()).dot(SUN));
                    top.addVertex(m, p.x, p.y, p.z).setUv(au, av)
                            .setColor(shade, shade, shade, 1f);
                }
            }
        }

        // 2. the underside — rock quads from the rim down to the root tips
        VertexConsumer rock = c.src.getBuffer(DoomRenderTypes.surface(Tex.ROCK));
        float depth = th * 1.7f;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg;
            float a1 = Mth.TWO_PI * (i + 1) / seg;
            // Several rim segments share one root tip. With seg 40 and 9 tips, segments 0–4 use
            // tip 0 (4/40*9 = 0.9) and segment 39 uses tip 8 (8.775). Since i/seg < 1 the index
            // stays below the array length.
            Vector3f tip = rootTips[(int) ((float) i / seg * rootTips.length)];
            Vector3f bottom = new Vector3f(tip.x * th, tip.y * th, -tip.z * depth);
            Vector3f r0 = new Vector3f(around(th, a0, 0f)).sub(0f, 0f, R);
            Vector3f r1 = new Vector3f(around(th, a1, 0f)).sub(0f, 0f, R);
            Vector3f mid0 = new Vector3f(r0).mul(0.7f).add(0f, 0f, -depth * 0.35f);
            Vector3f mid1 = new Vector3f(r1).mul(0.7f).add(0f, 0f, -depth * 0.35f);
            // two bands: rim to middle, then middle to the root tip
            rockQuad(rock, m, rot, pivot, r0, r1, mid1, mid0, (float) i / seg, 0f, 0.5f);
            rockQuad(rock, m, rot, pivot, mid0, mid1, bottom, bottom, (float) i / seg, 0.5f, 1f);
        }

        // 3. a glow beneath the chunk and a pulsing rim
        c.sprite(Tex.GLOW, new Vector3f(pivot).sub(0f, 0f, depth * 0.6f), th * 3f,
                0, BLUE, 0.5f);
        // The pulse swings between 0.5 and 1.0 with a period of about 0.9 s (2π/7).
        float pulse = 0.75f + 0.25f * Mth.sin(s * 7f);
        for (int i = 0; i < seg; i++) {
            Vector3f a = rot.transform(new Vector3f(around(th, Mth.TWO_PI * i / seg, 0f))
                    .sub(0f, 0f, R)).add(pivot);
            Vector3f b = rot.transform(new Vector3f(around(th, Mth.TWO_PI * (i + 1) / seg, 0f))
                    .sub(0f, 0f, R)).add(pivot);
            c.glowLine(a, b, BLUE, 0.8f * pulse, 3.0f);
        }
        // flare under the chunk
        Vector3f under = rot.transform(new Vector3f(0f, 0f, -depth * 0.9f)).add(pivot);
        c.sprite(Tex.FLARE, under, th * 1.4f, s, 0xE8F4FF, 0.7f * pulse);
    }

    private static void rockQuad(VertexConsumer vc, Matrix4f m, Quaternionf rot, Vector3f pivot,
                                 Vector3f a, Vector3f b, Vector3f cc, Vector3f d,
                                 float u, float v0, float v1) {
        Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a));
        // degenerate quad (two corners at the same tip): use the diagonals instead
        if (n.lengthSquared() < 1e-6f) n = new Vector3f(cc).sub(a).cross(new Vector3f(d).sub(b));
        n.normalize();
        float shade = 0.18f + 0.62f * Math.max(0f, rot.transform(new Vector3f(n)).dot(SUN));
        Vector3f[] pts = {a, b, cc, d};
        // The u span of 0.03 is a little wider than one segment (1/40 = 0.025), so neighbouring
        // quads overlap. The ×4 below repeats the texture four times around the rim, e.g. the last
        // segment's u goes from 3.9 to 4.02.
        float[][] uv = {{u, v0}, {u + 0.03f, v0}, {u + 0.03f, v1}, {u, v1}};
        for (int i = 0; i < 4; i++) {
            Vector3f p = rot.transform(new Vector3f(pts[i])).add(pivot);
            vc.addVertex(m, p.x, p.y, p.z).setUv(uv[i][0] * 4f, uv[i][1])
                    .setColor(shade * 0.85f, shade * 0.75f, shade * 0.68f, 1f);
        }
    }

    @Override
    protected void hud(float s) {
        caption(s, 1.0f, 3.2f, "film.doomsday.lunar_tide.pylons", BLUE);
        caption(s, 3.2f, source, "film.doomsday.lunar_tide.release", 0xFFFFFF);
        caption(s, impact + 0.3f, impact + 4f, "film.doomsday.lunar_tide.lift", BLUE);
    }
}
