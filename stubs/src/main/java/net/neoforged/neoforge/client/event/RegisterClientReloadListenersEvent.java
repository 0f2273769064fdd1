// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    /** The listeners of the last event posted; Minecraft.reloadResourcePacks runs them. */
    private static volatile List<PreparableReloadListener> registered = List.of();

    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public RegisterClientReloadListenersEvent() {
        registered = listeners;
    }

    public static List<PreparableReloadListener> registeredListeners() {
        return List.copyOf(registered);
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** Host side: the listeners registered, to run on a resource reload. */
    public List<PreparableReloadListener> getListeners() {
        return listeners;
    }
}
