package dev.doomsday.client.film;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.doomsday.DoomConfig;
import dev.doomsday.client.DoomKeys;
import dev.doomsday.client.film.reel.AndromedaFilm;
import dev.doomsday.client.film.reel.ApophisFilm;
import dev.doomsday.client.film.reel.BetelgeuseFilm;
import dev.doomsday.client.film.reel.HalleyFilm;
import dev.doomsday.client.film.reel.IoFilm;
import dev.doomsday.client.film.reel.JovianFilm;
import dev.doomsday.client.film.reel.KilonovaFilm;
import dev.doomsday.client.film.reel.LunarFilm;
import dev.doomsday.client.film.reel.MagnetarFilm;
import dev.doomsday.client.film.reel.MilkomedaFilm;
import dev.doomsday.client.film.reel.PinwheelFilm;
import dev.doomsday.client.film.reel.PleiadesFilm;
import dev.doomsday.client.film.reel.PlutoFilm;
import dev.doomsday.client.film.reel.RingfallFilm;
import dev.doomsday.client.film.reel.SagittariusFilm;
import dev.doomsday.client.film.reel.SiriusFilm;
import dev.doomsday.client.film.reel.SolarFilm;
import dev.doomsday.client.film.reel.TabbyFilm;
import dev.doomsday.client.fx.Screen2D;
import dev.doomsday.client.render.Bodies;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.DoomRenderTypes;
import dev.doomsday.client.render.Tex;
import dev.doomsday.core.Weapon;
import dev.doomsday.network.FilmPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/// A cinematic for one strike: the uplink prelude, the map, then the source, transit and impact
/// legs, with their sound cues and overlays. Each weapon supplies its own cameras and scenes.
///
///
/// Structure and all constants are here. A weapon that wants its own composition replaces the pieces it
/// means to, and leaves the rest alone.
public abstract class StrikeFilm {

    /// Seconds of the uplink prelude.
    public static final float PRELUDE = 0.8f;
    /// Seconds of the cut into the map.
    public static final float CUT     = 0.22f;

    /// The Earth's radius.
    public static final float R = 100f;

    protected static final Vector3f      ORIGIN = new Vector3f();
    /**
     * Normalized so it serves as the light direction; the Sun is drawn 14000 out along it.
     */
    protected static final Vector3f      SUN    = new Vector3f(-0.45f, 0.35f, 0.82f).normalize();
    protected static final Vector3f      MOON   = new Vector3f(-260f, 120f, -300f);
    protected static final float         MOON_R = 27f;
    protected static final Vector3f      UP     = new Vector3f(0f, 1f, 0f);
    private static final Quaternionf SKY = new Quaternionf().rotateX(-0.9f).rotateY(0.6f);
    /**
     * The fixed seed gives the same starfield in every film.
     */
    private static final Bodies.Starfield STARS = new Bodies.Starfield(777L, 1400, 5000f, 12000f);

    //
    // Per-shot state, from the packet.

    public final Weapon weapon;
    protected final int   seed;
    protected final float lat;
    protected final float lon;
    /** The strike's scale, from the packet. */
    protected final float scale;

    /// Tilts the globe by the target's latitude.
    protected final Quaternionf earth;

    /// The target's longitude as a fraction of a turn, for the globe's spin.
    protected final float spin;

    /// Seconds of the source leg.
    protected final float source;
    /// Seconds of the transit leg.
    protected final float transit;
    /// Seconds of the impact leg, from arrival.
    protected final float impactAct;

    /// Seconds until the transit arrives at Earth.
    protected final float arrive;
    /// Seconds until the hit.
    protected final float impact;
    /// Seconds until the film ends, counted after the map.
    protected final float length;

    private final MapScene map;
    private final float mapTime;

    public record Cue(float at, SoundEvent sound, float pitch, float volume) {}
    private final List<Cue> cues = new ArrayList<>();

    /// The current camera in world space, written by whichever section is playing. The reticle
    /// reads it back to tell whether the target faces the camera.
    protected Film3D.Cam cam = new Film3D.Cam(new Vector3f(0, 0, 400), new Vector3f(), UP, 45f);

    /// Seconds the picture freezes at the hit, then the seconds the clock takes to catch the
    /// frozen time back up, so the rest plays out on schedule.
    private static final float HIT_STOP  = 0.15f;
    private static final float CATCH_UP  = 0.30f;
    private boolean stopped;

    protected StrikeFilm(FilmPacket p, float source, float transit, float impactAct, float hitDelay) {
        weapon  = p.weapon();
        seed    = p.seed();
        lat     = p.lat();
        lon     = p.lon();
        scale   = p.scale();
        earth   = new Quaternionf().rotationX(lat * Mth.DEG_TO_RAD);

        // Longitude -180 gives 0, 0 gives 0.5, 180 gives 1.
        spin    = (lon + 180f) / 360f;
        this.source     = source;
        this.transit    = transit;
        this.impactAct  = impactAct;
        // With source 2, transit 1.5, hitDelay 0.6 and impactAct 6: arrive 3.5, impact 4.1, length
        // 9.5. Length does not depend on hitDelay.
        arrive  = source + transit;
        impact  = arrive + hitDelay;
        length  = arrive + impactAct;

        // The map must be built and mapTime set before the first cue() call, because cue() offsets
        // every time by mapTime.
        map     = new MapScene(weapon.body);
        ScarDecal.prepare(weapon, seed, scale);
        mapTime = map.duration();

        // The channel's tones, shared by every launch: tuning in, the bearing lock, the carrier
        // engaging, and the firing switch.
        cues.add(new Cue(0.02f, SoundEvents.BEACON_ACTIVATE,         0.5f, 0.9f));
        // Added straight to the list, so these times are film seconds from the start of the
        // prelude, not offset by the map like the cue() calls below.
        cues.add(new Cue(0.75f, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 1.0f));
        cues.add(new Cue(1.0699999f, SoundEvents.BEACON_POWER_SELECT, 0.5f, 0.8f));
        cues.add(new Cue(1.3199999f, SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 0.5f, 0.6f));

        // The plate: a chime as the map reaches its target, and a note just after.
        cues.add(new Cue(1.02f + map.reached(),        SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 1.0f));
        // 1.02 is PRELUDE + CUT, so both plate notes are timed from the start of the map leg.
        cues.add(new Cue(1.02f + map.reached() + 0.06f, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.7f, 0.6f));

        // From here cue() takes strike seconds, counted from the end of the map.
        cue(0.05f, SoundEvents.BEACON_AMBIENT,             0.5f, 1.0f);
        cue(0.50f, SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 0.7f, 0.7f);
        cue(source - 0.05f, SoundEvents.WARDEN_SONIC_BOOM, 0.7f, 1.0f);
        cue(source + 0.05f, SoundEvents.ELYTRA_FLYING,     1.6f, 0.8f);
        cue(arrive - 0.10f, SoundEvents.TRIDENT_RIPTIDE_3.value(), 0.6f, 1.0f);

        // The hit, then the thunder just after it.
        cue(impact, SoundEvents.GENERIC_EXPLODE.value(), 0.45f, 1.0f);
        cue(impact + 0.08f, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.50f, 0.9f);

        cue(length - 0.15f, SoundEvents.GENERIC_EXPLODE.value(), 0.55f, 0.8f);
    }

    public static StrikeFilm create(FilmPacket p) {
        // A switch expression over the enum must be exhaustive, so a new Weapon constant without a
        // case here does not compile.
        return switch (p.weapon()) {
            case SOLAR_LANCE         -> new SolarFilm(p);
            case BETELGEUSE_NOVA     -> new BetelgeuseFilm(p);
            case SAGITTARIUS_MAW     -> new SagittariusFilm(p);
            case MAGNETAR_QUAKE      -> new MagnetarFilm(p);
            case LUNAR_TIDE          -> new LunarFilm(p);
            case PLUTO_WINTER        -> new PlutoFilm(p);
            case TABBY_SWARM         -> new TabbyFilm(p);
            case APOPHIS_IMPACT      -> new ApophisFilm(p);

            case IO_ERUPTION         -> new IoFilm(p);
            case SIRIUS_RAILGUN      -> new SiriusFilm(p);
            case PLEIADES_FALL       -> new PleiadesFilm(p);
            case JOVIAN_STORM        -> new JovianFilm(p);
            case SATURN_RINGFALL     -> new RingfallFilm(p);
            case HALLEY_COMET        -> new HalleyFilm(p);
            case WR104_BURST         -> new PinwheelFilm(p);
            case KILONOVA_FORGE      -> new KilonovaFilm(p);

            case ANDROMEDA_COLLISION -> new AndromedaFilm(p);
            case MILKOMEDA_MERGER    -> new MilkomedaFilm(p);
        };
    }

    /// The whole film's length in seconds: prelude, cut, map and the strike itself.
    public float duration() {
        // With mapTime 3 and the numbers above: 0.8 + 0.22 + 3 + 9.5 = 13.52 s. The hit stop adds
        // nothing, since the catch-up pays the frozen time back.
        return PRELUDE + CUT + mapTime + length;
    }

    /// The sound cues, timed in film seconds.
    public List<Cue> cues() { return cues; }

    /// Film time at the end of the map leg.
    public float mapEnd() {
        return PRELUDE + CUT + mapTime;
    }

    /// Film time at which the source leg ends.
    public float establishedTime() {
        return PRELUDE + CUT + mapTime + source;
    }

    /// Film time of the hit.
    public float impactTime() {
        return PRELUDE + CUT + mapTime + impact;
    }

    protected void cue(float s, SoundEvent sound, float pitch, float volume) {
        cues.add(new Cue(PRELUDE + CUT + mapTime + s, sound, pitch, volume));
    }

    // Phases

    /// How far the prelude's look has eased in at film time `t`; zero once the prelude and the
    /// cut are over.
    public static float preludeLook(float t) {
        // During the cut t / PRELUDE exceeds 1 and clamps, so the look holds fully in until the
        // cut ends, then drops to 0.
        if (t > PRELUDE + CUT) return 0;
        float k = Mth.clamp(t / PRELUDE, 0, 1);
        return k * k * (3 - 2 * k);
    }

    /// The camera for the source leg.
    protected abstract Film3D.Cam sourceCam(float s);

    protected abstract void sourceScene(Canvas c, float s);


    /// The transit camera: looking down -z, its field of view swelling and settling over the leg.
    protected Film3D.Cam transitCam(float k) {
        // sin(πk) is 0 at both ends of the leg and 1 halfway, so the field of view is 62 at entry
        // and exit and 100 at mid-leg.
        return new Film3D.Cam(new Vector3f(), new Vector3f(0, 0, -1), UP,
                Mth.lerp(Mth.sin(Mth.PI * k), 62f, 100f));
    }

    /// The transit: warp streaks in the weapon's colour.
    protected void transitScene(Canvas c, float s, float k) {
        Cosmos.warp(c, s, k, weapon.color);
    }

    /// The camera for the impact leg, at seconds since arrival.
    protected abstract Film3D.Cam impactCam(float s);

    protected abstract void impactScene(Canvas c, float s);

    /// How far the scar has grown at seconds since arrival; drives the scar map and decal.
    protected abstract float growth(float s);

    /// Camera shake amplitude at `s`; none by default.
    protected float shake(float s) {
        return 0;
    }

    /// The weapon's own HUD for the engagement, drawn after the common telemetry.
    protected void hud(float s) {}

    /// Peak strength of the impact flash.
    protected float flash() {
        return 0.85f;
    }

    /// Seconds since the hit; negative before it.
    protected float since(float s) {
        // Takes strike seconds on the warped playhead, like s in render.
        return s - impact;
    }

    // Render

    /// @param t film time in seconds
    ///
    /// @param partial fraction of a tick
    public final void render(float t, float partial) {
        if (t < PRELUDE) {
            // The prelude: letterbox and vignette closing in while the uplink copy types out
            Screen2D.begin();
            try {
                float k = t / PRELUDE;
                Overlay.letterbox(k);
                Overlay.vignette(k * 0.7f);
                String up = I18n.get("film.doomsday.uplink");
                // The copy is fully typed at k = 1 / 1.6, half a second in. Its alpha reaches 1 at
                // k = 1/3.
                Overlay.textCentre(Overlay.typed(up, k * 1.6f * up.length()), Screen2D.width() / 2f,
                        Screen2D.height() * 0.62f, 1, weapon.color, Math.min(1, k * 3));
            } finally {
                Screen2D.end();
            }
            return;
        }

        if (t < PRELUDE + CUT) {
            // The cut — a flash to white, or a fade to black when photosensitive
            Screen2D.begin();
            try {
                float k = (t - PRELUDE) / CUT;
                if (photosensitive()) Screen2D.fill(0, 0, 0, k);
                else Screen2D.add(1, 1, 1, k * k);
                Overlay.letterbox(1);
            } finally {
                Screen2D.end();
            }
            return;
        }

        float m = t - PRELUDE - CUT;
        if (m < mapTime) {
            // The map leg supplies its own camera. Storing it keeps cam current in every phase.
            cam = map.render(m);
            Screen2D.begin();
            try {
                mapOverlays(m);
            } finally {
                Screen2D.end();
            }
            return;
        }

        // Camera, scene and overlays all run on the warped playhead, so the hit stop freezes them
        // together.
        float s = warp(m - mapTime);

        if (s < source) {
            cam = sourceCam(s);
            Canvas c = Film3D.begin(shaken(cam, s));
            try { sourceScene(c, s); } finally { Film3D.end(); }
        } else if (s < arrive) {
            float k = (s - source) / transit;
            cam = transitCam(k);
            Canvas c = Film3D.begin(shaken(cam, s));
            try { transitScene(c, s, k); } finally { Film3D.end(); }
        } else {
            cam = impactCam(s - arrive);
            Canvas c = Film3D.begin(shaken(cam, s));
            try { impactScene(c, s - arrive); } finally { Film3D.end(); }
        }

        Screen2D.begin();
        try {
            overlays(s);
        } finally {
            Screen2D.end();
        }
    }

    // Time: hit stop, then catch up.

    /// Maps wall time to playhead time, freezing a beat at the hit and then racing to catch up,
    /// so everything after the catch-up plays on its original schedule.
    private float warp(float s) {
        // Strike seconds pass through unchanged until the hit. With impact 4.1: wall 4.2 gives 4.1
        // (frozen), wall 4.4 gives 4.1 + 0.15 × 0.45 / 0.30 = 4.325, and from wall 4.55 on the
        // playhead equals the wall again, so neither end of the catch-up jumps.
        float d = s - impact;
        // `stopped` is read by shaken, so warp has to run before any shaken call in the same
        // frame; this is what holds the shake still during the freeze.
        stopped = d >= 0 && d < HIT_STOP;
        if (stopped) return impact;
        if (d >= HIT_STOP && d < HIT_STOP + CATCH_UP) {
            // Play HIT_STOP + CATCH_UP of playhead in CATCH_UP of wall: the frozen time, owed back.
            return impact + (d - HIT_STOP) * (HIT_STOP + CATCH_UP) / CATCH_UP;
        }
        return s;
    }

    /// Shakes the camera with the weapon's {@link #shake} amplitude, scaled by the config.
    private Film3D.Cam shaken(Film3D.Cam c, float s) {
        // No shake during the freeze. The config value multiplies the weapon's amplitude, and a
        // zero or negative result returns the camera unchanged.
        float amp = stopped ? 0 : shake(s) * DoomConfig.SHAKE.get().floatValue();
        if (amp <= 0) return c;
        // Sines at unrelated rates give a jitter with no visible repeat. It depends on s alone, so
        // the same time always gives the same offset.
        Vector3f j = new Vector3f(
                Mth.sin(s * 37.1f) + Mth.sin(s * 71.3f + 2f) * 0.5f,
                Mth.sin(s * 41.7f + 1f) + Mth.sin(s * 63.9f) * 0.5f,
                Mth.sin(s * 29.3f + 3f)
        ).mul(amp);
        // The eye is copied before the offset. The target moves by 0.6 of the jitter, so the view
        // turns slightly as well as shifting.
        return new Film3D.Cam(new Vector3f(c.eye()).add(j),
                new Vector3f(c.target()).add(new Vector3f(j).mul(0.6f)), c.up(), c.fov());
    }

    /// The backdrop around the Earth: sky, stars, Sun and moon, and the planet with its growing
    /// scar.
    protected void earthStage(Canvas c, float sinceArrive) {
        c.skyDome(Tex.MILKY_WAY, 20000, SKY, 0xFFFFFF, 0.85f);
        STARS.draw(c, ORIGIN, sinceArrive, 0.9f, null);

        // The Sun, far off along its light direction.
        Bodies.sun(c, new Vector3f(SUN).mul(14000f), 80f, sinceArrive * 0.01f,
                0xFFF0D8, 1, 32, 2.2f);
        // The moon, turned to face the origin and lit by the Sun.
        Quaternionf face = new Quaternionf().rotationTo(
                new Vector3f(0, 0, 1), new Vector3f(MOON).negate().normalize());
        // rotationTo turns +z onto the direction from the moon to the origin.
        Bodies.planet(c, Bodies.Planet.MOON, MOON, MOON_R, face, 0.5f, SUN, 1, 64);

        // Grow the scar to its current extent before the planet is drawn.
        float g = growth(sinceArrive);
        if (g > 0) {
            ScarMap.live(weapon, lat, lon, seed, scale, g);
            ScarDecal.live(weapon, seed, scale, g);
        }
        Bodies.planet(c, Bodies.Planet.EARTH, ORIGIN, R, earth, spin, SUN, 1, 192);
        ScarMap.draw(c, ORIGIN, R, earth, spin, SUN, 1);
        // The scar decal over the target.
        ScarDecal.draw(c, R, scarDegrees(), SUN);

        // Fade the scene down a while after the hit.
        float after = sinceArrive - (impact - arrive);
        // `after` is seconds since the hit. The scene dims to 0.3 between 3.2 and 5.5 s after it.
        // band and cap multiply their alpha by c.fade, so set last here, it carries into whatever
        // the scene draws afterwards.
        c.fade = 1 - 0.7f * ramp(after, 3.2f, 5.5f);
    }

    // Compositional primitives

    /// An orbit closing in on the target over `dur` seconds, swinging in from `yaw`.
    protected Film3D.Cam approach(float s, float dur, float yaw) {
        float k = smooth(s / dur);
        // The yaw narrows to 70%, the pitch goes from 0.18 to 0.13, the distance from 460 to 300,
        // and the look point from z 40 to 70.
        return orbit(yaw * (1 - 0.3f * k), 0.18f - 0.05f * k, 460 - 160 * k,
                new Vector3f(0, 10, 40 + 30 * k), 42);
    }

    /// The rendered scar's angular radius in degrees.
    protected float scarDegrees() {
        return ScarArt.degrees(weapon, scale);
    }

    /** The point alt above the target on the surface. */
    protected static Vector3f target(float alt) {
        return new Vector3f(0, 0, R + alt);
    }

    /** A point thetaDeg degrees from the target, at azimuth az (radians), alt above the surface. */
    protected static Vector3f around(float thetaDeg, float az, float alt) {
        float th = thetaDeg * Mth.DEG_TO_RAD;
        float r  = R + alt;
        // Spherical coordinates with the target on +z. thetaDeg is the angle from the target at
        // the Earth's centre, and az turns around it from +x toward +y. thetaDeg 0 gives
        // target(alt) for any az.
        return new Vector3f(Mth.sin(th) * Mth.cos(az) * r, Mth.sin(th) * Mth.sin(az) * r, Mth.cos(th) * r);
    }

    /** A point at offset (x, y) in scar radii from the target, at alt above the surface. */
    protected Vector3f scarPoint(float x, float y, float alt) {
        float r = Mth.sqrt(x * x + y * y);
        // (1, 0) lies one scar radius from the target along +x; (0, -2) lies two radii along -y.
        return around(r * scarDegrees(), (float) Math.atan2(y, x), alt);
    }

    /// Maps a target-local point with +y up into world space above the target.
    protected static Vector3f upright(Vector3f p) {
        // Local +y becomes the outward radial (+z) and local +z becomes -y, so the local origin
        // sits on the surface at the target.
        return new Vector3f(p.x, -p.z, R + p.y);
    }

    /// Whether the target point faces the camera, i.e. lies on the visible side of the globe.
    protected boolean targetVisible() {
        Vector3f t = target(0);
        // Positive when the eye lies outside the tangent plane at the target, that is, over the
        // hemisphere that faces it.
        return new Vector3f(cam.eye()).sub(t).dot(t) > 0;
    }

    /** An additive band between th0 and th1 degrees from the target, its alpha running from a0 to a1. */
    protected static void band(Canvas c, float th0, float th1, float alt, int rgb, float a0, float a1) {
        a0 = Mth.clamp(a0 * c.fade, 0, 1);
        a1 = Mth.clamp(a1 * c.fade, 0, 1);
        // && binds tighter than ||. This returns on an empty or inverted band, or when both edges
        // are all but transparent.
        if (th1 <= th0 || a0 <= .003f && a1 <= .003f) return;
        VertexConsumer vc = c.src.getBuffer(DoomRenderTypes.add(true));
        strip(vc, c.pose.last().pose(), th0, th1, alt,
                Canvas.r(rgb), Canvas.g(rgb), Canvas.b(rgb), a0, a1, 160);
    }

    /** A filled cap th degrees around the target, its outer soft degrees fading out. */
    protected static void cap(Canvas c, float th, float soft, float alt, int rgb, float alpha) {
        alpha = Mth.clamp(alpha * c.fade, 0, 1);
        if (th <= 0 || alpha <= .003f) return;
        VertexConsumer vc = c.src.getBuffer(DoomRenderTypes.tint(true));
        var m = c.pose.last().pose();
        final int rings = 12, seg = 96;
        // If soft reaches th, inner is 0, the rings collapse to zero width, and the whole cap is
        // the fading edge.
        float inner = Math.max(0, th - soft);
        for (int i = 0; i < rings; i++) {
            float t0 = inner * i / rings, t1 = inner * (i + 1) / rings;
            strip(vc, m, t0, t1, alt, Canvas.r(rgb), Canvas.g(rgb), Canvas.b(rgb), alpha, alpha, seg);
        }
        // The soft edge runs from full alpha at inner to 0 at th.
        strip(vc, m, inner, th, alt, Canvas.r(rgb), Canvas.g(rgb), Canvas.b(rgb), alpha, 0, seg);
    }

    private static void strip(VertexConsumer vc, Matrix4f m, float th0, float th1, float alt,
                              float r, float g, float b, float a0, float a1, int seg) {
        // One quad per azimuth step, with vertices inner, outer, outer, inner. a0 goes on the
        // inner edge th0 and a1 on the outer edge th1.
        for (int i = 0; i < seg; i++) {
            float az0 = Mth.TWO_PI * i / seg, az1 = Mth.TWO_PI * (i + 1) / seg;
            Vector3f i0 = around(th0, az0, alt), o0 = around(th1, az0, alt);
            Vector3f o1 = around(th1, az1, alt), i1 = around(th0, az1, alt);
            vc.addVertex(m, i0.x, i0.y, i0.z).setColor(r, g, b, a0);
            vc.addVertex(m, o0.x, o0.y, o0.z).setColor(r, g, b, a1);
            vc.addVertex(m, o1.x, o1.y, o1.z).setColor(r, g, b, a1);
            vc.addVertex(m, i1.x, i1.y, i1.z).setColor(r, g, b, a0);
        }
    }

    /** A circle thetaDeg degrees from the target, at altitude alt. */
    protected static void ring(Canvas c, float thetaDeg, float alt, int rgb, float alpha, float width) {
        if (alpha <= .003f) return;
        Vector3f prev = around(thetaDeg, 0, alt);
        final int seg = 96;
        for (int i = 1; i <= seg; i++) {
            Vector3f p = around(thetaDeg, Mth.TWO_PI * i / seg, alt);
            c.line(prev, p, rgb, alpha, width);
            prev = p;
        }
    }

    // Shared effects

    /// The blast at the target: the flash, the rising fireball, the shock front and a fainter
    /// front above it.
    protected void blast(Canvas c, float since, int hot, int rim, float frontDeg, float size) {
        if (since < 0) return;
        Vector3f g = target(0.5f);

        // The initial flash, and a glow over the whole globe.
        c.sprite(Tex.FLARE, g, size * 11 * (1 - ramp(since, 0, 0.5f)) + size * 1.5f,
                0, 0xFFFFFF, 1 - ramp(since, 0.15f, 0.9f));
        c.sprite(Tex.GLOW, ORIGIN, R * 2.4f, 0, Canvas.mix(hot, 0xFFFFFF, 0.6f),
                0.14f * (1 - ramp(since, 0, 0.9f)));

        // The fireball, swelling and rising.
        float fb = size * (1 + 2.2f * easeOut(since / 0.9f));
        float fbA = 1 - ramp(since, 1.0f, 3.8f);
        c.sprite(Tex.GLOW, target(1 + since * 1.6f), fb * 1.7f, 0, 0xFFF4D0, 0.85f * fbA);
        c.sprite(Tex.GLOW, target(1 + since * 1.6f), fb * 2.8f, 0, hot, 0.5f * fbA);

        // The shock front's leading edge, white-hot over its trail.
        float front = frontDeg * easeOut(since / 2.6f);
        float fa = 1 - ramp(since, 1.2f, 2.6f);
        float edge = Math.min(front * 0.10f, 2.5f);
        band(c, front - edge, front, 0.6f, 0xFFFFFF, 0, 0.6f * fa);
        band(c, front - edge * 3, front - edge, 0.4f, rim, 0, 0.25f * fa);

        // A fainter front higher up, running ahead of the ground one.
        float sky = frontDeg * 1.4f * easeOut(since / 1.8f);
        band(c, sky - Math.min(sky * 0.08f, 2.0f), sky, 4f, rim,
                0, 0.18f * (1 - ramp(since, 0.6f, 1.6f)));
    }

    /** Surface length of one degree of arc on the Earth's radius. */
    protected static final float DEG = 1.7453293f;

    /// The scar's radius as a surface length.
    protected float unit() {
        // DEG is R × π / 180 = 100 × 0.0174533, so it holds only while R stays 100. A 5° scar
        // gives 8.73.
        return scarDegrees() * DEG;
    }

    /// The shared impact camera: closing in until the hit, then holding and finally pulling back.
    protected Film3D.Cam impactCamera(float s, float yaw, float pitch) {
        float hit = impact - arrive;
        if (s < hit) {
            // hit is the seconds from arrival to the hit. Before it the camera closes from 430 to
            // 250, its look point rising from z 20 to 70.
            float k = smooth(s / hit);
            return orbit(yaw * 1.3f, pitch + 0.08f, Mth.lerp(k, 430f, 250f),
                    new Vector3f(0, 0, Mth.lerp(k, 20f, 70f)), 44);
        }
        // After the hit: hold close with a slow drift, then pull back.
        float hold = ramp(s, hit, hit + 2.4f);
        // The pull-back runs from 2 s after the hit to the end of the impact leg, overlapping the
        // last 0.4 s of the hold.
        float back = smooth(ramp(s, hit + 2.0f, impactAct));
        float dist = Mth.lerp(back, Mth.lerp(easeOut(hold), 230f, 215f), 300f);
        float yy = yaw * (1 - 0.4f * back) + 0.05f * hold;
        return orbit(yy, pitch + 0.05f * back, dist,
                new Vector3f(0, 4 * back, Mth.lerp(back, 80f, 30f)), Mth.lerp(back, 46f, 42f));
    }

    /// A dome swelling from the target out to `maxDeg` over `dur` seconds, fading in its later part.
    /// `strength` scales its opacity.
    protected void shockDome(Canvas c, float since, float maxDeg, int rgb, float dur, float strength) {
        if (since < 0 || since > dur) return;
        float k = easeOut(since / dur);
        // The floor of 0.5 keeps the dome visible on its first frame, when k is still 0.
        float r = Math.max(0.5f, maxDeg * DEG * k);
        float a = (1 - ramp(since, dur * 0.4f, dur)) * strength;
        c.atmosphere(target(0), r, null, rgb, a, 64);
        c.atmosphere(target(0), r * 0.94f, null, 0xFFFFFF, 0.35f * a * (1 - k), 48);
    }

    /// A ring of dust clouds riding out to `maxDeg` over `dur` seconds.
    protected void debrisRing(Canvas c, float since, float maxDeg, float dur, int rgb, float alpha, float height) {
        if (since < 0) return;

        float front = maxDeg * easeOut(since / dur);
        float a = alpha * (1 - ramp(since, dur * 0.6f, dur * 1.5f));
        if (a <= 0.01f) return;

        // Seeded the same way every frame, so the clouds keep their places and only the front and
        // fade move. The offsets 9, 11 and 13 keep this, firestorm and ejecta from sharing one
        // pattern.
        Random r = new Random(seed + 9);
        final int passes = 20;
        for (int i = 0; i < 7 * passes; i++) {
            float az = Mth.TWO_PI * i / (7 * passes) + r.nextFloat() * 0.05f;
            float th = front * (0.90f + 0.12f * r.nextFloat());
            float h = height * (0.3f + r.nextFloat()) * (1f - since / (dur * 2f));
            c.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, around(th, az, 0.6f + h),
                    height * (0.8f + r.nextFloat()), r.nextFloat() * 6 + since * 0.2f,
                    rgb, a * (0.6f + 0.4f * r.nextFloat()));
        }
    }

    /// Flickering embers scattered over `deg` degrees around the target, denser and brighter at
    /// the centre.
    protected void firestorm(Canvas c, float s, float deg, float alpha, int rgb) {
        if (alpha <= 0.01f) return;
        Random r = new Random(seed + 11);
        final int n = 220;
        for (int i = 0; i < n; i++) {
            float az = r.nextFloat() * Mth.TWO_PI;
            // The square root of a uniform draw spreads points evenly over the disc's area. The
            // centre weighting comes from size and alpha falling with th.
            float th = deg * (float) Math.sqrt(r.nextFloat());
            float flick = 0.5f + 0.5f * Mth.sin(s * (5 + r.nextFloat() * 8) + i * 1.7f);

            c.sprite(Tex.GLOW, around(th, az, 0.4f), (0.8f + 1.6f * r.nextFloat()) * (1 - th / deg * 0.5f), 0,
                    Canvas.mix(rgb, 0xFFE0A0, r.nextFloat() * 0.5f), alpha * flick * (1 - th / deg * 0.6f));
        }
    }

    /// The ejecta as pieces that have left the ground: streaks that arc out from the target and
    /// land.
    protected void ejecta(Canvas c, float since, float deg, int count, int rgb, int hot) {
        if (since < 0) return;

        // Each piece draws az, dist, launch and dur before the skip below, and draws nothing after
        // it, so a skipped piece never shifts the values of later pieces. A new random draw has to
        // go before the skip, or pieces would move as others come and go.
        Random r = new Random(seed + 13);
        for (int i = 0; i < count; i++) {
            float az = r.nextFloat() * Mth.TWO_PI;
            float dist = deg * (0.6f + 2f * r.nextFloat());

            float launch = r.nextFloat() * 0.5f;
            float dur = 1.2f + r.nextFloat() * 1.8f;
            float t = (since - launch) / dur;
            if (t <= 0 || t >= 1.25f) continue;

            // A ballistic arc — up and over, down and out. Each end is traced as its own
            // cumulative point rather than via a velocity vector.
            float tc = Math.min(1, t);
            // The tail trails by 0.07 of the flight, clamped at 0 so it never starts behind the
            // target.
            float back = Math.max(0, tc - 0.07f);

            float lift = dist * DEG * 0.5f;
            // The height 4 · lift · tc(1 − tc) is 0 at launch and landing and equals lift at
            // mid-flight. lift is half the throw, as a surface length.
            Vector3f p = around(dist * tc, az, lift * 4 * tc * (1 - tc));
            Vector3f q = around(dist * back, az, lift * 4 * back * (1 - back));

            // After landing, t runs from 1 to 1.25, and the piece fades out over that last
            // quarter.
            float a = t < 1 ? 1 : 1 - (t - 1) / 0.25f;
            c.line(q, p, rgb, 0.85f * a, 2.4f);
            c.sprite(Tex.GLOW, p, 1.2f, 0, hot, a);

            // Where it lands glows briefly.
            if (t >= 1) c.sprite(Tex.GLOW, around(dist, az, 0.4f), 3.0f, 0, rgb, a * 0.8f);
        }
    }
    /// The rising plume: puffs stacking up from the target, growing wider toward the top and
    /// shading from the bottom colour to the top one.
    protected void column(Canvas c, float since, float height, float width, int bottom, int top, float alpha) {
        if (alpha <= 0.01f || since < 0) return;
        // The plume reaches full height 3 s after the hit.
        float grow = ramp(since, 0, 3);
        final int n = 60;
        for (int i = 0; i < n; i++) {
            float k = (float) i / n;
            float h = height * k * grow;
            float wob = Mth.sin(i * 1.7f + since) * width * 0.25f;
            c.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, target(h).add(wob + k * k * width, wob * 0.6f, 0),
                    width * (0.7f + 1.3f * k), i * 0.7f + since * 0.1f,
                    Canvas.mix(bottom, top, k), alpha * (0.85f - 0.4f * k));
        }
    }

    // Easing and camera

    /// Linear 0-1 remap of s over [a, b], clamped.
    protected static float ramp(float s, float a, float b) {
        // ramp(4, 3.2, 5.5) = 0.8 / 2.3 ≈ 0.35.
        return Mth.clamp((s - a) / (b - a), 0, 1);
    }

    /// Smoothstep.
    protected static float smooth(float k) {
        k = Mth.clamp(k, 0, 1);
        return k * k * (3 - 2 * k);
    }

    protected static float easeOut(float k) {
        k = Mth.clamp(k, 0, 1);
        return 1 - (1 - k) * (1 - k) * (1 - k);
    }

    protected static float easeIn(float k) {
        k = Mth.clamp(k, 0, 1);
        return k * k * k;
    }

    /** Fades in over `in` seconds from `from`, and out over the last `out` seconds before `to`. */
    protected static float window(float s, float from, float to, float in, float out) {
        // window(1, 0, 4, 0.5, 0.5) is 1. window(0.25, 0, 4, 0.5, 0.5) is 0.5.
        return ramp(s, from, from + in) * (1 - ramp(s, to - out, to));
    }

    /// Look at a point.
    protected static Film3D.Cam look(Vector3f eye, Vector3f at, float fov) {
        return new Film3D.Cam(eye, at, UP, fov);
    }

    /// A camera orbiting the origin, looking at `at`.
    protected static Film3D.Cam orbit(float yaw, float pitch, float dist, Vector3f at, float fov) {
        return new Film3D.Cam(Film3D.orbit(ORIGIN, yaw, pitch, dist), at, UP, fov);
    }

    /// A dolly around an arbitrary `centre`, looking at `at`.
    protected static Film3D.Cam around(Vector3f centre, float yaw, float pitch, float dist, Vector3f at, float fov) {
        return new Film3D.Cam(Film3D.orbit(centre, yaw, pitch, dist), at, UP, fov);
    }

    /// Whether flashes are to be toned down for photosensitive players.
    protected static boolean photosensitive() {
        return DoomConfig.PHOTOSENSITIVE.get();
    }

    // Overlay

    private void overlays(float s) {
        float w = Screen2D.width(), h = Screen2D.height();
        float bar = h * 0.09f;

        // The whole-frame flashes first, so everything below is drawn over them.
        flashes(s);

        // The reticle shows only between arrival and the hit, timed from arrival.
        if (s >= arrive && s < impact) reticle(s - arrive);

        hud(s);

        // The source panel, while the source leg plays.
        float src = ramp(s, 0.25f, 0.55f) * (1 - ramp(s, source - 0.2f, source + 0.2f));
        // The panel fades in from 0.25 to 0.55 s and out over the 0.4 s around the end of the
        // source leg. Outside that window the uplink header shows instead.
        if (src > 0) {
            String head = I18n.get("film.doomsday.source");
            Overlay.text(head, 12, bar + 8, 0.7f, 0xA0A0A0, src, false);
            String name = weapon.body.title().getString().toUpperCase(Locale.ROOT);
            // Typing starts 0.3 s in, at 22 characters a second.
            Overlay.text(Overlay.typed(name, (s - 0.3f) * 22), 12, bar + 18, 1.5f, weapon.body.color, src, true);
            String kind = weapon.body.kind().getString() + "  ·  " + weapon.body.distance;
            Overlay.text(Overlay.typed(kind, (s - 0.7f) * 50), 12, bar + 34, 0.75f, 0xD0D0D0, src, false);
            telemetry(s, src);
        } else {
            float head = ramp(s, source, source + 0.4f);
            Overlay.text(I18n.get("film.doomsday.uplink"), 10, bar + 8, 0.7f, 0xB0B0B0, head * 0.9f, false);
            Overlay.text(weapon.codename().getString().toUpperCase(Locale.ROOT), 10, bar + 17, 0.9f, weapon.color,
                    head, false);
        }

        clock(s - impact, w, bar, 1);

        // Transit readout
        if (s >= source && s < arrive) {
            float k = (s - source) / transit;
            float a = window(s, source, arrive, 0.15f, 0.15f);
            Overlay.textCentre(I18n.get("film.doomsday.transit"), w / 2, h * 0.7f, 0.9f, weapon.color, a);
            Overlay.textCentre(weapon.body.title().getString() + "  →  " + I18n.get("film.doomsday.earth"),
                    w / 2, h * 0.7f + 12, 0.75f, 0xFFFFFF, a * 0.9f);
            Overlay.textCentre(String.format(Locale.ROOT, "%3.0f%%", k * 100), w / 2, h * 0.7f + 24, 0.7f, 0xA0A0A0, a);
        }

        // Target card — appears at arrival, stays to impact.
        float card = ramp(s, arrive, arrive + 0.3f) * (1 - ramp(s, impact - 0.3f, impact));
        // The card fades in over 0.3 s after arrival and out over the last 0.3 s before the hit.
        if (card > 0) {
            String title = weapon.title().getString().toUpperCase(Locale.ROOT);
            Overlay.text(Overlay.typed(title, (s - arrive) * 30), 12, h - bar - 34, 1.4f, 0xFFFFFF, card, true);
            String coords = I18n.get("film.doomsday.target") + "  " + coords();
            Overlay.text(Overlay.typed(coords, (s - arrive - 0.2f) * 45), 12, h - bar - 16, 0.8f, weapon.color, card,
                    false);
        }

        // Confirmation
        float rep = ramp(s, impact + 1.4f, impact + 1.8f) * (1 - ramp(s, length - 0.3f, length));
        // Shows 1.4 to 1.8 s after the hit and fades over the last 0.3 s of the film.
        if (rep > 0) {
            String done = I18n.get("film.doomsday.confirmed");
            Overlay.textCentre(Overlay.typed(done, (s - impact - 1.4f) * 30), w / 2, h - bar - 26, 1.3f, weapon.color, rep);
        }

        // Fade out over the last 0.2 s: to white, or to black when photosensitive.
        if (s > length - 0.2f) {
            // k runs from 0 to 1 over the last 0.2 s.
            float k = (s - (length - 0.2f)) / 0.2f;
            if (photosensitive()) Screen2D.fill(0, 0, 0, k);
            else Screen2D.add(1, 1, 1, k);
        }

        Overlay.letterbox(1);
        String skip = I18n.get("film.doomsday.skip", DoomKeys.SKIP_FILM.getTranslatedKeyMessage().getString());
        Overlay.textRight(skip, w - 8, h - bar * 0.5f - 3, 0.6f, 0x808080, 0.8f);
    }

    private void clock(float to, float w, float bar, float alpha) {
        // The sign is written on its own, so the zero padding of %05.2f applies to the magnitude only.
        String clock = String.format(Locale.ROOT, "T%s%05.2f", to < 0 ? "-" : "+", Math.abs(to));
        Overlay.textRight(clock, w - 10, bar + 8, 1.0f, to < 0 ? 0xFFFFFF : weapon.color, alpha);
    }

    /// The HUD over the map leg: the map's own overlay, the countdown, and the flashes into and
    /// out of it.
    private void mapOverlays(float m) {
        float w = Screen2D.width(), h = Screen2D.height();
        float bar = h * 0.09f;
        map.overlay(m, bar);
        // m - mapTime - impact matches s - impact once the strike starts at s 0, so the countdown
        // carries across the handover without a jump.
        clock(m - mapTime - impact, w, bar, ramp(m, 0.2f, 0.6f));

        // A flash dying away as the map opens, and one rising as it hands over to the strike.
        float k = m < 0.4f ? (1 - m / 0.4f) * (1 - m / 0.4f) : 0;
        k = Math.max(k, ramp(m, mapTime - 0.12f, mapTime) * 0.7f);
        if (k > 0) Screen2D.add(1, 1, 1, photosensitive() ? 0.2f * k : k);

        Overlay.letterbox(1);
        String skip = I18n.get("film.doomsday.skip", DoomKeys.SKIP_FILM.getTranslatedKeyMessage().getString());
        Overlay.textRight(skip, w - 8, h - bar * 0.5f - 3, 0.6f, 0x808080, 0.8f);
    }

    /// The whole-frame flashes: the opening, leaving the source, the arrival and the hit.
    ///
    /// Photosensitive players get them at a fifth of the strength.
    private void flashes(float s) {
        float k = 0;
        // The opening of the strike.
        if (s < 0.4f) k = Math.max(k, 0.7f * (1 - s / 0.4f) * (1 - s / 0.4f));
        // Leaving the source.
        k = Math.max(k, pulse(s, source, 0.12f, 0.35f) * 0.9f);
        // Arrival.
        k = Math.max(k, pulse(s, arrive, 0.10f, 0.30f) * 0.7f);
        // The hit.
        k = Math.max(k, pulse(s, impact, 0.02f, 0.60f) * flash());
        if (k <= 0) return;
        // Photosensitive players get a fifth of the strength.
        if (photosensitive()) Screen2D.add(1, 1, 1, 0.2f * k);
        else Screen2D.add(1, 1, 1, k);
    }

    /**
     * A linear tent rising from 0 at `at - in` to 1 at `at`, then falling to 0 at `at + out`. With
     * in 0.02 and out 0.6, the hit flash is near full within a frame and dies over 0.6 s.
     */
    private static float pulse(float s, float at, float in, float out) {
        if (s < at - in || s > at + out) return 0;
        return s < at ? 1 - (at - s) / in : 1 - (s - at) / out;
    }

    /// The charge meter under the source panel, filling over the source leg and blinking ready
    /// when full.
    protected void telemetry(float s, float alpha) {
        float bar = Screen2D.height() * 0.09f;
        float y = bar + 48;
        // The meter is full at 92% of the source leg, such as 1.84 s of a 2 s leg, so the ready
        // blink shows before the leg ends.
        float charge = Mth.clamp(s / (source * 0.92f), 0, 1);
        Overlay.text(I18n.get("film.doomsday.charge"), 12, y, 0.65f, 0x909090, alpha, false);
        float bw = 90;
        Screen2D.rect(12, y + 9, 12 + bw, y + 12, 0.15f, 0.15f, 0.18f, 0.8f * alpha);
        Screen2D.rect(12, y + 9, 12 + bw * charge, y + 12,
                Canvas.r(weapon.color), Canvas.g(weapon.color), Canvas.b(weapon.color), alpha);
        Overlay.text(String.format(Locale.ROOT, "%3.0f%%", charge * 100), 16 + bw, y + 6, 0.65f, 0xFFFFFF, alpha,
                false);
        // (int)(s * 5) changes every 0.2 s, so the ready text is on 0.2 s and off 0.2 s.
        if (charge >= 1 && (int) (s * 5) % 2 == 0) {
            Overlay.text(I18n.get("film.doomsday.fire_ready"), 12, y + 16, 0.7f, weapon.color, alpha, false);
        }
    }

    private void reticle(float s) {
        // Only while the target faces the camera.
        if (!targetVisible()) return;

        // A locking seeker, not a gun sight — the brackets snap on, then close onto the lock.
        float[] p = Film3D.toScreen(target(0));
        // A null screen point means nothing is drawn this frame.
        if (p == null) return;
        float a = ramp(s, 0.1f, 0.4f);
        float lock = easeOut(ramp(s, 0.1f, 0.8f));
        float size = Mth.lerp(lock, 60f, 14f);
        Overlay.brackets(p[0] - size, p[1] - size, p[0] + size, p[1] + size, size * 0.4f, 1, weapon.color, a);
        Overlay.circle(p[0], p[1], size * 0.7f, 0.8f, 24, s * 1.5f, 0.55f, weapon.color, a * 0.7f);
        Overlay.line(p[0] - 3, p[1], p[0] + 3, p[1], 1, 0xFFFFFF, a);
        Overlay.line(p[0], p[1] - 3, p[0], p[1] + 3, 1, 0xFFFFFF, a);
        // The same blink at 0.25 s on and 0.25 s off, once the brackets have all but closed.
        if (lock >= 0.99f && (int) (s * 4) % 2 == 0) {
            Overlay.text(I18n.get("film.doomsday.lock"), p[0] + size + 4, p[1] - size, 0.7f, weapon.color, a, false);
        }
    }

    protected String coords() {
        // lat -33.5 prints "33.50°S". Zero latitude counts as N and zero longitude as E.
        return String.format(Locale.ROOT, "%.2f°%s  %.2f°%s", Math.abs(lat), lat >= 0 ? "N" : "S",
                Math.abs(lon), lon >= 0 ? "E" : "W");
    }

    /// A line of grounding subtitle, faded by the common presentation window.
    protected void caption(float s, float from, float to, String key, int rgb) {
        float a = window(s, from, to, 0.15f, 0.2f);
        if (a <= 0) return;
        String text = I18n.get(key);
        float bar = Screen2D.height() * 0.09f;
        Overlay.textRight(Overlay.typed(text, (s - from) * 40), Screen2D.width() - 10, bar + 20, 0.75f, rgb, a);
    }
}
