/*
 * Loads a binary little-endian mesh into one static GPU vertex buffer per material block and draws
 * those buffers with the hull shaders. load checks the header, streams each block's vertices
 * through the Tesselator into a VertexBuffer, reads a trailing radius, then maps each block's name
 * to a Material from a fixed table. draw binds the shared environment maps once, then for each
 * part picks the lit or emissive shader, binds that material's textures and fills uniforms from a
 * ModelStyle. The static textures() list is read by Tex for registration, and close frees the
 * buffers the model owns.
 */
package dev.doomsday.client.render.model;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.doomsday.Doomsday;
import dev.doomsday.client.render.DoomShaders;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A compiled {@code .dmesh} hull model: vertex buffers plus per-material textures, drawn through the hull
 * shaders.
 */
public final class MeshModel implements AutoCloseable
{
    /** Per-material texture set: paths resolved relative to {@code textures/hull/<name>_*}. */
    public record Material(ResourceLocation albedo, ResourceLocation normal, ResourceLocation mask,
        float metal, float rough, float uv, float bump, boolean windows, boolean emissive) { }

    /** Shared environment maps. */
    public static final ResourceLocation ENV = Doomsday.id("textures/hull/env.jpg");
    public static final ResourceLocation ENV_BLUR = Doomsday.id("textures/hull/env_blur.jpg");

    /**
     * Builds textures/hull/<name>_<kind>; mask maps ("m") are PNG and every other kind is JPEG,
     * e.g. tex("gold","m") gives gold_m.png while tex("gold","n") gives gold_n.jpg.
     */
    private static ResourceLocation tex(final String name, final String kind)
    {
        return Doomsday.id("textures/hull/" + name + "_" + kind + (kind.equals("m") ? ".png" : ".jpg"));
    }

    /**
     * Shorthand for a non-emissive material whose albedo, normal and mask all come from the c, n
     * and m files of the same surface name.
     */
    private static Material mat(final String name, final float metal, final float rough, final float uv,
        final float bump, final boolean windows)
    {
        return new Material(tex(name, "c"), tex(name, "n"), tex(name, "m"), metal, rough, uv, bump, windows, false);
    }

    /** Surface names: each has {@code <name>_c/n.jpg} and {@code <name>_m.png}. */
    public static final String[] SURFACES = {"hull_dark", "hull_light", "windows", "metal", "iron", "gold",
        "solar", "radiator", "mirror", "rock", "trim", "glass", "grate", "emit"};

    /** Material name -> material. */
    private static final java.util.Map<String, Material> MATERIALS = java.util.Map.ofEntries(
        java.util.Map.entry("hull_dark", mat("hull_dark", 1.0F, 1.0F, 0.18F, 1.0F, true)),
        java.util.Map.entry("hull_light", mat("hull_light", 1.0F, 1.0F, 0.15F, 1.0F, true)),
        java.util.Map.entry("windows", mat("windows", 1.0F, 1.0F, 0.22F, 1.0F, true)),
        java.util.Map.entry("metal", mat("metal", 1.0F, 1.0F, 0.25F, 1.0F, false)),
        java.util.Map.entry("iron", mat("iron", 1.0F, 1.0F, 0.4F, 1.0F, false)),
        java.util.Map.entry("gold", mat("gold", 1.0F, 1.0F, 0.35F, 1.0F, false)),
        java.util.Map.entry("solar", mat("solar", 1.0F, 1.0F, 0.6F, 1.0F, false)),
        java.util.Map.entry("radiator", mat("radiator", 1.0F, 1.0F, 0.35F, 1.0F, false)),
        java.util.Map.entry("mirror", mat("mirror", 1.0F, 1.0F, 0.2F, 0.5F, false)),
        java.util.Map.entry("rock", mat("rock", 0.0F, 1.0F, 0.12F, 1.0F, false)),
        java.util.Map.entry("trim", mat("trim", 1.0F, 1.0F, 0.3F, 1.0F, false)),
        java.util.Map.entry("glass", mat("glass", 1.0F, 1.0F, 0.5F, 1.0F, true)),
        java.util.Map.entry("grate", mat("grate", 1.0F, 1.0F, 0.6F, 1.0F, false)),
        // Emissive material: drawn unlit by the emit shader.
        java.util.Map.entry("emit", new Material(tex("emit", "c"), tex("emit", "n"), tex("emit", "m"),
            0.0F, 1.0F, 1.0F, 0.0F, false, true)));

    /** Every surface texture a model can bind. */
    public static java.util.List<ResourceLocation> textures()
    {
        // Adds c, n and m for each name in SURFACES order, which gives 42 locations for the 14
        // names. It reads SURFACES rather than MATERIALS, so a material name missing from SURFACES
        // would have its maps left out of registration.
        final java.util.List<ResourceLocation> out = new java.util.ArrayList<>();
        for (final String surface : SURFACES)
        {
            out.add(tex(surface, "c"));
            out.add(tex(surface, "n"));
            out.add(tex(surface, "m"));
        }
        return out;
    }

    /**
     * One drawable block: the resolved material and a buffer that this model owns and frees in
     * close.
     */
    private record Part(Material material, VertexBuffer buffer) { }

    private final java.util.List<Part> parts = new java.util.ArrayList<>();
    public final float radius;

    private MeshModel(final float radius)
    {
        this.radius = radius;
    }

    /** Loads a {@code .dmesh} blob (vertex layout matches {@link DoomShaders#HULL_FORMAT}). Render thread only. */
    public static MeshModel load(final ResourceLocation location) throws java.io.IOException
    {
        // Creating and uploading a VertexBuffer needs the GL context, hence the render-thread
        // assertion before any work.
        RenderSystem.assertOnRenderThread();
        final net.minecraft.server.packs.resources.Resource res =
            net.minecraft.client.Minecraft.getInstance().getResourceManager().getResourceOrThrow(location);
        final byte[] bytes;
        try (final java.io.InputStream in = res.open())
        {
            bytes = in.readAllBytes();
        }
        // ByteBuffer defaults to big-endian, so the order must be set before any multi-byte read
        // of this little-endian format.
        final java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Checks the four magic bytes; || short-circuits, so a mismatch throws IOException as soon
        // as the first wrong byte is read.
        if (b.get() != 'D' || b.get() != 'M' || b.get() != 'S' || b.get() != 'H')
        {
            throw new java.io.IOException("Not a dmesh: " + location);
        }
        // The version short is read only to advance the position; its value is never checked.
        b.getShort(); // version
        // Masking treats the count as unsigned, so 0xFFFF means 65535 blocks rather than -1.
        final int materialCount = b.getShort() & 0xFFFF;
        // Holds name and buffer pairs until the radius has been read, so the catch below can free
        // every buffer already made.
        final java.util.List<Object[]> pending = new java.util.ArrayList<>();
        final float radius;
        try
        {
            for (int m = 0; m < materialCount; m++)
            {
                // Each name is prefixed by one unsigned length byte, so a name holds at most 255
                // ASCII bytes.
                final byte[] name = new byte[b.get() & 0xFF];
                b.get(name);
                final String mat = new String(name, java.nio.charset.StandardCharsets.US_ASCII);
                final int verts = b.getInt();
                // Vertices are laid out in HULL_FORMAT as a triangle list, so each three
                // consecutive vertices form one triangle.
                final BufferBuilder bb = Tesselator.getInstance().begin(
                    VertexFormat.Mode.TRIANGLES, DoomShaders.HULL_FORMAT);
                for (int i = 0; i < verts; i++)
                {
                    // Each vertex takes 28 bytes: position as three floats, the normal as three
                    // signed bytes plus one pad byte, UV as two floats and RGBA as four unsigned
                    // bytes.
                    final float x = b.getFloat();
                    final float y = b.getFloat();
                    final float z = b.getFloat();
                    // Signed bytes scale to roughly -1..1: 127 gives 1.0, -127 gives -1.0, and
                    // -128 gives about -1.008.
                    final float nx = b.get() / 127.0F;
                    final float ny = b.get() / 127.0F;
                    final float nz = b.get() / 127.0F;
                    b.get(); // pad
                    final float u = b.getFloat();
                    final float v = b.getFloat();
                    // Colour bytes are masked to 0..255, unlike the signed normal bytes.
                    final int cr = b.get() & 0xFF;
                    final int cg = b.get() & 0xFF;
                    final int cb = b.get() & 0xFF;
                    final int ca = b.get() & 0xFF;
                    bb.addVertex(x, y, z).setColor(cr, cg, cb, ca).setUv(u, v).setNormal(nx, ny, nz);
                }
                final VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
                // The buffer joins pending before bind and upload, so if building or uploading
                // throws, the catch still closes it.
                pending.add(new Object[] {mat, vb});
                vb.bind();
                vb.upload(bb.buildOrThrow());
                VertexBuffer.unbind();
            }
            // The radius is the last field of the file and comes after all material blocks.
            radius = b.getFloat();
        }
        catch (final RuntimeException e)
        {
            // A truncated file raises BufferUnderflowException, a RuntimeException, which lands
            // here. Every buffer made so far is closed before the exception is rethrown, so no GPU
            // buffer is left without an owner.
            for (final Object[] p : pending)
            {
                ((VertexBuffer) p[1]).close();
            }
            throw e;
        }
        final MeshModel model = new MeshModel(radius);
        for (final Object[] p : pending)
        {
            // A name missing from MATERIALS falls back to hull_dark, so a block with an unknown
            // name still draws, using hull_dark's textures and factors.
            final Material mat = MATERIALS.getOrDefault((String) p[0], MATERIALS.get("hull_dark"));
            model.parts.add(new Part(mat, (VertexBuffer) p[1]));
        }
        return model;
    }

    /**
     * Draws into the current framebuffer. With {@code glowPass} only emissive and windowed parts are drawn.
     */
    public void draw(final Matrix4f modelView, final Matrix4f projection, final Matrix4f envMat,
        final ModelStyle style, final boolean glowPass)
    {
        final ShaderInstance lit = DoomShaders.hull;
        final ShaderInstance emit = DoomShaders.hullEmit;
        // If either hull shader is not available, the method returns before touching any render
        // state, so nothing is drawn.
        if (lit == null || emit == null)
        {
            return;
        }
        // The 3x3 part of modelView rotates and scales the model-space sun direction into view
        // space without translation; normalize then removes the scale.
        final Vector3f sunView = new Matrix3f(modelView).transform(new Vector3f(style.sunModel())).normalize();
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        // The glow pass tests against depth but does not write it, so the depth buffer keeps what
        // the main pass left.
        RenderSystem.depthMask(!glowPass);
        // Culling is off so both faces of each triangle are drawn; it is turned back on after the
        // loop.
        RenderSystem.disableCull();
        // The environment maps are set once in slots 5 and 6 and shared by every part.
        RenderSystem.setShaderTexture(5, ENV);
        RenderSystem.setShaderTexture(6, ENV_BLUR);
        for (final Part part : this.parts)
        {
            final Material m = part.material;
            // In the glow pass only emissive or windowed materials draw; for example, hull_dark
            // and glass draw, but metal and rock are skipped.
            if (glowPass && !m.emissive && !m.windows)
            {
                continue;
            }
            final ShaderInstance shader = m.emissive ? emit : lit;
            RenderSystem.setShaderTexture(0, m.albedo);
            shader.safeGetUniform("Tint").set(style.r(), style.g(), style.b(), style.a());
            if (m.emissive)
            {
                // The glow pass scales emission by bloom: emissive 2 with bloom 1.5 gives 3 in
                // that pass and 2 in the normal pass.
                shader.safeGetUniform("Emissive").set(style.emissive() * (glowPass ? style.bloom() : 1.0F));
            }
            else
            {
                // Normal and mask maps use slots 3 and 4; the emissive shader gets only the albedo
                // in slot 0.
                RenderSystem.setShaderTexture(3, m.normal);
                RenderSystem.setShaderTexture(4, m.mask);
                shader.safeGetUniform("SunDir").set(sunView.x, sunView.y, sunView.z);
                shader.safeGetUniform("SunColor").set(style.sunColor().x, style.sunColor().y, style.sunColor().z);
                shader.safeGetUniform("Ambient").set(style.ambient().x, style.ambient().y, style.ambient().z);
                shader.safeGetUniform("RimColor").set(style.rim().x, style.rim().y, style.rim().z);
                // Packs metal, rough, uv and bump into one vec4; for iron this is (1, 1, 0.4, 1).
                shader.safeGetUniform("Material").set(m.metal, m.rough, m.uv, m.bump);
                // The glow pass cuts window strength to 70% and sets the third component to 1 as a
                // pass flag; daylit windows of 0.5 become 0.35 there.
                shader.safeGetUniform("Glow").set(
                    style.windows() * (glowPass ? 0.7F : 1.0F), style.env(), glowPass ? 1.0F : 0.0F, 1.0F);
                shader.safeGetUniform("EnvMat").set(envMat);
            }
            part.buffer.bind();
            part.buffer.drawWithShader(modelView, projection, shader);
        }
        // The buffer is unbound and depth writes and culling are restored; blending stays
        // disabled.
        VertexBuffer.unbind();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    @Override
    public void close()
    {
        for (final Part p : this.parts)
        {
            p.buffer.close();
        }
        // Clearing the list means a second close frees nothing again, and a later draw finds no
        // parts to draw.
        this.parts.clear();
    }
}
