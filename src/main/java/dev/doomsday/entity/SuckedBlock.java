package dev.doomsday.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A block state flown from where it was picked up to a heart point in a
 * rising spiral, then discarded on arrival.
 *
 * The flight is a pure function of age, the {@link #origin} and the heart,
 * so nothing about it is saved.
 */
public class SuckedBlock extends Entity {

    /**
     * Both values are synched so the client can draw the block and work out the same flight path
     * without any position updates.
     */
    private static final EntityDataAccessor<BlockState> STATE =
            SynchedEntityData.defineId(SuckedBlock.class, EntityDataSerializers.BLOCK_STATE);

    private static final EntityDataAccessor<Vector3f> HEART =
            SynchedEntityData.defineId(SuckedBlock.class, EntityDataSerializers.VECTOR3);

    /**
     * Null until the first tick, which takes the spawn position as the start. Until then progress
     * is 0.
     */
    @Nullable
    private Vec3 origin;

    /** Ticks alive, not the world's clock, so every block leaves at its own moment. */
    private int age;

    public SuckedBlock(EntityType<? extends SuckedBlock> type, Level level) {
        super(type, level);
        // With no physics the spiral can pass straight through terrain without colliding or being
        // pushed out.
        this.noPhysics = true;
    }

    public static SuckedBlock of(Level level, BlockPos pos, BlockState state, Vec3 heart) {
        SuckedBlock block = new SuckedBlock(DoomEntities.SUCKED_BLOCK.get(), level);
        // Centred on the block column, with the feet at the bottom of the block.
        block.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        block.entityData.set(STATE, state);
        // Stored as floats because the synched serializer is a Vector3f. At x = 20,000,000 a float
        // steps in 2-block increments, so far-out hearts are rounded.
        block.entityData.set(HEART, new Vector3f((float) heart.x, (float) heart.y, (float) heart.z));
        return block;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Placeholders only: of() overwrites both before the entity is spawned.
        builder.define(STATE, Blocks.STONE.defaultBlockState());
        builder.define(HEART, new Vector3f());
    }

    public BlockState state() {
        return entityData.get(STATE);
    }

    private Vec3 heart() {
        Vector3f h = entityData.get(HEART);
        return new Vec3(h.x, h.y, h.z);
    }

    /** 0 at its block, 1 by the heart. */
    public float progress(float partial) {
        if (origin == null) {
            return 0f;
        }
        // The clamp holds t at 1 once the travel time has passed. That is what lets tick() see
        // arrival.
        return Mth.clamp((age + partial) / travel(), 0f, 1f);
    }

    /** Animation age of the flight, fractional, so a partial tick lines up. */
    public float age(float partial) {
        return age + partial;
    }

    /** Ticks to reach the heart, longer the farther the block starts. */
    private float travel() {
        // A block 50 blocks away takes 34 + 16 = 50 ticks. The minimum is 34.
        return 34f + (float) origin.distanceTo(heart()) * 0.32f;
    }

    /**
     * Where the block is at progress t, from the origin and the heart alone.
     * It closes the distance along a curve, winds round the heart, and rises
     * in an arc on the way in.
     */
    private Vec3 at(float t) {
        Vec3 heart = heart();
        double dx = origin.x - heart.x;
        double dz = origin.z - heart.z;
        double r0 = Math.sqrt(dx * dx + dz * dz);
        double a0 = Math.atan2(dz, dx);

        // Smoothstep: 0 at t = 0, 1 at t = 1, with zero slope at both ends.
        double k = t * t * (3f - 2f * t);

        // Blend of smoothstep and an accelerating curve for the pull inward.
        double closing = k * 0.35 + (t * t) * 0.65;
        double r = r0 * (1.0 - closing);

        // About 3.2 radians, just over half a turn, across the whole flight. The power 1.6 makes
        // it wind slowly at first.
        double angle = a0 + 3.2 * Math.pow(t, 1.6);

        // A lift that peaks early and is gone by arrival, larger for far blocks.
        double clear = (5.0 + r0 * 0.06) * Math.sin(Math.PI * Math.min(1.0, t * 1.6)) * (1f - t);
        double y = Mth.lerp(closing, origin.y, heart.y) + clear;

        // At t = 1 closing is 1, so r = 0 and y = heart.y: the block ends exactly on the heart.
        return new Vec3(heart.x + Math.cos(angle) * r, y, heart.z + Math.sin(angle) * r);
    }

    @Override
    public void tick() {
        super.tick();
        if (origin == null) {
            // Each side captures the position it has on its first tick. The client takes its
            // position from the add-entity packet, so both start from the same point.
            origin = position();
        }
        age++;
        float t = progress(0f);
        Vec3 to = at(t);
        setPos(to.x, to.y, to.z);
        // Only the server removes the entity. Removal happens on arrival, or after 600 ticks at
        // the latest.
        if (!level().isClientSide && (t >= 1f || age > 600)) {
            discard();
        }
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSq) {
        // Visible to 600 blocks, whatever its size.
        return distanceSq < 600.0 * 600.0;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Nothing to read or write. The flight is rebuilt from age, and noSave keeps the entity out of
     * saves anyway.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity server) {
        return new ClientboundAddEntityPacket(this, server);
    }
}
