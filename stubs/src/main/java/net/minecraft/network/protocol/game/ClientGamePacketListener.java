// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
