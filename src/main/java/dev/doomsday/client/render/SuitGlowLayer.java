package dev.doomsday.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.doomsday.gear.SuitItem;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;

/**
 * The suits glow in the dark: every worn {@link SuitItem} piece is drawn a
 * second time over the parent's pose, with its own armour textures, at full
 * brightness whatever the light where the wearer stands.
 */
public class SuitGlowLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>>
        extends RenderLayer<T, M> {

    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * The same armour models the vanilla armour layer uses: inner for the
     * leggings, outer for the rest, so the glow lies exactly on the armour.
     */
    private final A inner;
    private final A outer;

    public SuitGlowLayer(RenderLayerParent<T, M> parent, A inner, A outer) {
        super(parent);
        this.inner = inner;
        this.outer = outer;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
                       float headPitch) {
        for (EquipmentSlot slot : SLOTS) {
            ItemStack stack = entity.getItemBySlot(slot);
            // Only suit pieces worn in their own slot glow; anything else is left to the armour
            // layer alone.
            if (!(stack.getItem() instanceof SuitItem piece) || piece.getEquipmentSlot() != slot) continue;
            boolean legs = slot == EquipmentSlot.LEGS;
            A model = legs ? inner : outer;
            // Takes over the parent's pose (limbs, head, crouch) for this frame.
            getParentModel().copyPropertiesTo(model);
            show(model, slot);
            ArmorMaterial material = piece.getMaterial().value();
            for (ArmorMaterial.Layer layer : material.layers()) {
                // The leggings use the material's inner (layer_2) texture, as the armour layer
                // does.
                VertexConsumer vc = buffers.getBuffer(RenderType.armorCutoutNoCull(layer.texture(legs)));
                model.renderToBuffer(pose, vc, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            }
        }
    }

    /** Shows only the parts the slot covers, as the vanilla armour layer does. */
    private static void show(HumanoidModel<?> model, EquipmentSlot slot) {
        model.setAllVisible(false);
        switch (slot) {
            case HEAD -> {
                model.head.visible = true;
                model.hat.visible = true;
            }
            case CHEST -> {
                model.body.visible = true;
                model.rightArm.visible = true;
                model.leftArm.visible = true;
            }
            case LEGS -> {
                model.body.visible = true;
                model.rightLeg.visible = true;
                model.leftLeg.visible = true;
            }
            case FEET -> {
                model.rightLeg.visible = true;
                model.leftLeg.visible = true;
            }
            default -> {
            }
        }
    }
}
