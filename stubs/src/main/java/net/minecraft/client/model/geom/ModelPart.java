// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/** A posed part of a model: boxes and child parts. Rendering emits 4 vertices per box face. */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void copyFrom(ModelPart other) {
        x = other.x;
        y = other.y;
        z = other.z;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0f || yRot != 0f || zRot != 0f) {
            pose.mulPose(new org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        render(pose, consumer, light, overlay, -1);
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        for (Cube cube : cubes) cube.compile(pose.last(), consumer, light, overlay, color);
        for (ModelPart child : children.values()) child.render(pose, consumer, light, overlay, color);
        pose.popPose();
    }

    /** An axis-aligned box in model units (1/16 block), grown by {@code grow} on every side. */
    public static final class Cube {
        final float minX;
        final float minY;
        final float minZ;
        final float maxX;
        final float maxY;
        final float maxZ;

        /**
         * Takes no texture offset or mirror flag, and one grow for all axes, unlike the game's
         * cube.
         */
        public Cube(float x, float y, float z, float w, float h, float d, float grow) {
            minX = x - grow;
            minY = y - grow;
            minZ = z - grow;
            maxX = x + w + grow;
            maxY = y + h + grow;
            maxZ = z + d + grow;
        }

        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            float[] lo = {minX / 16f, minY / 16f, minZ / 16f};
            float[] hi = {maxX / 16f, maxY / 16f, maxZ / 16f};
            // Every face gets the whole texture, 0 to 1 in u and v, unlike the game, which cuts
            // each face's area out of the texture from the cube's texture offset.
            float[][] uv = {{0f, 0f}, {1f, 0f}, {1f, 1f}, {0f, 1f}};
            for (int axis = 0; axis < 3; axis++) {
                for (int side = 0; side < 2; side++) {
                    float[] n = new float[3];
                    n[axis] = side == 0 ? -1f : 1f;
                    for (float[] c : uv) {
                        float[] p = new float[3];
                        p[axis] = side == 0 ? lo[axis] : hi[axis];
                        int a1 = (axis + 1) % 3;
                        int a2 = (axis + 2) % 3;
                        p[a1] = c[0] == 0f ? lo[a1] : hi[a1];
                        p[a2] = c[1] == 0f ? lo[a2] : hi[a2];
                        consumer.addVertex(pose, p[0], p[1], p[2]).setColor(color).setUv(c[0], c[1])
                                .setOverlay(overlay).setLight(light).setNormal(pose, n[0], n[1], n[2]);
                    }
                }
            }
        }
    }
}
