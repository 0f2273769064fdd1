// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The client's side of the connection: commands typed by the player go to the host's server. */
public class ClientPacketListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("ClientPacketListener");

    /** Host-set: runs a command (without the leading slash) on the server as this player. */
    public static volatile Consumer<String> commandSink;

    public void sendCommand(String command) {
        Consumer<String> sink = commandSink;
        if (sink == null) LOGGER.warn("No server for command /{}", command);
        else sink.accept(command);
    }
}
