/*
 * Registers the mod's client pieces on the mod event bus at startup: the impact shader and other
 * shaders, the sucked-block entity and anchor block-entity renderers, a suit glow layer for player
 * skins and armor stands, the three key mappings, the Geiger HUD layer and a reload listener. Each
 * handler only registers; the registered objects do their work later, when the game calls them.
 */
package dev.doomsday.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.doomsday.Doomsday;
import dev.doomsday.block.device.Devices;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.render.AnchorRenderer;
import dev.doomsday.client.render.DoomShaders;
import dev.doomsday.client.render.SuckedBlockRenderer;
import dev.doomsday.client.render.SuitGlowLayer;
import dev.doomsday.client.render.Tex;
import dev.doomsday.client.render.model.Models;
import dev.doomsday.entity.DoomEntities;

import java.io.IOException;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "doomsday", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class DoomClient {
    private DoomClient() {
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent e) {
        // A failure here degrades to the overlay impact frames instead of crashing.
        try {
            // The callback hands the loaded shader to ImpactFrames; if loading throws,
            // ImpactFrames.shader is left as it was.
            e.registerShader(new ShaderInstance(e.getResourceProvider(),
                    Doomsday.id("impact"), DefaultVertexFormat.POSITION_TEX),
                    s -> ImpactFrames.shader = s);
        } catch (IOException ex) {
            Doomsday.LOGGER.error("Impact shader failed to load; using overlay impact frames", ex);
        }
        // This sits after the try so the other shaders still register when the impact shader
        // fails.
        DoomShaders.register(e);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(DoomEntities.SUCKED_BLOCK.get(), SuckedBlockRenderer::new);
        e.registerBlockEntityRenderer(Devices.ANCHOR.get(), AnchorRenderer::new);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers e) {
        EntityModelSet models = e.getEntityModels();
        for (PlayerSkin.Model type : e.getSkins()) {
            LivingEntityRenderer renderer = (LivingEntityRenderer) e.getSkin(type);
            // Skins with no renderer, or whose model is not a HumanoidModel, are skipped.
            if (renderer == null || !(renderer.getModel() instanceof HumanoidModel<?>)) continue;
            // Slim-armed skins bake the slim inner and outer armor layers; wide skins use the
            // standard player armor layers.
            boolean slim = type == PlayerSkin.Model.SLIM;
            renderer.addLayer(new SuitGlowLayer<>(renderer,
                    new HumanoidModel<>(models.bakeLayer(slim
                            ? ModelLayers.PLAYER_SLIM_INNER_ARMOR : ModelLayers.PLAYER_INNER_ARMOR)),
                    new HumanoidModel<>(models.bakeLayer(slim
                            ? ModelLayers.PLAYER_SLIM_OUTER_ARMOR : ModelLayers.PLAYER_OUTER_ARMOR))));
        }
        // The armor stand gets the same layer with its own armor models, but only when its
        // renderer is a LivingEntityRenderer.
        if (e.getRenderer(EntityType.ARMOR_STAND) instanceof LivingEntityRenderer stand) {
            stand.addLayer(new SuitGlowLayer<>(stand,
                    new HumanoidModel<>(models.bakeLayer(ModelLayers.ARMOR_STAND_INNER_ARMOR)),
                    new HumanoidModel<>(models.bakeLayer(ModelLayers.ARMOR_STAND_OUTER_ARMOR))));
        }
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent e) {
        // Registering the mappings adds them to the controls screen and lets ClientEvents poll
        // them on each tick.
        e.register(DoomKeys.SKIP_FILM);
        e.register(DoomKeys.ARSENAL);
        e.register(DoomKeys.GUIDE);
    }

    @SubscribeEvent
    public static void overlays(RegisterGuiLayersEvent e) {
        // Drawn above all other GUI layers; GeigerHud.render returns early unless a counter is
        // held and the GUI is shown.
        e.registerAboveAll(Doomsday.id("geiger"), GeigerHud::render);
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent e) {
        // Re-register textures and drop cached models after a resource reload.
        e.registerReloadListener((ResourceManagerReloadListener) resources -> {
            Tex.registerAll();
            Models.clear();
        });
    }
}
