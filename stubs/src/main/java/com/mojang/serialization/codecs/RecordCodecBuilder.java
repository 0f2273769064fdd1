// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.serialization.MapCodec;
import java.util.function.Function;

/** One field of a record codec (its getter and codec), or the finished record built from the fields. */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    public static final class Mu<O> {}

    private final Function<O, F> getter;
    private final MapCodec<?> codec;
    /** Reads this field, or builds the whole record, from a data file's JSON object. */
    private final Function<JsonObject, F> decoder;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<?> codec, Function<JsonObject, F> decoder) {
        this.getter = getter;
        this.codec = codec;
        this.decoder = decoder;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec, codec::decode);
    }

    /** The record made from one field by the constructor function (host side of Products.P1.apply). */
    @SuppressWarnings("unchecked")
    public static <O, R> RecordCodecBuilder<O, R> point(Function<?, R> constructor, RecordCodecBuilder<O, ?> field) {
        Function<Object, R> make = (Function<Object, R>) constructor;
        return new RecordCodecBuilder<>(o -> { throw new UnsupportedOperationException("not a field"); }, field.codec,
                json -> make.apply(field.decoder.apply(json)));
    }

    public Function<O, F> getter() { return getter; }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return new MapCodec<>() {
            @Override @SuppressWarnings("unchecked") public O decode(JsonObject json) {
                return ((RecordCodecBuilder<O, O>) builder.apply(new Instance<>())).decoder.apply(json);
            }
            @Override public String toString() { return "MapCodec[record]"; }
        };
    }

    public static final class Instance<O> {
        public <T1> Products.P1<Mu<O>, T1> group(App<Mu<O>, T1> t1) {
            return new Products.P1<>(t1);
        }
    }
}
