// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override
    default void onReload(ResourceManager manager) {
        onResourceManagerReload(manager);
    }
}
