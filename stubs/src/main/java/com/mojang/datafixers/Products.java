// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public interface Products {
    final class P1<F, T1> {
        private final App<F, T1> t1;

        public P1(App<F, T1> t1) {
            this.t1 = t1;
        }

        public App<F, T1> t1() { return t1; }

        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(RecordCodecBuilder.Instance<?> instance, Function<T1, R> function) {
            // Ignores instance; DataFixerUpper's P1.apply returns instance.map(function, t1).
            return (App<F, R>) RecordCodecBuilder.<Object, R>point(function, (RecordCodecBuilder<Object, T1>) t1);
        }
    }
}
