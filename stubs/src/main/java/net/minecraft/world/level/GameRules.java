// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/** The game rules the mod reads or sets, with their defaults. */
public class GameRules {
    private static final Map<Key<?>, Boolean> DEFAULTS = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", true);
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = register("doMobSpawning", true);
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = register("doWeatherCycle", true);
    public static final Key<BooleanValue> RULE_SENDCOMMANDFEEDBACK = register("sendCommandFeedback", true);
    private static final Map<Key<IntegerValue>, Integer> INT_DEFAULTS = new LinkedHashMap<>();
    /** Random block ticks per chunk section each tick. */
    public static final Key<IntegerValue> RULE_RANDOMTICKING = registerInt("randomTickSpeed", 3);

    private final Map<Key<?>, BooleanValue> rules = new LinkedHashMap<>();
    private final Map<Key<?>, IntegerValue> ints = new LinkedHashMap<>();

    public GameRules() {
        DEFAULTS.forEach((k, v) -> rules.put(k, new BooleanValue(v)));
        INT_DEFAULTS.forEach((k, v) -> ints.put(k, new IntegerValue(v)));
    }

    private static Key<IntegerValue> registerInt(String id, int value) {
        Key<IntegerValue> k = new Key<>(id);
        INT_DEFAULTS.put(k, value);
        return k;
    }

    public int getInt(Key<IntegerValue> key) { return ints.get(key).get(); }

    /** The integer rules' keys, in registration order. */
    public static java.util.List<Key<IntegerValue>> intKeys() { return java.util.List.copyOf(INT_DEFAULTS.keySet()); }

    private static Key<BooleanValue> register(String id, boolean value) {
        Key<BooleanValue> k = new Key<>(id);
        DEFAULTS.put(k, value);
        return k;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) { return (T) (rules.containsKey(key) ? rules.get(key) : ints.get(key)); }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    /** Every rule's key (all are booleans here), in registration order. */
    @SuppressWarnings("unchecked")
    public static java.util.List<Key<BooleanValue>> booleanKeys() {
        return DEFAULTS.keySet().stream().map(k -> (Key<BooleanValue>) k).toList();
    }

    /** Takes every rule's value from the other rules (a new world's rules into its server). */
    public void assignFrom(GameRules other, @Nullable MinecraftServer server) {
        for (Key<BooleanValue> k : booleanKeys()) getRule(k).set(other.getBoolean(k), server);
        for (Key<IntegerValue> k : intKeys()) getRule(k).set(other.getInt(k), server);
    }

    public static final class Key<T extends Value<T>> {
        private final String id;

        Key(String id) { this.id = id; }

        public String getId() { return id; }

        @Override public String toString() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(int value) { this.value = value; }

        public int get() { return value; }

        /**
         * As with the boolean set, the server is ignored here and no change callback runs.
         */
        public void set(int value, @Nullable MinecraftServer server) { this.value = value; }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }

        /**
         * The server argument is ignored and only the field changes, whereas Minecraft's set then
         * runs the rule's change callback with that server.
         */
        public void set(boolean value, @Nullable MinecraftServer server) { this.value = value; }
    }
}
