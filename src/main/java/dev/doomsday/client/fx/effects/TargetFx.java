package dev.doomsday.client.fx.effects;

import dev.doomsday.client.fx.FxInstance;
import dev.doomsday.client.fx.Surface;
import dev.doomsday.client.fx.WorldFx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.core.Weapon;
import dev.doomsday.network.FxPacket;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Ground marker shown through a strike's countdown: core rings, a dashed reach ring, rim ticks,
 * a sweeping ray, the sky apparition with a beam up to it, and for the quake a line along the
 * caller's direction.
 */
public class TargetFx extends FxInstance {

    private final float core;
    private final float reach;
    private final Weapon weapon;
    private final float countdown;

    public TargetFx(FxPacket p) {
        super(p);
        // b = (core radius, reach, weapon index); param = countdown in seconds
        this.core = (float) p.b().x;
        this.reach = (float) p.b().y;
        this.weapon = Weapon.byIndex((int) p.b().z);
        // Seconds are converted to ticks at 20 per second.
        this.countdown = p.param() * 20f;
    }

    @Override
    public int life() {
        // Lives 500 ticks past the end of the countdown.
        return (int) countdown + 500;
    }

    @Override
    public boolean cancelledBy(FxPacket cancel) {
        return cancel.seed() == seed;
    }

    public boolean sameStrike(int strikeSeed) {
        return strikeSeed == seed;
    }

    @Override
    public float night(float age) {
        return 1f;
    }

    @Override
    public void render(Canvas c, float age, float partial) {
        Vec3 t = p.a();
        float in = Mth.clamp(age / 10f, 0, 1);
        // urgency goes from 0 to 1 over the countdown. The pulse rate rises from 0.25 to 0.85
        // radians per tick.
        float urgency = Mth.clamp(age / countdown, 0, 1);
        float pulse = 0.6f + 0.4f * Mth.sin(age * (0.25f + urgency * 0.6f));
        int col = weapon.color;
        int red = 0xFF3A2A;
        float a = in * pulse;

        // ---- the core: a crisp ring and a faint wider ring ---------------------------------------
        StrikeFx.groundRing(c, t, core, 96, red, a, 2.4f, 0.4f, 0f, 0f);
        StrikeFx.groundRing(c, t, core * 0.985, 96, red, a * 0.4f, 6f, 0.35f, 0f, 0f);

        // ---- the full reach: a dashed, slowly turning ring ---------------------------------------
        StrikeFx.groundRing(c, t, reach, 160, col, a * 0.8f, 1.8f, 0.5f, 0.5f, age * 0.05f);

        // ---- rim ticks pointing out from the core, alternating red and gold ----------------------
        for (int i = 0; i < 48; i++) {
            float ang = i / 48f * (float) (Math.PI * 2) + age * 0.01f;
            double x0 = t.x + Math.cos(ang) * core, z0 = t.z + Math.sin(ang) * core;
            double x1 = t.x + Math.cos(ang) * (core + 3f + core * 0.04);
            double z1 = t.z + Math.sin(ang) * (core + 3f + core * 0.04);
            Vector3f p0 = rel(x0, StrikeFx.groundY(x0, z0, t.y) + 0.4, z0);
            Vector3f p1 = rel(x1, StrikeFx.groundY(x1, z1, t.y) + 0.4, z1);
            c.line(p0, p1, i % 2 == 0 ? red : 0xFFD24A, a, 2f);
        }

        // ---- the sweep: a rotating ray out to the reach with a fading trail, faster near impact --
        float sweep = age * (0.06f + urgency * 0.10f);
        Vector3f[] ray = new Vector3f[33];
        float[] rayAlpha = new float[33];
        double[] rayXz = new double[66];
        // Ten copies of the ray, 0.03 radians apart. Their alpha steps down from 0.7 to make the
        // trail.
        for (int k = 0; k < 10; k++) {
            float ang = sweep - k * 0.03f;
            for (int j = 0; j <= 32; j++) {
                double d = reach * j / 32.0;
                double x = t.x + Math.cos(ang) * d, z = t.z + Math.sin(ang) * d;
                ray[j] = rel(x, StrikeFx.groundY(x, z, t.y) + 0.6, z);
                rayAlpha[j] = 1f;
                rayXz[j * 2] = x;
                rayXz[j * 2 + 1] = z;
            }
            Surface.fadeUnloaded(rayXz, rayAlpha, 33, false);
            c.ribbon(ray, 33, 0.7f, col, rayAlpha, a * (1f - k / 10f) * 0.7f, false);
        }

        // ---- the column: the apparition and a beam that grow with the charge ---------------------
        float charge = Mth.clamp(age / (countdown + 260f), 0, 1);
        Apparition.draw(c, weapon, seed, age, charge, in);
        Vector3f up = Apparition.dir(weapon, seed);
        Vector3f base = rel(t.x, t.y + 0.2, t.z);
        Vector3f top = rel(t.x + up.x * 900f, t.y + up.y * 900f, t.z + up.z * 900f);
        c.beam(base, top, 1.6f + charge * 2.0f, red, 0.35f * a);
        c.beam(base, top, 0.5f + charge * 0.6f, 0xFFFFFF, 0.6f * a);
        c.sprite(Tex.FLARE, rel(t.x, t.y + 1.5, t.z), 6f + 3f * pulse + 20f * charge, age * 0.05f, red, a);
        // a bead riding up the beam, fading as it climbs
        float ride = age * 0.01f % 1f;
        Vector3f bead = new Vector3f(top).sub(base).mul(ride * 0.6f).add(base);
        c.sprite(Tex.FLARE, bead, 18f * pulse, -age * 0.03f, col, a * 0.8f * (1f - ride));
        WorldFx.bloom(1.3f + charge * 0.8f);

        // ---- the shove line: dashed line through the target along the caller-to-target direction
        if (weapon == Weapon.MAGNETAR_QUAKE) {
            // The last argument lies one block west of t. If that point is what comes back, the
            // line runs along +x.
            Vec3 caller = feetOf(id(0), partial, t.add(-1, 0, 0));
            Vec3 dir = new Vec3(t.x - caller.x, 0, t.z - caller.z);
            // A caller straight above the target gives no horizontal direction, so no line is
            // drawn.
            if (dir.lengthSqr() > 1e-4) {
                dir = dir.normalize();
                int n = 40;
                Vector3f[] line = new Vector3f[2 * n + 1];
                for (int i = -n; i <= n; i++) {
                    double s = i / (double) n * reach;
                    double x = t.x + dir.x * s, z = t.z + dir.z * s;
                    line[i + n] = rel(x, StrikeFx.groundY(x, z, t.y) + 0.8, z);
                }
                // Drawing every other pair gives 40 dashes spanning the reach on both sides of the
                // target.
                for (int i = 0; i + 1 < line.length; i += 2)
                    c.lightLine(new Vector3f[]{line[i], line[i + 1]}, 2, 0.83199996f, red, a, false);
            }
        }
    }
}
