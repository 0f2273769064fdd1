/*
 * Draws the client-side visuals for one gear effect, built from an FxPacket. The first id picks
 * the Spark kind, the packet's a and b positions and its param shape the effect, and ids from
 * index 2 carry targets, counts or packed offsets. tick spawns Glitter particles and camera shake
 * at fixed ages, while render redraws the whole effect each frame from age and partial tick; life
 * sets how many ticks each kind lasts. Most visuals are pure functions of age, so tick and render
 * recompute the same helper positions (head, rock, geyser, sister, cores, spiral points) and stay
 * in step. The comet dash is the only kind that keeps state: tick records a path and render reads
 * it back. When the local player owns an effect and views it in first person, several effects dim
 * or hide parts that would sit close to the camera.
 */
package dev.doomsday.client.fx.effects;

import dev.doomsday.block.RelicOreBlock;
import dev.doomsday.client.fx.FxInstance;
import dev.doomsday.client.fx.Glitter;
import dev.doomsday.client.fx.Shake;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Polyhedra;
import dev.doomsday.client.render.Tex;
import dev.doomsday.gear.RelicDowserItem;
import dev.doomsday.gear.Spark;
import dev.doomsday.network.FxPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side particles and drawing for every {@link Spark} kind.
 */
public class GearFx extends FxInstance {

    private static final Vector3f UP = new Vector3f(0, 1, 0);
    /**
     * GX and GZ span the horizontal plane; the arc and polygon calls use them as the two in-plane
     * axes so that rings and the hexagon lie flat.
     */
    private static final Vector3f GX = new Vector3f(1, 0, 0);
    private static final Vector3f GZ = new Vector3f(0, 0, 1);
    /**
     * Fixed at construction; every switch in tick, life and render branches on it.
     */
    private final Spark kind;
    /** The dash draws its own breadcrumbs; everything else is point-in-time. */
    private final List<Vec3> path = new ArrayList<>();
    /**
     * Copies of the packet's two positions, and their meaning depends on the kind: the ends of the
     * crack for FAULT_LINE, the aim point for FROST_BREATH, the meteor's impact point (floorA) and
     * start point (floorB), the far end of a rail shot, and the merge path for COLLISION.
     */
    private final Vec3 floorA, floorB;

    public GearFx(FxPacket p) {
        super(p);
        // An empty id array falls back to index 0. Index 1 is read through id(1) as the owning
        // entity, and the indices from 2 hold per-kind targets or counts.
        this.kind = Spark.byIndex(p.ids().length > 0 ? p.ids()[0] : 0);
        this.floorA = p.a();
        this.floorB = p.b();
    }

    private boolean mine() {
        var mc = Minecraft.getInstance();
        // True only when id(1) equals the local player's entity id. It is false when no player is
        // loaded, so effects owned by others never get the first-person treatment.
        return mc.player != null && mc.player.getId() == id(1);
    }

    /** In first person, dims effects whose radius is still close to the camera. */
    private float near(float radius) {
        // Outside first-person self view the factor is 1. In self view it runs from 0.15 at radius
        // 1.5 up to 1.0 at radius 4.5; for example, radius 3 gives clamp01(0.5) * 0.85 + 0.15 =
        // 0.575.
        return selfView() ? clamp01((radius - 1.5f) / 3f) * 0.85f + 0.15f : 1f;
    }

    private boolean selfView() {
        // Needs both ownership and a first-person camera, so watching your own effect in third
        // person draws it in full.
        return mine() && Minecraft.getInstance().options.getCameraType().isFirstPerson();
    }

    /** Camera shake falling off with distance; a bit stronger for your own effects. */
    private void shake(Vec3 at, float amount, float reach) {
        // The falloff is linear: at distance 14 with reach 28 and amount 0.35, the added shake is
        // 0.175, or 0.21 if the effect is your own. At or beyond reach nothing is added.
        float d = distanceToCamera(at);
        if (d < reach) Shake.add(amount * (1f - d / reach) * (mine() ? 1.2f : 1f));
    }

    @Override
    public int life() {
        // Lifetime in ticks. The render fade-out and several fade windows are keyed to these
        // values, so a change here should match the matching render method.
        return switch (kind) {
            case NOON_RAY -> 42;
            case NOVA_PULSE -> 32;
            case SINGULARITY -> 72;
            // param is the crack length in steps; a length of 12 gives 52 ticks, which leaves room
            // for faultLine's fade, ending at len + 38.
            case FAULT_LINE -> (int) p.param() + 40;
            case TIDAL_LIFT -> 44;
            case FROST_BREATH -> 28;
            case SWARM -> 200;
            case ANCHOR_ZAP, ZAP -> 8;
            case METEOR -> 56;
            // One geyser per unit of param, each starting five ticks after the last; 3 geysers
            // give 55 ticks.
            case ERUPTION -> (int) p.param() * 5 + 40;
            case RAIL -> 26;
            case STARBOLT -> 14;
            case SISTERS -> 64;
            // The burst lands at tick 100, and the 16 extra ticks let redSpot's flare and fade
            // finish.
            case RED_SPOT -> 100 + 16;
            case RING_GUARD -> 160;
            case COMET_DASH -> 34;
            case PINWHEEL -> 34;
            case FORGE_PULSE -> 30;
            case SPIRAL -> 56;
            // 24 ticks of approach followed by 52 ticks of aftermath; collision divides by 52 for
            // its second phase.
            case COLLISION -> 24 + 52;
            case DOWSE -> 80;
            case SHIELD -> 14;
            case LEAP -> 16;
        };
    }

    @Override
    public void tick(int age) {
        // p.a() is the anchor for most kinds: ground point, eye position or centre, depending on
        // the kind.
        Vec3 at = p.a();
        switch (kind) {
            case NOON_RAY -> {
                // The column lands at tick 16; sparks keep rising while it burns.
                if (age == 16) {
                    Glitter.fountain(at, 70, 0.55f, 0.12f, 0.45f, 40, 0xFFC24A, 0xFFE8A0, 0xFF7A2A);
                    Glitter.ring(at, 0.6f, 50, 0.4f, 0.4f, 26, 0xFFD27A, 0xFFFFFF);
                    shake(at, 0.35f, 28);
                }
                // Even ages 18 through 34 give nine rising bursts while the column burns.
                if (age > 16 && age < 36 && age % 2 == 0)
                    Glitter.rise(at, p.param(), 10, 0.35f, 30, 0xFFB040, 0xFFE0A0);
            }
            case NOVA_PULSE -> {
                if (age == 0) {
                    // Burst at chest height, not at the feet.
                    Glitter.burst(at.add(0, 1, 0), 36, 0.42f, 0.32f, 22, 0xFF5A3A, 0xFFB070);
                    Glitter.ring(at, 1f, 50, 0.55f, 0.32f, 22, 0xFF8A50, 0xFFE0C0);
                    shake(at, 0.45f, 24);
                }
                // A second, delayed rise five ticks after the burst, with param as its radius.
                if (age == 5) Glitter.rise(at, p.param(), 24, 0.3f, 50, 0x7CFF3A, 0xC8FF9A);
            }
            case SINGULARITY -> {
                // Particles are pulled in on every tick until 60, the age at which singularity
                // starts its collapse.
                if (age < 60) Glitter.vortex(at, 6.5f, 5, 0.22f, 0.32f, 0.28f, 22,
                        0xB58CFF, 0xE8D8FF, 0x6A4AC8);
                if (age == 60) {
                    Glitter.burst(at, 90, 0.60f, 0.45f, 26, 0xB58CFF, 0xFFFFFF);
                    shake(at, 0.4f, 22);
                }
            }
            case FAULT_LINE -> {
                // Sparks follow the head of the crack as it opens.
                int len = (int) p.param();
                if (age < len) {
                    // Uses age + 1 because faultLine draws the crack out to reach = age + 1; the
                    // sparks therefore sit at the tip being drawn.
                    Vec3 h = head(age + 1);
                    Glitter.fountain(h, 12, 0.35f, 0.08f, 0.35f, 24, 0x7AD0FF, 0xC8F0FF, 0xFF7A4A);
                    // Shakes only on every third tick, so a long crack does not stack shake on
                    // every tick.
                    if (age % 3 == 0) shake(h, 0.18f, 18);
                }
            }
            case TIDAL_LIFT -> {
                if (age == 0) {
                    // Your own lift gets a wider ring, 2.4 against 1.
                    Glitter.ring(at, mine() ? 2.4f : 1f, 50, 0.35f, 0.32f, 34, 0xC8D8FF, 0xFFFFFF);
                    // Sparks rise from each lifted entity.
                    for (int i = 2; i < p.ids().length; i++) {
                        var e = entity(p.ids()[i]);
                        if (e != null) Glitter.rise(e.position(), 0.8f, 14, 0.35f, 30,
                                0xC8D8FF, 0xFFFFFF);
                    }
                }
            }
            case FROST_BREATH -> {
                // Breath particles spray along the cone for the first ticks; fewer from your own view.
                if (age < 9) {
                    // The cone axis runs from the mouth toward floorB; param is its range.
                    Vec3 dir = floorB.subtract(at).normalize();
                    double range = p.param();
                    // Your own spray starts 2.6 blocks ahead so it does not fill the first-person
                    // view; other players' spray starts 0.6 ahead.
                    double out = mine() ? 2.6 : 0.6;
                    for (int i = 0; i < (mine() ? 5 : 10); i++) {
                        Vec3 off = jitter(dir, 0.55);
                        // The speed scales with range, so a longer breath throws particles
                        // further: range 8 gives 0.3 to 0.6 per tick.
                        double sp = range / 16 * (0.6 + rnd.nextDouble() * 0.6);
                        Glitter.spawn(i % 3 == 0 ? (byte) 2 : (byte) 1,
                                at.x + dir.x * out, at.y + dir.y * out, at.z + dir.z * out,
                                off.x * sp, off.y * sp, off.z * sp,
                                0.22f + rnd.nextFloat() * 0.20f,
                                i % 2 == 0 ? 0xE6F8FF : 0x9FE8FF,
                                18 + rnd.nextInt(10), 0.002f, 0.90f);
                    }
                }
            }
            case METEOR -> {
                if (age < 24) {
                    // Two consecutive samples of the same fall that meteor draws, so the trail
                    // follows the drawn rock exactly.
                    Vec3 r0 = rock(age), r1 = rock(age + 1);
                    Glitter.trail(r0, r1, 10, 0.40f, 0.50f, 30, 0xFF8A3D, 0xFFD27A, 0x6A5040);
                }
                // Age 24 is when rock reaches the impact point (t = 1).
                if (age == 24) {
                    Glitter.impact(at.add(0, 0.5, 0), 0.75f, 0xFF8A3D);
                    Glitter.fountain(at, 60, 0.60f, 0.20f, 0.50f, 40, 0x6A5040, 0xFF8A3D, 0xFFD27A);
                    shake(at, 0.6f, 32);
                }
            }
            case ERUPTION -> {
                for (int k = 0; k < (int) p.param(); k++) {
                    // Geyser k fires at 4 + 5k: ticks 4, 9 and 14 for three geysers. eruption uses
                    // the same schedule.
                    int at0 = 4 + k * 5;
                    Vec3 g = geyser(k);
                    if (age == at0) {
                        Glitter.fountain(g, 50, 0.85f, 0.12f, 0.50f, 36, 0xFFB040, 0xFF5A1E, 0xFFE08A);
                        shake(g, 0.3f, 20);
                    } else if (age > at0 && age < at0 + 10) {
                        Glitter.fountain(g, 8, 0.60f, 0.10f, 0.40f, 28, 0xFF7A2A, 0xFFD060);
                    }
                }
            }
            case RAIL -> {
                // Burst at the far end, a tracer along the shot, and a camera punch for the shooter.
                if (age == 0) {
                    Glitter.burst(floorB, 40, 0.40f, 0.35f, 20, 0x9CC8FF, 0xFFFFFF);
                    // The particle count is two per block of shot length; a 10-block shot gets 20.
                    Glitter.trail(at, floorB, (int) (at.distanceTo(floorB) * 2), 0.12f, 0.28f, 30, 0x9CC8FF, 0xE8F4FF);
                    // The punch grows with param, from 0.25 at 0 to 0.65 at 1.
                    if (mine()) Shake.punch(0.25f + 0.40f * p.param());
                }
            }
            case STARBOLT -> {
                if (age == 0) Glitter.burst(floorB, 18, 0.30f, 0.30f, 16, 0x6FA8FF, 0xFFFFFF);
            }
            case SISTERS -> {
                // Seven strikes land one after another, three ticks apart.
                for (int k = 0; k < 7; k++) {
                    // Strike k lands at 12 + 3k, which covers ticks 12 to 30; sisters uses the
                    // same times for its falling bolts.
                    if (age == 12 + 3 * k) {
                        Vec3 at2 = sister(k);
                        Glitter.impact(at2.add(0, 0.3, 0), 0.40f, 0x6FA8FF);
                        shake(at2, 0.16f, 18);
                    }
                }
            }
            case RED_SPOT -> {
                // The vortex centre steps through heights 0.6 to 3.6 as age mod 4 cycles, which
                // spreads the particles up the column.
                if (age < 100) Glitter.vortex(at.add(0, 0.6 + age % 4, 0), p.param(), 6,
                        0.08f, 0.42f, 0.40f, 26, 0xE0905A, 0xC0502A, 0xF0D8B0);
                if (age == 100) Glitter.burst(at.add(0, 1, 0), 60, 0.50f, 0.40f, 24,
                        0xFFFFFF, 0xE0905A);
            }
            case COMET_DASH -> {
                // Record the path for the first ticks and trail sparks between its points.
                Vec3 now = centreOf(id(1), 1f, p.a());
                // Only ages 0 to 14 are recorded, so the path holds at most 15 points. comet can
                // only draw a trail once tick has added two of them.
                if (age <= 14) {
                    // Joins the last recorded point to the current one, which needs an earlier
                    // point; the first tick only records.
                    if (!path.isEmpty()) Glitter.trail(path.get(path.size() - 1), now,
                            8, 0.30f, 0.32f, 30, 0x9EDCF2, 0xF0E8C8);
                    path.add(now);
                }
            }
            case PINWHEEL -> {
                if (age == 0) {
                    Glitter.ring(at, 0.5f, 60, 0.6f, 0.4f, 24, 0xE8E2FF, 0xFFFFFF);
                    shake(at, 0.25f, 18);
                }
            }
            case FORGE_PULSE -> {
                if (age == 0) {
                    Glitter.ring(at, 0.8f, 90, 0.55f, 0.45f, 28, 0xFFB45A, 0xFFE08A, 0xFFFFFF);
                    Glitter.fountain(at.add(0, 0.6, 0), 40, 0.5f, 0.12f, 0.35f, 30, 0xFFD060, 0xFF8A3A);
                    shake(at, 0.3f, 16);
                }
            }
            case SPIRAL -> {
                // Each arm gets one particle per tick at its current tip. spiralR(age + 1) matches
                // the reach that spiral draws.
                if (age < 24) for (int arm = 0; arm < 2; arm++) {
                    Vec3 h = spiralPoint(arm, spiralR(age + 1));
                    Glitter.spawn((byte) 0, h.x, h.y, h.z, 0, 0.02, 0,
                            0.45f, arm == 0 ? 0xC8B4FF : 0xFFFFFF, 40, -0.0005f, 0.97f);
                }
            }
            case COLLISION -> {
                if (age < 24) {
                    Vec3[] cs = cores(age);
                    // Each core's trail runs from its position at this tick to the next, the same
                    // orbit that collision draws.
                    Glitter.trail(cs[0], cores(age + 1)[0], 6, 0.10f, 0.35f, 24, 0xFFD2B4, 0xFFFFFF);
                    Glitter.trail(cs[1], cores(age + 1)[1], 6, 0.10f, 0.35f, 24, 0xC8B4FF, 0xFFFFFF);
                }
                // Age 24 is where cores reaches full travel and near-zero separation.
                if (age == 24) {
                    Glitter.impact(floorB, 0.95f, 0xFFD2B4);
                    Glitter.shell(floorB, 1.5f, 120, 0.35f, 0.45f, 40, 0x9CC8FF, 0xFFFFFF, 0xFFD2B4);
                    shake(floorB, 0.7f, 36);
                }
                // Sparks swirl around the merger site for a while after the impact.
                if (age > 30 && age < 70 && age % 2 == 0)
                    Glitter.vortex(floorB, 8f, 6, 0.30f, 0.15f, 0.35f, 20, 0xFFD2B4, 0xC8B4FF);
            }
            case SHIELD -> {
                // One shell at the owner's centre, on the first tick only.
                if (age == 0) Glitter.shell(centreOf(id(1), 1f, at), 0.9f, 40, 0.12f, 0.30f, 16,
                        0x7AE6F8, 0xFFFFFF);
            }
            case LEAP -> {
                if (age == 0) Glitter.ring(feetOf(id(1), 1f, at), 0.4f, 40, 0.25f, 0.4f, 20,
                        0xC8B4FF, 0xFFFFFF);
            }
            default -> {
                // the rest spawn no particles
            }
        }
    }

    @Override
    public void render(Canvas c, float age, float partial) {
        Vec3 a = p.a();
        // 1 during most of the life, fading to 0 over the last 8 ticks; only some kinds multiply
        // it in.
        float out = 1f - ramp(age, life() - 8, life());
        switch (kind) {
            case NOON_RAY -> noonRay(c, a, age, out);
            case NOVA_PULSE -> novaPulse(c, a, age);
            case SINGULARITY -> singularity(c, a, age);
            case FAULT_LINE -> faultLine(c, age, out);
            case TIDAL_LIFT -> tidalLift(c, a, age, partial);
            case FROST_BREATH -> frostBreath(c, a, age);
            case SWARM -> swarm(c, age, partial, out);
            // param 1 selects the first colour and fires from the owner; any other param fires
            // from the drones in the second colour.
            case ZAP -> zap(c, age, partial, p.param() == 1f ? 0xFFE8C0 : 0x7AE6F8,
                    p.param() != 1f);
            // For ANCHOR_ZAP, param carries the colour itself, truncated to an int, and the bolt
            // starts at the packet position.
            case ANCHOR_ZAP -> zap(c, age, partial, (int) p.param(), false);
            case METEOR -> meteor(c, a, age);
            case ERUPTION -> eruption(c, age);
            // RAIL and STARBOLT share one routine; only RAIL adds the helix, and the width grows
            // with param.
            case RAIL -> rail(c, a, age, 0x9CC8FF, 0.25f + 0.35f * p.param());
            case STARBOLT -> rail(c, a, age, 0x6FA8FF, 0.12f + 0.10f * p.param());
            case SISTERS -> sisters(c, a, age, out);
            case RED_SPOT -> redSpot(c, a, age, out);
            case RING_GUARD -> ringGuard(c, age, partial);
            case COMET_DASH -> comet(c, age, partial);
            case PINWHEEL -> pinwheel(c, a, age);
            case FORGE_PULSE -> forge(c, a, age);
            case SPIRAL -> spiral(c, age, out);
            case COLLISION -> collision(c, age, out);
            case DOWSE -> dowse(c, age, partial);
            case SHIELD -> shield(c, age, partial);
            case LEAP -> leap(c, age, partial);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // the sky
    // ---------------------------------------------------------------------------------------------

    private void noonRay(Canvas c, Vec3 t, float age, float out) {
        // param is the column radius.
        float r = p.param();
        Vector3f base = rel(t.x, t.y + 0.05, t.z);
        // The column reaches 90 blocks above the target.
        Vector3f top = rel(t.x, t.y + 90, t.z);
        if (age < 16) {
            // Charge-up: a thin beam brightening and a ring closing in.
            float k = age / 16f;
            c.beam(base, top, 0.06f + 0.10f * k, 0xFFE0A0, 0.35f + 0.40f * k);
            // The charge ring closes from 2.2r down to r as smooth(k) goes from 0 to 1, so it
            // meets the fixed ring drawn after landing.
            ring(c, t, r * (2.2f - 1.2f * smooth(k)), 0xFFC24A, 0.5f + 0.4f * k, 1.6f);
            return;
        }
        // The beam widens to full size over the three ticks after landing.
        float k = clamp01((age - 16f) / 3f);
        // The column fades between ages 30 and 40, and also with the last-ticks fade of render.
        float fade = (1f - ramp(age, 30, 40)) * out;
        c.beam(base, top, r * 0.55f * k, 0xFFB040, 0.50f * fade);
        c.beam(base, top, r * 0.22f * k, 0xFFF4D0, 0.85f * fade);
        // A flare at the base of the column.
        c.sprite(Tex.FLARE, rel(t.x, t.y + 0.4, t.z), r * 2.4f * k, age * 0.02f, 0xFFC24A, 0.7f * fade);
        Fx.shockwave(c, base, r * (0.6f + 0.5f * ramp(age, 16, 26)), 0.8f, 0xFF9A3A, 0.6f * fade);
        ring(c, t, r, 0xFFE0A0, 0.60f * fade, 2.0f);
    }

    private void novaPulse(Canvas c, Vec3 at, float age) {
        float r = p.param();
        // The radius eases out to its full value param over 12 ticks; the alpha fades from tick 8.
        float k = easeOut(age / 12f);
        float fade = 1f - ramp(age, 8, 30);
        Vector3f g = rel(at.x, at.y + 0.08, at.z);
        // The wave hugs the ground.
        Fx.shockwave(c, g, r * k, 1.2f, 0xFF5A3A, 0.7f * fade * near(r * k));
        // Chest height, for the flash sprites.
        Vector3f mid = rel(at.x, at.y + 1, at.z);
        ring(c, at, r * k, 0xFF8A50, 0.55f * fade * near(r * k), 1.4f);
        // The flash sprites sit at chest height, so they are left out in your own first-person
        // view.
        if (!selfView()) {
            c.sprite(Tex.GLOW, mid, 2f, 0, 0xFFB070, 0.5f * (1f - ramp(age, 0, 6)));
            // A short flash on top of the glow.
            c.sprite(Tex.FLARE, mid, 1.4f, age * 0.1f, 0xFFFFFF, 0.6f * (1f - ramp(age, 0, 4)));
        }
    }

    private void singularity(Canvas c, Vec3 at, float age) {
        // The disc grows in over 8 ticks, and from tick 60 shrinks to nothing over 4 ticks.
        float in = easeOut(age / 8f);
        float collapse = age < 60 ? 1f : 1f - clamp01((age - 60) / 4f);
        float fade = age < 60 ? 1f : 1f - ramp(age, 60, 72);
        Vector3f ctr = rel(at);

        float s = in * collapse;
        // Once the scale is nearly zero the disc, glow and dark sphere are skipped entirely.
        if (s > 0.02f) {
            // Tilted, spinning accretion disc.
            Quaternionf tilt = new Quaternionf().rotateX(0.45f).rotateY(age * 0.18f);
            Vector3f u = tilt.transform(new Vector3f(1, 0, 0));
            Vector3f v = tilt.transform(new Vector3f(0, 0, 1));
            c.annulus(Tex.ACCRETION, ctr, 1.1f * s, 3.4f * s, u, v, 48, 0xC8A4FF, 0.85f, true);
            c.sprite(Tex.GLOW, ctr, 6f * s, 0, 0x6A4AC8, 0.35f);
            c.shadowSphere(ctr, 0.95f * s, 18);
        }
        if (age >= 60) {
            // Collapse: a flash and a shockwave.
            c.sprite(Tex.FLARE, ctr, 6f * (1f - ramp(age, 60, 70)), age * 0.1f, 0xE8D8FF, fade);
            Fx.shockwave(c, ctr, 4.5f * easeOut((age - 60) / 8f), 1f, 0xB58CFF, 0.7f * fade);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // the fault
    // ---------------------------------------------------------------------------------------------

    private Vec3 head(float step) {
        // Maps a step count along the crack to a ground point. The fraction step/len is capped at
        // 1, so steps beyond the length stay at floorB; with len 12, step 6 is halfway.
        double len = p.param();
        double f = Math.min(1, step / len);
        double x = Mth.lerp(f, floorA.x, floorB.x), z = Mth.lerp(f, floorA.z, floorB.z);
        // The height is snapped to the ground under that point, with floorA's height as the
        // starting guess.
        return new Vec3(x, floor(x, floorA.y, z), z);
    }

    private void faultLine(Canvas c, float age, float out) {
        int len = (int) p.param();
        // The drawn crack grows one step per tick until it reaches the full length.
        float reach = Math.min(len, age + 1f);
        // Two samples per step, never fewer than 2 so that lightLine always gets a segment; a
        // reach of 5 gives 10 points.
        int n = Math.max(2, (int) (reach * 2));
        Vector3f[] pts = new Vector3f[n];
        Vec3 dir = floorB.subtract(floorA).normalize();
        float from = Math.min(reach, 1f); // start one step along the line
        for (int i = 0; i < n; i++) {
            float s = from + (reach - from) * i / (n - 1);
            Vec3 h = head(s);
            // Two sine waves, one phased by seed, push each point sideways, perpendicular to the
            // crack in the horizontal plane; the offset stays within about 0.5.
            double side = Mth.sin(s * 2.7f + seed) * 0.35 + Mth.sin(s * 6.1f) * 0.15;
            pts[i] = rel(h.x - dir.z * side, h.y + 0.08, h.z + dir.x * side);
        }
        // The crack stays until len + 10 and is gone by len + 38, inside the life of len + 40.
        float fade = (1f - ramp(age, len + 10, len + 38)) * out;
        // Stones along the crack, skipped near the camera.
        for (int i = 0; i < n; i += 2) {
            Vector3f q = new Vector3f(pts[i]).add(0, 0.05f, 0);
            // Stones within 3 blocks of the camera are skipped (squared distance 9).
            if (q.lengthSquared() < 9) continue;
            // The size varies over three steps, and the rotation depends on the index, so each
            // stone keeps the same shape from frame to frame.
            c.solidBox(q, 0.16f + 0.06f * ((i * 7) % 3), new Quaternionf().rotateXYZ(i * 0.7f, i * 1.3f, i * 0.4f),
                    0x2A1A16, fade);
        }
        for (int i = 0; i < n; i++) pts[i].add(0, 0.12f, 0); // above the block, not inside it
        c.lightLine(pts, n, 0.5f, 0xFF6A3A, fade * 0.85f, false);
        c.lightLine(pts, n, 0.22f, 0x9CE0FF, fade, false);

        // Arcs over the head of the crack.
        if (age < len + 6) {
            Vec3 h = head(reach);
            for (int k = 0; k < 2; k++) {
                // Two arcs reach back 1.4 and 2.8 steps. Each starts on one side of the head and
                // ends on the opposite side of the point behind, with the control point lifted
                // above their midpoint.
                float back = 1.4f + k * 1.4f;
                Vec3 b = head(Math.max(0, reach - back));
                Vector3f a0 = rel(h.x - dir.z * 1.1, h.y + 0.2, h.z + dir.x * 1.1);
                Vector3f a1 = rel(b.x + dir.z * 1.1, b.y + 0.2, b.z - dir.x * 1.1);
                Vector3f ctl = new Vector3f(a0).add(a1).mul(0.5f).add(0, 1.1f + k * 0.3f, 0);
                Fx.bezier(c, a0, ctl, a1, 10, 0x7AD0FF, 0.35f * fade, 0.5f, 1);
            }
            c.sprite(Tex.GLOW, rel(h.x, h.y + 0.4, h.z), 1.6f, 0, 0x9CE0FF, 0.45f);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // the tide
    // ---------------------------------------------------------------------------------------------

    private void tidalLift(Canvas c, Vec3 at, float age, float partial) {
        // param is the base radius; the three layers use 0.35r, 0.67r and 0.99r.
        float r = p.param();
        float fade = 1f - ramp(age, 24, 44);
        for (int k = 0; k < 3; k++) {
            // Each layer starts later so the column continues upward instead of arriving whole.
            float rise = easeOut((age - k * 3) / 30f) * 3f;
            // The layers also grow from 85 % to full radius over the first 10 ticks.
            float rr = r * (0.35f + 0.32f * k) * (0.85f + 0.15f * easeOut(age / 10f));
            Vector3f ctr = rel(at.x, at.y + 0.10 + rise, at.z);
            c.arc(ctr, rr, GX, GZ, 0, Mth.TWO_PI, 64, 0xC8D8FF,
                    0.42f * fade * clamp01((age - k * 3) / 4f), 1f, false);
        }
        // A glow on each lifted entity.
        for (int i = 2; i < p.ids().length; i++) {
            // null fallback: a target the client cannot find gets no glow.
            Vec3 e = centreOf(p.ids()[i], partial, null);
            if (e != null) c.sprite(Tex.GLOW, rel(e), 1.6f, 0, 0xC8D8FF, 0.45f * fade);
        }
        // The owner's own glow sits just in front of a first-person camera, so it is drawn only in
        // other views.
        if (!selfView()) {
            Vec3 me = centreOf(id(1), partial, at);
            c.sprite(Tex.GLOW, rel(me.x, me.y + 1.2, me.z), 1.6f, 0, 0xC8D8FF, 0.40f * fade);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // snow
    // ---------------------------------------------------------------------------------------------

    private void frostBreath(Canvas c, Vec3 eye, float age) {
        // The cone opens toward floorB with length param; k eases it out to full length over 6
        // ticks.
        Vec3 dir = floorB.subtract(eye).normalize();
        double range = p.param();
        float k = easeOut(age / 6f);
        float fade = 1f - ramp(age, 8, 28);
        // side is horizontal and perpendicular to dir, and up completes the frame, so the rim
        // circle is square to the cone axis.
        Vec3 side = new Vec3(-dir.z, 0, dir.x).normalize();
        Vec3 up = side.cross(dir);
        boolean own = selfView();
        // The shared start point of the lines sits further ahead in your own view, 1.8 against
        // 0.7.
        Vector3f a0 = rel(eye.add(dir.scale(own ? 1.8 : 0.7)));

        // Lines from the mouth to the rim of the cone.
        for (int i = 0; i < 9; i++) {
            // Nine rim points, 40 degrees apart; the rim radius is 0.6 of the current length.
            double ang = i / 9.0 * Math.PI * 2;
            Vec3 rim = eye.add(dir.scale(range * k))
                    .add(side.scale(Math.cos(ang) * range * 0.6 * k))
                    .add(up.scale(Math.sin(ang) * range * 0.6 * k));
            c.lightLine(new Vector3f[]{a0, rel(rim)}, 2, 0.08f, 0x9FE8FF, 0.45f * fade, false);
        }
        // A ring at the end of the cone, and a glow at the mouth.
        Vec3 end = eye.add(dir.scale(range * k));
        c.arc(rel(end), (float) (range * 0.6 * k), toV(side), toV(up), 0, Mth.TWO_PI, 48, 0xE6F8FF,
                0.45f * fade, 1, false);
        if (!own) c.sprite(Tex.GLOW, a0, 1.4f, 0, 0xE6F8FF, 0.5f * fade);
    }

    // ---------------------------------------------------------------------------------------------
    // the drones
    // ---------------------------------------------------------------------------------------------

    /**
     * Position of drone {@code k} of {@code n} circling {@code carrier} at {@code time} in game ticks.
     */
    public static Vec3 drone(Vec3 carrier, int k, int n, double time) {
        // The angle advances 0.13 radians per tick, and the n drones are spread evenly, so 4
        // drones sit a quarter turn apart.
        double a = time * 0.13 + k * Math.PI * 2 / n;
        // The radius and height each wobble by 0.35 around 1.5, at different rates and phases per
        // drone, so drones do not move in lockstep.
        double r = 1.5 + 0.35 * Math.sin(time * 0.07 + k * 1.7);
        double h = 1.5 + 0.35 * Math.sin(time * 0.11 + k * 2.3);
        return carrier.add(Math.cos(a) * r, h, Math.sin(a) * r);
    }

    private static double now(float partial) {
        var mc = Minecraft.getInstance();
        // Uses the world clock, not the effect's age, so drones keep their orbit phase between
        // frames and across effects. It is 0 with no level loaded.
        return mc.level == null ? 0 : mc.level.getGameTime() + partial;
    }

    private void swarm(Canvas c, float age, float partial, float out) {
        // The drone count comes from the third id, defaulting to 4.
        int n = p.ids().length > 2 ? p.ids()[2] : 4;
        Vec3 carrier = feetOf(id(1), partial, p.a());
        float in = clamp01(age / 10f) * out;
        double t = now(partial);
        for (int k = 0; k < n; k++) {
            Vec3 d = drone(carrier, k, n, t);
            Vector3f at = rel(d);
            // Fade drones that pass close to the camera.
            float a = in * clamp01((at.length() - 1.2f) / 1.8f);
            if (a <= 0.01f) continue;
            // A short trail behind each drone.
            Vector3f[] trail = new Vector3f[5];
            // Five samples of the same orbit, 0.8 ticks apart going backwards, trace where the
            // drone just was.
            for (int j = 0; j < 5; j++) trail[j] = rel(drone(carrier, k, n, t - j * 0.8));
            c.lightLine(trail, 5, 0.05f, 0x7AE6F8, 0.5f * a, false);
            c.sprite(Tex.GLOW, at, 0.5f, 0, 0x7AE6F8, 0.75f * a);
            c.sprite(Tex.FLARE, at, 0.3f, (float) t * 0.2f, 0xFFFFFF, 0.7f * a);
        }
    }

    private void zap(Canvas c, float age, float partial, int rgb, boolean fromDrones) {
        // Linear fade over the 8-tick life of both zap kinds.
        float fade = 1f - age / 8f;
        Vec3 carrier = feetOf(id(1), partial, p.a());
        double t = now(partial);
        for (int i = 2; i < p.ids().length; i++) {
            Vec3 target = centreOf(p.ids()[i], partial, null);
            if (target == null) continue;
            // Target i fires from drone i - 2 out of the number of targets, so each target gets
            // its own drone. The max(1, ...) keeps the divisor at least 1.
            Vec3 from = fromDrones ? drone(carrier, i - 2, Math.max(1, p.ids().length - 2), t)
                    : kind == Spark.ZAP ? centreOf(id(1), partial, p.a()) : p.a();
            // salt changes with each whole tick and with each target, so the bolt holds its shape
            // within a tick and re-forks on the next.
            Vector3f[] bolt = jagged(from, target, 6, 0.35f, (int) age + i * 7);
            c.lightLine(bolt, bolt.length, 0.09f, rgb, fade, false);
            // The arc that leapt the gap is lit where it lands.
            c.sprite(Tex.FLARE, rel(target), 1.1f, age * 0.3f, rgb, 0.8f * fade);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // the falling sky
    // ---------------------------------------------------------------------------------------------

    private Vec3 rock(float age) {
        // Falls from floorB onto the target, speeding up.
        float t = clamp01(age / 24f);
        // The exponent 1.5 makes the fall speed up: at age 12, t is 0.5, and the rock has covered
        // about 35 % of the way. It ends 0.6 above floorA.
        return floorB.lerp(floorA.add(0, 0.6, 0), (float) Math.pow(t, 1.5));
    }

    private void meteor(Canvas c, Vec3 t, float age) {
        if (age < 24) {
            Vec3 at = rock(age);
            // The streak runs from the position five ticks back to the current one, clamped at the
            // start.
            Vec3 back = rock(Math.max(0, age - 5));
            Vector3f pr = rel(at);
            c.lightLine(new Vector3f[]{rel(back), pr}, 2, 1.4f, 0xFF8A3D, 0.6f, false);
            // The rock itself: glow, flare and a dark core.
            c.sprite(Tex.GLOW, pr, 5.5f, 0, 0xFF7A2A, 0.55f);
            c.sprite(Tex.FLARE, pr, 3f, age * 0.2f, 0xFFD27A, 0.85f);
            c.shadowSphere(pr, 1.15f, 14);
            // A pulsing warning ring on the ground, shrinking as it falls.
            float warn = 0.5f + 0.5f * Mth.sin(age * 0.9f);
            // The ring shrinks from radius 5 to 2.5 by impact, and its alpha pulses with sin(0.9 *
            // age).
            ring(c, t, 5f * (1f - age / 48f), 0xFF4A2A, 0.6f * warn, 1.6f);
            return;
        }
        // After impact, k runs 0 to 1 over the remaining 32 ticks of the 56-tick life.
        float k = (age - 24) / 32f;
        Vector3f g = rel(t.x, t.y + 0.1, t.z);
        // The shockwave reaches its full radius of 9 at k = 0.5; the flare is gone by k = 0.4.
        Fx.shockwave(c, g, 2 + 7 * easeOut(k * 2), 1.4f, 0xFF8A3D, 0.85f * (1f - k));
        c.sprite(Tex.FLARE, rel(t.x, t.y + 0.8, t.z), 7f * (1f - ramp(k, 0, 0.4f)), 0, 0xFFE0B0,
                1f - ramp(k, 0, 0.4f));
    }

    private Vec3 geyser(int k) {
        // Geysers every three blocks along the line.
        Vec3 dir = floorB.subtract(floorA); dir = new Vec3(dir.x, 0, dir.z).normalize();
        // Geyser k stands 3(k + 1) blocks from floorA: at 3, 6, 9 and so on.
        Vec3 g = floorA.add(dir.scale(3 * (k + 1)));
        return new Vec3(g.x, floor(g.x, floorA.y, g.z), g.z);
    }

    private void eruption(Canvas c, float age) {
        for (int k = 0; k < (int) p.param(); k++) {
            // t is the time since this geyser fires, on the same schedule as tick.
            float t = age - (4 + k * 5);
            Vec3 g = geyser(k);
            Vector3f base = rel(g.x, g.y + 0.05, g.z);
            if (t < 0) {
                // A warning ring before the geyser fires.
                ring(c, g, 1.2f, 0xFF5A1E, 0.6f * clamp01((t + 6) / 6), 1.4f);
                continue;
            }
            // The height eases up to 7 over 6 ticks, then sinks away between t 14 and 26.
            float h = 7f * easeOut(t / 6f) * (1f - ramp(t, 14, 26));
            float fade = 1f - ramp(t, 12, 30);
            c.beam(base, new Vector3f(base).add(0, h, 0), 0.9f, 0xFF6A1E, 0.55f * fade);
            c.beam(base, new Vector3f(base).add(0, h * 0.9f, 0), 0.32f, 0xFFC860, 0.6f * fade);
            // Warm glow at the base.
            c.sprite(Tex.GLOW, new Vector3f(base).add(0, 0.4f, 0), 2.2f, 0, 0xFF8A3A, 0.5f * fade);
            // Three puffs of smoke rising above the column.
            for (int s = 0; s < 3; s++) {
                // Each puff climbs 0.25 per tick from its own start height; it grows as it rises
                // and is fully faded by a lift of 12.
                float lift = t * 0.25f + s * 1.6f;
                c.smoke(Tex.SMOKE, new Vector3f(base).add(0, h * 0.6f + lift, 0),
                        2.2f + lift * 0.6f, s + t * 0.03f, 0x5A4A40, 0.35f * fade * (1f - lift / 12f));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // the rail
    // ---------------------------------------------------------------------------------------------

    private void rail(Canvas c, Vec3 from, float age, int rgb, float width) {
        Vector3f a = rel(from);
        Vector3f b = rel(floorB);
        // hot is a flash over the first 6 ticks; lin fades the track across the whole life.
        float hot = 1f - ramp(age, 0, 6);
        float lin = 1f - ramp(age, 2, life());
        // Sampled along its length in segments.
        int segs = Math.max(4, (int) (a.distance(b) / 1.5f));
        Vector3f[] track = new Vector3f[segs + 1];
        for (int i = 0; i <= segs; i++) track[i] = new Vector3f(a).lerp(b, (float) i / segs);
        c.lightLine(track, segs + 1, width * (0.9f + 0.9f * hot), rgb, 0.9f * lin, false);
        c.lightLine(track, segs + 1, width * 0.35f, 0xFFFFFF, 0.5f + 0.5f * hot, false);
        // A helix around the rail shot.
        if (kind == Spark.RAIL) {
            Vec3 dir = floorB.subtract(from);
            double len = dir.length();
            dir = dir.normalize();
            Vec3 s1 = new Vec3(-dir.z, 0, dir.x);
            // A straight vertical shot has no horizontal side vector, so the x axis is used
            // instead.
            if (s1.lengthSqr() < 1.0E-4) s1 = new Vec3(1, 0, 0);
            s1 = s1.normalize();
            Vec3 s2 = s1.cross(dir);
            // Four samples per block, at least 8; the helix makes a full turn roughly every 2.9
            // blocks (2.2 radians per block) and is phased by seed.
            int n = Math.max(8, (int) (len * 4));
            Vector3f[] helix = new Vector3f[n];
            float rad = 0.30f + 0.50f * ramp(age, 0, life()); // widens with age
            for (int i = 0; i < n; i++) {
                double d = len * i / (n - 1);
                double ang = d * 2.2 + seed;
                helix[i] = rel(from.add(dir.scale(d))
                        .add(s1.scale(Math.cos(ang) * rad))
                        .add(s2.scale(Math.sin(ang) * rad)));
            }
            c.lightLine(helix, n, 0.06f, rgb, 0.6f * lin, false);
        }
        // The muzzle flare at the start shrinks to almost nothing in the shooter's first-person
        // view.
        c.sprite(Tex.FLARE, a, selfView() ? 0.35f * hot : 1.4f * hot + 0.2f, 0, 0xFFFFFF, hot);
        // The impact flare keeps a small base size and alpha after the flash ends, fading with
        // lin.
        c.sprite(Tex.FLARE, b, 2.4f * hot + 0.4f, age * 0.2f, rgb, hot * 0.9f + 0.1f * lin);
    }

    /**
     * Strike 0 hits the centre. Strikes 1 to 6 lie at radius param, at 60-degree steps, so
     * together the seven cover the centre and a hexagon around it.
     */
    private Vec3 sister(int k) {
        float r = p.param();
        Vec3 t = p.a();
        if (k == 0) return t;
        double x = t.x + Math.cos(k * Math.PI / 3) * r, z = t.z + Math.sin(k * Math.PI / 3) * r;
        return new Vec3(x, floor(x, t.y, z), z);
    }

    private void sisters(Canvas c, Vec3 t, float age, float out) {
        float r = p.param();
        float in = clamp01(age / 8f) * out;
        ring(c, t, r + 1.6f, 0x6FA8FF, 0.7f * in, 1.6f);  // outer boundary
        ring(c, t, r * 0.45f, 0xA6CCFF, 0.5f * in, 1.2f);

        for (int k = 0; k < 7; k++) {
            Vec3 at = sister(k);
            float land = 12 + 3 * k;
            float since = age - land;
            // Before six ticks out a marker is shown; in the last six ticks a bolt falls; after
            // landing a shockwave spreads.
            if (since < -6) {
                // Target marker until the strike is close.
                ring(c, at, 1f, 0xA6CCFF, 0.5f * in, 1f);
            } else if (since < 0) {
                // A bolt falling from above.
                float f = 1f + since / 6f;
                Vector3f head = rel(at.x, at.y + 40 * (1 - f), at.z);
                Vector3f tail = rel(at.x, at.y + 40 * (1 - f) + 9, at.z);
                c.beam(head, tail, 0.25f, 0x6FA8FF, 0.8f);
                c.sprite(Tex.FLARE, head, 1.8f, 0, 0xE8F4FF, 1f);
            } else {
                float fade = 1f - ramp(since, 0, 22);
                Vector3f g = rel(at.x, at.y + 0.1, at.z);
                Fx.shockwave(c, g, 2.4f * easeOut(since / 8f), 0.8f, 0x6FA8FF, 0.8f * fade);
                c.sprite(Tex.FLARE, rel(at.x, at.y + 0.6, at.z), 3f * (1f - ramp(since, 0, 6)), 0,
                        0xFFFFFF, fade);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // the eye, and the ring around it
    // ---------------------------------------------------------------------------------------------

    private void redSpot(Canvas c, Vec3 t, float age, float out) {
        float r = p.param();
        // Fades in over 10 ticks and out between 96 and 110.
        float in = clamp01(age / 10f) * (1f - ramp(age, 96, 110)) * out;
        int[] cols = {0xE0905A, 0xC0502A, 0xF0D8B0};
        // Three spiral bands rising and narrowing.
        for (int j = 0; j < 3; j++) {
            int n = 40;
            Vector3f[] pts = new Vector3f[n];
            float[] al = new float[n];
            for (int i = 0; i < n; i++) {
                // Each band climbs 5 blocks while its radius narrows to 15 % of param, and it
                // turns 5.5 radians along its length. The three bands are a third of a turn apart,
                // and all spin at 0.22 radians per tick.
                float f = (float) i / (n - 1);
                float rr = r * (1f - 0.85f * f);
                float ang = age * 0.22f + j * Mth.TWO_PI / 3 + f * 5.5f;
                pts[i] = rel(t.x + Mth.cos(ang) * rr, t.y + 0.3 + f * 5.0, t.z + Mth.sin(ang) * rr);
                // sin(f * PI) makes each band faint at both ends and brightest in the middle.
                al[i] = Mth.sin(f * Mth.PI);
            }
            c.lightLine(pts, n, 0.3f, cols[j], al, 0.6f * in, false);
        }
        ring(c, t, r, 0xE0905A, 0.5f * in, 1.6f);
        if (age >= 100) c.sprite(Tex.FLARE, rel(t.x, t.y + 1, t.z), 6f * (1f - ramp(age, 100, 108)),
                0, 0xFFFFFF, 1f - ramp(age, 100, 108));
    }

    private void ringGuard(Canvas c, float age, float partial) {
        // Follows the owner's feet each frame, with the centre one block up.
        Vec3 at = feetOf(id(1), partial, p.a());
        // Fades in over 8 ticks and fully out by tick 160, the end of its life.
        float in = clamp01(age / 8f) * (1f - ramp(age, 148, 160));
        Vector3f ctr = rel(at.x, at.y + 1, at.z);
        // A slight fixed tilt and a slow spin; u and v carry the tilt into the annulus, the edge
        // arc and the motes.
        Quaternionf q = new Quaternionf().rotateZ(0.12f).rotateY(age * 0.09f);
        Vector3f u = q.transform(new Vector3f(1, 0, 0)), v = q.transform(new Vector3f(0, 0, 1));
        c.annulus(Tex.SATURN_RINGS, ctr, 2.4f, 3.5f, u, v, 64, 0xE6D49A, 0.22f * in, true);
        c.arc(ctr, 3.65f, u, v, 0, Mth.TWO_PI, 64, 0xFFF4DC, 0.5f * in, 1f, false);
        // Tumbling motes orbit in the ring, skipped near the camera.
        for (int i = 0; i < 12; i++) {
            float ang = age * 0.12f + i * Mth.TWO_PI / 12;
            // The twelve motes spread over radii 2.4 to 3.5 by the pattern (i * 7) % 5.
            float rr = 2.4f + 1.1f * ((i * 7) % 5) / 4f;
            Vector3f pos = Canvas.onCircle(ctr, rr, u, v, ang);
            // Motes within 2.5 blocks of the camera are skipped (squared 6.25).
            if (pos.lengthSquared() < 6.25f) continue;
            c.solidBox(pos, 0.10f + 0.04f * (i % 3),
                    new Quaternionf().rotateXYZ(age * 0.1f + i, i, age * 0.07f), 0xD8D4C8, in);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // the dash star
    // ---------------------------------------------------------------------------------------------

    private void comet(Canvas c, float age, float partial) {
        Vec3 head = centreOf(id(1), partial, p.a());
        // The trail fades between ages 12 and 34; the head sprites show only while the path is
        // still being recorded.
        float fade = 1f - ramp(age, 12, 34);
        // The head glow is hidden in first person; the trail shows the path.
        if (age <= 14 && !selfView()) {
            c.sprite(Tex.GLOW, rel(head), 1.5f, 0, 0x9EDCF2, 0.4f);
            c.sprite(Tex.FLARE, rel(head), 0.9f, age * 0.2f, 0xFFFFFF, 0.7f);
        }
        int n = path.size();
        if (n >= 2) {
            Vector3f[] dust = new Vector3f[n];
            float[] al = new float[n];
            for (int i = 0; i < n; i++) {
                dust[i] = rel(path.get(i));
                // Alpha rises from 1/n at the oldest point to 1 at the newest.
                al[i] = (i + 1f) / n;
            }
            c.lightLine(dust, n, 0.7f, 0xF0E8C8, al, 0.4f * fade, false);
            c.lightLine(dust, n, 0.2f, 0x7FC8FF, al, 0.8f * fade, false);
        }
    }

    private void pinwheel(Canvas c, Vec3 ctr, float age) {
        // For this kind, the packet's b vector carries numbers, not a position: the start angle,
        // the spoke count and the spoke length.
        double a = p.b().x;
        int rays = (int) p.b().y;
        float len = (float) p.b().z;
        float ext = easeOut(age / 4f);
        float fade = 1f - ramp(age, 18, 34);
        // The spokes turn a quarter turn over the first 20 ticks, then stop.
        double ang = a + Math.min(age, 20) / 20.0 * Math.PI / 2;
        Vector3f o = rel(ctr);
        // In first person the spokes start away from the hub.
        float in0 = selfView() ? 1.4f : 0f;
        for (int k = 0; k < rays; k++) {
            double a0 = ang + k * Math.PI * 2 / rays;
            Vector3f start = rel(ctr.x + Math.cos(a0) * in0, ctr.y, ctr.z + Math.sin(a0) * in0);
            Vector3f end = rel(ctr.x + Math.cos(a0) * len * ext, ctr.y, ctr.z + Math.sin(a0) * len * ext);
            c.beam(start, end, 0.2f, 0xB8A8FF, 0.42f * fade);
            c.beam(start, end, 0.06f, 0xFFFFFF, 0.6f * fade * (1f - ramp(age, 0, 20)));

            // Each spoke leaves a crescent behind it.
            int n = 16;
            Vector3f[] wake = new Vector3f[n];
            float[] al = new float[n];
            for (int i = 0; i < n; i++) {
                float f = (float) i / (n - 1);
                // The crescent trails up to 0.9 radians behind its spoke, sitting 0.2 below it,
                // and both its radius and its alpha grow toward the outer end.
                double aa = a0 - f * 0.9;
                wake[i] = rel(ctr.x + Math.cos(aa) * len * ext * f, ctr.y - 0.2,
                        ctr.z + Math.sin(aa) * len * ext * f);
                al[i] = f;
            }
            c.lightLine(wake, n, 0.12f, 0xB8A8FF, al, 0.5f * fade, false);
        }
        if (!selfView()) c.sprite(Tex.FLARE, o, 1.8f * (1f - ramp(age, 0, 10)) + 0.4f, (float) ang,
                0xffffff, 0.8f * fade);
    }

    private void forge(Canvas c, Vec3 at, float age) {
        float r = p.param();
        float k = easeOut(age / 10f);
        float fade = 1f - ramp(age, 6, 30);
        Vector3f g = rel(at.x, at.y + 0.08, at.z);
        // The radius eases out to param over 10 ticks, dimmed by near in your own first-person
        // view.
        Fx.shockwave(c, g, r * k, 1.1f, 0xFFB45A, 0.85f * fade * near(r * k));
        // A spinning hexagon on the ground.
        c.polygon(rel(at.x, at.y + 0.10, at.z), r * 0.7f * k, GX, GZ, 6, 2, age * 0.05f, 0xFFD060,
                0.6f * fade, 1.4f, false);
        // A glow above the centre, hidden in first person.
        if (!selfView()) c.sprite(Tex.GLOW, rel(at.x, at.y + 0.8, at.z), 2.4f, 0, 0xFFC060,
                0.6f * (1f - ramp(age, 0, 10)));
    }

    // ---------------------------------------------------------------------------------------------
    // the field
    // ---------------------------------------------------------------------------------------------

    private float spiralR(float age) {
        // The reach grows from 1.2 to the value carried in b.y over 24 ticks, the same window in
        // which tick spawns tip particles.
        float rmax = (float) p.b().y;
        return 1.2f + (rmax - 1.2f) * clamp01(age / 24f);
    }

    private Vec3 spiralPoint(int arm, float r) {
        double t0 = p.b().x;
        // k is the cotangent of 14 degrees, about 4.01, which sets how tightly the spiral winds.
        double k = 1 / Math.tan(Math.toRadians(14));
        // A logarithmic spiral: the angle grows with ln(r / 1.2), so at r = 1.2 it is the start
        // angle from b.x, and at 1.2e (about 3.26) it is about 0.67 radians further on. The second
        // arm is offset by half a turn.
        double th = t0 + arm * Math.PI + Math.log(r / 1.2) * k / 6;
        double x = p.a().x + Math.cos(th) * r, z = p.a().z + Math.sin(th) * r;
        // Points sit 0.6 above the ground under them.
        return new Vec3(x, floor(x, p.a().y, z) + 0.6, z);
    }

    private void spiral(Canvas c, float age, float out) {
        float reach = spiralR(age + 1);
        // Fades from tick 24 to 56, the end of its life.
        float fade = (1f - ramp(age, 24, 56)) * out;
        int[] cols = {0xA88CFF, 0xFFC8A0};
        for (int arm = 0; arm < 2; arm++) {
            int n = 32;
            Vector3f[] pts = new Vector3f[n];
            float[] al = new float[n];
            for (int i = 0; i < n; i++) {
                // Equal radius steps out to the current reach.
                float r = 1.2f + (reach - 1.2f) * i / (n - 1);
                pts[i] = rel(spiralPoint(arm, r));
                // Alpha rises from 0.3 at the centre to 1 at the tip.
                al[i] = 0.3f + 0.7f * i / (n - 1);
            }
            c.lightLine(pts, n, 0.32f, cols[arm], al, 0.8f * fade, false);
            // Stars along the arm, twinkling at different phases.
            for (int i = 0; i < n; i += 4) {
                // The twinkle phase depends on the point index, so neighbouring stars do not pulse
                // together.
                float tw = 0.6f + 0.4f * Mth.sin(age * 0.6f + i);
                c.sprite(Tex.FLARE, pts[i], 0.7f, 0, 0xffffff, 0.7f * fade * tw);
            }
        }
        // A glow at the centre, hidden in first person.
        if (!selfView()) {
            Vec3 me = p.a();
            c.sprite(Tex.GLOW, rel(me.x, me.y + 0.6, me.z), 2f, 0, 0xFFF0D8, 0.5f * fade);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // the waltz
    // ---------------------------------------------------------------------------------------------

    private Vec3[] cores(float age) {
        // Progress k goes from 0 to 1 over the first 24 ticks, and smooth(k) eases the centre's
        // travel from floorA to floorB.
        float k = clamp01(age / 24f);
        Vec3 ctr = floorA.lerp(floorB, smooth(k));
        Vec3 dir = floorB.subtract(floorA).normalize();
        Vec3 s1 = new Vec3(-dir.z, 0, dir.x);
        // Fallback side axis when the path has no horizontal part.
        s1 = s1.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : s1.normalize();
        Vec3 s2 = s1.cross(dir);
        // The two cores orbit each other, closing in as they travel.
        double sep = 2.2 * (1 - k) + 0.05, ang = age * 0.55;
        Vec3 off = s1.scale(Math.cos(ang) * sep).add(s2.scale(Math.sin(ang) * sep));
        return new Vec3[]{ctr.add(off), ctr.subtract(off)};
    }

    private void collision(Canvas c, float age, float out) {
        if (age < 24) {
            // In first person, the first three ticks are skipped so the cores have time to move
            // off the camera.
            if (selfView() && age < 3) return; // hidden for the first ticks in first person
            Vec3[] cs = cores(age);
            float s = 1.2f + 0.6f * (age / 24f);
            c.sprite(Tex.MW_FACE, rel(cs[0]), s * 0.8f, age * 0.15f, 0xFFE6CC, 0.75f);
            c.sprite(Tex.M31_FACE, rel(cs[1]), s * 0.8f, -age * 0.15f, 0xD8CCFF, 0.75f);
            c.sprite(Tex.GLOW, rel(cs[0]), s * 1.6f, 0, 0xFFD2B4, 0.22f);
            c.sprite(Tex.GLOW, rel(cs[1]), s * 1.6f, 0, 0xC8B4FF, 0.22f);
            for (int j = 0; j < 2; j++) {
                Vector3f[] tr = new Vector3f[6];
                // Each trail samples six positions, 1.2 ticks apart going back, clamped at age 0.
                for (int i = 0; i < 6; i++) tr[i] = rel(cores(Math.max(0, age - i * 1.2f))[j]);
                c.lightLine(tr, 6, 0.12f, j == 0 ? 0xFFD2B4 : 0xC8B4FF, 0.6f, false);
            }
            return;
        }
        // The second phase runs over 52 ticks, the rest of the 76-tick life.
        float k = (age - 24) / 52f;
        float fade = (1f - k) * out;
        Vector3f t = rel(floorB);
        c.sprite(Tex.FLARE, t, 6f * (1f - ramp(k, 0, 0.25f)), 0, 0xFFF4E8, 0.8f * (1f - ramp(k, 0, 0.25f)));
        c.sprite(Tex.GALAXY, t, 6f + 4f * easeOut(k * 2), age * 0.03f, 0xFFE0C8, 0.45f * fade);
        Vec3 g = new Vec3(floorB.x, floor(floorB.x, floorB.y, floorB.z) + 0.1, floorB.z);
        // The flare is gone by k = 0.25 and the shockwave by k = 0.5, while the glow sprite and
        // the ring fade over the whole phase.
        Fx.shockwave(c, rel(g), 2 + 8 * easeOut(k * 3), 1.4f, 0xFFD2B4, 0.8f * (1f - ramp(k, 0, 0.5f)));
        ring(c, g, 8f * (1f - 0.6f * k), 0xC8B4FF, 0.5f * fade, 1.4f);
    }

    // ---------------------------------------------------------------------------------------------
    // the pendulum
    // ---------------------------------------------------------------------------------------------

    private void dowse(Canvas c, float age, float partial) {
        Vec3 from = centreOf(id(1), partial, p.a());
        // The found blocks are stored as offsets from the block containing the packet position.
        BlockPos at = BlockPos.containing(p.a());
        var mc = Minecraft.getInstance();
        float fade = clamp01(age / 6f) * (1f - ramp(age, 50, 80));
        // Drawn without depth testing so the lines show through the ground.
        boolean was = c.depth;
        // The depth flag is saved and put back after the loop, so later drawing on this canvas is
        // depth-tested again.
        c.depth = false;
        // Each target's line starts growing a couple of ticks after the previous one.
        for (int i = 2; i < p.ids().length; i++) {
            // Each id from index 2 is unpacked into an x, y, z offset.
            int[] d = RelicDowserItem.unpack(p.ids()[i]);
            BlockPos b = at.offset(d[0], d[1], d[2]);
            int rgb = 0xC8F0FF;
            // The colour comes from the ore block now at that position. If the chunk shows
            // something else, or no level is loaded, the default colour is kept.
            if (mc.level != null && mc.level.getBlockState(b).getBlock() instanceof RelicOreBlock r)
                rgb = r.weapon.color;
            Vec3 v = Vec3.atCenterOf(b);
            // Target i starts 2(i - 2) ticks in and reaches full length 10 ticks later; the third
            // target starts at 4 and is full by 14.
            float grow = clamp01((age - (i - 2) * 2) / 10f);
            Vector3f a0 = rel(from), a1 = rel(from.lerp(v, grow));
            Fx.dashes(c, a0, a1, 10, age * 0.08f, rgb, 0.7f * fade, 1.2f);
            // A pulsing beacon on the found block.
            float pulse = 0.7f + 0.3f * Mth.sin(age * 0.4f + i);
            c.sprite(Tex.FLARE, rel(v), 1.3f * pulse, age * 0.05f, rgb, fade * grow);
            c.sprite(Tex.GLOW, rel(v), 2.2f, 0, rgb, 0.35f * fade * grow);
        }
        c.depth = was;
    }

    // ---------------------------------------------------------------------------------------------
    // the generics
    // ---------------------------------------------------------------------------------------------

    private void shield(Canvas c, float age, float partial) {
        Vec3 ctr = centreOf(id(1), partial, p.a());
        // Linear fade over the 14-tick life.
        float fade = 1f - age / 14f;
        // param 1 gives radius 1.0, and param 0 gives 0.3; the shape also swells by 15 % over the
        // life.
        float r = p.param() * 0.7f + 0.3f; // radius scales with the packet's param
        c.wire(Polyhedra.GEO1, rel(ctr), r * (1f + 0.15f * age / 14f),
                new Quaternionf().rotateY(age * 0.1f), 0x7AE6F8, 0.7f * fade, 1.2f, false);
        c.sprite(Tex.GLOW, rel(ctr), r * 2.4f, 0, 0x7AE6F8, 0.35f * fade);
    }

    private void leap(Canvas c, float age, float partial) {
        Vec3 f = feetOf(id(1), partial, p.a());
        float k = easeOut(age / 10f);
        float fade = 1f - age / 16f;
        // The ring grows from 0.4 to 2.0 over 10 ticks, just below the owner's feet, and fades
        // over 16.
        Fx.shockwave(c, rel(f.x, f.y - 0.1, f.z), 0.4f + 1.6f * k, 0.4f, 0xC8B4FF, 0.8f * fade);
    }

    // ---------------------------------------------------------------------------------------------
    // helpers
    // ---------------------------------------------------------------------------------------------

    /** A ring that follows the ground height; skipped when faint or tiny. */
    private void ring(Canvas c, Vec3 at, float radius, int rgb, float alpha, float width) {
        if (alpha <= 0.01f || radius <= 0.1f) return;
        // One segment per eighth of a block of radius, at least 16: radius 5 gives 40 segments.
        // The n + 1 points repeat the first point at the end to close the loop.
        int n = Math.max(16, (int) (radius * 8));
        Vector3f[] pts = new Vector3f[n + 1];
        for (int i = 0; i <= n; i++) {
            double ang = i / (double) n * Math.PI * 2;
            double x = at.x + Math.cos(ang) * radius, z = at.z + Math.sin(ang) * radius;
            // Each point follows the ground under it, so the ring drapes over uneven terrain.
            pts[i] = rel(x, floor(x, at.y, z) + 0.06, z);
        }
        c.lightLine(pts, n + 1, width * 0.32f, rgb, alpha, true);
    }

    private static double floor(double x, double y, double z) {
        var mc = Minecraft.getInstance();
        // With no level loaded the given height is returned unchanged.
        if (mc.level == null) return y;
        // The scan starts 3 blocks above y and walks down at most 10 blocks (y + 3 down to y - 6).
        // It returns the top of the first block that has a collision shape, or y if none is found.
        var m = BlockPos.containing(x, y + 3, z).mutable();
        for (int i = 0; i < 10; i++) {
            BlockState s = mc.level.getBlockState(m);
            if (!s.getCollisionShape(mc.level, m).isEmpty())
                return m.getY() + s.getCollisionShape(mc.level, m).max(Direction.Axis.Y);
            m.move(0, -1, 0);
        }
        return y;
    }

    /** A jagged bolt: the midpoints wander, the endpoints do not. */
    private Vector3f[] jagged(Vec3 a, Vec3 b, int n, float amp, int salt) {
        Vector3f[] out = new Vector3f[n + 1];
        // Seeded from seed and salt, so the same inputs give the same bolt every frame.
        Random r = new Random(seed * 31L + salt);
        for (int i = 0; i <= n; i++) {
            float f = i / (float) n;
            // Endpoints get zero scatter so the bolt always touches both ends; inner points
            // scatter with a Gaussian spread of amp.
            double j = i == 0 || i == n ? 0 : amp;
            out[i] = rel(Mth.lerp(f, a.x, b.x) + r.nextGaussian() * j,
                    Mth.lerp(f, a.y, b.y) + r.nextGaussian() * j,
                    Mth.lerp(f, a.z, b.z) + r.nextGaussian() * j);
        }
        return out;
    }

    private Vec3 jitter(Vec3 dir, double amount) {
        // Adds Gaussian noise to each axis, then normalises, so the result stays a unit direction
        // near dir.
        return dir.add(rnd.nextGaussian() * amount, rnd.nextGaussian() * amount, rnd.nextGaussian() * amount).normalize();
    }

    /**
     * Float copy of a Vec3 for the Canvas arc call, which takes JOML vectors.
     */
    private static org.joml.Vector3f toV(Vec3 v) {
        return new org.joml.Vector3f((float) v.x, (float) v.y, (float) v.z);
    }
}
