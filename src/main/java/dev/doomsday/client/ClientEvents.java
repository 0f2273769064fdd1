/*
 * Routes client events to the mod's effect systems. Each client tick drains the skip, guide and
 * arsenal key presses and then advances WorldFx, Shake, GeigerHud and ScarMap. The render and
 * viewport hooks read the state those ticks leave: they draw world effects, bracket each frame for
 * NightSky, offset the camera and FOV and tint the fog. Logging out clears that state so it does
 * not carry into the next session.
 */
package dev.doomsday.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.doomsday.client.film.FilmPlayer;
import dev.doomsday.client.film.ScarMap;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.fx.NightSky;
import dev.doomsday.client.fx.Shake;
import dev.doomsday.client.fx.WorldFx;
import dev.doomsday.item.UplinkItem;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "doomsday", value = Dist.CLIENT)
public final class ClientEvents {
    private ClientEvents() {
    }

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent e) {
        // World effects are drawn once per frame, at the stage after weather; every other stage
        // returns at once.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        PoseStack pose = e.getPoseStack();
        // The model-view matrix is multiplied in inside a push/pop pair, so the shared pose stack
        // is left as it was for later stages.
        pose.pushPose();
        pose.mulPose(e.getModelViewMatrix());
        WorldFx.render(pose, e.getProjectionMatrix(), e.getCamera(),
                e.getPartialTick().getGameTimeDeltaPartialTick(false));
        pose.popPose();
    }

    @SubscribeEvent
    public static void onFrameStart(RenderFrameEvent.Pre e) {
        NightSky.begin();
    }

    @SubscribeEvent
    public static void onFrameEnd(RenderFrameEvent.Post e) {
        NightSky.end();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        while (DoomKeys.SKIP_FILM.consumeClick()) FilmPlayer.skip();
        while (DoomKeys.GUIDE.consumeClick()) {
            if (mc.player != null && mc.screen == null && !FilmPlayer.active()) {
                GuideScreen.open();
            }
        }
        while (DoomKeys.ARSENAL.consumeClick()) {
            // Continue rather than return keeps draining queued presses, so presses made while a
            // screen is open or with no player are discarded.
            if (mc.player == null || mc.screen != null) continue;
            // Hands are tried main then off; the first one holding an uplink opens the screen with
            // that hand, and the break stops a second open.
            for (InteractionHand hand : InteractionHand.values()) {
                if (mc.player.getItemInHand(hand).getItem() instanceof UplinkItem) {
                    ArsenalScreen.open(hand);
                    break;
                }
            }
        }
        WorldFx.tick();
        Shake.tick();
        GeigerHud.tick();
        ScarMap.tick();
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.screen != null) return;
        float[] offsets = Shake.offsets();
        // Null offsets mean no shake is running and the camera is left untouched.
        if (offsets == null) return;
        e.setYaw(e.getYaw() + offsets[0]);
        e.setPitch(e.getPitch() + offsets[1]);
        e.setRoll(e.getRoll() + offsets[2]);
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov e) {
        if (Minecraft.getInstance().screen != null) return;
        float factor = Shake.fovFactor();
        if (factor != 1F) e.setFOV(e.getFOV() * factor);
    }

    @SubscribeEvent
    public static void onGuiPre(RenderGuiEvent.Pre e) {
        ImpactFrames.renderWorld();
    }

    @SubscribeEvent
    public static void onFogColour(ViewportEvent.ComputeFogColor e) {
        float[] tint = WorldFx.tint((float) e.getPartialTick());
        if (tint == null) return;
        // The tint's fourth value is its weight, clamped to 0..1; a weight of 0.5 moves a fog red
        // of 0.2 towards a tint red of 1.0, giving 0.6.
        float a = Mth.clamp(tint[3], 0F, 1F);
        e.setRed(Mth.lerp(a, e.getRed(), tint[0]));
        e.setGreen(Mth.lerp(a, e.getGreen(), tint[1]));
        e.setBlue(Mth.lerp(a, e.getBlue(), tint[2]));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        WorldFx.clear();
        Shake.reset();
        FilmPlayer.abort();
        ScarMap.clear();
    }
}
