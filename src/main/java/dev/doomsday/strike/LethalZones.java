package dev.doomsday.strike;

import dev.doomsday.Doomsday;
import dev.doomsday.core.Weapon;
import dev.doomsday.effect.DoomDamage;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Doomed ground.  When a strike sweeps over chunks that are not loaded, those
 * chunks are marked; every non-player creature later loaded from disk inside
 * a marked chunk and within the strike's reach is killed.
 * <p>
 * Marked chunks are kept per zone in a long set and stored with the level.
 * Once a marked chunk is seen loaded, it is dropped from its zone; a zone
 * with no chunks left is removed.
 */
@EventBusSubscriber(modid = "doomsday")
public final class LethalZones extends SavedData {
    /**
     * Saved under NAME in each level's data storage. Loading goes through load(), which ignores
     * the registries.
     */
    private static final Factory<LethalZones> FACTORY =
            new Factory<>(LethalZones::new, (tag, registries) -> load(tag), null);

    private static final String NAME = "doomsday_lethal";

    /** Zones still holding unseen chunks in this level. */
    private final List<Zone> zones = new ArrayList<>();

    /** Deaths found during entity join, carried out on the next server tick
     *  rather than inside the load event. */
    private static final List<Doomed> DOOMED = new ArrayList<>();

    /**
     * Holds the entity itself, so the queued death acts on that object a tick later.
     */
    private record Doomed(ServerLevel level, LivingEntity entity, Zone zone) {
    }

    /** One marked circle and the chunks in it not yet seen loaded. */
    private static final class Zone {
        final Weapon weapon;
        final double x, z, reach;
        @Nullable final UUID caster;
        /** Packed ChunkPos keys not yet seen loaded. */
        final LongOpenHashSet pending;

        Zone(Weapon weapon, double x, double z, double reach, @Nullable UUID caster,
             LongOpenHashSet pending) {
            this.weapon = weapon;
            this.x = x;
            this.z = z;
            this.reach = reach;
            this.caster = caster;
            this.pending = pending;
        }

        boolean covers(LivingEntity e) {
            double dx = e.getX() - x;
            double dz = e.getZ() - z;
            // The bound is strict, so an entity exactly at reach is spared.
            return dx * dx + dz * dz < reach * reach;
        }
    }

    private static LethalZones of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    @Nullable
    private static LethalZones ofIfPresent(ServerLevel level) {
        return level.getDataStorage().get(FACTORY, NAME);
    }

    /**
     * Marks every chunk within [reach] of the point that is not loaded right
     * now; creatures loaded from those chunks later are killed.
     */
    public static void mark(ServerLevel level, Vec3 c, double reach, Weapon weapon,
                            @Nullable ServerPlayer caster) {
        LongOpenHashSet pending = new LongOpenHashSet();
        // One chunk of margin around the ceiling. For example, reach 100 gives 7 + 1 = 8, a 17 x
        // 17 grid of candidates filtered below.
        int r = (int) Math.ceil(reach / 16.0) + 1;
        // Flooring before the shift sends negative coordinates to the right chunk, e.g. x = -0.5
        // becomes -1, which is chunk -1.
        int ccx = Mth.floor(c.x) >> 4;
        int ccz = Mth.floor(c.z) >> 4;
        for (int cx = ccx - r; cx <= ccx + r; cx++) {
            for (int cz = ccz - r; cz <= ccz + r; cz++) {
                // nearest point of the chunk to the blast must lie within reach
                double nx = Mth.clamp(c.x, cx * 16, cx * 16 + 16) - c.x;
                double nz = Mth.clamp(c.z, cz * 16, cz * 16 + 16) - c.z;
                // A chunk whose nearest point is exactly at reach is not marked.
                if (nx * nx + nz * nz >= reach * reach) continue;
                long pos = ChunkPos.asLong(cx, cz);
                // A chunk counts as seen only when both its entities and the chunk itself are
                // loaded.
                if (seen(level, pos)) continue; // already loaded: no mark
                pending.add(pos);
            }
        }
        // No zone and no saved data are created when every chunk in range is already loaded.
        if (pending.isEmpty()) return;
        LethalZones store = of(level);
        store.zones.add(new Zone(weapon, c.x, c.z, reach,
                caster == null ? null : caster.getUUID(), pending));
        store.setDirty();
        Doomsday.LOGGER.info("[lethal] {}: {} chunks out of sight - their creatures die as they load",
                weapon.id, pending.size());
    }

    /** Whether the chunk and its entities are loaded right now. */
    private static boolean seen(ServerLevel level, long pos) {
        return level.areEntitiesLoaded(pos)
                && level.getChunkSource().getChunkNow(ChunkPos.getX(pos), ChunkPos.getZ(pos)) != null;
    }

    /** Only non-player creatures loaded from disk inside a marked chunk are
     *  doomed; freshly spawned ones are not. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only entities read from disk count, so spawns inside a marked chunk survive.
        if (!event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof LivingEntity le) || le instanceof Player) return;
        LethalZones store = ofIfPresent(level);
        // ofIfPresent avoids creating saved data in levels that were never marked.
        if (store == null || store.zones.isEmpty()) return;
        long pos = ChunkPos.asLong(SectionPos.blockToSectionCoord(le.getX()),
                SectionPos.blockToSectionCoord(le.getZ()));
        for (Zone zone : store.zones) {
            if (zone.pending.contains(pos) && zone.covers(le)) {
                DOOMED.add(new Doomed(level, le, zone));
                // The first matching zone wins, so an entity is queued at most once per join.
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // deaths queued by onJoin, skipped if the creature died or changed level meanwhile
        if (!DOOMED.isEmpty()) {
            // Copying then clearing means entries added while these run wait for the next tick
            // instead of changing the list being iterated.
            List<Doomed> now = new ArrayList<>(DOOMED);
            DOOMED.clear();
            for (Doomed d : now) {
                if (!d.entity.isAlive() || d.entity.level() != d.level) continue;
                // Null when the caster is not online.
                ServerPlayer caster = d.zone.caster == null ? null
                        : d.level.getServer().getPlayerList().getPlayer(d.zone.caster);
                Harm.kill(d.entity, DoomDamage.weapon(d.level, d.zone.weapon, caster));
            }
        }

        // The chunk scan runs once every 40 ticks, on ticks whose count leaves remainder 13.
        if (event.getServer().getTickCount() % 40 != 13) return;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            LethalZones store = ofIfPresent(level);
            if (store == null || store.zones.isEmpty()) continue;
            Iterator<Zone> it = store.zones.iterator();
            while (it.hasNext()) {
                Zone zone = it.next();
                int before = zone.pending.size();
                LongIterator p = zone.pending.iterator();
                while (p.hasNext()) {
                    // A chunk is dropped the first time it is seen loaded, so the mark covers only
                    // one later load.
                    if (seen(level, p.nextLong())) p.remove();
                }
                if (zone.pending.isEmpty()) it.remove();
                // Saved data is marked dirty only when a chunk was actually removed.
                if (zone.pending.size() != before) store.setDirty();
            }
        }
    }

    /** Queued deaths must not carry over to the next server. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // DOOMED is static and holds level and entity references, which would otherwise outlive
        // the server.
        DOOMED.clear();
    }

    private static LethalZones load(CompoundTag tag) {
        LethalZones store = new LethalZones();
        for (Tag t : tag.getList("zones", Tag.TAG_COMPOUND)) {
            CompoundTag z = (CompoundTag) t;
            Weapon weapon = Weapon.byId(z.getString("weapon"));
            // Zones whose weapon id no longer resolves are dropped on load.
            if (weapon == null) continue;
            LongOpenHashSet pending = new LongOpenHashSet(z.getLongArray("pending"));
            store.zones.add(new Zone(weapon, z.getDouble("x"), z.getDouble("z"),
                    z.getDouble("reach"), z.hasUUID("caster") ? z.getUUID("caster") : null, pending));
        }
        return store;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Zone zone : zones) {
            CompoundTag z = new CompoundTag();
            z.putString("weapon", zone.weapon.id);
            z.putDouble("x", zone.x);
            z.putDouble("z", zone.z);
            z.putDouble("reach", zone.reach);
            // Written only when present; load() checks hasUUID before reading it back.
            if (zone.caster != null) z.putUUID("caster", zone.caster);
            z.put("pending", new LongArrayTag(zone.pending.toLongArray()));
            list.add(z);
        }
        tag.put("zones", list);
        return tag;
    }
}
