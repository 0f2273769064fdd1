// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
