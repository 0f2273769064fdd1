// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * Values of a cube of cells: one value until written, then a small palette and an index array
 * (index = y << 2b | z << b | x, b bits a side).
 */
public class PalettedContainer<T> {
    public enum Strategy {
        SECTION_STATES(4), SECTION_BIOMES(2);

        final int bits;

        Strategy(int bits) { this.bits = bits; }

        public int size() { return 1 << (bits * 3); }
    }

    @Nullable private final Iterable<T> registry;
    private final Strategy strategy;
    private final List<T> palette = new ArrayList<>();
    @Nullable private short[] data;

    public PalettedContainer(@Nullable Iterable<T> registry, T value, Strategy strategy) {
        this.registry = registry;
        this.strategy = strategy;
        palette.add(value);
    }

    private PalettedContainer(PalettedContainer<T> from) {
        registry = from.registry;
        strategy = from.strategy;
        palette.addAll(from.palette);
        data = from.data == null ? null : from.data.clone();
    }

    private int index(int x, int y, int z) {
        int b = strategy.bits, m = (1 << b) - 1;
        return ((y & m) << (b * 2)) | ((z & m) << b) | (x & m);
    }

    public T get(int x, int y, int z) { return get(index(x, y, z)); }

    public T get(int index) { return data == null ? palette.get(0) : palette.get(data[index]); }

    public synchronized T getAndSet(int x, int y, int z, T value) { return getAndSetUnchecked(x, y, z, value); }

    public T getAndSetUnchecked(int x, int y, int z, T value) {
        int i = index(x, y, z);
        T old = get(i);
        if (old == value) return old;
        if (data == null) data = new short[strategy.size()];
        data[i] = (short) idFor(value);
        return old;
    }

    public void set(int x, int y, int z, T value) { getAndSetUnchecked(x, y, z, value); }

    private int idFor(T value) {
        for (int i = 0; i < palette.size(); i++) if (palette.get(i) == value) return i;
        palette.add(value);
        return palette.size() - 1;
    }

    /** Whether the palette holds a value passing the test (it may hold values no cell uses). */
    public boolean maybeHas(Predicate<T> test) {
        for (T t : palette) if (test.test(t)) return true;
        return false;
    }

    /** Number of palette entries: 1 for a single-value container. */
    public int paletteSize() { return palette.size(); }

    public boolean isSingleValue() { return data == null; }

    public PalettedContainer<T> copy() { return new PalettedContainer<>(this); }
}
