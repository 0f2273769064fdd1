// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.server.packs.resources;

/** Something reloaded from resources; the host calls onReload with the resource manager. */
public interface PreparableReloadListener {
    void onReload(ResourceManager manager);

    default String getName() { return getClass().getSimpleName(); }
}
