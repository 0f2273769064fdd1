/*
 * Calls strikes through the uplink and the doomsday commands, then ticks the hosted server and
 * client to check the order of a strike: a 60-tick countdown, the film on the client, and terrain
 * jobs only after the client reports the film done or the film timeout runs out. Each test starts
 * from Hosted.fresh. A pending-job count above zero from /doomsday jobs is the sign that a strike
 * has launched. Cooldowns, the saved scars with the client's scar map, and relic veins are checked
 * through the same commands.
 */
package dev.doomsday.strike;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.doomsday.Hosted;
import dev.doomsday.block.DoomBlocks;
import dev.doomsday.client.film.FilmPlayer;
import dev.doomsday.client.film.ScarMap;
import dev.doomsday.client.film.reel.TabbyFilm;
import dev.doomsday.core.Weapon;
import dev.doomsday.world.PlanetScars;
import host.HostExample;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** C2–C4, C6, C7 and S1: calling a strike, its film, the cooldowns, the scars and the relic veins. */
class StrikeFlowTest {

    @AfterAll
    static void leaveCleanGround() {
        Hosted.fresh();
    }

    /**
     * Returns the command's numeric result, which is the number of pending terrain jobs.
     */
    private static int jobs(HostExample host) {
        return host.command("/doomsday jobs");
    }

    @Test
    void aCallCountsDownPlaysTheFilmAndLaunchesWhenTheClientReportsItDone() {
        HostExample host = Hosted.fresh();
        // Pitch 60 looks down at the ground ahead, so the call has a target to lock.
        assertTrue(Hosted.run("face 0 60", "/doomsday call solar_lance").contains("[actionbar] Target locked: Solar Lance"));
        // The countdown is 60 ticks: after 59 the film hasn't started, and the 60th tick starts
        // it.
        Hosted.run("tick 59");
        assertFalse(FilmPlayer.active());
        Hosted.run("tick 1");
        assertTrue(FilmPlayer.active(), "the film packet reached the client at the end of the countdown");
        long filmFrom = host.level.getGameTime();
        // Checks every 10 ticks that no terrain job starts while the film plays. The 500-tick cap
        // ends the loop even if the film never finishes.
        while (FilmPlayer.active() && host.level.getGameTime() < filmFrom + 500) {
            assertEquals(0, jobs(host));
            Hosted.run("tick 10");
        }
        // The client reported the film done (well before the 520-tick timeout) and the strike fell.
        assertFalse(FilmPlayer.active());
        assertTrue(jobs(host) > 0);
        // The one strike left one saved scar.
        assertEquals(1, PlanetScars.of(host.server).scars().size());
    }

    @Test
    void withoutAReportTheStrikeLaunchesAtTheTimeout() {
        HostExample host = Hosted.fresh();
        // The 60 ticks run out the countdown, so the film is playing when it is aborted.
        Hosted.run("face 0 60", "/doomsday call lunar_tide", "tick 60");
        // The client drops the film without reporting (as when its world goes away).
        FilmPlayer.abort();
        // No job exists one tick short of the timeout, and jobs exist on the next tick, which pins
        // the launch to exactly FILM_TIMEOUT.
        Hosted.run("tick " + (Strikes.FILM_TIMEOUT - 1));
        assertEquals(0, jobs(host));
        Hosted.run("tick 1");
        assertTrue(jobs(host) > 0);
    }

    @Test
    void aCallIsRefusedInTheCooldownAndWhileAnotherIsOnItsWay() {
        HostExample host = Hosted.fresh();
        Hosted.run("hold doomsday_uplink", "face 0 60", "use", "tick 10");
        // Ten ticks after the call, the remaining cooldown reads 183 s.
        assertTrue(Hosted.run("use").contains("[actionbar] Solar Lance is cooling down: 183 s"));
        // Another weapon is refused during the countdown too, before the cast is registered.
        assertTrue(Hosted.run("/doomsday call lunar_tide").contains("[actionbar] A strike is already on its way"));
        // /doomsday call clears the cooldowns, but one cast at a time still holds while the film plays.
        Hosted.run("tick 50");
        assertTrue(Hosted.run("/doomsday call solar_lance").contains("[actionbar] A strike is already on its way"));
        // Ends the film and empties the hand before the next test.
        FilmPlayer.abort();
        host.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void resetClearsTheCooldownsButNotFromTheConsole() {
        HostExample host = Hosted.fresh();
        Hosted.run("hold doomsday_uplink", "face 0 60", "use");
        assertTrue(Strikes.readyAt(host.player, Weapon.SOLAR_LANCE) > host.level.getGameTime());
        // Run from the server's own command source instead of the player, the command returns 0,
        // and the next line shows the cooldown is untouched.
        assertEquals(0, host.server.getCommands().performPrefixedCommand(host.server.createCommandSourceStack(), "/doomsday reset"));
        assertTrue(Strikes.readyAt(host.player, Weapon.SOLAR_LANCE) > host.level.getGameTime());
        assertTrue(Hosted.run("/doomsday reset").contains("[chat] Cooldowns cleared"));
        // After a player's reset, readyAt is 0, so the weapon is ready at any game time.
        assertEquals(0, Strikes.readyAt(host.player, Weapon.SOLAR_LANCE));
        host.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void filmPlaysTheReelToTheCallerAndLaunchesNothing() {
        HostExample host = Hosted.fresh();
        Hosted.run("/doomsday film tabby_swarm");
        assertInstanceOf(TabbyFilm.class, FilmPlayer.current());
        // Ticks the reel's length in seconds times 20, plus one tick past the end: a 12.5-second
        // reel gives 251 ticks.
        Hosted.run("tick " + (int) (FilmPlayer.current().duration() * 20 + 1));
        assertFalse(FilmPlayer.active());
        assertEquals(0, jobs(host));
    }

    @Test
    void scarsClearEmptiesTheSavedScarsAndTellsTheClients() {
        HostExample host = Hosted.fresh();
        // Two small strikes at scale 0.1, 60 blocks apart on each axis; each adds a scar on the
        // server and one in the client's scar map.
        Hosted.run("/doomsday strike wr104_burst 30 64 30 0.1", "/doomsday strike io_eruption -30 64 -30 0.1");
        assertEquals(2, PlanetScars.of(host.server).scars().size());
        assertEquals(2, ScarMap.count());
        assertTrue(Hosted.run("/doomsday scars clear").contains("[chat] The planet is whole again (in the films)"));
        assertEquals(0, PlanetScars.of(host.server).scars().size());
        assertEquals(0, ScarMap.count());
    }

    @Test
    void relicsGrowVeinsOnlyInAWeaponsHomeBiome() {
        HostExample host = Hosted.fresh();
        // At spawn, before any strike, the ground is no weapon's home biome.
        assertTrue(Hosted.run("/doomsday relics").contains("[error] No weapon calls this biome home"));
        // A small lance 56 blocks off leaves the player on its glassed plain, the lance's home.
        Hosted.run("/doomsday strike solar_lance 40 64 40 0.25");
        StrikeTest.untilNoJobs();
        String ore = BuiltInRegistries.BLOCK.getKey(DoomBlocks.ore(Weapon.SOLAR_LANCE)).toString();
        // Veins grow anywhere within 96 blocks of the player, at any height, where a try finds the lance's ground.
        BlockPos at = host.player.blockPosition();
        // Sums the ore found around two centres, one at height 128 and one at -64, each searched
        // 96 blocks out, so veins at any height are counted before and after.
        int before = host.look(at.atY(128), 96).getOrDefault(ore, 0) + host.look(at.atY(-64), 96).getOrDefault(ore, 0);
        // (?s) lets the pattern span all output lines, and [1-9][0-9]* requires at least one vein,
        // written without leading zeros.
        assertTrue(Hosted.run("/doomsday relics 64").matches("(?s).*\\[chat] Grew [1-9][0-9]* veins of Helios Ember Ore.*"));
        assertTrue(host.look(at.atY(128), 96).getOrDefault(ore, 0) + host.look(at.atY(-64), 96).getOrDefault(ore, 0) > before);
    }
}
