// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

/** One block changed on the server: its position and new state. */
public class ClientboundBlockUpdatePacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockState state;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState state) {
        this.pos = pos.immutable();
        this.state = state;
    }

    public BlockPos getPos() { return pos; }

    public BlockState getBlockState() { return state; }
}
