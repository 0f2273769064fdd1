package dev.doomsday.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.doomsday.block.device.AnchorBlockEntity;
import dev.doomsday.block.device.AnchorKind;
import dev.doomsday.client.fx.effects.GearFx;
import dev.doomsday.gear.GearItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The Anchor. The relic of its kind floats and turns above the block, faster as power rises; with
 *  power, a beam in the kind's colour climbs and widens; and for the Swarm Commander's anchor,
 *  drones circle the block. Everything here is derived from state the block entity already holds. */
public class AnchorRenderer implements BlockEntityRenderer<AnchorBlockEntity> {

    private final ItemRenderer items;

    public AnchorRenderer(BlockEntityRendererProvider.Context ctx) {
        this.items = ctx.getItemRenderer();
    }

    @Override
    public void render(AnchorBlockEntity be, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Without a level there is no game time to animate by, and renderStatic is given the
        // level, so nothing is drawn.
        if (be.getLevel() == null) return;
        AnchorKind k = be.kind();
        long time = be.getLevel().getGameTime();
        // The partial tick is added so the bob, spin and drone orbits move smoothly between ticks.
        float t = time + partial;
        int power = be.power();
        ItemStack relic = new ItemStack(GearItems.relic(k.weapon));

        // The relic, bobbing and turning: slow at rest, faster with power.
        pose.pushPose();
        pose.translate(0.5, 1.3 + 0.07 * Math.sin(t * 0.08), 0.5);
        // The spin rate is 1.5 + power degrees per tick: 1.5 at rest, and 4.5 at power 3.
        pose.mulPose(Axis.YP.rotationDegrees(t * (1.5f + power)));
        pose.scale(0.65f, 0.65f, 0.65f);
        // 0x00F000F0 is full-bright packed light, so the relic ignores the light level at the
        // block.
        items.renderStatic(relic, ItemDisplayContext.FIXED, 0x00F000F0,
                OverlayTexture.NO_OVERLAY, pose, buffers, be.getLevel(), 0);
        pose.popPose();

        // A beam in the kind's colour, climbing and widening with power.
        if (power > 0) {
            int c = k.colour;
            // The beam starts 2 blocks up and is 96 + 32 * power tall, forced opaque. At power 3
            // it is 192 tall, with radii 0.19 and 0.31.
            BeaconRenderer.renderBeaconBeam(pose, buffers, BeaconRenderer.BEAM_LOCATION,
                    partial, 1.0f, time, 2, 96 + 32 * power,
                    0xFF000000 | c, 0.10f + 0.03f * power, 0.16f + 0.05f * power);
        }

        if (k == AnchorKind.SWARM_COMMANDER) {
            // Drones circling the block, more of them with power.
            int n = 2 + power;
            ItemStack drone = new ItemStack(GearItems.DRONE.get());
            for (int i = 0; i < n; i++) {
                Vec3 d = GearFx.drone(Vec3.ZERO, i, n, t);
                pose.pushPose();
                pose.translate(0.5 + d.x * 0.8, 0.6 + d.y * 0.6, 0.5 + d.z * 0.8);
                // Each drone's facing is offset by its share of the circle, so drones on the orbit
                // do not all face the same way.
                pose.mulPose(Axis.YP.rotationDegrees(-t * 7.5f - i * 360f / n));
                pose.scale(0.45f, 0.45f, 0.45f);
                items.renderStatic(drone, ItemDisplayContext.FIXED, 0x00F000F0,
                        OverlayTexture.NO_OVERLAY, pose, buffers, be.getLevel(), i);
                pose.popPose();
            }
        }
    }

    @Override
    public AABB getRenderBoundingBox(AnchorBlockEntity be) {
        return be.renderBox();   // the beam is taller than the block
    }

    @Override
    public boolean shouldRenderOffScreen(AnchorBlockEntity be) {
        // Drawn off screen so the tall beam stays visible when the block itself is out of view.
        return true;
    }

    public int getViewDistance() {
        return 256;
    }

    /** Whether a local player exists. */
    public static boolean playerNear() {
        return net.minecraft.client.Minecraft.getInstance().player != null;
    }
}
