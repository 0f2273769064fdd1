/*
 * Checks that a film packet plays its weapon's reel on the client and that the client sends a
 * FilmDonePacket carrying the packet's token back to the server. Before each test the packet hook
 * is wrapped to record those reports and pass every packet on. After each test the hook is
 * restored and any film is aborted. playOut advances the host until the film ends and samples the
 * scar decal after impact. The world is reset after the class because a called strike changes it.
 */
package dev.doomsday.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.doomsday.DoomConfig;
import dev.doomsday.Hosted;
import dev.doomsday.client.film.FilmPlayer;
import dev.doomsday.client.film.ScarDecal;
import dev.doomsday.client.film.ScarMap;
import dev.doomsday.client.film.StrikeFilm;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.core.Weapon;
import dev.doomsday.network.FilmDonePacket;
import dev.doomsday.network.FilmPacket;
import host.HostExample;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** F2: the film packet plays the weapon's reel, which reports back to the server when it ends. */
class FilmTest {
    /** The reports the server received during a test. */
    private final List<FilmDonePacket> reports = new ArrayList<>();
    /**
     * The hook found before the test, kept so the wrapper can forward to it and stopListening can
     * put it back.
     */
    private BiConsumer<PayloadRegistrar.Direction, CustomPacketPayload> received;

    @BeforeEach
    void listen() {
        Hosted.host();
        received = PacketDistributor.received;
        // The wrapper only records reports and always forwards, so the host still handles every
        // packet normally.
        PacketDistributor.received = (dir, p) -> {
            if (p instanceof FilmDonePacket done) reports.add(done);
            received.accept(dir, p);
        };
    }

    @AfterEach
    void stopListening() {
        PacketDistributor.received = received;
        // Aborting here stops a film left running from playing into the next test.
        FilmPlayer.abort();
    }

    @AfterAll
    static void leaveCleanGround() {
        Hosted.fresh();
    }

    private static void film(Weapon w, int token) {
        // The token is what the FilmDonePacket report echoes, so each test can tell its reports
        // apart.
        PacketDistributor.sendToPlayer(Hosted.host().player, new FilmPacket(w, 5, token, 10f, 20f, 1f));
    }

    /** Ticks until the film ends (a frame a tick through the prelude, then every 10 ticks); returns the ticks taken. */
    private static int playOut(HostExample host, int[] decal) {
        StrikeFilm f = FilmPlayer.current();
        host.tick(30, 1);
        int ticks = 30;
        // The cap of 1000 ticks ends the loop even if a film never finishes, and the duration
        // assertion then fails.
        while (FilmPlayer.active() && ticks < 1000) {
            host.tick(20, 20);
            ticks += 20;
            // The decal is sampled once, on the first step more than a second past impact while
            // the film is still playing. The result goes back through the one-element array.
            if (decal[0] == 0 && FilmPlayer.active() && FilmPlayer.time() > f.impactTime() + 1)
                decal[0] = HostExample.litTexels(ScarDecal.ALBEDO);
        }
        return ticks;
    }

    @Test
    void aCalledStrikesFilmReportsItsTokenAndTheStrikeFallsOnTheGlobe() {
        HostExample host = Hosted.fresh();
        listen();
        // Terrain changes are turned off so the strike leaves the ground alone; the setting is
        // restored at the end of the test.
        Hosted.run("config terrainChanges false", "face 0 60", "/doomsday call pleiades_fall", "tick 60");
        assertEquals(Weapon.PLEIADES_FALL, FilmPlayer.current().weapon);
        int before = HostExample.litTexels(ScarMap.ALBEDO);
        playOut(host, new int[1]);
        // Exactly one report, not held. The strike's effect is running only after that report
        // arrives.
        assertEquals(1, reports.size());
        assertFalse(reports.get(0).hold());
        assertEquals(List.of("SistersFx"), host.fxRunning().stream().map(fx -> fx.getClass().getSimpleName()).toList(),
                "the strike launched on the report");
        assertEquals(1, ScarMap.count());
        // The map paints a few milliseconds a tick, so the scar shows within some ticks.
        for (int t = 0; t < 400 && HostExample.litTexels(ScarMap.ALBEDO) <= before; t += 5) host.tick(5, 5);
        assertTrue(HostExample.litTexels(ScarMap.ALBEDO) > before, "the new scar is painted on the globe");
        Hosted.run("config terrainChanges true");
    }

    @ParameterizedTest
    @EnumSource(Weapon.class)
    void eachReelPlaysToItsEndGrowingItsScarAndReportsOnce(Weapon w) {
        film(w, 100 + w.ordinal());
        StrikeFilm f = FilmPlayer.current();
        assertEquals(w, f.weapon);
        int[] decal = new int[1];
        int ticks = playOut(Hosted.host(), decal);
        // Ticks advance in steps of 20, so a film lasting 12 s ends between 240 and 260 ticks.
        assertTrue(ticks >= f.duration() * 20 && ticks <= f.duration() * 20 + 20, ticks + " ticks for " + f.duration() + " s");
        // Exactly one report, carrying this weapon's token of 100 plus its ordinal.
        assertEquals(List.of(new FilmDonePacket(100 + w.ordinal(), false)), reports);
        assertTrue(decal[0] > 0, "the scar decal grew on the globe");
    }

    @Test
    void aSecondFilmEndsTheFirstAndJSkipsWithTheirReports() {
        HostExample host = Hosted.host();
        film(Weapon.SOLAR_LANCE, 1);
        host.tick(20, 1);
        // Starting a second film ends the first, which reports token 1 at once.
        film(Weapon.IO_ERUPTION, 2);
        assertEquals(List.of(new FilmDonePacket(1, false)), reports);
        assertEquals(Weapon.IO_ERUPTION, FilmPlayer.current().weapon);
        // J skips the second film, which then reports token 2.
        Hosted.run("tick 20", "key J");
        assertFalse(FilmPlayer.active());
        assertTrue(ImpactFrames.active(), "the skip cuts out with a flash");
        assertEquals(List.of(new FilmDonePacket(1, false), new FilmDonePacket(2, false)), reports);
    }

    @Test
    void aScreenPausesTheFilmWhileTheServerHearsItHeld() {
        HostExample host = Hosted.host();
        film(Weapon.HALLEY_COMET, 3);
        // The Arsenal screen pauses the film. During the 60 ticks the server gets three reports,
        // each with hold true, and the film's time does not move.
        Hosted.run("tick 20", "hold doomsday_uplink", "key V");
        float at = FilmPlayer.time();
        Hosted.run("tick 60");
        assertFalse(FilmPlayer.showing());
        assertEquals(at, FilmPlayer.time());
        assertEquals(List.of(new FilmDonePacket(3, true), new FilmDonePacket(3, true), new FilmDonePacket(3, true)), reports);
        Hosted.run("type esc", "tick 10", "hold minecraft:air");
        assertTrue(FilmPlayer.showing());
        // After esc, 10 ticks at 20 per second add 0.5 s to the film time, within 0.06.
        assertEquals(at + 0.5f, FilmPlayer.time(), 0.06f);
    }

    @Test
    void withFilmsOffTheReportGoesAtOnce() {
        // With films off, no film starts and the report goes out during the send; the setting is
        // restored straight afterwards.
        DoomConfig.FILMS.set(false);
        film(Weapon.TABBY_SWARM, 4);
        DoomConfig.FILMS.set(true);
        assertFalse(FilmPlayer.active());
        assertEquals(List.of(new FilmDonePacket(4, false)), reports);
    }

    @Test
    void loggingOutAbortsTheFilmWithoutAReport() {
        film(Weapon.PLUTO_WINTER, 5);
        Hosted.host().tick(20, 1);
        // Resetting the world ends the session, which aborts the film without any report.
        Hosted.fresh();
        assertFalse(FilmPlayer.active());
        assertEquals(List.of(), reports);
    }
}
