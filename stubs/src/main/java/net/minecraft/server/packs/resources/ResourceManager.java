// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();

    /** Every copy of the file, one per classpath root that has it, in classpath order. */
    List<Resource> getResourceStack(ResourceLocation location);

    /** Files under the folder (recursively) whose id passes the filter; the id includes the folder. */
    Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter);

    /** The id a JSON file under the folder (given with its closing "/") defines: its path there, without ".json". */
    static ResourceLocation jsonId(String folder, ResourceLocation file) {
        return ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                file.getPath().substring(folder.length(), file.getPath().length() - ".json".length()));
    }
}
