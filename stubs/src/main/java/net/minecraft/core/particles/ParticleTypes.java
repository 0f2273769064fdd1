// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final ParticleType<BlockParticleOption> BLOCK =
            Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace("block"), new ParticleType<>(false));
    public static final SimpleParticleType ASH = simple("ash");
    public static final SimpleParticleType CLOUD = simple("cloud");
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark");
    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final SimpleParticleType EXPLOSION = simple("explosion");
    public static final SimpleParticleType EXPLOSION_EMITTER = simple("explosion_emitter");
    public static final SimpleParticleType FLAME = simple("flame");
    public static final SimpleParticleType LAVA = simple("lava");
    public static final SimpleParticleType REVERSE_PORTAL = simple("reverse_portal");
    public static final SimpleParticleType SMALL_FLAME = simple("small_flame");
    public static final SimpleParticleType SMOKE = simple("smoke");
    public static final SimpleParticleType SNOWFLAKE = simple("snowflake");
    public static final SimpleParticleType WAX_ON = simple("wax_on");
    public static final SimpleParticleType WHITE_ASH = simple("white_ash");

    private ParticleTypes() {}

    private static SimpleParticleType simple(String name) {
        // Every simple type here gets false for the limiter override, whereas the game sets it
        // true for some, such as explosion_emitter.
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name), new SimpleParticleType(false));
    }
}
