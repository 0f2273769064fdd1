// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The view: placed at the camera entity's eyes (4 blocks back when detached), turned by its view angles. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private float roll;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, 1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(1, 0, 0);
    private boolean detached;
    private boolean initialized;
    @Nullable
    private Entity entity;
    private float partialTick;

    public Camera() {
        setRotation(0, 0, 0);
    }

    public void setup(Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        this.partialTick = partialTick;
        this.initialized = true;
        float y = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        float x = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        if (mirrored) {
            y += 180F;
            x = -x;
        }
        setRotation(y, x, 0F);
        // The eye height is read straight from the entity each frame; Minecraft's camera instead
        // eases between an old and a new eye height from tick to tick, so here a change such as
        // crouching shows up at once.
        Vec3 eye = new Vec3(Mth.lerp(partialTick, entity.xo, entity.getX()),
                Mth.lerp(partialTick, entity.yo, entity.getY()) + entity.getEyeHeight(),
                Mth.lerp(partialTick, entity.zo, entity.getZ()));
        if (detached) {
            // Back away from the eye along the view line (no collision test).
            eye = eye.add(-forwards.x() * 4.0, -forwards.y() * 4.0, -forwards.z() * 4.0);
        }
        this.position = eye;
    }

    /** Yaw and pitch in degrees (yaw 0 looks toward +Z, 90 toward -X; positive pitch looks down), roll in degrees. */
    public void setRotation(float yRot, float xRot, float roll) {
        this.yRot = yRot;
        this.xRot = xRot;
        this.roll = roll;
        rotation.rotationYXZ(Mth.PI - yRot * Mth.DEG_TO_RAD, -xRot * Mth.DEG_TO_RAD, -roll * Mth.DEG_TO_RAD);
        forwards.set(0, 0, -1).rotate(rotation);
        up.set(0, 1, 0).rotate(rotation);
        left.set(-1, 0, 0).rotate(rotation);
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public float getRoll() {
        return roll;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    public boolean isDetached() {
        return detached;
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }

    public float getPartialTickTime() {
        return partialTick;
    }
}
