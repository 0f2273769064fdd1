/*
 * Turns fresh jump and sneak presses into gear actions sent to the server. Codes 1 and 2 are sent
 * while standing on a placed void scar, and code 0 with a local velocity boost for a full suit's
 * mid-air leap. The static fields carry key and airborne state between ticks; a press is found by
 * comparing this tick's keys with the last.
 */
package dev.doomsday.client;

import dev.doomsday.block.VoidScarBlock;
import dev.doomsday.gear.Suit;
import dev.doomsday.network.DoomNetwork;
import dev.doomsday.network.GearActionPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Client-side gear input: rift actions on placed void scars and the suit's mid-air leap. */
@EventBusSubscriber(modid = "doomsday", value = Dist.CLIENT)
public final class GearClient {
    private static boolean wasJump;
    private static boolean wasSneak;
    private static int airborne;
    private static boolean leapt;
    private static int riftCooldown;

    private GearClient() {
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Clearing the previous-key flags while there is no game view means a key still held when
        // a screen closes reads as a fresh press.
        if (p == null || mc.level == null || mc.screen != null) {
            wasJump = false;
            wasSneak = false;
            return;
        }
        boolean jump = mc.options.keyJump.isDown();
        boolean sneak = mc.options.keyShift.isDown();
        // The cooldown is counted down before the check, so after a rift action at one tick the
        // next is allowed eight ticks later.
        if (riftCooldown > 0) riftCooldown--;
        // Tapping jump or sneak while standing on a placed void scar sends a rift action.
        BlockState underfoot = mc.level.getBlockState(p.getOnPos());
        if (p.onGround() && riftCooldown == 0 && underfoot.getBlock() instanceof VoidScarBlock
                && underfoot.getValue(VoidScarBlock.PLACED)) {
            // Jump wins if both keys are pressed on the same tick.
            if (jump && !wasJump) {
                DoomNetwork.toServer(new GearActionPacket(1));
                riftCooldown = 8;
            } else if (sneak && !wasSneak) {
                DoomNetwork.toServer(new GearActionPacket(2));
                riftCooldown = 8;
            }
        }
        // Count ticks spent airborne; the suit's leap needs a few of them and fires once per jump.
        if (p.onGround() || p.isInWater() || p.isInLava() || p.onClimbable() || p.getAbilities().flying) {
            airborne = 0;
            leapt = false;
        } else {
            airborne++;
        }
        // The check airborne > 3 needs at least four ticks off the ground; players who may fly and
        // riders never leap.
        if (jump && !wasJump && airborne > 3 && !leapt && !p.getAbilities().mayfly && !p.isPassenger()
                && (Suit.STARMATTER.full(p) || Suit.DOOMSDAY.full(p))) {
            leapt = true;
            Vec3 motion = p.getDeltaMovement();
            // Horizontal speed grows by 15% (0.2 becomes 0.23), while vertical speed is set
            // outright to 0.62 whatever it was.
            p.setDeltaMovement(motion.x * 1.15, 0.62, motion.z * 1.15);
            p.fallDistance = 0F;
            DoomNetwork.toServer(new GearActionPacket(0));
        }
        wasJump = jump;
        wasSneak = sneak;
    }
}
