// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterGuiLayersEvent extends Event {
    /** The layers of the last event posted, in draw order; Minecraft.renderFrame draws these. */
    private static volatile List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> registered = List.of();

    private final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers = new ArrayList<>();

    public RegisterGuiLayersEvent() {
        registered = Collections.unmodifiableList(layers);
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        for (Map.Entry<ResourceLocation, LayeredDraw.Layer> e : layers) {
            if (e.getKey().equals(id)) throw new IllegalStateException("Layer already registered: " + id);
        }
        layers.add(Map.entry(id, layer));
    }

    /** Host side: the layers registered on this event, in draw order. */
    public List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> getLayers() {
        return Collections.unmodifiableList(layers);
    }

    /** Host side: the layers of the last event constructed. */
    public static List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> registeredLayers() {
        return registered;
    }
}
