package dev.doomsday.terra;

import dev.doomsday.DoomConfig;
import dev.doomsday.Doomsday;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

/**
 * The kit's biome catalogue. This class only names the biomes and paints discs of them.
 *
 * All painting degrades to nothing when biome editing is disabled in config.
 */
public final class DoomBiomes {
    private DoomBiomes() {}

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, Doomsday.id(name));
    }

    public static final ResourceKey<Biome> GLASSED_WASTE = key("glassed_waste");
    public static final ResourceKey<Biome> NUCLEAR_WASTELAND = key("nuclear_wasteland");
    public static final ResourceKey<Biome> VOID_SCAR = key("void_scar");
    public static final ResourceKey<Biome> SHATTERED_LAND = key("shattered_land");
    public static final ResourceKey<Biome> FROZEN_WASTE = key("frozen_waste");
    public static final ResourceKey<Biome> NANITE_WASTE = key("nanite_waste");
    public static final ResourceKey<Biome> IMPACT_WASTE = key("impact_waste");
    public static final ResourceKey<Biome> VOLCANIC_WASTE = key("volcanic_waste");
    public static final ResourceKey<Biome> MOONSTRUCK = key("moonstruck_land");
    public static final ResourceKey<Biome> GRAVITY_WELL = key("gravity_well");
    public static final ResourceKey<Biome> STARFALL = key("starfall_waste");
    public static final ResourceKey<Biome> STORM_SCAR = key("storm_scar");
    public static final ResourceKey<Biome> RING_SCAR = key("ring_scar");
    public static final ResourceKey<Biome> COMET_BASIN = key("comet_basin");
    public static final ResourceKey<Biome> STERILE_WASTE = key("sterile_waste");
    public static final ResourceKey<Biome> TRANSMUTED_LAND = key("transmuted_land");
    public static final ResourceKey<Biome> GALACTIC_SCAR = key("galactic_scar");
    public static final ResourceKey<Biome> MERGER_SCAR = key("merger_scar");

    /**
     * Holder lookup. Null when configured off or when the biome is not registered.
     */
    @Nullable
    public static Holder<Biome> holder(ChunkEditor editor, ResourceKey<Biome> key) {
        // The config check comes first, so disabling biomes returns null even when the biome is
        // registered.
        if (!DoomConfig.BIOMES.get()) return null;
        // An unregistered key gives an empty Optional, which becomes null rather than an
        // exception.
        return editor.level.registryAccess().registryOrThrow(Registries.BIOME).getHolder(key).orElse(null);
    }

    /**
     * Paints the part of a disc of radius r around (cx, cz) that lies inside this chunk with a
     * biome. Does nothing when the disc doesn't reach the chunk.
     */
    public static void paintDisc(ChunkEditor editor, ResourceKey<Biome> key, double cx, double cz, double r) {
        // Clamps the centre onto the chunk's 16-block square to get the nearest point. For
        // example, minX=0 and cx=20 clamp to 16, so nx=-4.
        double nx = Math.max(editor.minX, Math.min(cx, editor.minX + 16)) - cx;
        double nz = Math.max(editor.minZ, Math.min(cz, editor.minZ + 16)) - cz;
        // If even the nearest point is outside the radius, the disc misses the chunk and no
        // registry lookup happens.
        if (nx * nx + nz * nz > r * r) return;
        Holder<Biome> biome = holder(editor, key);
        if (biome == null) return;
        double r2 = r * r;
        editor.biome(biome, (x, y, z) -> {
            // Tests the point 2 blocks past x and z. For example, x=16, cx=10 and r=8 give dx=8,
            // which is inside.
            double dx = x + 2 - cx, dz = z + 2 - cz;
            return dx * dx + dz * dz <= r2;
        });
    }
}
