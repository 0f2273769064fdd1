// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Keeps each payload type's codec and handler, per direction. */
public class PayloadRegistrar {
    public enum Direction { TO_CLIENT, TO_SERVER }

    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, String version,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}

    private static final Map<Direction, Map<ResourceLocation, Entry<?>>> HANDLERS = new LinkedHashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public PayloadRegistrar versioned(String version) { return new PayloadRegistrar(version); }
    /**
     * Returns this unchanged; in NeoForge, optional() marks the payloads registered through it as
     * not required on the other side.
     */
    public PayloadRegistrar optional() { return this; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(Direction.TO_CLIENT, new Entry<>(type, version, codec, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(Direction.TO_SERVER, new Entry<>(type, version, codec, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        playToClient(type, codec, handler);
        return playToServer(type, codec, handler);
    }

    private static synchronized PayloadRegistrar add(Direction dir, Entry<?> entry, PayloadRegistrar self) {
        Map<ResourceLocation, Entry<?>> map = HANDLERS.computeIfAbsent(dir, d -> new LinkedHashMap<>());
        if (map.containsKey(entry.type().id()))
            throw new IllegalStateException("Payload " + entry.type().id() + " is already registered " + dir);
        map.put(entry.type().id(), entry);
        return self;
    }

    private PayloadRegistrar add(Direction dir, Entry<?> entry) {
        return add(dir, entry, this);
    }

    /** The registration for a payload id in a direction, or null. */
    @Nullable
    public static synchronized Entry<?> find(Direction dir, ResourceLocation id) {
        Map<ResourceLocation, Entry<?>> map = HANDLERS.get(dir);
        return map == null ? null : map.get(id);
    }

    /** Count of payload types registered in a direction. */
    public static synchronized int count(Direction dir) {
        Map<ResourceLocation, Entry<?>> map = HANDLERS.get(dir);
        return map == null ? 0 : map.size();
    }

    /** Host side: forgets every registration (a fresh load). */
    public static synchronized void clear() {
        HANDLERS.clear();
    }
}
