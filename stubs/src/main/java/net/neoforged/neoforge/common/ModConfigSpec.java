// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** A config's values: each answers its default until set. */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(values);
    }

    public List<ConfigValue<?>> getValues() { return values; }

    /** Puts every value back to its default. */
    public void resetToDefaults() {
        for (ConfigValue<?> v : values) v.reset();
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder comment(String... lines) {
            this.comment = lines;
            return this;
        }

        /**
         * These only hand back the builder in this stub, whereas NeoForge records the translation
         * key and restart flags for the next value defined.
         */
        public Builder translation(String key) { return this; }
        public Builder worldRestart() { return this; }
        public Builder gameRestart() { return this; }

        public Builder push(String name) {
            path.addAll(List.of(name.split("\\.")));
            return this;
        }

        public Builder push(List<String> names) {
            path.addAll(names);
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > path.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + path);
            for (int i = 0; i < count; i++) path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = new String[0];
            return value;
        }

        private List<String> pathTo(String name) {
            List<String> p = new ArrayList<>(path);
            p.addAll(List.of(name.split("\\.")));
            return p;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(pathTo(name), () -> defaultValue, comment));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(pathTo(name), () -> defaultValue, comment));
        }

        /**
         * min and max are ignored here, so nothing checks the range, whereas NeoForge checks
         * loaded values against the range and corrects those outside it.
         */
        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(pathTo(name), () -> defaultValue, comment));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(pathTo(name), () -> defaultValue, comment));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathTo(name), () -> defaultValue, comment));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(new EnumValue<>(pathTo(name), () -> defaultValue, comment));
        }

        /**
         * The validator is ignored here, whereas NeoForge tests each list element with it and
         * corrects the list when one fails.
         */
        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(pathTo(name), () -> defaultValue, comment));
        }

        public ModConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("Missing pop for " + path);
            return new ModConfigSpec(new ArrayList<>(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        private final String[] comment;
        private T value;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier, String[] comment) {
            this.path = List.copyOf(path);
            this.defaultSupplier = defaultSupplier;
            this.comment = comment;
            this.value = defaultSupplier.get();
        }

        public List<String> getPath() { return path; }
        public String[] getComment() { return comment; }
        /**
         * Answers the default from construction on, whereas NeoForge throws here until the config
         * is loaded.
         */
        @Override public T get() { return value; }
        public T getDefault() { return defaultSupplier.get(); }
        public void set(T value) { this.value = Objects.requireNonNull(value); }
        /**
         * Does nothing in this stub, whereas NeoForge writes the config out to its file.
         */
        public void save() {}
        void reset() { value = defaultSupplier.get(); }
        @Override public String toString() { return String.join(".", path) + "=" + value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Supplier<Boolean> def, String[] comment) { super(path, def, comment); }
        public boolean getAsBoolean() { return get(); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Supplier<Integer> def, String[] comment) { super(path, def, comment); }
        public int getAsInt() { return get(); }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, Supplier<Long> def, String[] comment) { super(path, def, comment); }
        public long getAsLong() { return get(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Supplier<Double> def, String[] comment) { super(path, def, comment); }
        public double getAsDouble() { return get(); }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(List<String> path, Supplier<E> def, String[] comment) { super(path, def, comment); }
    }
}
