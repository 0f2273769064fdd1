// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * A shader program as the game loads it: the config {@code shaders/core/<name>.json} of the name's
 * namespace is read (missing → the provider's FileNotFoundException, bad json → IOException), its vertex and
 * fragment programs must exist, and its "uniforms" are made, with their default values. No GL program is
 * compiled and nothing is drawn.
 */
public class ShaderInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY_UNIFORM = new AbstractUniform();

    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    @Nullable public final Uniform MODEL_VIEW_MATRIX;
    @Nullable public final Uniform PROJECTION_MATRIX;
    @Nullable public final Uniform COLOR_MODULATOR;

    public ShaderInstance(ResourceProvider provider, ResourceLocation shaderLocation, VertexFormat format)
            throws IOException {
        this.name = shaderLocation.toString();
        this.vertexFormat = format;
        String ns = shaderLocation.getNamespace();
        ResourceLocation config = ResourceLocation.fromNamespaceAndPath(ns,
                "shaders/core/" + shaderLocation.getPath() + ".json");
        JsonObject json;
        try (InputStream in = provider.getResourceOrThrow(config).open();
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("Invalid shader config " + config + ": " + e.getMessage(), e);
        }
        try {
            program(provider, ns, json, "vertex", ".vsh");
            program(provider, ns, json, "fragment", ".fsh");
            // Only uniforms are read, while the game also reads the config's samplers, attributes
            // and blend settings.
            JsonArray list = json.has("uniforms") ? json.getAsJsonArray("uniforms") : new JsonArray();
            for (JsonElement el : list) {
                readUniform(el.getAsJsonObject());
            }
        } catch (JsonParseException | IllegalStateException | ClassCastException | NullPointerException e) {
            throw new IOException("Invalid shader config " + config + ": " + e.getMessage(), e);
        }
        MODEL_VIEW_MATRIX = getUniform("ModelViewMat");
        PROJECTION_MATRIX = getUniform("ProjMat");
        COLOR_MODULATOR = getUniform("ColorModulator");
    }

    /** A built-in (vanilla) shader: no file, the standard matrix and colour uniforms. */
    ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        this.vertexFormat = format;
        uniforms.put("ModelViewMat", new Uniform("ModelViewMat", Uniform.UT_MAT4, 16));
        uniforms.put("ProjMat", new Uniform("ProjMat", Uniform.UT_MAT4, 16));
        Uniform colour = new Uniform("ColorModulator", Uniform.UT_FLOAT1, 4);
        colour.set(1f, 1f, 1f, 1f);
        uniforms.put("ColorModulator", colour);
        MODEL_VIEW_MATRIX = uniforms.get("ModelViewMat");
        PROJECTION_MATRIX = uniforms.get("ProjMat");
        COLOR_MODULATOR = uniforms.get("ColorModulator");
    }

    private static void program(ResourceProvider provider, String ns, JsonObject json, String key, String ext)
            throws IOException {
        if (!json.has(key)) throw new IOException("Shader config has no " + key + " program");
        String program = json.get(key).getAsString();
        int colon = program.indexOf(':');
        String pns = colon >= 0 ? program.substring(0, colon) : ns;
        String path = colon >= 0 ? program.substring(colon + 1) : program;
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(pns, "shaders/core/" + path + ext);
        try (InputStream in = provider.getResourceOrThrow(file).open()) {
            in.readAllBytes();
        }
    }

    private void readUniform(JsonObject o) throws IOException {
        String uname = o.get("name").getAsString();
        String typeName = o.get("type").getAsString();
        int type = Uniform.getTypeFromString(typeName);
        if (type < 0) throw new IOException("Unknown uniform type '" + typeName + "' of " + uname);
        int count = o.get("count").getAsInt();
        JsonArray values = o.getAsJsonArray("values");
        if (values.size() != count && values.size() > 1) {
            throw new IOException("Invalid amount of uniform values for " + uname
                    + " (expected " + count + ", found " + values.size() + ")");
        }
        float[] v = new float[Math.max(1, count)];
        for (int i = 0; i < v.length; i++) {
            v[i] = values.get(values.size() > 1 ? i : 0).getAsFloat();
        }
        Uniform u = new Uniform(uname, type, count);
        if (v.length >= 4) u.set(v[0], v[1], v[2], v[3]);
        else if (v.length == 3) u.set(v[0], v[1], v[2]);
        else if (v.length == 2) u.set(v[0], v[1]);
        else u.set(v[0]);
        if (count == 16) u.set(new org.joml.Matrix4f().set(v));
        else if (count == 9) u.set(new org.joml.Matrix3f().set(v));
        uniforms.put(uname, u);
    }

    /** The uniform the config declares, or null. */
    @Nullable
    public Uniform getUniform(String uniformName) {
        return uniforms.get(uniformName);
    }

    /** The declared uniform, or one that ignores what is set. */
    public AbstractUniform safeGetUniform(String uniformName) {
        Uniform u = getUniform(uniformName);
        return u != null ? u : DUMMY_UNIFORM;
    }

    public String getName() {
        return name;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    /**
     * Does nothing, while the game binds the program and its samplers and uploads changed uniforms
     * here, and its clear unbinds them.
     */
    public void apply() {
    }

    public void clear() {
    }

    /**
     * Nothing is freed, while the game releases its uniforms and GL program.
     */
    @Override
    public void close() {
    }
}
