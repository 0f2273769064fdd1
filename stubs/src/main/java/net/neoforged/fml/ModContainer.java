// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.neoforged.fml;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/** One loaded mod: its id, its mod bus and the configs it registered. */
public class ModContainer {
    private final String modId;
    @Nullable private final IEventBus eventBus;
    private final Map<ModConfig.Type, ModConfig> configs = new EnumMap<>(ModConfig.Type.class);

    public ModContainer(String modId) {
        this(modId, null);
    }

    public ModContainer(String modId, @Nullable IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() { return modId; }
    @Nullable public IEventBus getEventBus() { return eventBus; }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.put(type, new ModConfig(type, spec, modId));
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        registerConfig(type, spec);
    }

    /** The config specs registered so far, by type. */
    public Map<ModConfig.Type, ModConfigSpec> getConfigs() {
        Map<ModConfig.Type, ModConfigSpec> out = new EnumMap<>(ModConfig.Type.class);
        configs.forEach((t, c) -> out.put(t, c.getSpec()));
        return Collections.unmodifiableMap(out);
    }
}
