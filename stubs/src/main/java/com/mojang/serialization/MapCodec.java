// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.annotation.Nullable;

public abstract class MapCodec<A> {
    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override public A decode(JsonObject json) { return value.get(); }
            @Override public String toString() { return "MapCodec[unit]"; }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override public String fieldName() { return name; }
            @Override public A decode(JsonObject json) {
                JsonElement v = json.get(name);
                // A missing key throws here; DataFixerUpper's field decoder returns an error
                // DataResult instead.
                if (v == null) throw new IllegalStateException("No key " + name + " in " + json);
                return codec.decode(v);
            }
            @Override public String toString() { return "MapCodec[field " + name + "]"; }
        };
    }

    @Nullable public String fieldName() { return null; }

    /** Host side: the value held by the fields of a data file's JSON object. */
    public A decode(JsonObject json) {
        throw new UnsupportedOperationException("the stand-in reads no data through " + this);
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override public A decode(JsonElement json) { return self.decode(json.getAsJsonObject()); }
        };
    }
}
