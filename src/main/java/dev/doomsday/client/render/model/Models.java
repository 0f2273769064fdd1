package dev.doomsday.client.render.model;

import dev.doomsday.Doomsday;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Model library: compiled {@code .dmesh} assets keyed by name, loaded lazily. GPU resources live only on the
 * render thread.
 */
public final class Models
{
    /**
     * Plain unsynchronized maps; use from the render thread only.
     */
    private static final Map<String, MeshModel> LOADED = new HashMap<>();
    private static final Set<String> FAILED = new HashSet<>();

    private Models()
    {
    }

    /** The model {@code models/film/<name>.dmesh}, lazily loaded; null if missing or broken. */
    @Nullable
    public static MeshModel get(final String name)
    {
        MeshModel m = LOADED.get(name);
        // Failures are remembered, so a broken asset is not retried or logged again each call
        // until clear().
        if (m == null && !FAILED.contains(name))
        {
            try
            {
                m = MeshModel.load(dev.doomsday.Doomsday.id("models/film/" + name + ".dmesh"));
                LOADED.put(name, m);
            }
            catch (final Exception e)
            {
                FAILED.add(name);
                dev.doomsday.Doomsday.LOGGER.error("Film model {} failed to load", name, e);
                return null;
            }
        }
        return m;
    }

    /** Closes every loaded model and forgets past failures. */
    public static void clear()
    {
        // Models already handed out by get() are closed too and must not be drawn afterwards.
        for (final MeshModel m : LOADED.values())
        {
            m.close();
        }
        LOADED.clear();
        // Forgetting failures lets the next get() retry those names.
        FAILED.clear();
    }
}
