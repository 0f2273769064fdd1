// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.core.component;

/** The key of one item component. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
