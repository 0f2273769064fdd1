// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER(false), CREATURE(true), AMBIENT(true), AXOLOTLS(true), UNDERGROUND_WATER_CREATURE(true),
    WATER_CREATURE(true), WATER_AMBIENT(true), MISC(true);

    private final boolean friendly;
    MobCategory(boolean friendly) { this.friendly = friendly; }
    public boolean isFriendly() { return friendly; }
}
