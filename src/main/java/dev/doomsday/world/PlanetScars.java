/*
 * Keeps an ordered, capped list of impact marks in the overworld's saved data and mirrors it to
 * clients. Each add or clear marks the data dirty and sends every player a fresh copy of the whole
 * list, and a player who logs in receives the current list. Save and load turn the list into an
 * NBT list of compound tags and back.
 */
package dev.doomsday.world;

import dev.doomsday.network.DoomNetwork;
import dev.doomsday.network.ScarsPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Persistent planet marks. Stored in the overworld save data so they survive
 *  a server restart, synced to clients on login + after every change so the globe
 *  shows the most recent impacts (oldest dropped beyond MAX). */
@EventBusSubscriber(modid = "doomsday")
public final class PlanetScars extends SavedData {

    public record Scar(int weapon, float lat, float lon, int seed, float scale) {}

    private static final Factory<PlanetScars> FACTORY =
            new Factory<>(PlanetScars::new, (tag, reg) -> PlanetScars.load(tag), null);
    private static final String NAME = "doomsday_planet";
    private static final int MAX = 512;

    private final List<Scar> scars = new ArrayList<>();

    /**
     * Maps block z to latitude at 32 blocks per degree, with larger z going south: z = 0 gives 18,
     * and z = 3200 gives 18 - 100 = -82, which is clamped to -66.
     */
    public static float lat(double z) { return Mth.clamp(18f - (float) (z / 32.0), -66f, 66f); }
    /**
     * x = 0 gives longitude 13, and x = 6400 gives 213, which wraps to -147.
     */
    public static float lon(double x) { return Mth.wrapDegrees(13f + (float) (x / 32.0)); }

    public static PlanetScars of(MinecraftServer server) {
        final var storage = server.overworld().getDataStorage();
        // The first call loads the data from disk or creates an empty instance through FACTORY,
        // and later calls reuse it.
        return storage.computeIfAbsent(FACTORY, NAME);
    }

    /**
     * Returns the live list, so changing it skips the cap, setDirty and the sync.
     */
    public List<Scar> scars() { return scars; }

    public void add(MinecraftServer server, Scar s) {
        scars.add(s);
        while (scars.size() > MAX) scars.remove(0);
        setDirty();
        // Sends a copy, so later changes to the list leave the packet's contents alone.
        DoomNetwork.toAll(new ScarsPacket(new ArrayList<>(scars)));
    }

    public void clear(MinecraftServer server) {
        scars.clear();
        setDirty();
        DoomNetwork.toAll(new ScarsPacket(new ArrayList<>()));
    }

    /** Full list to a client the moment they log in. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p)
            DoomNetwork.toPlayer(p, new ScarsPacket(new ArrayList<>(of(p.server).scars)));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        final ListTag list = new ListTag();
        for (Scar s : scars) {
            final CompoundTag t = new CompoundTag();
            t.putInt("weapon", s.weapon()); t.putFloat("lat", s.lat()); t.putFloat("lon", s.lon());
            t.putInt("seed", s.seed());     t.putFloat("scale", s.scale());
            list.add(t);
        }
        // Entries are written oldest first, so load keeps the order the cap depends on.
        tag.put("scars", list);
        return tag;
    }

    public static PlanetScars load(CompoundTag tag) {
        final PlanetScars p = new PlanetScars();
        // A missing key yields an empty list.
        final ListTag list = tag.getList("scars", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            final CompoundTag t = list.getCompound(i);
            // Any missing key reads back as zero.
            p.scars.add(new Scar(t.getInt("weapon"), t.getFloat("lat"), t.getFloat("lon"),
                    t.getInt("seed"), t.getFloat("scale")));
        }
        return p;
    }
}
