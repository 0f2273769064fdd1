/*
 * Immutable bundle of tint, emission and lighting values that MeshModel.draw copies into shader
 * uniforms. The static factories build a base style for open space or for a coloured star, and the
 * instance methods return changed copies. Copies share the same Vector3f objects, so mutating a
 * vector through one style changes it in every copy.
 */
package dev.doomsday.client.render.model;

import org.joml.Vector3f;

/** Lighting context for one model draw — everything the hull shaders need beyond the matrices. */
public record ModelStyle(float r, float g, float b, float a, float emissive, float bloom,
    Vector3f sunModel, Vector3f sunColor, Vector3f ambient, Vector3f rim, float windows, float env)
{
    /** Space defaults: hard starlight, deep-blue rim, near-black ambient. */
    public static ModelStyle space(final Vector3f sunModel, final float emissive)
    {
        return new ModelStyle(1, 1, 1, 1, emissive, 1, sunModel, new Vector3f(1.35F, 1.30F, 1.20F),
            new Vector3f(0.030F, 0.035F, 0.050F), new Vector3f(0.25F, 0.35F, 0.55F), 1, 1);
    }

    /** Tints the lighting from a star's colour. */
    public static ModelStyle star(final Vector3f sunModel, final int rgb, final float strength, final float emissive)
    {
        // Unpacks 0xRRGGBB and scales each channel by strength times 1.25, ignoring bits above 24;
        // for example, 0xFF8000 at strength 1 gives sr 1.25, sg about 0.627 and sb 0.
        final float sr = ((rgb >> 16) & 255) / 255F * strength * 1.25F;
        final float sg = ((rgb >> 8) & 255) / 255F * strength * 1.25F;
        final float sb = (rgb & 255) / 255F * strength * 1.25F;
        // Ambient is a dark-blue base plus 2% of the sun colour, and the rim is 30% of it.
        return new ModelStyle(1, 1, 1, 1, emissive, 1, sunModel, new Vector3f(sr, sg, sb),
            new Vector3f(0.025F + sr * 0.02F, 0.028F + sg * 0.02F, 0.040F + sb * 0.02F),
            new Vector3f(sr * 0.3F, sg * 0.3F, sb * 0.3F), 1, 1);
    }

    public ModelStyle withEmissive(final float e)
    {
        return new ModelStyle(this.r, this.g, this.b, this.a, e, this.bloom, this.sunModel, this.sunColor,
            this.ambient, this.rim, this.windows, this.env);
    }

    public ModelStyle tinted(final float tr, final float tg, final float tb)
    {
        return new ModelStyle(tr, tg, tb, this.a, this.emissive, this.bloom, this.sunModel, this.sunColor,
            this.ambient, this.rim, this.windows, this.env);
    }

    /** Daylight variant: brighter ambient, dimmer windows and environment reflection. */
    public ModelStyle daylit()
    {
        // Replaces only ambient, windows (0.5) and env (0.6); tint, emission and sun stay
        // unchanged.
        return new ModelStyle(this.r, this.g, this.b, this.a, this.emissive, this.bloom, this.sunModel,
            this.sunColor, new Vector3f(0.12F, 0.13F, 0.16F), this.rim, 0.5F, 0.6F);
    }
}
