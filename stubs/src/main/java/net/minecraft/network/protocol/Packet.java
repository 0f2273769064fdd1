// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.network.protocol;

public interface Packet<T extends PacketListener> {
    /** The receiving side runs the packet; the stand-in's packets carry nothing to run by default. */
    default void handle(T listener) {}
}
