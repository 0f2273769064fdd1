/*
 * Rebuilds a saved strike from its tag. The tag's "id" string picks the concrete Cataclysm
 * subclass, and that subclass's constructor reads the shared position, seed, scale and start from
 * the same tag. A strike type missing from this switch cannot be reloaded: its entry is dropped
 * with a warning.
 */
package dev.doomsday.terra;

import dev.doomsday.Doomsday;
import dev.doomsday.terra.shape.AndromedaCollision;
import dev.doomsday.terra.shape.ApophisImpact;
import dev.doomsday.terra.shape.BetelgeuseNova;
import dev.doomsday.terra.shape.HalleyComet;
import dev.doomsday.terra.shape.IoEruption;
import dev.doomsday.terra.shape.JovianStorm;
import dev.doomsday.terra.shape.KilonovaForge;
import dev.doomsday.terra.shape.LunarTide;
import dev.doomsday.terra.shape.MagnetarRift;
import dev.doomsday.terra.shape.MilkomedaMerger;
import dev.doomsday.terra.shape.PleiadesFall;
import dev.doomsday.terra.shape.PlutoWinter;
import dev.doomsday.terra.shape.SagittariusMaw;
import dev.doomsday.terra.shape.SaturnRingfall;
import dev.doomsday.terra.shape.SiriusShaft;
import dev.doomsday.terra.shape.SolarLance;
import dev.doomsday.terra.shape.TabbySwarm;
import dev.doomsday.terra.shape.Wr104Burst;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public final class Cataclysms {
    private Cataclysms() {}

    /**
     * Rebuild a strike from its saved data. Unknown ids are logged and skipped, returning null.
     */
    @Nullable
    public static Cataclysm load(CompoundTag t) {
        // Each case string must equal what that class's id() writes through Cataclysm.save(), or a
        // saved strike will not come back as the same type.
        return switch (t.getString("id")) {
            case "solar_lance" -> new SolarLance(t);
            case "betelgeuse_nova" -> new BetelgeuseNova(t);
            case "sagittarius_maw" -> new SagittariusMaw(t);
            case "magnetar_rift" -> new MagnetarRift(t);
            case "lunar_tide" -> new LunarTide(t);
            case "pluto_winter" -> new PlutoWinter(t);
            case "tabby_swarm" -> new TabbySwarm(t);
            case "apophis_impact" -> new ApophisImpact(t);
            case "io_eruption" -> new IoEruption(t);
            // The id is matched exactly as written, apart from the class name, so renaming this
            // string would strand strikes that were already saved under it.
            case "sirius_railgun" -> new SiriusShaft(t);
            case "pleiades_fall" -> new PleiadesFall(t);
            case "jovian_storm" -> new JovianStorm(t);
            case "saturn_ringfall" -> new SaturnRingfall(t);
            case "andromeda_collision" -> new AndromedaCollision(t);
            case "milkomeda_merger" -> new MilkomedaMerger(t);
            case "halley_comet" -> new HalleyComet(t);
            case "wr104_burst" -> new Wr104Burst(t);
            case "kilonova_forge" -> new KilonovaForge(t);
            // Returning null instead of throwing lets a caller skip one bad entry and keep loading
            // the rest, so callers must check the result for null.
            default -> {
                Doomsday.LOGGER.warn("Unknown saved strike '{}' skipped", t.getString("id"));
                yield null;
            }
        };
    }
}
