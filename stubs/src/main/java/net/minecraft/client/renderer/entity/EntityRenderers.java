// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EntityType;

/**
 * Host side: the entity renderer providers (the vanilla armour stand plus what the mod registers) and the
 * factories that build every renderer and the two player renderers, as the game does on a resource reload.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    static {
        register(EntityType.ARMOR_STAND, (EntityRendererProvider<net.minecraft.world.entity.LivingEntity>) ArmorStandRenderer::new);
    }

    private EntityRenderers() {
    }

    public static void register(EntityType<?> type, EntityRendererProvider<?> provider) {
        PROVIDERS.put(type, provider);
    }

    public static Map<EntityType<?>, EntityRenderer> createEntityRenderers(EntityRendererProvider.Context context) {
        Map<EntityType<?>, EntityRenderer> out = new LinkedHashMap<>();
        PROVIDERS.forEach((type, provider) -> out.put(type, provider.create(context)));
        return out;
    }

    public static Map<PlayerSkin.Model, EntityRenderer> createPlayerRenderers(EntityRendererProvider.Context context) {
        Map<PlayerSkin.Model, EntityRenderer> out = new LinkedHashMap<>();
        out.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        out.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
        return out;
    }
}
