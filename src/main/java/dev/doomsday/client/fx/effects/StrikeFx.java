package dev.doomsday.client.fx.effects;

import dev.doomsday.client.fx.FxInstance;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.fx.Surface;
import dev.doomsday.client.fx.WorldFx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.client.render.model.MeshModel;
import dev.doomsday.client.render.model.ModelStyle;
import dev.doomsday.client.render.model.Models;
import dev.doomsday.core.Weapon;
import dev.doomsday.network.FxPacket;

import java.util.Arrays;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Base for the strike effects: the shared strike state plus the ground and sky drawing helpers
 * the individual weapons build on.
 */
public abstract class StrikeFx extends FxInstance {

    protected final Weapon weapon;
    protected final float scale;
    protected final Vec3 target;
    /** Second position carried by the packet. */
    protected final Vec3 from;
    /** Direction from the target up towards the incoming strike, from {@link Apparition#dir}. */
    protected final Vector3f sky;

    protected StrikeFx(FxPacket p) {
        super(p);
        // The weapon index is the first id, or 0 when ids is empty. create() uses the same rule.
        this.weapon = Weapon.byIndex(p.ids().length > 0 ? p.ids()[0] : 0);
        // scale is floored at 0.1, so reach and sizes never reach zero or go negative.
        this.scale = Math.max(0.1f, p.param());
        this.target = p.a();
        this.from = p.b();
        this.sky = Apparition.dir(weapon, seed);
    }

    public static FxInstance create(FxPacket p) {
        // This switch expression has no default, so every Weapon constant needs a case.
        return switch (Weapon.byIndex(p.ids().length > 0 ? p.ids()[0] : 0)) {
            case SOLAR_LANCE -> new LanceFx(p);
            case BETELGEUSE_NOVA -> new NovaFx(p);
            case SAGITTARIUS_MAW -> new SingularityFx(p);
            case MAGNETAR_QUAKE -> new RiftFx(p);
            case LUNAR_TIDE -> new SkybreakerFx(p);
            case PLUTO_WINTER -> new CryoFx(p);
            case TABBY_SWARM -> new GooFx(p);
            case APOPHIS_IMPACT -> new ExtinctionFx(p);
            case IO_ERUPTION -> new CoreTapFx(p);
            case SIRIUS_RAILGUN -> new RailgunFx(p);
            case PLEIADES_FALL -> new SistersFx(p);
            case JOVIAN_STORM -> new HypercaneFx(p);
            case SATURN_RINGFALL -> new RingfallFx(p);
            case HALLEY_COMET -> new CometFx(p);
            case WR104_BURST -> new BurstFx(p);
            case KILONOVA_FORGE -> new KilonovaFx(p);
            case ANDROMEDA_COLLISION -> new AndromedaFx(p);
            case MILKOMEDA_MERGER -> new MilkomedaFx(p);
        };
    }

    @Override
    public boolean cancelledBy(FxPacket cancel) {
        // Cancel packets never stop a strike. TargetFx, by contrast, matches on seed.
        return false;
    }

    protected int impact() {
        return weapon.impact;
    }

    public int impactTick() {
        return impact();
    }

    @Override
    public float night(float age) {
        // Dark from spawn until nightHold ticks after impact, then it switches off in a single
        // step.
        return age < impact() + nightHold() ? 1f : 0f;
    }

    /** Radius of the blast front s ticks after impact; negative when the strike has no front. */
    protected float blastFront(float s) {
        return -1f;
    }

    /** Scaled reach of this strike. */
    protected float blastReach() {
        return weapon.reach * scale;
    }

    /**
     * Fires a wind impact frame once, on the tick the expanding blast front passes the camera.
     */
    public final void frontTick(int age) {
        // s counts ticks since impact. Both this tick's front and the previous tick's front are
        // needed to spot the crossing.
        float s = age - impact();
        if (s < 1) return;
        float now = blastFront(s);
        float before = blastFront(s - 1);
        if (now < 0 || before < 0) return;

        Vec3 cam = WorldFx.cameraPos();
        double dx = cam.x - target.x;
        double dz = cam.z - target.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        float reach = blastReach();
        // The wind fires only beyond 24 blocks, only on the tick the front passes from before to
        // now across the camera's distance, and only within 1.15 times the reach. A front that
        // grows each tick therefore fires it at most once.
        if (d > 24 && d > before && d <= now && d < reach * 1.15) {
            // With d at 0.6 of the reach, power is 1.05 - 0.5 = 0.55. Near the 1.15 limit the raw
            // value is about 0.09, which clamps up to 0.25.
            float power = (float) Mth.clamp(1.05 - d / (reach * 1.2), 0.25, 1.0);
            ImpactFrames.wind(target, power, weapon.color);
        }
    }

    /**
     * How long the darkness holds after impact, sized to the effect's remaining life.
     */
    protected int nightHold() {
        // Clamped to 240..420. Life 800 with impact 100 gives 500, capped to 420. Life 500 gives
        // 200, raised to 240.
        return Math.min(420, Math.max(240, life() - impact() - 200));
    }

    /**
     * Ground height at x/z from the surface cache, or the given fallback.
     */
    protected static double groundY(double x, double z, double fallback) {
        return Surface.at(x, z, fallback);
    }

    /**
     * The highest block top from the client world's surface heightmap, or the fallback when the
     * level or chunk is missing.
     */
    protected static double topY(double x, double z, double fallback) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return fallback;
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // Chunk coordinates are block coordinates shifted by 4. Flooring first keeps negative
        // positions in the right chunk.
        if (!mc.level.hasChunk(bx >> 4, bz >> 4)) return fallback;
        int y = mc.level.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz);
        // A column reading at or just above the build floor counts as empty and uses the fallback.
        return y <= mc.level.getMinBuildHeight() + 1 ? fallback : y;
    }

    /**
     * n+1 points of a ring around centre that follows the ground height. If alphas is non-null it
     * is filled with the fade for unloaded ground.
     */
    protected static Vector3f[] ringPoints(Vec3 centre, double radius, int n, float lift, float phase,
                                           @Nullable float[] alphas) {
        Vector3f[] pts = new Vector3f[n + 1];
        double[] xz = new double[(n + 1) * 2];
        for (int i = 0; i <= n; i++) {
            // At i = n the angle completes a full turn, so the last point repeats the first and
            // closes the ring. phase shifts the start in whole-segment units. alphas must hold at
            // least n + 1 entries.
            double a = (i + phase) / n * (float) (Math.PI * 2);
            double x = centre.x + Math.cos(a) * radius;
            double z = centre.z + Math.sin(a) * radius;
            pts[i] = rel(x, groundY(x, z, centre.y) + lift, z);
            xz[i * 2] = x;
            xz[i * 2 + 1] = z;
        }
        if (alphas != null) {
            // Every point starts at full alpha before the unloaded fade is applied.
            Arrays.fill(alphas, 0, n + 1, 1f);
            Surface.fadeUnloaded(xz, alphas, n + 1, true);
        }
        return pts;
    }

    protected static Vector3f[] ringPoints(Vec3 centre, double radius, int n, float lift, float phase) {
        return ringPoints(centre, radius, n, lift, phase, null);
    }

    /**
     * Fades alphas where the ground at the given x/z pairs is not loaded.
     */
    protected static void fadeUnloaded(double[] xz, float[] alphas, int n) {
        Surface.fadeUnloaded(xz, alphas, n, false);
    }

    /**
     * A ground-following ring. dash 0 draws it continuous; otherwise each group of 4 segments
     * draws round(4*dash) of them.
     */
    protected static void groundRing(Canvas c, Vec3 centre, double radius, int segments, int rgb, float alpha,
                                     float width, float lift, float dash, float phase) {
        if (alpha <= 0.01f || radius <= 0.2) return;
        int n = Math.max(12, segments);
        float[] alphas = new float[n + 1];
        Vector3f[] pts = ringPoints(centre, radius, n, lift, phase, alphas);
        float w = width * 0.32f;
        if (dash <= 0) {
            c.lightLine(pts, n, w, rgb, alphas, alpha, true);
            return;
        }
        // dash 0.5 gives on = 2: each group of 4 segments draws 2 and leaves 2 blank. on is never
        // below 1, so small dashes still show.
        int on = Math.max(1, Math.round(4f * dash));
        for (int g0 = 0; g0 < n; g0 += 4) {
            // Clipped so the last group never reads past point n.
            int len = Math.min(on, n - g0);
            c.lightLine(Arrays.copyOfRange(pts, g0, g0 + len + 1), len + 1, w, rgb,
                    Arrays.copyOfRange(alphas, g0, g0 + len + 1), alpha, false);
        }
    }

    public Vector3f skyDir() {
        // Returns a copy, so callers cannot alter the shared sky direction.
        return new Vector3f(sky);
    }

    /** Distance from the camera to the target. */
    protected float far() {
        return (float) WorldFx.cameraPos().distanceTo(target);
    }

    /**
     * One sample of the incoming strike: the drawn world position, its render-relative point, the
     * true distance from the ground, the draw shrink factor, the air fade and the fall direction.
     */
    public record Incoming(Vec3 pos, Vector3f at, double dist, float scale, float air, Vector3f down) {
        /** A real size shrunk by the same factor as the drawn distance. */
        public float size(float real) {
            return real * scale;
        }

        /** Like {@link #size}, but never smaller than minDeg degrees as seen from the camera. */
        public float glow(float real, float minDeg) {
            // Distance times the angle in radians approximates the size that covers minDeg. At
            // 1000 blocks, 0.5 degrees comes to about 8.7 blocks.
            return Math.max(real * scale, at.length() * minDeg * (float) (Math.PI / 180));
        }
    }

    protected Incoming incoming(float age, double from, float end, float arrive) {
        return incoming(target, age, from, end, arrive);
    }

    /**
     * Where the incoming strike stands at the given age: pulled in along the sky direction from
     * distance {@code from} to the ground, capped to the draw range, and folded onto the sky
     * direction while it is still far compared to the camera's distance from the ground point.
     */
    protected Incoming incoming(Vec3 ground, float age, double from, float end, float arrive) {
        // arrive is floored at 1 to avoid dividing by zero.
        float k = clamp01(age / Math.max(1f, arrive));
        double u = 1f - k;
        // d equals from at k = 0 and 0 at k = 1. end blends a linear fall into a cubic ease-in.
        // With end = 0, halfway through the fall d is from * 0.125.
        double d = from * ((1f - end) * u * u * u + end * u);
        Vec3 trueP = ground.add(sky.x * d, sky.y * d, sky.z * d);
        Vec3 cam = WorldFx.cameraPos();
        Vec3 v = trueP.subtract(cam);
        double len = Math.max(0.001, v.length());
        double max = Apparition.distance() * 0.85;
        double shown = Math.min(len, max);
        double off = cam.distanceTo(ground);
        // Folding starts once the strike is 2.5 times farther up than the camera is from the
        // ground point, and is complete at 5 times plus one. With the camera 100 blocks off, that
        // is d = 250 and d = 501. Fully folded, the strike is drawn straight along the sky
        // direction, so it sits in the same patch of sky wherever the camera stands.
        double fold = Mth.clamp((d - 2.5 * off) / (2.5 * off + 1.0), 0.0, 1.0);
        Vec3 dir = v.scale(1.0 / len).scale(1.0 - fold).add(sky.x * fold, sky.y * fold, sky.z * fold).normalize();
        Vec3 drawn = cam.add(dir.scale(shown));
        // Full strength up to d = 250, fading to 0 at d = 2850.
        float air = (float) Mth.clamp(1.0 - (d - 250.0) / 2600.0, 0.0, 1.0);
        // scale = shown / len, so sizes shrink by the same factor as the capped distance.
        return new Incoming(drawn, rel(drawn), d, (float) (shown / len), air, new Vector3f(sky).negate());
    }

    /** The point h blocks up the sky direction from ground. */
    protected Vec3 skyPoint(Vec3 ground, double h) {
        return ground.add(sky.x * h, sky.y * h, sky.z * h);
    }

    /** The wanted range, capped inside the renderer's far plane. */
    protected static float skyRange(float wanted) {
        // Kept at 85% of the far plane so sky geometry is not clipped.
        return Math.min(wanted, Minecraft.getInstance().gameRenderer.getDepthFar() * 0.85f);
    }

    /**
     * Draws this strike's sky apparition.
     */
    protected void apparition(Canvas c, float age, float charge, float alpha) {
        Apparition.draw(c, weapon, seed, age, charge, alpha);
    }

    /**
     * The charging shaft from the ground up the sky direction.
     */
    protected void skyBeam(Canvas c, Vec3 ground, double below, float w, int col, float a) {
        if (a <= 0.01f || w <= 0) return;
        Vector3f g = rel(ground.x, ground.y - below, ground.z);
        Vector3f top = rel(skyPoint(ground, 2600));
        c.beam(g, top, w * 1.4f + 2f, col, 0.30f * a);
        c.beam(g, top, w + 1f, Canvas.mix(col, 0xFFFFFF, 0.5f), 0.55f * a);
        c.beam(g, top, w * 0.4f + 0.5f, 0xFFFFFF, 0.95f * a);
    }

    protected void dome(Canvas c, float s, float maxR, float dur, int col, float a) {
        if (s < 0 || s > dur) return;
        float k = easeOut(s / dur);
        float r = Math.max(2f, maxR * k);
        float fade = (1f - ramp(s, dur * 0.4f, dur)) * a;
        Vector3f g = rel(target);
        c.atmosphere(g, r, null, col, 0.80f * fade, 64);
        c.atmosphere(g, r * 0.95f, null, 0xFFFFFF, 0.20f * fade * (1f - k), 48);
    }

    /**
     * Expanding front: a bright ring at radius r (in blocks), a thin white ring just outside it,
     * and short ground ticks pointing outward from that edge.
     */
    protected void front(Canvas c, double r, int col, float a, float width) {
        if (a <= 0.01f || r <= 0.5) return;
        // About 0.6 segments per block, clamped to 48..360. For example, r = 200 gives 120.
        int gc = (int) Mth.clamp(r * 0.6, 48, 360);
        float wd = width * 0.32f;
        float[] rim = new float[gc + 1];
        c.lightLine(ringPoints(target, r, gc, 1f, 0f, rim), gc, wd, col, rim, a, true);
        double edge = r + Math.max(1.5, wd * 1.6);
        c.ribbon(ringPoints(target, edge, gc, 1.2f, 0f, rim),
                gc, wd * 0.3f, 0xFFFFFF, rim, a * 0.55f, true);
        int ticks = r > 80 ? 72 : 36;
        float tickLen = (float) Math.max(2.5, r * 0.012);
        for (int i = 0; i < ticks; i++) {
            double ang = (float) (Math.PI * 2) * i / ticks;
            // Every (ticks / 12)th tick is 2.4 times longer, giving 12 long ticks around the ring.
            double tl = i % (ticks / 12) == 0 ? tickLen * 2.4 : tickLen;
            double ix0 = target.x + Math.cos(ang) * edge, iz0 = target.z + Math.sin(ang) * edge;
            double ix1 = target.x + Math.cos(ang) * (edge + tl), iz1 = target.z + Math.sin(ang) * (edge + tl);
            // skip ticks whose outer end lies on unloaded ground
            if (!Surface.loaded(ix1, iz1)) continue;
            Vector3f[] tick = {rel(ix0, groundY(ix0, iz0, target.y) + 1.2, iz0),
                    rel(ix1, groundY(ix1, iz1, target.y) + 1.2, iz1)};
            c.ribbon(tick, 2, wd * 0.3f, 0xFFFFFF, a * 0.45f, false);
        }
    }

    /**
     * A wall of clouds standing on the ground at radius r. Placement is seeded, so it stays the
     * same from frame to frame.
     */
    protected void wall(Clouds clouds, double r, float h, int col, float a, float s) {
        if (a <= 0.01f || r <= 1) return;
        // A new Random on the same seed replays the same draws every frame. Reordering or adding
        // nextFloat calls moves every cloud. The offsets +9, +11 and +13 keep walls, fires and
        // ejecta from sharing one pattern.
        Random rng = new Random(seed + 9L);
        // About one cloud per 5 blocks of radius, clamped to 30..170.
        int n = (int) Mth.clamp(r / 5.0, 30, 170);
        for (int i = 0; i < n; i++) {
            float ang = (float) (Math.PI * 2) * i / n + rng.nextFloat() * 0.05f;
            double rr = r * (0.95 + 0.07 * rng.nextFloat());
            double x = target.x + Mth.cos(ang) * rr;
            double z = target.z + Mth.sin(ang) * rr;
            float cy = h * (0.15f + 0.85f * rng.nextFloat());
            float cs = h * (0.45f + 0.4f * rng.nextFloat());
            float wob = 0.6f + 0.4f * rng.nextFloat();
            clouds.add(rel(x, groundY(x, z, target.y) + cy * 0.5f, z), cs, rng.nextFloat() * 6f + s * 0.01f, col, a * wob);
        }
    }

    /**
     * Flickering fire sprites scattered over the ground between r0 and r1. Positions are seeded;
     * the flicker follows the age.
     */
    protected void fires(Canvas c, float s, double r0, double r1, int count, int col, float a) {
        if (a <= 0.01f || r1 <= r0) return;
        Random rng = new Random(seed + 11L);
        for (int i = 0; i < count; i++) {
            float ang = rng.nextFloat() * (float) Math.PI * 2f;
            // Taking the square root of a lerp between the squared radii spreads fires evenly over
            // the annulus area, rather than bunching them near r0.
            double rr = Math.sqrt(Mth.lerp(rng.nextDouble(), r0 * r0, r1 * r1));
            float size = 5.0f + 9f * rng.nextFloat();
            float spd = 0.25f + 0.4f * rng.nextFloat();
            float cool = rng.nextFloat() * 0.5f;
            double fx = target.x + Mth.cos(ang) * rr;
            double fz = target.z + Mth.sin(ang) * rr;
            float wave = 0.55f + 0.45f * Mth.sin(s * spd + i * 1.7f);
            c.sprite(Tex.GLOW, rel(fx, groundY(fx, fz, target.y) + 2, fz), size, 0, Canvas.mix(col, 0xFFE0A0, cool), a * wave);
        }
    }

    /**
     * Debris thrown from the crater on seeded ballistic arcs, drawn as short streaks with hot
     * tips; each piece glows briefly where it lands and then fades out.
     */
    protected void ejecta(Canvas c, float s, float r0, float r1, float h, int count, int col, int hot) {
        if (s < 0) return;
        Random rng = new Random(seed + 13L);
        for (int i = 0; i < count; i++) {
            float ang = rng.nextFloat() * (float) Math.PI * 2;
            float rr = Mth.lerp(rng.nextFloat(), r0, r1);
            float launch = rng.nextFloat() * 12f;
            float dur = 30f + rng.nextFloat() * 40f;
            float size = h * (0.5f + rng.nextFloat());
            // Each piece starts up to 12 ticks late and flies for 30 to 70 ticks. ph from 1 to 1.2
            // is the landed, fading stretch.
            float ph = (s - launch) / dur;
            if (ph <= 0 || ph >= 1.2f) continue;
            float phc = Math.min(1f, ph);
            // the streak's tail trails slightly behind the tip along the arc
            float phv = Math.max(0f, phc - 0.05f);
            Vector3f tip = rel(target.x + Mth.cos(ang) * rr * phc,
                    target.y + size * 4f * phc * (1f - phc), target.z + Mth.sin(ang) * rr * phc);
            Vector3f tail = rel(target.x + Mth.cos(ang) * rr * phv,
                    target.y + size * 4f * phv * (1f - phv), target.z + Mth.sin(ang) * rr * phv);
            // Full strength in flight, then a linear fade to 0 between ph 1 and 1.2.
            float fade = ph < 1f ? 1f : 1f - (ph - 1f) / 0.2f;
            c.line(tail, tip, col, 0.9f * fade, 3f);
            c.sprite(Tex.GLOW, tip, 5f, 0, hot, fade);
            if (ph >= 1f) c.sprite(Tex.GLOW, new Vector3f(tip).add(0, 2, 0), 14f, 0, col, fade * 0.8f);
        }
    }

    /**
     * A rising fireball: a fast swell, a climb capped at 2.5 times its size, a colour ramp from
     * white through orange to deep red, and an impact flare that dies within 16 ticks.
     */
    protected void fireball(Canvas c, float s, float base, float rise, float top) {
        if (s < 0 || s > top) return;
        // easeOut over the first 12 ticks, then a 0.3% growth per tick.
        float scl = easeOut(s / 12f) * (1f + s * 0.003f);  // fast swell, then a slow lingering bloom
        float fade = 1f - ramp(s, top * 0.3f, top);
        float y = Math.min(s * rise, base * 2.5f);
        Vector3f g = rel(target.x, target.y + y, target.z);
        int col;
        if (s < 6) col = 0xFFFFFF;       // white-hot core in the flash
        else if (s < 20) col = 0xFFF0B0; // cooling
        else if (s < 50) col = 0xFFB050; // hot orange
        else col = 0xE05020;             // deep red
        c.sprite(Tex.GLOW, g, base * scl * 1.6f, 0, col, 0.85f * fade);
        c.sprite(Tex.GLOW, g, base * scl * 3f, 0, 0xFF9A40, 0.42f * fade);
        // a bright flare on impact that shrinks away over the first ticks
        float flash = 1f - ramp(s, 0, 16);
        // The flare shrinks from 3.6 * base at impact to 0.6 * base.
        c.sprite(Tex.FLARE, g, base * 3f * flash + base * 0.6f, s * 0.01f, 0xFFFFFF, flash);
    }

    /**
     * Draws a named mesh model at pos facing along dir, scaled to size and lit from the given
     * direction.
     */
    protected static void model(String name, Vector3f pos, Vector3f dir, float size,
                                Vector3f sun, int sunCol, float emissive) {
        MeshModel m = Models.get(name);
        if (m == null || dir.lengthSquared() < 1.0E-8f) return;
        Vector3f f = new Vector3f(dir).normalize();
        // Near-vertical directions switch the up vector so it is never almost parallel to f.
        Vector3f up = Math.abs(f.y) > 0.95f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        // rotateTowards aims the model's local +Z along dir
        Matrix4f mat = new Matrix4f().translate(pos)
                .rotateTowards(f, up)
                .scale(size / Math.max(0.001f, m.radius));
        // The inverse maps the world light direction into model space. normalize removes the
        // scale.
        Vector3f local = new Matrix3f(mat).invert().transform(new Vector3f(sun)).normalize();
        WorldFx.model(m, mat, ModelStyle.star(local, sunCol, 1.3f, emissive));
    }

    protected static void model(String name, Vector3f pos, Quaternionf rot, float size,
                                Vector3f sun, int sunCol, float emissive) {
        MeshModel m = Models.get(name);
        if (m == null) return;
        Matrix4f mat = new Matrix4f().translate(pos).rotate(rot).scale(size / Math.max(0.001f, m.radius));
        Vector3f local = new Matrix3f(mat).invert().transform(new Vector3f(sun)).normalize();
        WorldFx.model(m, mat, ModelStyle.star(local, sunCol, 1.3f, emissive));
    }

    /** A fixed light direction for the star models. */
    protected static Vector3f daylight() {
        return new Vector3f(0.35f, 0.85f, 0.25f).normalize();
    }
}
