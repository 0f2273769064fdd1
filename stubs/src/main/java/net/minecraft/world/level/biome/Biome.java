// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.biome;

import com.google.gson.JsonObject;

/** The climate values of a data-pack biome. */
public record Biome(boolean hasPrecipitation, float temperature, float downfall) {
    /** Reads a data/<ns>/worldgen/biome/*.json file. */
    public static Biome fromJson(JsonObject json) {
        boolean rain = json.has("has_precipitation") && json.get("has_precipitation").getAsBoolean();
        float t = json.has("temperature") ? json.get("temperature").getAsFloat() : 0.5f;
        float d = json.has("downfall") ? json.get("downfall").getAsFloat() : 0.5f;
        return new Biome(rain, t, d);
    }
}
