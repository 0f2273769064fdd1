// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

/**
 * Every option starts at its default and nothing is read from disk, unlike Minecraft, whose
 * Options loads options.txt from the game directory when it is built.
 */
public class Options {
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, 32, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, 340, "key.categories.movement");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", InputConstants.Type.KEYSYM, 294, "key.categories.misc");
    public boolean hideGui;
    public boolean pauseOnLostFocus = true;
    public String languageCode = "en_us";

    /**
     * Any integer is kept here; Minecraft's FOV option holds 30 to 110 and puts back the default
     * for a value out of range.
     */
    private final OptionInstance<Integer> fov = new OptionInstance<>("fov", 70);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("renderDistance", 12);
    private final OptionInstance<Integer> simulationDistance = new OptionInstance<>("simulationDistance", 12);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>("cloudStatus", CloudStatus.FANCY);
    private final Map<SoundSource, OptionInstance<Double>> soundSources = new HashMap<>();
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> simulationDistance() {
        return simulationDistance;
    }

    public OptionInstance<CloudStatus> cloudStatus() {
        return cloudStatus;
    }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return soundSources.computeIfAbsent(source, s -> new OptionInstance<>("soundCategory." + s, 1.0));
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType type) {
        this.cameraType = type;
    }

    /** Options live in memory only. */
    public void save() {
    }
}
