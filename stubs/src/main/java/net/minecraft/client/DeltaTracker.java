// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** Host-driven tracker: the host sets the partial tick of the frame. */
    final class Timer implements DeltaTracker {
        public float partialTick;

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }
    }
}
