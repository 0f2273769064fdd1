/*
 * Plays a two-phase strike film on one timeline. In the source phase, seven satellites placed from
 * STARS light up in turn, are joined by LINKS lines and fire beams along +z. In the impact phase,
 * reticles mark seven crater points mapped from the same STARS rows, and a beam lands on each
 * crater STEP seconds after the previous one. Fire then spreads along LINKS and the figure lights
 * up above the craters. The constructor schedules sound cues at times that match these phase
 * offsets, and the overridden hooks all read the shared source, impact, arrive and impactAct
 * values.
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
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Seven satellites arranged like the Pleiades fire beams that strike the ground in the cluster's shape. */
public class PleiadesFilm extends StrikeFilm {

    private static final int BLUE = 0x6FA8FF;

    /**
     * Each row is x, y and a weight. x and y are scaled by 120 for satellite positions and passed
     * to scarPoint for craters. The weight adds to the model scale and scales the crater size. The
     * row index also sets strike order: row i strikes i*STEP after the first.
     */
    private static final float[][] STARS = {
        {-0.22F, -0.10F, 1.0F},
        {-0.82F, -0.18F, 0.8F},
        {0.71F, -0.09F, 0.78F},
        {0.37F, 0.31F, 0.72F},
        {0.19F, -0.35F, 0.62F},
        {0.59F, 0.46F, 0.58F},
        {-0.83F, -0.05F, 0.45F}
    };
    /**
     * Index pairs into STARS, so every value must stay below 7. The pairs chain 6-1-0-4-2-5-3 and
     * close back on 0. The same pairs drive the source lines, the dashes, the fire paths and the
     * figure.
     */
    private static final int[][] LINKS = {{6, 1}, {1, 0}, {0, 4}, {4, 2}, {2, 5}, {5, 3}, {3, 0}};

    // delay between consecutive strikes
    private static final float STEP = 0.4F;

    public PleiadesFilm(FilmPacket packet) {
        super(packet, 4.4F, 1.6F, 7.6F, 0.9F);
        cue(0.4F, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2F, 1.0F);
        for (int i = 0; i < 7; i++) {
            // The chime times 2.0 + i*0.28 match the activation ramps in sourceScene, and the
            // explosion times impact + i*STEP match the strike offsets in impactScene and shake.
            cue(2.0F + i * 0.28F, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8F + i * 0.1F, 1.0F);
            cue(impact + i * STEP, SoundEvents.GENERIC_EXPLODE.value(), 0.6F + i * 0.05F, 0.8F);
        }
        cue(impact + 3.2F, SoundEvents.FIRE_AMBIENT, 0.6F, 1.0F);
    }

    private Vector3f sat(int i) {
        // Example: row 1 gives (-0.82*120, -0.18*120, 0) = (-98.4, -21.6, 0).
        return new Vector3f(STARS[i][0] * 120.0F, STARS[i][1] * 120.0F, 0.0F);
    }

    @Override
    protected Film3D.Cam sourceCam(float t) {
        // k eases t/source, so the eye slides from (-60, 20, 230) toward (40, 10, 170) over the
        // source phase while it keeps aiming at (0, 0, -200).
        float k = smooth(t / this.source);
        Vector3f eye = new Vector3f(-60.0F, 20.0F, 230.0F)
            .lerp(new Vector3f(40.0F, 10.0F, 170.0F), k);
        return look(eye, new Vector3f(0.0F, 0.0F, -200.0F), 50.0F);
    }

    @Override
    protected void sourceScene(Canvas cv, float t) {
        Cosmos.sky(cv, t, 1.0F);
        Cosmos.pleiades(cv, new Vector3f(0.0F, 0.0F, -900.0F), 520.0F, t, STARS);
        Vector3f sun = new Vector3f(0.0F, 0.0F, -1.0F);

        for (int i = 0; i < 7; i++) {
            Vector3f p = sat(i);
            // Each satellite activates over 0.3 s, staggered 0.28 s by index; satellite 3 ramps
            // between 2.84 and 3.14. act then drives the model's last argument, the glow and the
            // flare.
            float act = ramp(t, 2.0F + i * 0.28F, 2.3F + i * 0.28F);
            Cosmos.model("sister_sat", p, new Vector3f(0.0F, 0.0F, -1.0F), UP,
                2.0F + STARS[i][2], sun, 0xC8D8FF, 1.3F, 1.0F + 3.0F * act);

            // lens glow and flare in front of the satellite
            Vector3f aim = new Vector3f(p).add(0.0F, 0.0F, -3.0F);
            cv.sprite(Tex.GLOW, aim, 6.0F + 20.0F * act, 0.0F, BLUE, 0.4F + act * 0.6F);
            cv.sprite(Tex.FLARE, aim, 6.0F + 30.0F * act, t, 0xFFFFFF, act);

            // each unit fires: blue beam then white core
            float a = ramp(t, this.source - 0.6F + i * 0.05F, this.source - 0.4F + i * 0.05F);
            if (a > 0.0F) {
                Vector3f fire = new Vector3f(p).add(0.0F, 0.0F, 3000.0F);
                cv.beam(p, fire, 5.0F * a, BLUE, 0.5F);
                cv.beam(p, fire, 1.6F * a, 0xFFFFFF, 0.95F);
            }
        }

        // constellation lines between the satellites fade in
        for (int[] l : LINKS) {
            float w = ramp(t, 1.0F, 2.0F);
            cv.glowLine(sat(l[0]), sat(l[1]), BLUE, 0.25F * w, 1.2F);
        }

        // As the ramp goes from 0 to 1 over the final 0.6 s, bloom climbs from 1.5 to 2.5 to match
        // the firing.
        Film3D.bloom(1.5F + ramp(t, this.source - 0.6F, this.source));
    }

    private Vector3f crater(int i, float lift) {
        // Callers pass different lifts (0.4 for reticles and beams, 0.5 for dashes, 0.35 for fire,
        // c*0.3 for the figure), so these layers sit at separate heights.
        return scarPoint(STARS[i][0], STARS[i][1], lift);
    }

    private float craterSize(int i) {
        // Example: row 0 gives 0.14*unit() and row 6 gives 0.063*unit().
        return unit() * 0.14F * STARS[i][2];
    }

    @Override
    protected Film3D.Cam impactCam(float s) {
        return impactCamera(s, -0.25F, 0.2F);
    }

    @Override
    protected float growth(float s) {
        return easeOut(ramp(s, this.impact - this.arrive, this.impact - this.arrive + 4.4F));
    }

    @Override
    protected float shake(float s) {
        // Each strike that has started adds 0.6*exp(-3a), and overlapping tails can push the total
        // above 0.6. At dt = 0.5, strike 0 adds about 0.134 and strike 1 (a = 0.1) adds about
        // 0.444, for a total of about 0.578.
        float dt = since(s);
        float k = 0.0F;
        for (int i = 0; i < 7; i++) {
            float a = dt - i * STEP;
            if (a > 0.0F) {
                k += 0.6F * (float) Math.exp(-a * 3.0F);
            }
        }
        return k;
    }

    @Override
    protected void impactScene(Canvas cv, float t) {
        earthStage(cv, t);
        float strike = this.impact - this.arrive;
        float c = unit();
        float dt = t - strike;
        // Beams land at dt = 0, 0.4, ... 2.4, so last is 0.4 s after the final strike; it times
        // the reticle fade and the start of the fire.
        float last = strike + 2.8F;

        // targeting reticles and dashed links before the strikes
        float slave = ramp(t, 0.0F, 0.5F) * (1.0F - ramp(t, last, last + 0.6F));
        for (int i = 0; i < 7; i++) {
            Vector3f aim = crater(i, 0.4F);
            Vector3f[] axes = Canvas.basis(new Vector3f(aim).normalize());
            Fx.reticle(cv, aim, craterSize(i) * 1.6F, axes[0], axes[1],
                t * (0.6F + 0.1F * i), BLUE, slave * 0.6F);
        }
        for (int[] l : LINKS) {
            Fx.dashes(cv, crater(l[0], 0.5F), crater(l[1], 0.5F), 10,
                t * 1.5F, BLUE, slave * 0.4F, 1.4F);
        }

        // seven beams strike in turn, one every STEP seconds
        for (int i = 0; i < 7; i++) {
            Vector3f g = crater(i, 0.4F);
            float size = craterSize(i);
            // The beam source sits 900 units out along the crater's direction from the origin,
            // shifted by (-200, 300, 0).
            Vector3f relay = new Vector3f(g).normalize().mul(900.0F).add(-200.0F, 300.0F, 0.0F);
            float dt0 = dt - i * STEP;
            // dt0 is time since this crater's own strike. The beam fades in during the 0.35 s
            // before it, holds until 0.6 and is gone by 1.4. For i = 2 it ramps in between dt 0.45
            // and 0.8.
            float beam = ramp(dt0, -0.35F, 0.0F) * (1.0F - ramp(dt0, 0.6F, 1.4F));
            if (beam > 0.0F) {
                cv.beam(relay, g, size * 0.5F, BLUE, 0.5F * beam);
                cv.beam(relay, g, size * 0.16F, 0xFFFFFF, beam);
                Vector3f axis = new Vector3f(relay).sub(g).normalize();
                Vector3f[] axes = Canvas.basis(axis);
                for (int r = 0; r < 4; r++) {
                    // k cycles twice a second, and the four rings are offset by a quarter cycle.
                    // Each ring slides from 6*size up the axis down onto the crater while it
                    // widens and brightens.
                    float k = (t * 2.0F + r / 4.0F) % 1.0F;
                    cv.circle(new Vector3f(axis).mul(size * 6.0F * (1.0F - k)).add(g),
                        size * (0.6F + 0.6F * k), axes[0], axes[1], 40, BLUE, beam * 0.6F * k, 2.0F);
                }
            }
            if (dt0 >= 0.0F) {
                // Crater effects start only once this crater's strike time is reached, and they
                // receive its age.
                strike(cv, g, dt0, size, i);
            }
        }

        // fire spreads along the links between the craters
        float fire = ramp(t, last, last + 1.6F);
        if (fire > 0.0F) {
            for (int[] l : LINKS) {
                Vector3f a = crater(l[0], 0.35F);
                Vector3f b = crater(l[1], 0.35F);
                // tip moves from a toward b as fire goes from 0 to 1 over 1.6 s after last. The
                // flare at the tip shows only while the front is still travelling.
                Vector3f tip = new Vector3f(a).lerp(b, fire);
                cv.glowLine(a, tip, 0xFF8A3A, 0.95F, 4.0F);
                cv.beam(a, tip, c * 0.012F, 0xFF6A20, 0.5F);
                cv.sprite(Tex.FLARE, tip, c * 0.08F, t, 0xFFE0A0, fire < 1.0F ? 1.0F : 0.0F);
                for (int w = 0; w < 12; w++) {
                    // Flicker stays within 0.2..1.0 and is phased per segment and per link so the
                    // puffs do not pulse together.
                    float fl = 0.6F + 0.4F * Mth.sin(t * 9.0F + w * 1.3F + l[0]);
                    cv.sprite(Tex.GLOW, new Vector3f(a).lerp(b, w / 12.0F * fire),
                        c * 0.035F, 0.0F, 0xFF9A40, 0.7F * fl);
                }
            }
            // the constellation figure lights up above the craters
            float claw = ramp(t, last + 1.2F, last + 2.4F) * (1.0F - ramp(t, this.impactAct - 1.0F, this.impactAct));
            for (int[] l : LINKS) {
                cv.glowLine(crater(l[0], c * 0.3F), crater(l[1], c * 0.3F), BLUE, 0.45F * claw, 2.0F);
            }
            for (int i = 0; i < 7; i++) {
                cv.sprite(Tex.FLARE, crater(i, c * 0.3F), craterSize(i) * 3.0F, t * 0.2F + i, 0xFFFFFF, 0.8F * claw);
            }
        }

        // shockwave then ejecta ring
        shockDome(cv, dt - 2.4F - 0.2F, scarDegrees() * 1.1F, BLUE, 2.4F, 0.6F);
        debrisRing(cv, dt - 2.4F, scarDegrees() * 1.3F, 3.0F, 0x5A5060, 0.5F, c * 0.08F);

        if (dt >= 0.0F) {
            // The ternary binds the whole sum. Before the fire starts, bloom decays from 2.6
            // toward 1.4 over 3 s; once fire is above zero, it holds at 1.6.
            Film3D.bloom(fire > 0.0F ? 1.6F : 1.4F + 1.2F * (1.0F - ramp(dt, 0.0F, 3.0F)));
        }
    }

    /**
     * Draws one crater's flash, shell, ring, rising column and smoke for age d, size s and index
     * i.
     */
    private void strike(Canvas cv, Vector3f g, float d, float s, int i) {
        cv.sprite(Tex.FLARE, g, s * 10.0F * (1.0F - ramp(d, 0.0F, 0.5F)) + s, 0.0F, 0xFFFFFF, 1.0F - ramp(d, 0.2F, 1.2F));
        cv.sprite(Tex.GLOW, g, s * 4.0F, 0.0F, BLUE, 0.8F * (1.0F - ramp(d, 1.0F, 4.0F)));
        // bloom eases over 1.4 s, and the atmosphere shell is drawn only until d reaches 1.4.
        float bloom = easeOut(Math.min(1.0F, d / 1.4F));
        float sh = 1.0F - ramp(d, 0.5F, 1.4F);
        if (sh > 0.0F) {
            cv.atmosphere(g, s * (0.4F + 2.2F * bloom), null, BLUE, 1.4F * sh, 48);
        }
        Vector3f n = new Vector3f(g).normalize();
        Vector3f[] basis = Canvas.basis(n);
        cv.circle(g, s * (0.5F + 3.5F * easeOut(Math.min(1.0F, d / 2.0F))), basis[0], basis[1], 64, 0xFFFFFF,
            0.8F * (1.0F - ramp(d, 0.4F, 2.0F)), 2.4F);
        // rising column of debris and heat
        float rise = easeOut(ramp(d, 0.0F, 2.5F));
        Vector3f head = new Vector3f(g).add(new Vector3f(n).mul(s * 2.5F * rise));
        cv.sprite(Tex.GLOW, head, s * (1.2F + 1.6F * rise), 0.0F, 0xFFC890, 0.8F * (1.0F - ramp(d, 1.0F, 3.0F)));
        cv.sprite(Tex.GLOW, g, s * 1.6F, 0.0F, 0x7FB2FF, 0.7F * ramp(d, 0.2F, 0.6F));
        // A fresh Random with the same seed is made each call, so every frame repeats the same
        // jitter. Reordering the nextFloat calls below reshuffles the layout.
        Random r = new Random(this.seed + 101L * i);
        float dissipate = 1.0F - ramp(d, 1.5F, 3.5F);
        // Once d passes 3.5 the smoke is fully faded, so the loop is skipped.
        if (dissipate <= 0.0F) {
            return;
        }
        for (int w = 0; w < 24; w++) {
            // The 24 puffs are spaced 2π/24 apart with up to 0.2 rad of jitter. Their radius grows
            // to 3*s over 2.2 s with ±10% spread.
            float a = 6.2831855F * w / 24.0F + r.nextFloat() * 0.2F;
            float rr = s * (0.6F + 2.4F * easeOut(Math.min(1.0F, d / 2.2F))) * (0.9F + 0.2F * r.nextFloat());
            Vector3f p = new Vector3f(g)
                .add(new Vector3f(basis[0]).mul(Mth.cos(a) * rr))
                .add(new Vector3f(basis[1]).mul(Mth.sin(a) * rr))
                .add(new Vector3f(n).mul(s * 0.4F * r.nextFloat()));
            cv.smoke(w % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, p, s * (0.5F + 0.5F * r.nextFloat()),
                r.nextFloat() * 6.0F, 0x6A6070, 0.55F * dissipate);
        }
    }

    @Override
    protected void hud(float t) {
        // Each caption shows between its two times: the align text up to the chimes, the fire text
        // until the source phase ends, and the figure text once the fire spreads.
        caption(t, 0.8F, 2.0F, "film.doomsday.pleiades_fall.align", BLUE);
        caption(t, 2.0F, this.source, "film.doomsday.pleiades_fall.fire", 0xFFFFFF);
        caption(t, this.impact + 3.0F, this.impact + 5.0F, "film.doomsday.pleiades_fall.figure", 0xFF8A3A);
    }
}
