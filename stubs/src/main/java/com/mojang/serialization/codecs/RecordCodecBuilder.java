// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.serialization.MapCodec;
import java.util.function.Function;

/** One field of a record codec (its getter and codec), or the finished record built from the fields. */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    public static final class Mu<O> {}

    private final Function<O, F> getter;
    private final MapCodec<?> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<?> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    /** The record made from one field by the constructor function (host side of Products.P1.apply). */
    public static <O, R> RecordCodecBuilder<O, R> point(Function<?, R> constructor, RecordCodecBuilder<O, ?> field) {
        return new RecordCodecBuilder<>(o -> { throw new UnsupportedOperationException("not a field"); }, field.codec);
    }

    public Function<O, F> getter() { return getter; }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return new MapCodec<>() {
            @Override public String toString() { return "MapCodec[record]"; }
        };
    }

    public static final class Instance<O> {
        public <T1> Products.P1<Mu<O>, T1> group(App<Mu<O>, T1> t1) {
            return new Products.P1<>(t1);
        }
    }
}
