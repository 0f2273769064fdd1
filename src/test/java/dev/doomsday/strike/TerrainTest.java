/*
 * Checks that strike terrain work outlives a server reload and reaches chunks that were unloaded
 * while it ran. Pending jobs, blocks and game time are compared across Hosted.reload. A chunk
 * loaded after a strike gets its missed stages on the next tick. A creature that sat in an
 * unloaded chunk the strike swept dies when the chunk loads, while one added later lives. Saved
 * scars are capped and sent again on login.
 */
package dev.doomsday.strike;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.doomsday.Hosted;
import dev.doomsday.client.film.ScarMap;
import dev.doomsday.item.DoomItems;
import dev.doomsday.world.PlanetScars;
import host.HostExample;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** S2–S4: terrain work over chunks loaded later and across a reload, lethal ground, the saved scars. */
class TerrainTest {

    @AfterAll
    static void leaveCleanGround() {
        Hosted.fresh();
    }

    @Test
    void terrainWorkIsSavedAsDoomsdayJobsAndResumedAfterAReload() {
        HostExample host = Hosted.fresh();
        // 260 ticks are enough for the swarm to land at least one stage while jobs are still
        // pending.
        Hosted.run("/doomsday strike tabby_swarm at 0 0", "tick 260");
        int pending = host.command("/doomsday jobs");
        long time = host.level.getGameTime();
        assertTrue(pending > 0);
        var ground = host.look(new BlockPos(0, 0, 0), 64);
        assertTrue(ground.containsKey("doomsday:nanite_circuit"), "a stage landed before the restart");
        // The reload logs the player in again, which must not hand out a second manual.
        assertFalse(Hosted.printed(Hosted::reload).contains("Field Manual"), "the manual is given once");
        host = Hosted.host();
        // Identical ground after the reload means the placed blocks were saved, not redone.
        assertEquals(ground, host.look(new BlockPos(0, 0, 0), 64));
        assertEquals(1, host.player.getInventory().countItem(DoomItems.FIELD_MANUAL.get()));
        assertTrue(host.server.savedData().containsKey("doomsday_jobs"));
        // The game time is unchanged, so no ticks ran during the reload.
        assertEquals(time, host.level.getGameTime());
        assertTrue(Hosted.run("/doomsday jobs").contains("[chat] " + pending + " terrain jobs pending"));
        StrikeTest.untilNoJobs();
        assertTrue(host.look(new BlockPos(0, 0, 0), 64).containsKey("doomsday:nanite_circuit"));
    }

    @Test
    void aChunkLoadedLaterGetsTheStagesItMissed() {
        HostExample host = Hosted.fresh();
        Hosted.run("/doomsday strike solar_lance at 0 0");
        StrikeTest.untilNoJobs();
        // Chunk 6 0 lies in the lance's melted bowl, out of the loaded area.
        assertNull(host.level.getChunkSource().getChunkNow(6, 0));
        host.server.loadChunk(host.level, 6, 0);
        // Right after loading, the surface is still grass: the missed stages are applied only on
        // the next tick, which the following lines run and check.
        assertTrue(host.level.getBlockState(new BlockPos(104, 63, 8)).is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK));
        Hosted.run("tick 1");
        assertTrue(host.look(new BlockPos(104, 56, 8), 8).containsKey("doomsday:cooled_slag"));
    }

    @Test
    void aCreatureLoadedFromAMarkedChunkDies() {
        var deaths = StrikeTest.DEATHS;
        HostExample host = Hosted.fresh();
        // Chunk 12 0 covers x 192 to 207, so the cow at 200.5 stands in it while it is loaded.
        // Unloading the chunk then takes the cow out of the world before the strike.
        host.server.loadChunk(host.level, 12, 0);
        Entity cow = EntityType.COW.create(host.level);
        cow.moveTo(200.5, 64, 8.5, 0, 0);
        host.level.addFreshEntity(cow);
        host.server.unloadChunk(host.level, 12, 0);
        Hosted.run("/doomsday strike wr104_burst at 0 0", "tick 260");
        assertTrue(cow.isAlive(), "out of sight when the strike swept by");
        // Loading the chunk brings the cow back. The pig is added only after the strike had
        // passed.
        host.server.loadChunk(host.level, 12, 0);
        Entity pig = EntityType.PIG.create(host.level);
        pig.moveTo(202.5, 64, 8.5, 0, 0);
        host.level.addFreshEntity(pig);
        Hosted.run("tick 1");
        assertFalse(cow.isAlive());
        assertEquals("wr104_burst", deaths.get(cow));
        assertTrue(pig.isAlive(), "a creature spawned there later is spared");
    }

    @Test
    void scarsAreSavedCappedAt512AndSentOnLogin() {
        HostExample host = Hosted.fresh();
        PlanetScars scars = PlanetScars.of(host.server);
        // Adds 520 scars with seeds 0 to 519; keeping only the latest 512 drops the first 8, so
        // the oldest scar kept has seed 8.
        for (int i = 0; i < 520; i++) scars.add(host.server, new PlanetScars.Scar(i % 18, 0f, 0f, i, 1f));
        assertEquals(512, scars.scars().size());
        assertEquals(8, scars.scars().get(0).seed());
        // The client's map is emptied, so after the reload the 512 it holds must have come with
        // the new login.
        ScarMap.clear();
        host = Hosted.reload();
        assertEquals(512, ScarMap.count());
        assertEquals(8, PlanetScars.of(host.server).scars().get(0).seed());
    }
}
