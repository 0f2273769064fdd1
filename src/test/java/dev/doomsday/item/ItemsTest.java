/*
 * Drives the uplink, field manual, Geiger counter and relic dowser with the text commands a player
 * would use and checks the tagged lines they print, such as [actionbar], [screen], [tooltip],
 * [chat] and [hud]. The world is made fresh only once before all tests, so several tests undo what
 * they change: the permission test restores levels in a finally block, the Geiger test removes its
 * blocks, and the uplink test starts a fresh world after its strike.
 */
package dev.doomsday.item;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import dev.doomsday.DoomConfig;
import dev.doomsday.Hosted;
import dev.doomsday.effect.Radiation;
import host.HostExample;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** I1 to I4: the uplink, the field manual, the Geiger counter and the relic dowser, used as a player uses them. */
class ItemsTest {
    @BeforeAll
    static void cleanWorld() {
        Hosted.fresh();
    }

    @Test
    void uplinkCallsAStrikeOpensTheArsenalOnSneakAndArmsTheChosenWeapon() {
        // Sneak is toggled on before the use and off after it, so only that one use is a sneaking
        // use.
        assertTrue(Hosted.run("hold doomsday_uplink", "sneak", "use", "sneak").contains("[screen] ArsenalScreen"));
        String out = Hosted.run("type 3", "hold");
        assertTrue(out.contains("[actionbar] Armed: Sagittarius Maw") && out.contains("[tooltip] Armed: Sagittarius Maw"), out);
        // A plain use starts the strike flow: the target is locked and the countdown runs.
        assertTrue(Hosted.run("face 0 45", "use").contains("[actionbar] Target locked: Sagittarius Maw"));
        // A second use straight after the call is refused, because the called weapon is now
        // cooling down.
        assertTrue(Hosted.run("use").contains("[actionbar] Sagittarius Maw is cooling down"));
        // A fresh world drops the cooldown and the armed weapon, so later tests don't see them.
        Hosted.fresh();
    }

    @Test
    void uplinkNeedsThePermissionLevel() {
        HostExample host = Hosted.host();
        // Needs level 2 while the player has 0; the finally block restores level 4 and a
        // requirement of 0 even if the assertion fails, since later tests call strikes.
        DoomConfig.PERMISSION.set(2);
        host.player.setPermissionLevel(0);
        try {
            assertTrue(Hosted.run("hold doomsday_uplink", "use").contains("[actionbar] You may not call strikes"));
        } finally {
            host.player.setPermissionLevel(4);
            DoomConfig.PERMISSION.set(0);
        }
    }

    @Test
    void fieldManualIsGivenOnceAndOpensTheGuide() {
        // printed captures what is output while fresh runs, and fresh logs the player in for the
        // first time, which is when the manual is given.
        assertTrue(Hosted.printed(Hosted::fresh).contains("[chat] You have been given the Field Manual"));
        HostExample host = Hosted.host();
        assertTrue(host.player.getInventory().contains(new ItemStack(DoomItems.FIELD_MANUAL.get())));
        // The next login of the same player gives nothing.
        assertFalse(Hosted.printed(() -> NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(host.player))).contains("Field Manual"));
        assertTrue(Hosted.run("hold field_manual", "use").contains("[screen] GuideScreen"));
        // Escape closes the guide so no screen is open for the next test.
        Hosted.run("type esc");
    }

    @Test
    void geigerCounterReadsTheDoseWhereThePlayerStands() {
        HostExample host = Hosted.host();
        // Trinitite two blocks east and ash under 1 63 1 sit next to the player at 0 64 0; forty
        // ticks let the counter take a reading.
        Hosted.run("tp 0.5 64 0.5", "hold geiger_counter", "/setblock 2 64 0 doomsday:trinitite", "/setblock 1 63 1 doomsday:ash_block",
                "tick 40");
        float dose = Radiation.doseAt(host.level, new BlockPos(0, 64, 0));
        assertTrue(dose > 0.2F, "dose " + dose);
        // The HUD shows the dose times ten with two decimals, in Locale.ROOT so the separator is a
        // point: a dose of 0.25 prints "2.50 mSv/h".
        assertTrue(Hosted.run("hud").contains(String.format(Locale.ROOT, "[hud] GEIGER | %.2f mSv/h", dose * 10)));
        // Puts air and grass back so these blocks don't raise the dose or sit in the ground for
        // later tests.
        Hosted.run("/fill 2 64 0 2 64 0 minecraft:air", "/setblock 1 63 1 minecraft:grass_block");
    }

    @Test
    void relicDowserFindsTheNearestOreThenCoolsDown() {
        // Reset clears any cooldown the dowser may carry from an earlier use.
        Hosted.run("tp 0.5 64 0.5", "/doomsday reset");
        assertTrue(Hosted.run("hold relic_dowser", "use").contains("[actionbar] No relic ore within 40 blocks"));
        // A use right after the first one passes, doing nothing, because the dowser is cooling
        // down; tick 40 below waits that out.
        assertTrue(Hosted.run("use").contains("[host] use: PASS"));
        String out = Hosted.run("tick 40", "/setblock 10 60 10 doomsday:helios_ember_ore", "/setblock -30 60 0 doomsday:lodestar_ore", "use");
        // From 0 64 0 the ember ore at 10 60 10 lies 14.7 blocks away in a straight line, toward
        // positive x and z, which is east and south. The lodestar ore at -30 60 0 is about 30
        // blocks off, still inside 40, so two veins are counted.
        assertTrue(out.contains("[actionbar] 2 relic veins near. Nearest: Helios Ember Ore, 15 blocks south-east"), out);
    }
}
