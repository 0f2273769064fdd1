// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

/** The parameters of one loot roll (what broke, with which tool, where...), its level and its random source. */
public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    private final Map<LootContextParam<?>, Object> params = new HashMap<>();

    public LootContext(ServerLevel level, RandomSource random) {
        this.level = level;
        this.random = random;
    }

    public LootContext(ServerLevel level) { this(level, level.random); }

    /** Sets a parameter; returns this, for chaining. */
    public <T> LootContext withParameter(LootContextParam<T> param, @Nullable T value) {
        if (value == null) params.remove(param);
        else params.put(param, value);
        return this;
    }

    public boolean hasParam(LootContextParam<?> param) { return params.containsKey(param); }

    @SuppressWarnings("unchecked")
    @Nullable public <T> T getParamOrNull(LootContextParam<T> param) { return (T) params.get(param); }

    public <T> T getParam(LootContextParam<T> param) {
        T v = getParamOrNull(param);
        if (v == null) throw new NoSuchElementException(param.getName().toString());
        return v;
    }

    public ServerLevel getLevel() { return level; }
    public RandomSource getRandom() { return random; }
}
