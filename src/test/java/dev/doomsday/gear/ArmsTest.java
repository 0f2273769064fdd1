/*
 * Exercises every Gear arm through player-like text commands, mostly against zombies spawned in
 * front of a player facing south. It checks actives that hurt and cool down, marks left by hits,
 * effects kept while an arm is held, stacking freeze, fall handling, and the hammer's bonus for a
 * falling hit. It also checks the maul's three-by-three mining and smelting, relic drops, the
 * crafting recipes, and the halved cooldown in an arm's home biome. The world is reset once before
 * the class, and each test works at its own coordinates so their zombies and blocks do not meet.
 */
package dev.doomsday.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.doomsday.Hosted;
import host.HostExample;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

/** I5: the eighteen star arms, used by the player on zombies the example spawns. */
class ArmsTest {
    @BeforeAll
    static void cleanWorld() {
        Hosted.fresh();
    }

    /** Puts the player at x z facing south (+z), with a zombie spawned {@code ahead} blocks in front. */
    static Zombie facingZombie(int x, int z, int ahead) {
        // Yaw 0 faces +z in Minecraft, so the zombie spawned at z plus ahead stands straight in
        // front.
        Hosted.run("tp " + (x + 0.5) + " 64 " + (z + 0.5), "face 0 0", "/effect clear @s", "spawn minecraft:zombie " + x + " " + (z + ahead));
        // Looks only in the one-block column of the spawn spot between heights 60 and 70, and
        // takes the first zombie found there.
        return Hosted.host().level.getEntitiesOfClass(Zombie.class, new AABB(x, 60, z + ahead, x + 1, 70, z + ahead + 1)).get(0);
    }

    @ParameterizedTest
    @EnumSource(Gear.class)
    void activeHurtsTheFoeAheadAndCoolsDown(Gear g) {
        HostExample host = Hosted.host();
        // Two rows of nine, 16 blocks apart: for example ordinal 10 sits at x -40, z 40.
        int x = -56 + 16 * (g.ordinal() % 9), z = g.ordinal() < 9 ? -40 : 40;
        Zombie zombie = facingZombie(x, z, 3);
        // Charged kinds fire on release, after a full draw.
        Hosted.run("hold " + g.arm, "use", g.kind.charged ? "tick 30" : "tick 0", g.kind.charged ? "release" : "tick 0");
        assertTrue(host.player.getCooldowns().isOnCooldown(host.player.getMainHandItem().getItem()), g.arm + " cools down");
        // While cooling down, a second use must be passed; charged kinds skip this check.
        assertTrue(Hosted.run("use").contains("[host] use: PASS") || g.kind.charged);
        // Seventy ticks give projectiles and lingering harm time to reach the zombie.
        Hosted.run("tick 70");
        assertTrue(zombie.getHealth() < 20, g.arm + " hurt the zombie");
        // The player must get the kill credit, so the damage is tied to the user.
        assertEquals(host.player, zombie.getKillCredit());
    }

    @ParameterizedTest
    @CsvSource({"sunspear, burning, -56", "requiem_mace, Irradiated, -40", "moonsickle, levitation, -24", "winters_fang, frozen, -8",
            "saturns_halo, slowness, 8", "pinwheel, weakness, 24", "spiral_arm, glowing, 40"})
    void hitLeavesItsMark(String arm, String mark, int x) {
        facingZombie(x, 60, 1);
        // The host's hit report for the attack must name the arm's mark.
        assertTrue(Hosted.run("hold " + arm, "attack").matches("(?s).*\\[host] hit .*health .*" + mark + ".*"));
    }

    @ParameterizedTest
    @CsvSource({"seven_sisters, night_vision", "halleys_edge, speed", "spiral_arm, jump_boost"})
    void heldArmKeepsItsEffect(String arm, String effect) {
        // Twenty ticks after taking the arm, its effect must be on the player.
        Hosted.run("tp 0.5 64 0.5", "/effect clear @s", "hold " + arm, "tick 20");
        assertTrue(Hosted.run("me").contains("effect.minecraft." + effect));
        // Renewed before it runs out, so it never drops for a tick while held.
        for (int t = 0; t < 60; t++) {
            assertTrue(Hosted.run("tick 1", "me").contains("effect.minecraft." + effect), arm + " after " + t + " ticks");
        }
        // Once the hand is empty and effects are cleared, the effect must not come back.
        assertFalse(Hosted.run("hold minecraft:air", "/effect clear @s", "tick 20", "me").contains("effect.minecraft." + effect));
    }

    @Test
    void aHitKeepsTheLongerFreezeOfTheFrostBreath() {
        Zombie zombie = facingZombie(-8, 76, 1);
        // One tick of frost breath pushes the frozen ticks past 60 more than freezing needs.
        Hosted.run("hold winters_fang", "use", "tick 1");
        int frozen = zombie.getTicksFrozen();
        assertTrue(frozen > zombie.getTicksRequiredToFreeze() + 60);
        Hosted.run("attack");
        // The later melee hit must not lower the freeze the breath set.
        assertTrue(zombie.getTicksFrozen() >= frozen);
    }

    @Test
    void heldMoonsickleTakesTheFallDamageAway() {
        HostExample host = Hosted.host();
        // The player lands from 74 onto ground at 64, a ten-block drop, with 40 ticks to fall.
        Hosted.run("hold moonsickle", "tp 30.5 74 0.5", "tick 40");
        assertEquals(20F, host.player.getHealth());
        Hosted.run("hold minecraft:air", "tp 30.5 74 0.5", "tick 40");
        // Without the moonsickle the same drop costs health.
        assertTrue(host.player.getHealth() < 20F);
        // Health is refilled for the following tests.
        host.player.setHealth(20F);
    }

    @Test
    void apophisHammerHitsHarderFallingAndSpendsTheFall() {
        HostExample host = Hosted.host();
        Zombie standing = facingZombie(44, 20, 1);
        Hosted.run("hold apophis_hammer", "attack");
        // Standing, the hammer hurts the zombie but does not kill it.
        assertTrue(standing.isAlive() && standing.getHealth() < 20F);
        Zombie below = facingZombie(44, 30, 1);
        // Nine ticks into a drop from 70 the fall distance passes 3, and the attack is made while
        // still falling.
        Hosted.run("tp 44.5 70 30.5", "tick 9");
        assertTrue(host.player.fallDistance > 3F);
        Hosted.run("attack");
        assertFalse(below.isAlive());
        // The falling hit uses up the fall, so fall distance is back at 0 and no fall damage
        // follows.
        assertEquals(0F, host.player.fallDistance);
    }

    @Test
    void midasMaulMinesThreeByThreeUnlessSneaking() {
        // Pitch 90 looks straight down, so the broken block lies under the player's feet.
        Hosted.run("tp 40.5 64 0.5", "face 0 90", "hold midas_maul");
        // The look report counts a 3 x 3 x 3 box of 27 blocks around the broken block.
        String out = Hosted.run("break 40 63 0", "look 40 63 0 1");
        // The whole 3 x 3 layer at 63 drops 9 dirt; with layer 64 already air that gives 18 air
        // and the 9 dirt below at 62.
        assertTrue(out.contains("[host] drops {minecraft:dirt=9}") && out.contains("minecraft:air=18 minecraft:dirt=9"), out);
        out = Hosted.run("sneak", "break 40 62 0", "sneak", "look 40 62 0 1");
        // Sneaking breaks only 62 0: around it layer 63 is air (9), one block at 62 is gone (1)
        // and the rest is dirt, so 10 air and 17 dirt.
        assertTrue(out.contains("[host] drops {minecraft:dirt=1}") && out.contains("minecraft:air=10 minecraft:dirt=17"), out);
    }

    @ParameterizedTest
    @CsvSource({"midas_maul, gold_ore, gold_ingot", "midas_maul, oak_log, charcoal", "mantle_cleaver, oak_log, oak_log"})
    void onlyTheMidasMaulSmeltsWhatItBreaks(String arm, String block, String drop) {
        Hosted.run("tp 50.5 64 10.5", "hold " + arm, "/setblock 50 66 12 minecraft:" + block);
        // The drops report names the smelted or plain item the arm yields.
        assertTrue(Hosted.run("break 50 66 12").contains("[host] drops {minecraft:" + drop + "="));
    }

    @Test
    void midasOresSometimesGiveOneMore() {
        // Sneaking keeps each break to the single ore block.
        Hosted.run("tp 50.5 64 10.5", "hold midas_maul", "sneak");
        int ingots = 0;
        for (int i = 0; i < 40; i++) {
            Matcher m = Pattern.compile("gold_ingot=(\\d)").matcher(Hosted.run("/setblock 50 66 12 minecraft:gold_ore", "break 50 66 12"));
            assertTrue(m.find());
            ingots += Integer.parseInt(m.group(1));
        }
        // The second sneak command turns sneaking off again.
        Hosted.run("sneak");
        // Each ore gives at least one ingot, so more than 40 over 40 ores shows extra drops, and
        // under 70 caps how often they happen.
        assertTrue(ingots > 40 && ingots < 70, ingots + " ingots from 40 ores");
    }

    @Test
    void relicOreDropsItsRelicAndAPlainBlockItself() {
        Hosted.run("tp 50.5 64 10.5", "hold midas_maul");
        // A relic ore drops its relic, not a smelted item.
        assertTrue(Hosted.run("/setblock 50 66 12 doomsday:helios_ember_ore", "break 50 66 12").contains("[host] drops {doomsday:helios_ember=1}"));
        // A plain mod block drops itself.
        assertTrue(Hosted.run("/setblock 50 66 12 doomsday:compressed_stone", "break 50 66 12").contains("[host] drops {doomsday:compressed_stone=1}"));
    }

    /** Each arm's signature block, in Gear's order, as the Guide's Salvage pages name them. */
    private static final String[] SIGNATURE = {"doomsday:sunfire_glass", "doomsday:nova_crystal", "doomsday:void_scar",
            "doomsday:fault_rock", "minecraft:calcite", "doomsday:cryo_ice", "doomsday:nanite_circuit", "doomsday:cooled_slag",
            "doomsday:ash_block", "doomsday:compressed_stone", "doomsday:star_shard", "doomsday:fulgurite", "doomsday:ring_ice",
            "doomsday:dirty_ice", "doomsday:burst_glass", "doomsday:kilonova_slag", "doomsday:galactic_core", "doomsday:starburst_crystal"};

    @Test
    void eachArmIsCraftedFromItsRelicAndSignatureBlockOnAHiltAndFromNothingLess() {
        for (Gear g : Gear.values()) {
            // The three ingredients of an arm: its relic, its signature block and a stellar hilt.
            String[] parts = {g.relic, SIGNATURE[g.ordinal()], "stellar_hilt"};
            assertTrue(Hosted.run("craft " + String.join(" ", parts)).contains("[host] crafted doomsday:" + g.arm), g.arm);
            // Each pair leaves one ingredient out: left 0 uses parts 1 and 2, left 1 uses 2 and 0,
            // left 2 uses 0 and 1.
            for (int left = 0; left < 3; left++)
                assertTrue(Hosted.run("craft " + parts[(left + 1) % 3] + " " + parts[(left + 2) % 3]).contains("[host] no recipe matches"), g.arm);
        }
        // Another arm's signature block in place of its own makes nothing.
        assertTrue(Hosted.run("craft sunfire_glass merger_core stellar_hilt").contains("[host] no recipe matches"));
    }

    @Test
    void shortDrawFiresNothingAndHomeHalvesTheCooldown() {
        HostExample host = Hosted.host();
        // A three-tick draw released early is too short to fire.
        Hosted.run("tp 0.5 64 60.5", "hold dog_star_railgun", "use", "tick 3", "release");
        // Since nothing fired, no cooldown starts.
        assertFalse(host.player.getCooldowns().isOnCooldown(host.player.getMainHandItem().getItem()));
        // Sunspear: 120 ticks of cooldown, 60 in its home biome.
        Hosted.run("hold sunspear", "use", "tick 61");
        // After 61 of its 120 ticks the sunspear is still cooling, so use is passed.
        assertTrue(Hosted.run("use").contains("use: PASS"));
        // Seventy more ticks end the first cooldown (61 + 70 > 120), then a use in the home biome
        // is followed by 61 ticks, past the halved 60.
        Hosted.run("biome doomsday:glassed_waste 0 60 8", "tick 70", "use", "tick 61");
        assertTrue(((StarArmItem) host.player.getMainHandItem().getItem()).attuned(host.player));
        // The use goes through, so the attuned cooldown has already ended.
        assertTrue(Hosted.run("use").contains("use: CONSUME"));
        // The patch is painted back to plains so later tests are not in the home biome.
        Hosted.run("biome minecraft:plains 0 60 8");
    }
}
