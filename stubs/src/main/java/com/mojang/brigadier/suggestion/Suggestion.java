// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {
    public String getText() { return text; }
}
