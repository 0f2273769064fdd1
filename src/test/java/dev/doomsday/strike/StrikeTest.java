package dev.doomsday.strike;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import dev.doomsday.Hosted;
import dev.doomsday.core.Weapon;
import host.HostExample;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** C1 and S2/S3/S6: each weapon's strike rewrites the ground in its own way and kills the mobs in reach. */
class StrikeTest {
    /** What killed each creature: its damage type's message id. */
    static final Map<LivingEntity, String> DEATHS = new WeakHashMap<>();

    static {
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> DEATHS.put(e.getEntity(), e.getSource().getMsgId()));
    }

    /** Blocks each weapon leaves around spawn (ids without a namespace are the mod's); "void": the centre is open to the void. */
    private static final Map<Weapon, List<String>> MARKS = Map.ofEntries(
            Map.entry(Weapon.SOLAR_LANCE, List.of("sunfire_glass", "minecraft:lava")),
            Map.entry(Weapon.BETELGEUSE_NOVA, List.of("trinitite", "nova_crystal")),
            Map.entry(Weapon.SAGITTARIUS_MAW, List.of("void")),
            Map.entry(Weapon.MAGNETAR_QUAKE, List.of("fault_rock", "minecraft:lava")),
            Map.entry(Weapon.LUNAR_TIDE, List.of("minecraft:gravel")),
            Map.entry(Weapon.PLUTO_WINTER, List.of("permafrost", "cryo_ice")),
            Map.entry(Weapon.TABBY_SWARM, List.of("nanite_goo", "nanite_circuit")),
            Map.entry(Weapon.APOPHIS_IMPACT, List.of("fault_rock", "cooled_slag")),
            Map.entry(Weapon.IO_ERUPTION, List.of("minecraft:basalt", "scorched_earth")),
            Map.entry(Weapon.SIRIUS_RAILGUN, List.of("compressed_stone", "void")),
            Map.entry(Weapon.PLEIADES_FALL, List.of("star_shard", "compressed_stone")),
            Map.entry(Weapon.JOVIAN_STORM, List.of("scoured_stone", "fulgurite")),
            Map.entry(Weapon.SATURN_RINGFALL, List.of("ring_dust")),
            Map.entry(Weapon.HALLEY_COMET, List.of("comet_dust", "dirty_ice")),
            Map.entry(Weapon.WR104_BURST, List.of("burst_glass", "bleached_grass")),
            Map.entry(Weapon.KILONOVA_FORGE, List.of("kilonova_slag", "minecraft:gold_block")),
            Map.entry(Weapon.ANDROMEDA_COLLISION, List.of("starmatter", "stardust")),
            // The print (and so which tier lies at the target) depends on the strike's seed: SEED leaves stardust here.
            Map.entry(Weapon.MILKOMEDA_MERGER, List.of("stardust")));

    /** The seed of every strike here: what a weapon leaves may depend on it. */
    private static final int SEED = 1;

    /** Ticks until /doomsday jobs reports no terrain work left. */
    static void untilNoJobs() {
        for (int t = 0; t < 3000; t += 50) {
            if (Hosted.run("tick 50", "/doomsday jobs").contains("[chat] 0 terrain jobs pending")) return;
        }
        throw new AssertionError("terrain jobs never finished");
    }

    @AfterAll
    static void leaveCleanGround() {
        Hosted.fresh();
    }

    @ParameterizedTest
    @EnumSource(Weapon.class)
    void strikeRewritesTheGroundAndKillsTheMobsInReach(Weapon w) {
        HostExample host = Hosted.fresh();
        List<LivingEntity> mobs = host.level.getEntitiesOfClass(LivingEntity.class, new AABB(-32, -64, -32, 32, 320, 32),
                e -> !(e instanceof Player));
        assertEquals(7, mobs.size());
        Hosted.strikeAt(w, 0, 0, SEED);
        untilNoJobs();
        Map<String, Integer> blocks = host.look(new BlockPos(0, 0, 0), 64);
        for (String id : MARKS.get(w)) {
            if (id.equals("void")) {
                for (int y = -64; y < 64; y++) assertTrue(host.level.getBlockState(new BlockPos(0, y, 0)).isAir(), "open at " + y);
            } else {
                assertTrue(blocks.containsKey(id.contains(":") ? id : "doomsday:" + id), w.id + " leaves " + id);
            }
        }
        // S6: the weapon's biome is left behind (not in Sirius's emptied shaft chunks, Pleiades paints round its craters).
        if (w != Weapon.SIRIUS_RAILGUN && w != Weapon.PLEIADES_FALL) {
            assertEquals("doomsday", host.level.getBiome(new BlockPos(0, 60, 0)).unwrapKey().orElseThrow().location().getNamespace());
        }
        for (LivingEntity mob : mobs) assertFalse(mob.isAlive(), mob + " survived " + w.id);
        assertTrue(mobs.stream().anyMatch(m -> w.id.equals(DEATHS.get(m))), "killed by " + w.id);
        // The client got the rewritten chunks.
        for (int y = -64; y < 120; y++) {
            BlockPos p = new BlockPos(3, y, 5);
            assertEquals(host.level.getBlockState(p), host.mc.level.getBlockState(p), "client block at " + p);
        }
    }

    @Test
    void aStrikeAtAPointTakesAScale() {
        HostExample host = Hosted.fresh();
        assertTrue(Hosted.run("/doomsday strike solar_lance 40 64 40 0.25").contains("[chat] Strike: Solar Lance"));
        untilNoJobs();
        // A quarter-size lance: a shaft of lava 18 blocks in radius round 40 40, and no lava 25 blocks out.
        assertTrue(host.level.getBlockState(new BlockPos(40, -52, 40)).is(Blocks.LAVA));
        assertTrue(host.level.getBlockState(new BlockPos(55, -52, 40)).is(Blocks.LAVA));
        assertFalse(host.level.getBlockState(new BlockPos(65, -52, 40)).is(Blocks.LAVA));
    }

    @Test
    void anUnknownWeaponIsAnError() {
        assertTrue(Hosted.run("/doomsday strike nonesuch at 0 0").contains("[error] Unknown weapon"));
    }
}
