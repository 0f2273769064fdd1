// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays nothing; counts and keeps the last sounds so the host can see them. */
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();
    private int count;

    public void play(SoundInstance sound) {
        count++;
        played.add(sound);
        if (played.size() > 256) played.remove(0);
    }

    public void stop() {
    }

    /** Host side: how many sounds were played so far. */
    public int playedCount() {
        return count;
    }

    /** Host side: the latest sounds played (at most 256). */
    public List<SoundInstance> recent() {
        return List.copyOf(played);
    }
}
