// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The server moved the receiving player: its new position and rotation. */
public class ClientboundPlayerPositionPacket implements Packet<ClientGamePacketListener> {
    private final double x, y, z;
    private final float yRot, xRot;

    public ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
}
