// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** A named shape for a value; only the codecs the host reads data files through can decode. */
public interface Codec<A> {
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    /** Host side: the value in a data file's JSON. */
    default A decode(JsonElement json) {
        throw new UnsupportedOperationException("the stand-in reads no data through " + this);
    }
}
