// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import javax.annotation.Nullable;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    @Nullable private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, @Nullable RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

    @Nullable public RegistryAccess registryAccess() { return registryAccess; }
}
