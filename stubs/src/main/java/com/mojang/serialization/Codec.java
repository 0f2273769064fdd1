// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.serialization;

/** A named shape for a value (the stand-in reads no data through codecs). */
public interface Codec<A> {
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }
}
