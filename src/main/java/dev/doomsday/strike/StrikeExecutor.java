/*
 * Turns a fired Weapon into a timeline of terrain, sound and Harm calls. execute builds the
 * weapon's shape at the target and hands it to Terraformer with the absolute impact tick. It then
 * queues the sounds and Harm calls on Scheduler at tick offsets counted from now. The wave and
 * waveIn helpers queue ring fronts and return the tick offset just past their end, which callers
 * pass to sweep so one last Harm.sweep runs two ticks later. The class has no fields, so each call
 * sets up one complete strike and keeps nothing afterwards.
 */
package dev.doomsday.strike;

import dev.doomsday.core.Scheduler;
import dev.doomsday.core.Weapon;
import dev.doomsday.effect.DoomEffects;
import dev.doomsday.terra.Terraformer;
import dev.doomsday.terra.shape.AndromedaCollision;
import dev.doomsday.terra.shape.ApophisImpact;
import dev.doomsday.terra.shape.BetelgeuseNova;
import dev.doomsday.terra.shape.HalleyComet;
import dev.doomsday.terra.shape.IoEruption;
import dev.doomsday.terra.shape.JovianStorm;
import dev.doomsday.terra.shape.KilonovaForge;
import dev.doomsday.terra.shape.LunarTide;
import dev.doomsday.terra.shape.MagnetarRift;
import dev.doomsday.terra.shape.MilkomedaMerger;
import dev.doomsday.terra.shape.PleiadesFall;
import dev.doomsday.terra.shape.PlutoWinter;
import dev.doomsday.terra.shape.SagittariusMaw;
import dev.doomsday.terra.shape.SaturnRingfall;
import dev.doomsday.terra.shape.SiriusShaft;
import dev.doomsday.terra.shape.SolarLance;
import dev.doomsday.terra.shape.TabbySwarm;
import dev.doomsday.terra.shape.Wr104Burst;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Drives every terrain shape in time and space, and threads the shape's effects into its moment. */
public final class StrikeExecutor {

    private StrikeExecutor() {}

    /**
     * Schedules a whole strike in one call and returns at once. Each case builds its shape around
     * t with seed and s, submits it, and then queues the effects at delays read off at, which
     * equals w.impact.
     */
    public static void execute(ServerLevel level, Weapon w, Vec3 t, Vec3 from, @Nullable ServerPlayer caster, int seed, float s) {
        // The shape constructors take start as an absolute game tick, while every Scheduler call
        // below takes a delay from now. at carries that same delay in relative form.
        long start = level.getGameTime() + w.impact;
        int at = w.impact;

        switch (w) {
            case SOLAR_LANCE -> {
                SolarLance lance = new SolarLance(t.x, t.y, t.z, seed, s, start);
                Terraformer.submit(level, lance);
                Scheduler.at(level, at, () -> { boom(level, t, SoundEvents.GENERIC_EXPLODE.value(), 0.4f); boom(level, t, SoundEvents.BLAZE_SHOOT, 0.4f); });
                // The erase grows from lance.radius / 40 to lance.radius over 40 ticks. The wave then
                // starts from lance.radius just as it finishes.
                Scheduler.during(level, at, 40, i -> Harm.erase(level, t, lance.radius * (i + 1) / 40.0, -10000, 10000, w, caster));
                // With lance.radius 40 and lance.burn 100, the wave takes ceil(60 / 8) + 1 = 9
                // ticks and returns at + 49, so the sweep runs at at + 51.
                int wave = wave(level, t, at + 40, lance.radius, lance.burn, 8, w, caster);
                sweep(level, t, wave, lance.burn, w, caster);
                // The crackle fires on i = 0, 20, ..., 140, eight times across the 160 ticks.
                Scheduler.during(level, at, 160, i -> { if (i % 20 == 0) boom(level, t, SoundEvents.FIRE_AMBIENT, 0.5f); });
            }
            case BETELGEUSE_NOVA -> {
                BetelgeuseNova nova = new BetelgeuseNova(t.x, t.y, t.z, seed, s, start);
                Terraformer.submit(level, nova);
                Scheduler.at(level, at, () -> {
                    boom(level, t, SoundEvents.GENERIC_EXPLODE.value(), 0.3f);
                    boom(level, t, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.4f);
                    boom(level, t, SoundEvents.WARDEN_SONIC_BOOM, 0.5f);
                    // The crater disc out to nova.rim is erased in one go at impact, and the wave
                    // below starts from that same radius.
                    Harm.erase(level, t, nova.rim, -10000, 10000, w, caster);
                });
                // The blast front runs from nova.rim out to nova.blast at 11 per tick.
                int wave = wave(level, t, at, nova.rim, nova.blast, 11, w, caster);
                sweep(level, t, wave, nova.blast, w, caster);
                // Twenty ticks after the blast front ends, each LivingEntity that Harm.riders
                // returns for nova.plume gets IRRADIATED for 1800 ticks at amplifier 1, which is
                // level II. Other entities in that list are skipped.
                Scheduler.at(level, wave + 20, () -> {
                    for (Entity e : Harm.riders(level, t, nova.plume)) {
                        if (e instanceof LivingEntity le) le.addEffect(new MobEffectInstance(DoomEffects.IRRADIATED, 1800, 1));
                    }
                });
            }
            case SAGITTARIUS_MAW -> {
                SagittariusMaw maw = new SagittariusMaw(t.x, t.y, t.z, seed, s, start);
                Terraformer.submit(level, maw);
                // heart sits 24 * s above the target and is where Singularity.tick, the heartbeats
                // and the final blast play. sphere keeps the target's x and z but takes its height
                // from maw.cy.
                Vec3 heart = new Vec3(t.x, t.y + 24.0 * s, t.z);
                Vec3 sphere = new Vec3(t.x, maw.cy, t.z);
                // 0–70: an inward ring closes from the tide to the radius, while the singularity ticks
                Scheduler.at(level, at, () -> boom(level, t, SoundEvents.PORTAL_TRIGGER, 0.4f));
                Scheduler.during(level, at, 71, i -> {
                    // eased runs from 1 at i = 0 to 0 at i = 70, so front moves from maw.tide to
                    // maw.radius. The exponent 5/7 makes it fastest at the start: at i = 35,
                    // 0.5^(5/7) ≈ 0.61, so about 61% of the distance is covered in half the time.
                    double eased = 1.0 - Math.pow((double) i / 70.0, 5.0 / 7.0);
                    double front = maw.radius + (maw.tide - maw.radius) * eased;
                    // Harm.ring gets a 12-wide band from the front outward, so the band trails the
                    // front as it closes inward.
                    Harm.ring(level, t, front, front + 12, w, caster);
                });
                // Singularity.tick receives the index i for all 520 ticks, which is the whole span
                // up to the final blast at at + 520.
                Scheduler.during(level, at, 520, i -> Singularity.tick(level, maw, heart, i, s, caster));
                // the collapse: a growing erase around the sphere, then the heartbeat at the heart
                Scheduler.at(level, at + 90, () -> boom(level, t, SoundEvents.WARDEN_SONIC_BOOM, 0.3f));
                // This erase is centred on the sphere at maw.cy, not on the target. It grows to
                // maw.radius over 50 ticks.
                Scheduler.during(level, at + 90, 50, i -> Harm.erase(level, sphere, maw.radius * (i + 1) / 50.0, -10000, 10000, w, caster));
                // Beats fall on i = 0, 60, ..., 360, seven in all, and the 380-tick span ends at
                // at + 520, where the final blast takes over.
                Scheduler.during(level, at + 140, 380, i -> { if (i % 60 == 0) boom(level, heart, SoundEvents.WARDEN_HEARTBEAT, 0.5f); });
                Scheduler.at(level, at + 520, () -> {
                    boom(level, heart, SoundEvents.GENERIC_EXPLODE.value(), 0.5f);
                    boom(level, heart, SoundEvents.WARDEN_SONIC_BOOM, 0.6f);
                    boom(level, heart, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5f);
                });
                // The closing wave starts at the centre, from 0, and runs out to maw.tide at 16
                // per tick.
                int wave = wave(level, t, at + 520, 0, maw.tide, 16, w, caster);
                sweep(level, t, wave, maw.tide, w, caster);
            }
            case MAGNETAR_QUAKE -> {
                // heading is the direction from the firing point to the target in radians: 0 when
                // the target lies along +z and PI / 2 when it lies along -x.
                double heading = Math.atan2(-(t.x - from.x), t.z - from.z);
                MagnetarRift rift = new MagnetarRift(t.x, t.y, t.z, seed, s, start, heading);
                Terraformer.submit(level, rift);
                // The rumble lasts rift.half / 8 ticks plus 10 and fires every 5 ticks with rising
                // pitch. With half 160 that is 30 ticks, with booms at i = 0 to 25 and pitch
                // climbing from 0.25 to 0.325.
                Scheduler.during(level, at, (int) (rift.half / 8.0) + 10, i -> {
                    if (i % 5 == 0) boom(level, t, SoundEvents.GENERIC_EXPLODE.value(), 0.25f + i * 0.003f);
                });
                Scheduler.at(level, at, () -> boom(level, t, SoundEvents.WARDEN_SONIC_BOOM, 0.4f));
                // The wave and sweep must cover the rift's half-length and its field, so they take
                // whichever of the two is larger.
                double reach = Math.max(rift.half, rift.field);
                int wave = wave(level, t, at, 0, reach, 8, w, caster);
                sweep(level, t, wave, reach, w, caster);
            }
            case LUNAR_TIDE -> {
                LunarTide tide = new LunarTide(t.x, t.y, t.z, seed, s, start);
                Terraformer.submit(level, tide);
                Scheduler.at(level, at, () -> {
                    boom(level, t, SoundEvents.BEACON_POWER_SELECT, 0.4f);
                    boom(level, t, SoundEvents.CONDUIT_ACTIVATE, 0.5f);
                });
                // Fourteen cracks play over 140 ticks. The explosion at at + 140 then plays
                // tide.lift blocks above the target.
                Scheduler.during(level, at, 140, i -> { if (i % 10 == 0) boom(level, t, SoundEvents.DEEPSLATE_BREAK, 0.4f); });
                Scheduler.at(level, at + 140, () -> boom(level, t.add(0, tide.lift, 0), SoundEvents.GENERIC_EXPLODE.value(), 0.5f));
                int wave = wave(level, t, at, 0, tide.swell, 6, w, caster);
                sweep(level, t, wave, tide.swell, w, caster);
            }
            case PLUTO_WINTER -> {
                PlutoWinter winter = new PlutoWinter(t.x, t.y, t.z, seed, s, start);
                Terraformer.submit(level, winter);
                Scheduler.at(level, at, () -> {
                    boom(level, t, SoundEvents.GLASS_BREAK, 0.3f);
                    boom(level, t, SoundEvents.GENERIC_EXPLODE.value(), 0.6f);
                });
                // steps covers the radius in 7-wide bands. With radius 50, (int) (50 / 7) + 1 = 8
                // bands, 0–7 through 49–56, so the last band passes the radius.
                int steps = (int) (winter.radius / 7.0) + 1;
                Scheduler.during(level, at, steps, i -> Harm.freeze(level, t, i * 7.0, i * 7.0 + 7.0, w, caster));
                // This case has no wave, so the sweep is timed off steps.
                sweep(level, t, at + steps, winter.radius, w, caster);
            }
            case TABBY_SWARM -> {
                TabbySwarm swarm = new TabbySwarm(t.x, t.y, t.z, seed, s, start);
                Terraformer.submit(level, swarm);
                // The front moves 2.7 per tick, and the + 1 adds the step that reaches the radius.
                // With radius 27 this gives 11 steps, the last at r = 27.
                int steps = (int) (swarm.radius / 2.7) + 1;
                Scheduler.during(level, at, steps, i -> {
                    double r = i * 2.7;
                    // The band reaches 8 behind the front and 1 ahead, so it is 9 wide while the
                    // front moves 2.7. Each spot therefore falls in about three successive bands.
                    // Math.max holds the inner edge at 0 for the first steps.
                    Harm.ring(level, t, Math.max(0, r - 8), r + 1, w, caster);
                    if (i % 30 == 0) boom(level, t, SoundEvents.SCULK_BLOCK_SPREAD, 0.5f);
                });
                sweep(level, t, at + steps, swarm.radius, w, caster);
            }
            case APOPHIS_IMPACT -> {
                ApophisImpact impact = new ApophisImpact(t.x, t.y, t.z, seed, s, start);
                Terraformer.submit(level, impact);
                Scheduler.at(level, at, () -> {
                    boom(level, t, SoundEvents.GENERIC_EXPLODE.value(), 0.25f);
                    boom(level, t, SoundEvents.WITHER_DEATH, 0.35f);
                    boom(level, t, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.3f);
                    Harm.erase(level, t, impact.rim, -10000, 10000, w, caster);
                });
                int wave = wave(level, t, at, impact.rim, impact.ash, 12, w, caster);
                sweep(level, t, wave, impact.ash, w, caster);
            }
            case IO_ERUPTION -> {
                IoEruption eruption = new IoEruption(t.x, t.y, t.z, seed, s, start);
                Terraformer.submit(level, eruption);
                // Stage k fires at at + 20 + 40k, so three stages fire at +20, +60 and +100. Every
                // stage passes the same disc, 0 to eruption.base, to Harm.ring.
                for (int k = 0; k < eruption.stages(); k++) {
                    int stageAt = at + 20 + k * 40;
                    Scheduler.at(level, stageAt, () -> {
                        boom(level, t, SoundEvents.GENERIC_EXPLODE.value(), 0.3f);
                        boom(level, t, SoundEvents.LAVA_POP, 0.5f);
                        Harm.ring(level, t, 0, eruption.base, w, caster); // inner shockwave, recurring
                    });
                }
                // The ash wave begins with the first stage and starts halfway out, at
                // eruption.base * 0.5, inside the disc the stages hit.
                int wave = wave(level, t, at + 20, eruption.base * 0.5, eruption.ashReach, 15, w, caster);
                // The sweep waits for whichever ends later, the ash wave or the last stage's
                // 40-tick slot. With zero stages it follows the wave alone.
                sweep(level, t, Math.max(wave, at + 20 + eruption.stages() * 40), eruption.ashReach, w, caster);
            }
            case SIRIUS_RAILGUN -> {
                SiriusShaft shaft = new SiriusShaft(t.x, t.y, t.z, seed, s, start);
                Terraformer.submit(level, shaft);
                Scheduler.at(level, at, () -> {
                    boom(level, t, SoundEvents.WARDEN_SONIC_BOOM, 0.3f);
                    boom(level, t, SoundEvents.GENERIC_EXPLODE.value(), 0.3f);
                    // The erase reaches two blocks past the shaft radius.
                    Harm.erase(level, t, shaft.radius + 2.0, -10000, 10000, w, caster);
                });
                // For 50 ticks, Harm.pull is aimed at a point 40 below the target, within four
                // times the shaft radius, at 0.08 each tick. This call takes the caster but not
                // the Weapon.
                Scheduler.during(level, at, 50, i -> Harm.pull(level, t.add(0, -40, 0), shaft.radius * 4.0, 0.08, caster));
                // The funnel wave starts 10 ticks after impact and runs from the shaft radius out
                // to shaft.funnel at 14 per tick.
                int wave = wave(level, t, at + 10, shaft.radius, shaft.funnel, 14, w, caster);
                sweep(level, t, wave, shaft.funnel, w, caster);
            }
            case PLEIADES_FALL -> {
                PleiadesFall fall = new PleiadesFall(t.x, t.y, t.z, seed, s, start);
                Terraformer.submit(level, fall);
                int last = at;
                for (int i = 0; i < fall.craters.length; i++) {
                    // Each craters entry is read as x, z and a radius in c[2]. All craters share
                    // the target's y.
                    double[] c = fall.craters[i];
                    Vec3 star = new Vec3(c[0], t.y, c[1]);
                    // Craters land 14 ticks apart, so the third one hits at at + 28.
                    int when = at + i * 14;
                    Scheduler.at(level, when, () -> {
                        boom(level, star, SoundEvents.GENERIC_EXPLODE.value(), 0.5f);
                        boom(level, star, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f);
                        Harm.erase(level, star, c[2] * 1.2, -10000, 10000, w, caster);
                    });
                    // Each crater gets its own wave from 1.2 to 2.8 times its radius at 9 per
                    // tick. With c[2] = 10 that is 12 to 28 over ceil(16 / 9) + 1 = 3 ticks.
                    int wave = wave(level, star, when, c[2] * 1.2, c[2] * 2.8, 9, w, caster);
                    // last keeps the latest wave end, so the single sweep over fall.reach() waits
                    // for every crater. With no craters last stays at at, which puts the sweep at
                    // at + 22.
                    last = Math.max(last, wave);
                }
                sweep(level, t, last + 20, fall.reach(), w, caster);
            }
            case JOVIAN_STORM -> {
                JovianStorm storm = new JovianStorm(t.x, t.y, t.z, seed, s, start);
                Terraformer.submit(level, storm);
                Scheduler.at(level, at, () -> {
                    boom(level, t, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5f);
                    boom(level, t, SoundEvents.ELYTRA_FLYING, 0.4f);
                    Harm.erase(level, t, storm.eye, -10000, 10000, w, caster);
                    // Starts a thunderstorm: no clear time, 1800 ticks of weather, with raining
                    // and thundering both set.
                    level.setWeatherParameters(0, 1800, true, true);
                });
                int wave = wave(level, t, at + 20, storm.eye, storm.reach, 5, w, caster);
                sweep(level, t, wave, storm.reach, w, caster);
                // the storm burns for minutes: lightning rains within the advancing front, thinning over time
                Scheduler.during(level, at, 6000, i -> {
                    // Bolts come every 7 ticks for the first 600, every 14 until 3000, then every
                    // 30 up to 6000.
                    int every = i < 600 ? 7 : i < 3000 ? 14 : 30;
                    if (i % every == 0) {
                        // The lightning front grows 5 per tick from the eye, starting 20 ticks in.
                        // This matches the wave above, which starts at at + 20 from storm.eye at speed
                        // 5, so bolts never land ahead of it.
                        double reachNow = Math.min(storm.reach, storm.eye + Math.max(0, i - 20) * 5.0);
                        double bearing = level.random.nextDouble() * Math.PI * 2;
                        // Taking the square root of a uniform number spreads bolts evenly over the
                        // disc's area. Without it they would bunch toward the centre.
                        double rad = Math.sqrt(level.random.nextDouble()) * reachNow;
                        bolt(level, t.x + Math.cos(bearing) * rad, t.z + Math.sin(bearing) * rad);
                    }
                    // Wind plays every 40 ticks at a pitch between 0.3 and 0.5.
                    if (i % 40 == 0) boom(level, t, SoundEvents.ELYTRA_FLYING, 0.3f + level.random.nextFloat() * 0.2f);
                });
            }
            case SATURN_RINGFALL -> {
                SaturnRingfall ringfall = new SaturnRingfall(t.x, t.y, t.z, seed, s, start);
                Terraformer.submit(level, ringfall);
                // the settle: explosions march along the ring from the contact angle on both sides
                int settle = 60;
                // The span is settle + 2 so that i = 60, the last multiple of 3 inside it, fires
                // with k1 at 1.
                Scheduler.during(level, at, settle + 2, i -> {
                    if (i % 3 == 0) {
                        double k1 = Math.min(1.0, (double) i / settle);
                        // The march is fastest near the contact point and its opposite, and
                        // slowest in between. At k1 = 0.5 the angle is PI / 2, a quarter turn each
                        // way.
                        double angle = Math.acos(1.0 - 2.0 * k1); // sweeps 0 to PI as k1 goes 0 to 1
                        // side -1 and +1 run the march both ways round the ring. At angle PI the
                        // two meet at the point opposite the contact.
                        for (int side = -1; side <= 1; side += 2) {
                            double b = ringfall.contact + side * angle;
                            // Two radii inside the ring band get a blast each: 0.4 of half in from
                            // inner, and 0.3 of half in from outer.
                            for (double r : new double[] { ringfall.inner + ringfall.half * 0.4, ringfall.outer - ringfall.half * 0.3 }) {
                                boom(level, t.add(Math.cos(b) * r, 0, Math.sin(b) * r),
                                    SoundEvents.GENERIC_EXPLODE.value(), 0.45f + level.random.nextFloat() * 0.2f);
                            }
                        }
                    }
                    if (i % 10 == 0) boom(level, t, SoundEvents.GLASS_BREAK, 0.4f);
                });
                // The ring band, widened by 30 * s on each side, is passed to Harm.ring twice:
                // halfway through the settle and again at its end.
                Scheduler.at(level, at + settle / 2, () -> Harm.ring(level, t, ringfall.inner - 30f * s, ringfall.outer + 30f * s, w, caster));
                Scheduler.at(level, at + settle, () -> {
                    Harm.ring(level, t, ringfall.inner - 30f * s, ringfall.outer + 30f * s, w, caster);
                });
                // one wave runs outward from the ring, another inward to the centre
                int out = wave(level, t, at + settle, ringfall.outer, ringfall.reach, 8, w, caster);
                // waveIn runs from ringfall.inner down to 0 at 8 per tick. Its end tick times the
                // centre blast just below.
                int in = waveIn(level, t, at + settle, ringfall.inner, 0.0, 8, w, caster);
                Scheduler.at(level, in, () -> {
                    boom(level, t, SoundEvents.GENERIC_EXPLODE.value(), 0.4f);
                    boom(level, t, SoundEvents.WARDEN_SONIC_BOOM, 0.6f);
                });
                // The sweep waits for the slower of the two waves.
                sweep(level, t, Math.max(in, out), ringfall.reach, w, caster);
            }
            case HALLEY_COMET -> {
                HalleyComet comet = new HalleyComet(t.x, t.y, t.z, seed, s, start);
                Terraformer.submit(level, comet);
                Scheduler.at(level, at, () -> {
                    boom(level, t, SoundEvents.GENERIC_EXPLODE.value(), 0.3f);
                    boom(level, t, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.3f);
                    boom(level, t, SoundEvents.FIRE_EXTINGUISH, 0.4f);
                    // The erase reaches 10% past comet.along, while the wave below starts at
                    // comet.along itself.
                    Harm.erase(level, t, comet.along * 1.1, -10000, 10000, w, caster);
                });
                int wave = wave(level, t, at, comet.along, comet.reach, 9, w, caster);
                sweep(level, t, wave, comet.reach, w, caster);
                // hissing as the impact cools, then rain
                Scheduler.during(level, at, 240, i -> {
                    // Ten hisses play, on i = 0, 24, ..., 216.
                    if (i % 24 == 0) boom(level, t, SoundEvents.LAVA_EXTINGUISH, 0.5f + level.random.nextFloat() * 0.2f);
                });
                // Halfway through the hissing, rain starts for 1200 ticks without thunder.
                Scheduler.at(level, at + 120, () -> level.setWeatherParameters(0, 1200, true, false));
            }
            case WR104_BURST -> {
                Wr104Burst burst = new Wr104Burst(t.x, t.y, t.z, seed, s, start);
                Terraformer.submit(level, burst);
                Scheduler.at(level, at, () -> {
                    boom(level, t, SoundEvents.BEACON_DEACTIVATE, 0.5f);
                    boom(level, t, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.3f);
                    // the whole disc out to the reach is struck at once
                    Harm.ring(level, t, 0, burst.reach, w, caster);
                });
                // There is no wave to wait for, so the sweep is fixed at at + 40 and runs at at +
                // 42.
                sweep(level, t, at + 40, burst.reach, w, caster);
            }
            case KILONOVA_FORGE -> {
                KilonovaForge forge = new KilonovaForge(t.x, t.y, t.z, seed, s, start);
                Terraformer.submit(level, forge);
                // the inspiral: the slow drum's tempo and pitch race toward the merger
                Scheduler.during(level, 0, at, i -> {
                    // tempo is the number of ticks left before impact, and the gap between hits is
                    // a fifth of it, never below 2. With at = 200, hits land at i = 0 (gap 40), at
                    // i = 100 (gap 20), and on every even i from 186 on.
                    int tempo = at - i;
                    if (i % Math.max(2, tempo / 5) == 0) {
                        // Pitch climbs linearly from 0.5 at i = 0 toward 1.9 at impact.
                        boom(level, t, SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f + 1.4f * i / at);
                    }
                });
                Scheduler.at(level, at, () -> {
                    boom(level, t, SoundEvents.GENERIC_EXPLODE.value(), 0.4f);
                    boom(level, t, SoundEvents.BEACON_POWER_SELECT, 0.4f);
                    Harm.erase(level, t, forge.crater, -10000, 10000, w, caster);
                });
                // The wave runs from forge.crater out to forge.reach at 6 per tick.
                int wave = wave(level, t, at, forge.crater, forge.reach, 6, w, caster);
                sweep(level, t, wave, forge.reach, w, caster);
                Scheduler.during(level, at, 300, i -> { // kilonova glow guttering out
                    if (i % 10 == 0) boom(level, t, SoundEvents.LAVA_POP, 0.5f + level.random.nextFloat() * 0.4f);
                });
            }
            case ANDROMEDA_COLLISION -> {
                AndromedaCollision collision = new AndromedaCollision(t.x, t.y, t.z, seed, s, start);
                Terraformer.submit(level, collision);
                // infall: pitch climbs, and a beacon hum joins late in the approach
                Scheduler.during(level, 0, at, i -> {
                    // The crystal tone plays every 30 ticks, with pitch climbing from 0.5 toward
                    // 1.4.
                    if (i % 30 == 0) boom(level, t, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f + 0.9f * i / at);
                    // The beacon hum joins after 60% of the approach, every 16 ticks, with pitch
                    // from 0.8 toward 1.0.
                    if (i > at * 0.6 && i % 16 == 0) boom(level, t, SoundEvents.BEACON_AMBIENT, 0.5f + 0.5f * i / at);
                });
                Scheduler.at(level, at, () -> {
                    boom(level, t, SoundEvents.GENERIC_EXPLODE.value(), 0.3f);
                    boom(level, t, SoundEvents.WARDEN_SONIC_BOOM, 0.4f);
                    boom(level, t, SoundEvents.BEACON_ACTIVATE, 0.5f);
                    boom(level, t, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.5f);
                    Harm.erase(level, t, collision.core, -10000, 10000, w, caster);
                });
                int wave = wave(level, t, at, collision.core, collision.reach, 9, w, caster);
                sweep(level, t, wave, collision.reach, w, caster);
                // the remnant rings and chimes like struck crystal for a long minute
                Scheduler.during(level, at, 1200, i -> {
                    // With 1200 ticks and a 45-tick step, 27 chimes play at pitch 0.6 to 1.2.
                    if (i % 45 == 0) boom(level, t, SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f + level.random.nextFloat() * 0.6f);
                });
            }
            case MILKOMEDA_MERGER -> {
                MilkomedaMerger merger = new MilkomedaMerger(t.x, t.y, t.z, seed, s, start);
                Terraformer.submit(level, merger);
                // infall: layered tones join one after another, rising toward the impact
                Scheduler.during(level, 0, at, i -> {
                    if (i % 40 == 0) boom(level, t, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.4f + 0.7f * i / at);
                    // The second layer joins after 40% of the approach, every 24 ticks, with pitch
                    // from about 0.64 toward 1.0.
                    if (i > at * 0.4 && i % 24 == 0) boom(level, t, SoundEvents.BEACON_AMBIENT, 0.4f + 0.6f * i / at);
                    // The third layer's pitch measures progress through the last quarter only: (i
                    // - 0.75 at) / (0.25 at) goes from 0 to 1, so pitch rises from 0.6 to 1.4.
                    // With at = 400 it fires every 12 ticks after i = 300.
                    if (i > at * 0.75 && i % 12 == 0) boom(level, t, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.6f + 0.8f * (i - at * 0.75f) / (at * 0.25f));
                });
                Scheduler.at(level, at, () -> {
                    boom(level, t, SoundEvents.GENERIC_EXPLODE.value(), 0.3f);
                    boom(level, t, SoundEvents.WARDEN_SONIC_BOOM, 0.35f);
                    boom(level, t, SoundEvents.BEACON_ACTIVATE, 0.4f);
                    boom(level, t, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.4f);
                    Harm.erase(level, t, merger.core, -10000, 10000, w, caster);
                });
                int wave = wave(level, t, at, merger.core, merger.reach, 10, w, caster);
                sweep(level, t, wave, merger.reach, w, caster);
                // the remnant chimes at random pitch every 37 ticks
                Scheduler.during(level, at, 1400, i -> {
                    // Over 1400 ticks this gives i = 0 to 1369, 38 chimes, at pitch 0.5 to 1.4.
                    if (i % 37 == 0) boom(level, t, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f + level.random.nextFloat() * 0.9f);
                });
            }
            // Weapons without a case get no shape, sound or Harm call from this method.
            default -> {
            }
        }
    }

    /**
     * The + 1 step lets the front reach to even when the gap divides evenly. From 10 to 50 at
     * speed 8 gives ceil(40 / 8) + 1 = 6 steps, bands 10–18 up to 50–58, and returns at + 6. Equal
     * from and to gives one band.
     */
    private static int wave(ServerLevel level, Vec3 c, int at, double from, double to, double speed, Weapon w, @Nullable ServerPlayer caster) {
        int steps = (int) Math.ceil((to - from) / speed) + 1;
        Scheduler.during(level, at, steps, i -> {
            double r = from + i * speed;
            // Each band is speed wide, so consecutive bands meet edge to edge.
            Harm.ring(level, c, r, r + speed, w, caster);
        });
        return at + steps;
    }

    /** An inward wave: {@code from} down to {@code to} at {@code speed} per tick. Returns its end tick. */
    private static int waveIn(ServerLevel level, Vec3 c, int at, double from, double to, double speed, Weapon w, @Nullable ServerPlayer caster) {
        // Uses the same step count as wave, counted downward. From 40 to 0 at speed 8 gives 6
        // steps, with r = 40, 32, ..., 0.
        int steps = (int) Math.ceil((from - to) / speed) + 1;
        Scheduler.during(level, at, steps, i -> {
            double r = from - i * speed;
            // The inner edge is clamped at 0 so no band goes negative. The outer edge is clamped
            // at 0.5 so the last step, with r = 0, still covers a small disc at the centre.
            Harm.ring(level, c, Math.max(0, r - speed), Math.max(0.5, r), w, caster);
        });
        return at + steps;
    }

    /** A cosmetic lightning bolt on the surface at a column (visual only, loaded chunks only). */
    private static void bolt(ServerLevel level, double x, double z) {
        // Only the column matters here; the heightmap below supplies the height.
        BlockPos at = BlockPos.containing(x, 0, z);
        // Returns before the heightmap lookup when the column's chunk is not loaded.
        if (!level.hasChunkAt(at)) return;
        // MOTION_BLOCKING gives the position just above the highest block that blocks motion or
        // holds fluid.
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, at);
        LightningBolt b = EntityType.LIGHTNING_BOLT.create(level);
        // create can return null, in which case no bolt appears.
        if (b != null) {
            b.moveTo(top.getX() + 0.5, top.getY(), top.getZ() + 0.5);
            // A visual-only bolt shows and sounds but sets no fire and hurts nothing.
            b.setVisualOnly(true);
            level.addFreshEntity(b);
        }
    }

    /**
     * Every case ends with exactly one sweep, run 2 ticks after when, which is usually the end
     * tick a wave returned.
     */
    private static void sweep(ServerLevel level, Vec3 c, int when, double reach, Weapon w, @Nullable ServerPlayer caster) {
        Scheduler.at(level, when + 2, () -> Harm.sweep(level, c, reach, w, caster));
    }

    private static void boom(ServerLevel level, Vec3 at, SoundEvent sound, float pitch) {
        // A null player sends the sound to every nearby listener, including the caster. Volume 40
        // makes it carry far beyond a normal sound, and the HOSTILE category ties it to that
        // volume slider.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.HOSTILE, 40.0f, pitch);
    }
}
