// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Bakes model layers. The stand-in knows the humanoid layers (players, armour, armour stands); each bake
 * gives a fresh part tree. An unknown layer throws, as in the game.
 */
public class EntityModelSet {
    private final Map<ModelLayerLocation, Supplier<ModelPart>> roots = new HashMap<>();

    public EntityModelSet() {
        roots.put(ModelLayers.PLAYER, () -> humanoid(0f, false));
        roots.put(ModelLayers.PLAYER_SLIM, () -> humanoid(0f, true));
        roots.put(ModelLayers.ARMOR_STAND, () -> humanoid(0f, false));
        for (ModelLayerLocation inner : List.of(ModelLayers.PLAYER_INNER_ARMOR, ModelLayers.PLAYER_SLIM_INNER_ARMOR,
                ModelLayers.ARMOR_STAND_INNER_ARMOR)) {
            roots.put(inner, () -> humanoid(0.5f, false));
        }
        for (ModelLayerLocation outer : List.of(ModelLayers.PLAYER_OUTER_ARMOR, ModelLayers.PLAYER_SLIM_OUTER_ARMOR,
                ModelLayers.ARMOR_STAND_OUTER_ARMOR)) {
            roots.put(outer, () -> humanoid(1f, false));
        }
    }

    public ModelPart bakeLayer(ModelLayerLocation layer) {
        Supplier<ModelPart> root = roots.get(layer);
        if (root == null) throw new IllegalArgumentException("No model for layer " + layer);
        return root.get();
    }

    /** Head, hat, body, two arms and two legs, in model units, grown by {@code grow}. */
    private static ModelPart humanoid(float grow, boolean slim) {
        float arm = slim ? 3f : 4f;
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("head", part(0f, 0f, 0f, new ModelPart.Cube(-4f, -8f, -4f, 8f, 8f, 8f, grow)));
        parts.put("hat", part(0f, 0f, 0f, new ModelPart.Cube(-4f, -8f, -4f, 8f, 8f, 8f, grow + 0.5f)));
        parts.put("body", part(0f, 0f, 0f, new ModelPart.Cube(-4f, 0f, -2f, 8f, 12f, 4f, grow)));
        parts.put("right_arm", part(-5f, 2f, 0f, new ModelPart.Cube(-arm + 1f, -2f, -2f, arm, 12f, 4f, grow)));
        parts.put("left_arm", part(5f, 2f, 0f, new ModelPart.Cube(-1f, -2f, -2f, arm, 12f, 4f, grow)));
        parts.put("right_leg", part(-1.9f, 12f, 0f, new ModelPart.Cube(-2f, 0f, -2f, 4f, 12f, 4f, grow)));
        parts.put("left_leg", part(1.9f, 12f, 0f, new ModelPart.Cube(-2f, 0f, -2f, 4f, 12f, 4f, grow)));
        return new ModelPart(List.of(), parts);
    }

    private static ModelPart part(float x, float y, float z, ModelPart.Cube cube) {
        ModelPart p = new ModelPart(List.of(cube), Map.of());
        p.setPos(x, y, z);
        return p;
    }
}
