/*
 * Builds, during class initialization, the list of cosmic and hull texture locations that
 * registerAll hands to the game's texture manager, each with two flags. The constant initializers
 * call map, which adds to ALL; wrapping a result in tiled or using lumaAlpha also adds it to TILED
 * or LUMA_ALPHA. The static block then appends every MeshModel surface map as tiled, plus the two
 * environment maps. registerAll reads the three lists and creates one CosmicTexture for each entry
 * in ALL.
 */
package dev.doomsday.client.render;

import dev.doomsday.Doomsday;
import dev.doomsday.client.render.model.MeshModel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Registry of the compact cosmic texture set. {@link #registerAll()} registers every source image with its flags.
 */
public final class Tex
{
    // Every registered location, plus the luma-alpha and tiled subsets.
    private static final List<ResourceLocation> ALL = new ArrayList<>();
    /**
     * These lists must be declared above the constants because static initializers run in textual
     * order; otherwise map and lumaAlpha would add to a null list.
     */
    private static final List<ResourceLocation> LUMA_ALPHA = new ArrayList<>();
    private static final List<ResourceLocation> TILED = new ArrayList<>();

    public static final ResourceLocation EARTH = map("earth.jpg");
    public static final ResourceLocation EARTH_NIGHT = map("earth_night.jpg");
    /**
     * This is the only constant built through lumaAlpha, so it alone reaches CosmicTexture with
     * the luma-alpha flag set.
     */
    public static final ResourceLocation EARTH_CLOUDS = lumaAlpha("earth_clouds.jpg");
    public static final ResourceLocation MOON = map("moon.jpg");
    public static final ResourceLocation SUN = map("sun.jpg");
    public static final ResourceLocation MILKY_WAY = map("milky_way.jpg");
    public static final ResourceLocation JUPITER = map("jupiter.jpg");
    public static final ResourceLocation MERCURY = map("mercury.jpg");
    public static final ResourceLocation VENUS = map("venus.jpg");
    public static final ResourceLocation MARS = map("mars.jpg");
    public static final ResourceLocation SATURN = map("saturn.jpg");
    public static final ResourceLocation SATURN_RINGS = map("saturn_rings.png");
    public static final ResourceLocation COMET_NUCLEUS = map("comet_nucleus.png");
    public static final ResourceLocation URANUS = map("uranus.jpg");
    public static final ResourceLocation NEPTUNE = map("neptune.jpg");
    public static final ResourceLocation IO = map("io.jpg");
    public static final ResourceLocation PLUTO = map("pluto.jpg");
    public static final ResourceLocation CHARON = map("charon.jpg");
    public static final ResourceLocation BETELGEUSE = map("betelgeuse.png");
    public static final ResourceLocation NEUTRON_STAR = map("neutron_star.png");
    public static final ResourceLocation STAR_F = map("star_f.jpg");
    public static final ResourceLocation PLEIADES_NEBULA = map("pleiades_nebula.png");
    public static final ResourceLocation GALAXY = map("galaxy.png");
    public static final ResourceLocation GLOW = map("glow.png");
    public static final ResourceLocation FLARE = map("flare.png");
    public static final ResourceLocation CORONA = map("corona.png");
    public static final ResourceLocation ACCRETION = map("accretion.png");
    public static final ResourceLocation LATTICE = map("lattice.png");
    public static final ResourceLocation SMOKE = map("smoke.png");
    public static final ResourceLocation SMOKE_B = map("smoke_b.png");
    public static final ResourceLocation ROCK = map("rock.png");
    /** Hex panel-line overlay, registered as tiling. */
    public static final ResourceLocation HEX = tiled(map("hex.png"));
    public static final ResourceLocation M31_SKY = map("m31_sky.jpg");
    public static final ResourceLocation M31_FACE = map("m31_face.jpg");
    public static final ResourceLocation MW_FACE = map("mw_face.jpg");

    /**
     * Runs after every constant above, so the 42 mesh maps (14 surfaces times three kinds) follow
     * the cosmos textures in ALL; touching Tex therefore also initializes MeshModel's statics.
     */
    static
    {
        // Mesh model surface maps (registered as tiling) and the shared environment maps.
        for (final ResourceLocation path : dev.doomsday.client.render.model.MeshModel.textures())
        {
            ALL.add(path);
            TILED.add(path);
        }
        // The environment maps go into ALL only, so they register without the tiled flag, unlike
        // the surface maps added just above.
        ALL.add(dev.doomsday.client.render.model.MeshModel.ENV);
        ALL.add(dev.doomsday.client.render.model.MeshModel.ENV_BLUR);
    }

    private Tex()
    {
    }

    /**
     * Resolves a bare file name under textures/cosmos/ and records it in ALL; for example,
     * map("moon.jpg") yields the location Doomsday.id builds for textures/cosmos/moon.jpg.
     */
    private static ResourceLocation map(final String file)
    {
        final ResourceLocation rl = Doomsday.id("textures/cosmos/" + file);
        ALL.add(rl);
        return rl;
    }

    /**
     * Only marks a location as tiling and never adds it to ALL, so it must wrap a map result for
     * the texture to be registered at all.
     */
    private static ResourceLocation tiled(final ResourceLocation rl)
    {
        TILED.add(rl);
        return rl;
    }

    /**
     * Goes through map first, so the location lands in ALL as well as in LUMA_ALPHA.
     */
    private static ResourceLocation lumaAlpha(final String file)
    {
        final ResourceLocation rl = map(file);
        LUMA_ALPHA.add(rl);
        return rl;
    }

    /**
     * Registers every texture with the texture manager.
     */
    public static void registerAll()
    {
        final TextureManager tm = Minecraft.getInstance().getTextureManager();
        for (final ResourceLocation rl : ALL)
        {
            // Both flags come from List.contains, a linear scan for each entry; a location in ALL
            // but in neither subset is registered with both flags false.
            tm.register(rl, new CosmicTexture(rl, LUMA_ALPHA.contains(rl), TILED.contains(rl)));
        }
    }
}
