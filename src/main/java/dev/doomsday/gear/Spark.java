package dev.doomsday.gear;

import dev.doomsday.core.FxType;
import dev.doomsday.network.DoomNetwork;
import dev.doomsday.network.FxPacket;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Effects of the gear lane. The ordinal is the wire id — never reorder.
 */
public enum Spark {
    /**
     * Append new effects at the end only: inserting or reordering shifts the ids of every later
     * constant.
     */
    NOON_RAY,
    NOVA_PULSE,
    SINGULARITY,
    FAULT_LINE,
    TIDAL_LIFT,
    FROST_BREATH,
    SWARM,
    ZAP,
    METEOR,
    ERUPTION,
    RAIL,
    STARBOLT,
    SISTERS,
    RED_SPOT,
    RING_GUARD,
    COMET_DASH,
    PINWHEEL,
    FORGE_PULSE,
    SPIRAL,
    COLLISION,
    DOWSE,
    SHIELD,
    LEAP,
    ANCHOR_ZAP;

    public static Spark byIndex(int i) {
        Spark[] all = values();
        // An unknown id falls back to ZAP instead of throwing.
        return (i >= 0 && i < all.length) ? all[i] : ZAP;
    }

    /** Broadcast one spark; ids carry the ordinal, the owner, then the targets. */
    public void send(ServerLevel level, Vec3 a, Vec3 b, float param, int owner, int... targets) {
        // Layout: [0] ordinal, [1] owner, then targets from index 2.
        int[] ids = new int[2 + targets.length];
        ids[0] = ordinal();
        ids[1] = owner;
        System.arraycopy(targets, 0, ids, 2, targets.length);
        DoomNetwork.fx(level, a, 160,
                FxPacket.of(FxType.GEAR, a, b, param, level.random.nextInt(), ids));
    }
}
