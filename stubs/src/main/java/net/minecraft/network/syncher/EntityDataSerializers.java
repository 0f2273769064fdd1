// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.network.syncher;

import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3f;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<BlockState> BLOCK_STATE = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Vector3f> VECTOR3 = new EntityDataSerializer<>() {
        @Override public Vector3f copy(Vector3f v) { return new Vector3f(v); }
    };

    private EntityDataSerializers() {}
}
