// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
}
