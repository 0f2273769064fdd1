package dev.doomsday.client.fx.effects;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.client.render.model.MeshModel;
import dev.doomsday.client.render.model.Models;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Drawing shared by everything that flies: the hull model oriented along its
 * course, the engine plume, nav lights and re-entry heating.
 *
 * <p>A {@link Sink} says where the hull model is drawn, so the same flight can
 * be rendered into the live world or through {@link Cosmos}.
 */
public final class Flight {

    /** How a positioned model reaches the screen. */
    public interface Sink {
        void model(String name, Vector3f pos, Vector3f fwd, float radius, Vector3f light, int rgb, float emissive);
    }

    /** The live world. */
    public static final Sink WORLD = StrikeFx::model;

    /** Through {@link Cosmos}: the model is fitted into the radius asked for. */
    public static final Sink FILM = (name, pos, fwd, r, l, rgb, em) -> {
        MeshModel m = Models.get(name);
        if (m == null) return;
        var f = new Vector3f(fwd).normalize();
        // When forward is nearly vertical, X is used as up, since an up parallel to forward gives
        // no orientation.
        var up = Math.abs(f.y) > 0.95f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        // Scale is the asked radius over the mesh radius; the floor keeps a zero-radius mesh from
        // dividing by zero.
        Cosmos.model(name, pos, f, up, r / Math.max(0.001f, m.radius), l, rgb, 1.4f, em);
    };

    private Flight() {}

    /**
     * The body of anything that flies towards a mark: the hull, an engine
     * lit while it burns, nav lights, and the shock glow while it heats in the air.
     *
     * @param length the hull length
     * @param t      time, for the engine's flicker and the nav lights' blink
     */
    public static void missile(Canvas c, Sink into, String model, Vector3f pos, Vector3f fwd,
                               float length, float t, float burn, float air,
                               int engine, Vector3f light, int lightRgb, float hullLift) {
        // A zero forward vector cannot be normalized, so nothing is drawn.
        if (fwd.lengthSquared() < 1e-10f) return;
        var f = new Vector3f(fwd).normalize();
        float scale = length;
        into.model(model, pos, f, scale * 0.5f, light, lightRgb, hullLift);

        // The nozzle sits slightly past the hull's tail end (0.55 against the 0.5 model radius).
        var aft = new Vector3f(f).mul(-scale * 0.55f).add(pos);
        var nose = new Vector3f(f).mul(scale * 0.5f).add(pos);

        if (burn > 0.01f) {
            // Flicker ranges from about 0.62 to 1.08. At full burn with flicker 1, the flame is 4
            // hull lengths.
            float flick = 0.85f + 0.15f * Mth.sin(t * 47f) + 0.08f * Mth.sin(t * 91f + 1f);
            float flame = scale * (1.2f + 2.8f * burn) * flick;
            var tip = new Vector3f(f).mul(-flame).add(aft);
            c.beam(aft, tip, scale * 0.32f * burn, engine, 0.25f * burn);
            c.beam(aft, new Vector3f(f).mul(-flame * 0.7f).add(aft), scale * 0.16f * burn,
                Canvas.mix(engine, 0xFFFFFF, 0.5f), 0.6f * burn);
            c.beam(aft, new Vector3f(f).mul(-flame * 0.35f).add(aft), scale * 0.06f * burn, 0xFFFFFF, 0.95f * burn);
            for (int i = 1; i <= 5; i++) {
                var q = new Vector3f(f).mul(-flame * 0.13f * i).add(aft);
                c.sprite(Tex.GLOW, q, scale * (0.30f - i * 0.035f) * burn, 0,
                    i % 2 == 0 ? 0xFFFFFF : Canvas.mix(engine, 0xFFFFFF, 0.6f), 0.7f * burn * (1 - i * 0.12f));
            }
            c.sprite(Tex.GLOW, aft, scale * 0.6f * burn, 0, engine, 0.45f * burn);
            c.sprite(Tex.FLARE, aft, scale * 0.8f * burn, t * 0.3f, 0xFFFFFF, 0.45f * burn);
        }

        var side = Canvas.perpendicular(f).mul(scale * 0.22f);
        // Nav lights flash fully for 12% of each cycle and idle dimly at 0.15 otherwise.
        float nav = (t * 1.3f) % 1 < 0.12f ? 1.0f : 0.15f;
        c.sprite(Tex.GLOW, new Vector3f(pos).add(side), scale * 0.10f, 0, 0xFF4030, 0.9f * nav);
        c.sprite(Tex.GLOW, new Vector3f(pos).sub(side), scale * 0.10f, 0, 0x40FF80, 0.9f * nav);
        if ((t * 0.9f) % 1 < 0.06f) c.sprite(Tex.FLARE, aft, scale * 0.5f, 0, 0xFFFFFF, 0.9f);

        if (air > 0.01f) {
            int glow = Canvas.mix(0xFF6A2A, 0xFFF0C8, air * 0.6f);
            var leadingEdge = new Vector3f(f).mul(scale * 0.25f).add(nose);
            c.atmosphere(leadingEdge, scale * (0.3f + 0.25f * air), null, glow, 1.2f * air, 32);
            c.sprite(Tex.GLOW, nose, scale * (0.35f + 0.5f * air), 0, glow, 0.6f * air);
            c.sprite(Tex.FLARE, nose, scale * (0.25f + 0.6f * air * air), t * 0.2f, 0xFFFFFF, 0.6f * air);
            // The heating streak runs from the nose back past the centre, from 3 to 25 hull
            // lengths as air rises.
            float tail = scale * (3f + 22f * air);
            c.beam(nose, new Vector3f(f).mul(-tail).add(pos), scale * 0.45f * air, glow, 0.35f * air);
            c.beam(nose, new Vector3f(f).mul(-tail * 0.5f).add(pos), scale * 0.18f * air, 0xFFE8C0, 0.6f * air);
        }
    }
}
