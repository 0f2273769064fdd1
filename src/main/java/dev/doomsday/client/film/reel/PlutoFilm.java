/*
 * Plays a two-phase strike film. In the source phase, a siphon on Pluto chills as frost rises,
 * mist climbs its stack and a release beam fires along the surface normal at site. In the impact
 * phase, a canister follows a Bézier curve to target while the camera tracks it. From the strike
 * on, a winter front expands, and bands, ring mist, spiral arms, a cap, snow, spires and an ice
 * cluster are laid out on it. growth and front share the same 3.6 s ease from the strike, so the
 * scar and the front grow together.
 */
package dev.doomsday.client.film.reel;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.film.Film3D;
import dev.doomsday.client.film.StrikeFilm;
import dev.doomsday.client.fx.effects.Fx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FilmPacket;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A cryogenic siphon on Pluto sends a canister that spreads a winter front around the impact point. */
public class PlutoFilm extends StrikeFilm {

    private static final int ICE = 0xCFF4FF;
    private static final int BLUE = 0x8FD8FF;
    private static final float PLUTO_R = 60.0F;

    /**
     * Lies on the sphere of radius PLUTO_R; (0.1, 0.25, 1) normalizes by about 1.0356, giving
     * about (5.79, 14.48, 57.94).
     */
    private final Vector3f site = new Vector3f(0.1F, 0.25F, 1.0F).normalize().mul(PLUTO_R);
    private final Vector3f charon = new Vector3f(190.0F, 60.0F, -120.0F);

    public PlutoFilm(FilmPacket packet) {
        super(packet, 4.2F, 1.6F, 6.8F, 1.3F);
        cue(0.4F, SoundEvents.POWDER_SNOW_STEP, 0.5F, 1.0F);
        cue(1.6F, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5F, 1.0F);
        cue(3.3F, SoundEvents.GLASS_BREAK, 1.6F, 0.8F);
        cue(this.impact + 0.4F, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5F, 1.0F);
        cue(this.impact + 1.4F, SoundEvents.POWDER_SNOW_BREAK, 0.5F, 1.0F);
        cue(this.impact + 2.6F, SoundEvents.GLASS_BREAK, 0.4F, 0.6F);
    }

    private float frost(float t) {
        // Rises 0..1 between t = 1 and 3.4, the same 3.4 at which the camera cuts. It drives the
        // siphon brightness, the mist opacity and the exhaust glow.
        return smooth(ramp(t, 1.0F, 3.4F));
    }

    @Override
    protected Film3D.Cam sourceCam(float t) {
        Vector3f n = new Vector3f(this.site).normalize();
        // establishing shot, then close in on the siphon, then look up along its axis
        if (t < 1.6F) {
            float k = smooth(t / 1.6F);
            return look(new Vector3f(-120.0F, 70.0F, 330.0F).lerp(new Vector3f(-60.0F, 50.0F, 250.0F), k),
                new Vector3f(30.0F, 10.0F, 0.0F), 44.0F);
        }
        if (t < 3.4F) {
            float k = smooth((t - 1.6F) / 1.8F);
            Vector3f side = new Vector3f(n).cross(UP).normalize();
            Vector3f eye = new Vector3f(this.site).add(new Vector3f(n).mul(20.0F + 30.0F * k))
                .add(new Vector3f(side).mul(55.0F - 10.0F * k));
            return new Film3D.Cam(eye, new Vector3f(this.site).add(new Vector3f(n).mul(30.0F)), n, 52.0F);
        }
        Vector3f eye = new Vector3f(this.site).add(new Vector3f(n).mul(40.0F)).add(new Vector3f(-50.0F, 10.0F, 30.0F));
        return new Film3D.Cam(eye, new Vector3f(this.site).add(new Vector3f(n).mul(80.0F)), n, 56.0F);
    }

    @Override
    protected void sourceScene(Canvas cv, float t) {
        Cosmos.sky(cv, t, 1.0F);
        Vector3f sun = new Vector3f(-0.4F, 0.2F, 0.9F).normalize();
        // faint distant sun
        cv.sprite(Tex.FLARE, new Vector3f(sun).mul(6000.0F), 60.0F, 0.0F, 0xFFF4E0, 0.8F);
        Cosmos.pluto(cv, ORIGIN, PLUTO_R, this.charon, 30.0F, sun, t);

        Vector3f n = new Vector3f(this.site).normalize();
        float comp = frost(t);
        // siphon model aligned with the surface normal
        Cosmos.model("cryo_siphon", new Vector3f(this.site).add(new Vector3f(n).mul(-0.3F)),
            new Quaternionf().rotationTo(new Vector3f(0.0F, 1.0F, 0.0F), n), 1.5F, sun, 0xFFF4E0, 1.0F, 1.0F + 3.0F * comp);
        Vector3f intake = new Vector3f(this.site).add(new Vector3f(n).mul(10.0F));
        Vector3f exhaust = new Vector3f(this.site).add(new Vector3f(n).mul(62.0F));
        // cold mist climbs the stack
        for (int i = 0; i < 24; i++) {
            // Puffs cycle from intake to exhaust at 0.8 per second, spaced 1/24 apart. Each grows
            // from 3 to 9 and fades to half strength near the top.
            float lift = (t * 0.8F + i / 24.0F) % 1.0F;
            Vector3f p = new Vector3f(intake).lerp(exhaust, lift);
            cv.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, p, 3.0F + 6.0F * lift, i + t,
                0xE8F6FF, 0.5F * comp * (1.0F - lift * 0.5F));
        }
        cv.sprite(Tex.GLOW, exhaust, 12.0F + 40.0F * comp, 0.0F, ICE, 0.5F + 0.5F * comp);
        cv.sprite(Tex.FLARE, exhaust, 8.0F + 60.0F * comp * comp, t, 0xFFFFFF, comp);
        // release beam fired along the siphon axis
        float depart = ramp(t, this.source - 0.5F, this.source - 0.25F);
        if (depart > 0.0F) {
            Vector3f end = new Vector3f(n).mul(2500.0F).add(exhaust);
            cv.beam(exhaust, end, 14.0F * depart, BLUE, 0.5F);
            cv.beam(exhaust, end, 4.0F * depart, 0xFFFFFF, 0.9F);
            Film3D.bloom(2.0F);
        }
    }

    private Vector3f canister(float t) {
        float strike = this.impact - this.arrive;
        // Blends 85% ease-in with 15% linear progress, so the canister leaves its start point at
        // once instead of hanging still at t = 0.
        float k = easeIn(ramp(t, 0.0F, strike)) * 0.85F + 0.15F * ramp(t, 0.0F, strike);
        return Fx.bezierAt(new Vector3f(60.0F, 150.0F, 280.0F), new Vector3f(40.0F, 70.0F, 190.0F), target(0.0F), k);
    }

    private float front(float t) {
        // Uses the same 3.6 s ease as growth and settles at 1.05 times scarDegrees().
        return scarDegrees() * 1.05F * easeOut(ramp(t, this.impact - this.arrive, this.impact - this.arrive + 3.6F));
    }

    @Override
    protected Film3D.Cam impactCam(float s) {
        float strike = this.impact - this.arrive;
        if (s < strike) {
            // follow the canister down until it hits
            Vector3f c = canister(s);
            // As k rises, the eye offset widens from (-10, 8, 14) to (-40, 40, 90) and the gaze
            // shifts from the canister to the target.
            float k = ramp(s, 0.0F, strike);
            return look(new Vector3f(c).add(new Vector3f(-10.0F, 8.0F, 14.0F).lerp(new Vector3f(-40.0F, 40.0F, 90.0F), k)),
                new Vector3f(c).lerp(target(0.0F), k), 54.0F);
        }
        return impactCamera(s, -0.3F, 0.2F);
    }

    @Override
    protected float growth(float s) {
        return easeOut(ramp(s, this.impact - this.arrive, this.impact - this.arrive + 3.6F));
    }

    @Override
    protected float shake(float s) {
        float dt = since(s);
        // Zero before the strike, then a single decay; at dt = 0.5 it is e^-1, about 0.37.
        return dt < 0.0F ? 0.0F : 1.0F * (float) Math.exp(-dt * 2.0F);
    }

    @Override
    protected void impactScene(Canvas cv, float t) {
        earthStage(cv, t);
        float strike = this.impact - this.arrive;

        if (t < strike) {
            // falling canister with a trail of ice mist behind it
            Vector3f c = canister(t);
            cv.sprite(Tex.FLARE, c, 3.0F, t, 0xFFFFFF, 1.0F);
            cv.sprite(Tex.GLOW, c, 5.0F, 0.0F, BLUE, 0.8F);
            // Trail puffs sit on the canister's path at 0.05 s intervals back in time. The loop
            // stops early in the flight, when those times would fall before 0.
            for (int i = 1; i < 24; i++) {
                float behind = t - i * 0.05F;
                if (behind < 0.0F) {
                    break;
                }
                cv.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, canister(behind), 0.6F + i * 0.15F, i * 1.3F,
                    0xF0F8FF, 0.6F * (1.0F - i / 24.0F));
            }
            // The early return keeps all impact effects hidden until the strike.
            return;
        }

        float dt = t - strike;
        float c = unit();
        float front = front(t);
        // Acts as the fade for the frost effects: full until dt 3.4, gone by 4.6.
        float lightning = 1.0F - ramp(dt, 3.4F, 4.6F);
        cv.sprite(Tex.FLARE, target(1.0F), c * 3.0F * (1.0F - ramp(dt, 0.0F, 0.5F)) + 10.0F, 0.0F, 0xFFFFFF, 1.0F - ramp(dt, 0.2F, 1.0F));
        cv.sprite(Tex.GLOW, target(1.0F), c * 0.6F, 0.0F, BLUE, 0.8F * (1.0F - ramp(dt, 0.5F, 2.0F)));

        shockDome(cv, dt, scarDegrees() * 0.8F, ICE, 2.0F, 1.0F);

        // winter front: a bright band at the edge, the frosted zone behind it
        band(cv, Math.max(0.0F, front - 3.0F), front, 0.5F, 0xFFFFFF, 0.0F, 0.85F * lightning);
        band(cv, 0.0F, Math.max(0.0F, front - 3.0F), 0.4F, ICE, 0.15F * lightning, 0.3F * lightning);
        // One seeded Random feeds the ring mist, snow and spires in that order, so positions
        // repeat every frame. Adding draws to an earlier loop shifts every later one.
        Random r = new Random(this.seed);
        for (int i = 0; i < 180; i++) {
            float a = r.nextFloat() * (float) (Math.PI * 2.0);
            // Ring mist stays within the outer 10% of the front's radius.
            float rr = front * (0.9F + 0.1F * r.nextFloat());
            cv.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, around(rr, a, 0.6F + r.nextFloat() * c * 0.12F),
                c * (0.05F + 0.06F * r.nextFloat()), r.nextFloat() * 6.0F, 0xF4FAFF, 0.6F * lightning);
        }

        // three spiral storm arms turning over the frozen region, with a cold cap above
        float loop = ramp(dt, 0.6F, 2.0F) * (1.0F - ramp(t, this.impactAct - 0.8F, this.impactAct));
        for (int arm = 0; arm < 3; arm++) {
            for (int i = 0; i < 30; i++) {
                float k = i / 30.0F;
                // The three arms are 2π/3 apart. Each winds 4.5 rad from the centre out to
                // 0.9*front and turns at 0.6 rad per second.
                float ang = arm * (float) (Math.PI * 2.0) / 3.0F + k * 4.5F + dt * 0.6F;
                float rr = front * 0.9F * k;
                Vector3f p = around(rr, ang, 2.0F + c * 0.06F);
                cv.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, p, c * (0.06F + 0.08F * k),
                    ang, 0xEAF4FF, 0.5F * loop * (1.0F - k * 0.5F));
            }
        }
        cap(cv, front, Math.max(1.0F, front * 0.3F), 3.5F, 0xE8F4FF, 0.35F * ramp(dt, 0.5F, 2.5F));
        // snowfall across the scar after the front passes
        for (int i = 0; i < 120; i++) {
            float a = r.nextFloat() * (float) (Math.PI * 2.0);
            // The square root spreads flakes evenly over the disc's area. fall cycles through 4,
            // so each flake drops from height 4.5 to 0.5 and wraps.
            float rr = front * (float) Math.sqrt(r.nextFloat());
            float fall = (r.nextFloat() * 4.0F + dt * 1.5F) % 4.0F;
            cv.sprite(Tex.GLOW, around(rr, a, 4.5F - fall), 0.45F, 0.0F, 0xFFFFFF, 0.8F * ramp(dt, 0.8F, 2.0F));
        }

        // ice spires growing inside the frozen region
        for (int i = 0; i < 26; i++) {
            float a = r.nextFloat() * (float) (Math.PI * 2.0);
            float rr = front * (float) Math.sqrt(r.nextFloat()) * 0.9F;
            float start = 0.4F + r.nextFloat() * 2.0F;
            float grow = easeOut(ramp(dt, start, start + 1.0F));
            // height is drawn before the continue, so every spire consumes the same four numbers
            // whether or not it is drawn yet.
            float height = r.nextFloat();
            if (grow <= 0.0F) {
                continue;
            }
            Vector3f base = around(rr, a, 0.0F);
            Vector3f tip = around(rr, a, c * (0.1F + 0.15F * height) * grow);
            cv.beam(base, tip, c * 0.012F, ICE, 0.8F);
            cv.sprite(Tex.FLARE, tip, c * 0.04F, a, 0xFFFFFF, 0.8F * grow);
        }

        // ice crystal cluster at the impact point
        Fx.iceCluster(cv, target(0.6F), c * 0.08F, dt * 20.0F, this.seed, 1.0F - ramp(t, this.impactAct - 1.0F, this.impactAct));

        // Bloom drops from 2.9 to 1.4 over the first second after the strike.
        Film3D.bloom(1.4F + 1.5F * (1.0F - ramp(dt, 0.0F, 1.0F)));
    }

    @Override
    protected void hud(float t) {
        // The siphon caption matches the frost ramp and the release caption runs until the source
        // phase ends. The front caption spans 0.4..3.6 s after impact.
        caption(t, 1.0F, 3.4F, "film.doomsday.pluto_winter.siphon", ICE);
        caption(t, 3.4F, this.source, "film.doomsday.pluto_winter.release", 0xFFFFFF);
        caption(t, this.impact + 0.4F, this.impact + 3.6F, "film.doomsday.pluto_winter.front", ICE);
    }
}
