/*
 * Drives the mod's blocks through the host's input lines and reads the results back as block state
 * strings. The world is reset once for the whole class; after that every test works at its own
 * coordinates. Random ticks, item use and key input each trigger a block's behaviour, and the
 * assertions check the state that results.
 */
package dev.doomsday.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.doomsday.Hosted;
import host.HostExample;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** B1: the mod's blocks with behaviour, in the world the example runs. */
class BlocksTest {
    @BeforeAll
    static void cleanWorld() {
        Hosted.fresh();
    }

    /**
     * BlockState.toString prints "Block{id}", followed by "[prop=value,...]" when the block has
     * properties, and the assertions compare that text literally.
     */
    static String state(int x, int y, int z) {
        return Hosted.host().level.getBlockState(new BlockPos(x, y, z)).toString();
    }

    @Test
    void randomTicksCoolSlagDischargeNanitesColdenLogsAndFreezeWater() {
        // At 4096 random ticks per chunk section, 60 ticks make a conversion almost certain. The
        // rate goes back to 3 afterwards so later tests see normal rates. The water at 7 63 3 lies
        // next to the cryo ice at 6 63 3.
        Hosted.run("/setblock 3 64 3 doomsday:molten_slag", "/setblock 4 64 3 doomsday:nanite_goo",
                "/setblock 5 64 3 doomsday:charred_log[smouldering=true]", "/setblock 7 63 3 minecraft:water", "/setblock 6 63 3 doomsday:cryo_ice",
                "/gamerule randomTickSpeed 4096", "tick 60", "/gamerule randomTickSpeed 3");
        assertEquals("Block{doomsday:cooled_slag}", state(3, 64, 3));
        assertEquals("Block{doomsday:inert_nanite}", state(4, 64, 3));
        assertEquals("Block{doomsday:charred_log}[axis=y,smouldering=false]", state(5, 64, 3));
        assertEquals("Block{minecraft:ice}", state(7, 63, 3));
        // Charred logs burn long in a furnace: twelve smelts.
        assertTrue(Hosted.run("fuel doomsday:charred_log", "fuel doomsday:bleached_log")
                .matches("(?s).*Charred Log: 2400 ticks.*Bleached Log: 300 ticks.*"));
    }

    @Test
    void sunfireGlassDrivesThePlantBelowByDayOnly() {
        HostExample host = Hosted.host();
        // The glass is four blocks above the bush, so its effect reaches down through the air
        // between them.
        BlockPos glass = new BlockPos(10, 68, 3), bush = new BlockPos(10, 64, 3);
        Hosted.run("/setblock 10 64 3 minecraft:sweet_berry_bush", "/setblock 10 68 3 doomsday:sunfire_glass", "/time set night");
        BlockState g = host.level.getBlockState(glass);
        // The glass's random ticks, as the level gives them.
        for (int i = 0; i < 30; i++) g.randomTick(host.level, glass, host.level.random);
        // At night thirty random ticks of the glass leave the bush at age 0.
        assertEquals(0, host.level.getBlockState(bush).getValue(SweetBerryBushBlock.AGE));
        Hosted.run("/time set day");
        for (int i = 0; i < 30; i++) g.randomTick(host.level, glass, host.level.random);
        // By day the same thirty ticks bring the bush to age 3.
        assertEquals(3, host.level.getBlockState(bush).getValue(SweetBerryBushBlock.AGE));
    }

    @Test
    void placedVoidScarsRiftThePlayerUpAndDown() {
        HostExample host = Hosted.host();
        // Two placed scars seven blocks apart, with the player standing on the lower one at y 64.
        // Jumping sends action 1 and lands the player at 71, one above the upper scar at 70.
        // Toggling sneak sends action 2 and brings them back to 64.
        Hosted.run("/setblock 0 63 8 doomsday:void_scar[placed=true]", "/setblock 0 70 8 doomsday:void_scar[placed=true]", "tp 0.5 64 8.5", "tick 3");
        assertTrue(Hosted.run("key space").contains("[report] GearActionPacket[action=1]"));
        assertEquals(71, host.player.getY(), 0.01);
        assertTrue(Hosted.run("tick 10", "sneak", "tick 2", "sneak").contains("[report] GearActionPacket[action=2]"));
        assertEquals(64, host.player.getY(), 0.01);
    }

    @Test
    void glassBottleBottlesNebulaGas() {
        // Two bottles are held and one is used on the gas, so the hand ends with one bottled
        // nebula and one glass bottle, and the gas block becomes air.
        String out = Hosted.run("tp 0.5 64 0.5", "/clear", "hold minecraft:glass_bottle 2", "/setblock 0 65 2 doomsday:nebula_gas", "useon 0 65 2", "me");
        assertTrue(out.contains("[me] carrying {doomsday:bottled_nebula=1, minecraft:glass_bottle=1}"), out);
        assertEquals("Block{minecraft:air}", state(0, 65, 2));
    }

    @ParameterizedTest
    @CsvSource({"volcanic_ash, minecraft:sweet_berry_bush, Block{minecraft:sweet_berry_bush}[age=1]",
            "comet_dust, minecraft:sweet_berry_bush, Block{minecraft:sweet_berry_bush}[age=1]",
            "minecraft:redstone, doomsday:inert_nanite, Block{doomsday:nanite_goo}",
            "minecraft:fire_charge, doomsday:cooled_slag, Block{doomsday:molten_slag}",
            "minecraft:flint_and_steel, doomsday:cooled_slag, Block{doomsday:molten_slag}"})
    void reagentChangesTheBlockItIsUsedOn(String reagent, String block, String after) {
        // Each row places the block, holds the reagent and uses it on the block. For example,
        // redstone on inert nanite gives back nanite goo, which undoes the random-tick discharge
        // above.
        Hosted.run("/setblock 12 64 6 " + block, "hold " + reagent, "useon 12 64 6");
        assertEquals(after, state(12, 64, 6));
    }
}
