// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.damagesource;

/** A damage type as the damage-type registry holds it, read from data/<ns>/damage_type/*.json. */
public record DamageType(String msgId, float exhaustion) {
}
