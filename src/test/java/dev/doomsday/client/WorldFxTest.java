/*
 * Sends FxPackets to the hosted player, or triggers them through commands. It then inspects the
 * client's running effects by simple class name, and reads the global counter
 * BufferBuilder.VERTICES that frames advance. It covers a target marker through cancel and strike,
 * the exact life of every strike and gear spark effect, and Surface easing down over carved
 * ground. It also covers the lunar tide's cut made only in the client world, an unknown type index
 * decoding as CANCEL, FX density, and impact-frame holds with the shader, without it and in
 * photosensitive mode. WorldFx, DoomConfig and ImpactFrames.shader are process-wide, so each case
 * clears effects and puts back what it changes.
 */
package dev.doomsday.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import dev.doomsday.DoomConfig;
import dev.doomsday.Hosted;
import dev.doomsday.client.fx.FxInstance;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.fx.Shake;
import dev.doomsday.client.fx.Surface;
import dev.doomsday.client.fx.WorldFx;
import dev.doomsday.client.fx.effects.GearFx;
import dev.doomsday.client.fx.effects.TargetFx;
import dev.doomsday.core.FxType;
import dev.doomsday.core.Weapon;
import dev.doomsday.gear.Spark;
import dev.doomsday.network.FxPacket;
import host.HostExample;
import io.netty.buffer.Unpooled;
import java.util.List;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** F1: FX packets become world effects that tick, draw and end; the rules they rest on. */
class WorldFxTest {

    @AfterAll
    static void leaveCleanGround() {
        // Strikes here carve ground and leave effects, so the world is reset for the next class.
        Hosted.fresh();
    }

    private static List<String> running() {
        // Names are listed in spawn order, so the list comparisons check order as well as content.
        return Hosted.host().fxRunning().stream().map(fx -> fx.getClass().getSimpleName()).toList();
    }

    private static void send(FxPacket p) {
        // The packet goes to the hosted player the way a server-sent effect would, not straight to
        // WorldFx.
        PacketDistributor.sendToPlayer(Hosted.host().player, p);
    }

    /** The vertices one frame draws. */
    private static long frame() {
        // The counter only grows, so the difference across one renderFrame is what that frame
        // alone drew.
        long v0 = BufferBuilder.VERTICES.get();
        Hosted.host().mc.renderFrame();
        return BufferBuilder.VERTICES.get() - v0;
    }

    private static Vec3 near(double dx) {
        // Six blocks along +z at foot height, shifted dx along x, keeps the effect in view without
        // touching the player.
        return Hosted.host().player.position().add(dx, 0, 6);
    }

    @Test
    void aCallMarksTheTargetUntilItsStrikeOrCancelAndGearSparksShow() {
        // A fresh world makes the player alive and the countdown state empty before the call.
        HostExample host = Hosted.fresh();
        // Terrain changes and films are switched off for the call and switched back on at the end.
        Hosted.run("config terrainChanges false", "config films false", "face 0 60");
        // The command output echoes each FX packet it sends, so the marker's TARGET packet is
        // found there.
        assertTrue(Hosted.run("/doomsday call solar_lance").contains("[fx packet] TARGET solar_lance"));
        assertEquals(List.of("TargetFx"), running());
        assertEquals(1f, WorldFx.night(), "the marker brings the night");
        // The caster dies in the countdown: the marker is cancelled and nothing falls.
        assertTrue(Hosted.run("kill", "tick 60").contains("[fx packet] CANCEL"));
        assertEquals(List.of(), running());
        // After respawning, a new call with 59 ticks elapsed still shows only the marker.
        Hosted.run("respawn", "/doomsday call solar_lance", "tick 59");
        assertEquals(List.of("TargetFx"), running());
        // One more tick, 60 after the call, sends the strike.
        assertTrue(Hosted.run("tick 1").contains("[fx packet] STRIKE solar_lance"));
        assertEquals(List.of("LanceFx"), running(), "the strike took its marker's place");
        // Holding the sunspear and using it sends a GEAR packet for its NOON_RAY spark, added
        // after the lance.
        assertTrue(Hosted.run("hold sunspear", "use").contains("[fx packet] GEAR NOON_RAY"));
        assertEquals(List.of("LanceFx", "GearFx"), running());
        // Puts back the config turned off at the start and empties the hand.
        Hosted.run("config films true", "config terrainChanges true", "hold minecraft:air");
        WorldFx.clear();
        // The caster stood at the strike's call spot and must still be alive after it.
        assertFalse(host.player.isDeadOrDying());
    }

    /** Ticks an effect just spawned to the end of its life (a long one with a frame every 10 ticks), then one tick more. */
    private static void liveOut(String expected) {
        HostExample host = Hosted.host();
        List<FxInstance> fx = host.fxRunning();
        assertEquals(List.of(expected), running());
        // The effect's own life() drives the loop, so the same helper fits every strike and spark
        // kind.
        int life = fx.get(0).life();
        long most = 0;
        // For example, a life of 120 is ticked one at a time, and a life of 600 in 60 steps of 10.
        int step = life < 300 ? 1 : 10;
        for (int age = 0; age < life; age += step) {
            long v0 = BufferBuilder.VERTICES.get();
            // Min keeps the last step from running past the life: with life 305 and step 10, the
            // final step ticks 5.
            host.tick(Math.min(step, life - age), step);
            // Keeps the largest vertex count of any single step, which is where the effect drew
            // the most.
            most = Math.max(most, BufferBuilder.VERTICES.get() - v0);
        }
        // After exactly life ticks the effect must still be listed.
        assertEquals(List.of(expected), running(), "still running at the age of its life");
        host.tick(1, 1);
        assertEquals(List.of(), running(), "removed on the first tick past its life");
        // The comparison frame is drawn after removal, so it measures the scene without the
        // effect.
        assertTrue(most > frame(), "drew more than a frame without it");
    }

    @ParameterizedTest
    @EnumSource(Weapon.class)
    void eachStrikeEffectLivesOutItsLife(Weapon w) {
        Hosted.host();
        WorldFx.clear();
        // A STRIKE for this weapon's ordinal with seed 77, aimed 40 blocks to the side; each
        // weapon maps to its own effect class.
        send(FxPacket.of(FxType.STRIKE, near(0), near(-40), 1f, 77, w.ordinal(), -1, 0));
        // The expected name is read back from whatever was spawned, so the check is one effect
        // living out its life, whatever its class.
        liveOut(Hosted.host().fxRunning().get(0).getClass().getSimpleName());
    }

    @ParameterizedTest
    @EnumSource(Spark.class)
    void eachGearSparkLivesOutItsLife(Spark s) {
        HostExample host = Hosted.host();
        WorldFx.clear();
        Vec3 a = near(4);
        // A GEAR packet carrying the spark's ordinal and the player's id twice, running 8 blocks
        // along x and 2 up from its start.
        send(FxPacket.of(FxType.GEAR, a, a.add(8, 2, 0), 6f, 5, s.ordinal(), host.player.getId(), host.player.getId()));
        liveOut("GearFx");
    }

    @Test
    void theSurfaceUnderAnEffectFollowsTheGroundAStrikeCarves() {
        // A fresh, flat world makes the column at 0 0 start at height 64.
        HostExample host = Hosted.fresh();
        Hosted.run("config terrainChanges true", "tp 0 64 60");
        host.mc.renderFrame();
        // The first frame seeds the surface sample at the flat ground height.
        assertEquals(64, Surface.at(0.5, 0.5, 64), 0.01, "seeded on the flat ground");
        // A fixed seed: with some drawn ones the quake lifts this column instead of carving it.
        Hosted.strikeAt(Weapon.MAGNETAR_QUAKE, 0, 0, 1);
        // Three hundred ticks give the quake time to carve the column before the surface is
        // sampled again.
        Hosted.run("tick 300");
        host.mc.renderFrame();
        double carved = Surface.at(0.5, 0.5, 64);
        assertTrue(carved < 64, "re-sampled and eased down toward the carved ground, got " + carved);
        // Twenty more ticks must keep lowering or hold the value, never raise it back.
        host.tick(20, 1);
        assertTrue(Surface.at(0.5, 0.5, 64) <= carved, "keeps easing down");
        WorldFx.clear();
        Hosted.fresh();
    }

    @Test
    void theLunarTideCutsItsIslandOutOfTheClientWorld() {
        HostExample host = Hosted.host();
        WorldFx.clear();
        // A quarter-size island 56 blocks off, clear of the player.
        send(FxPacket.of(FxType.STRIKE, new Vec3(40.5, 64, 40.5), Vec3.ZERO, 0.25f, 9, Weapon.LUNAR_TIDE.ordinal(), -1, 1));
        // Ticks up to the weapon's impact tick, 10 per step, before any cut is expected.
        host.tick(Weapon.LUNAR_TIDE.impact, 10);
        // At impact the client column at 40 40 still stands at 64; the cut comes later.
        assertEquals(64, host.mc.level.getHeight(Heightmap.Types.WORLD_SURFACE, 40, 40));
        // The island is baked off the render thread, then cut out of the client's world; the server keeps its ground.
        for (int t = 0; t < 200 && host.mc.level.getHeight(Heightmap.Types.WORLD_SURFACE, 40, 40) == 64; t++) host.tick(1, 1);
        // The column must fall below 60 within at most 200 extra ticks.
        assertTrue(host.mc.level.getHeight(Heightmap.Types.WORLD_SURFACE, 40, 40) < 60);
        assertEquals(64, host.level.getHeight(Heightmap.Types.WORLD_SURFACE, 40, 40));
        // The player's column at 0 0 is untouched, so the cut stays local to the island.
        assertEquals(64, host.mc.level.getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0));
        WorldFx.clear();
    }

    @Test
    void anUnknownTypeDecodesAsCancelWhichEndsOnlyTheMarkerOfItsSeed() {
        HostExample host = Hosted.host();
        WorldFx.clear();
        Vec3 at = near(0);
        // Two markers that differ only in seed: 1 and 2.
        for (int seed = 1; seed <= 2; seed++)
            send(FxPacket.of(FxType.TARGET, at, new Vec3(20, 100, 0), 3f, seed, host.player.getId()));
        // A gear effect that also uses seed 1 shows that CANCEL ignores effects other than
        // markers.
        send(FxPacket.of(FxType.GEAR, at, at, 6f, 1, Spark.NOVA_PULSE.ordinal(), host.player.getId()));
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // A valid TARGET packet is encoded first so that every byte after the type is well formed.
        FxPacket.encode(FxPacket.of(FxType.TARGET, at, at, 0f, 1), buf);
        buf.setByte(0, 9); // a type index no FxType has
        FxPacket odd = FxPacket.STREAM_CODEC.decode(buf);
        assertEquals(FxType.CANCEL, odd.kind());
        // Handled directly by ClientPackets, so the decoded CANCEL acts without going through the
        // network.
        ClientPackets.fx(odd);
        List<FxInstance> left = host.fxRunning();
        // The seed-1 marker is gone while the gear effect stays.
        assertEquals(List.of("TargetFx", "GearFx"), running());
        // The marker left is the one whose seed is 2.
        assertTrue(((TargetFx) left.get(0)).sameStrike(2));
        WorldFx.clear();
    }

    @Test
    void fxDensityScalesTheGlitter() {
        HostExample host = Hosted.host();
        long[] drawn = new long[2];
        double[] density = {0.2, 2.0};
        for (int i = 0; i < 2; i++) {
            WorldFx.clear();
            // Density is a global config value; each pass spawns the same spark at 0.2 and then at
            // 2.0.
            DoomConfig.FX_DENSITY.set(density[i]);
            send(FxPacket.of(FxType.GEAR, near(6), near(6), 4f, 3, Spark.NOVA_PULSE.ordinal(), host.player.getId()));
            // Two ticks let the spark emit its glitter before the frame is counted.
            host.tick(2, 1);
            drawn[i] = frame();
        }
        // 1.0 is put back so later cases draw at the usual density.
        DoomConfig.FX_DENSITY.set(1.0);
        WorldFx.clear();
        // Density 2 must draw at least 400 vertices more than density 0.2.
        assertTrue(drawn[1] > drawn[0] + 400, "density 2 draws far more glitter than 0.2: " + drawn[0] + " " + drawn[1]);
    }

    @Test
    void impactFramesHoldThroughTheShaderOrTheOverlayButOnlyWashWhenPhotosensitive() {
        HostExample host = Hosted.host();
        WorldFx.clear();
        host.tick(30, 10); // any beat before has ended
        ShaderInstance shader = ImpactFrames.shader;
        Vec3 at = host.player.getEyePosition();
        long[] drawn = new long[2];
        try {
            for (int i = 0; i < 2; i++) {
                // The first pass keeps the real shader, and the second nulls it so ImpactFrames
                // must fall back to its overlay.
                ImpactFrames.shader = i == 0 ? shader : null;
                // The frame before the hit is the baseline, so only what the impact frame adds is
                // counted.
                long idle = frame();
                ImpactFrames.hit(at, 1f, 0xFFFFFF);
                // A normal hit both activates the effect and holds a frozen frame.
                assertTrue(ImpactFrames.active() && ImpactFrames.holding(), "the hit freezes a frame");
                // No shake offsets are given while the hold lasts.
                assertNull(Shake.offsets(), "the shake waits for the hold");
                host.tick(1, 1); // 50 ms on: past the white flash, into the first cut
                // The extra vertices one frame draws while in this cut.
                drawn[i] = frame() - idle;
                // Thirty ticks end the beat, so the next pass starts with nothing active.
                host.tick(30, 10);
                assertFalse(ImpactFrames.active());
            }
            // In photosensitive mode the same hit must skip the frozen frame and release the shake
            // at once.
            DoomConfig.PHOTOSENSITIVE.set(true);
            ImpactFrames.hit(at, 1f, 0xFFFFFF);
            assertTrue(ImpactFrames.active());
            assertFalse(ImpactFrames.holding(), "no frozen frame, only a wash");
            assertTrue(Shake.offsets() != null, "the shake is released at once");
        } finally {
            ImpactFrames.shader = shader;
            DoomConfig.PHOTOSENSITIVE.set(false);
            // Lets the photosensitive wash end so no beat carries into later tests.
            host.tick(30, 10);
        }
        // Requiring a real shader makes sure the first pass took the shader path, so the two
        // counts compare shader against overlay.
        assertTrue(shader != null && drawn[1] > drawn[0] + 100,
                "the overlay draws speed lines where the shader draws one quad: " + drawn[0] + " " + drawn[1]);
    }
}
