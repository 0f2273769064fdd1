package dev.doomsday.client.debug;

import dev.doomsday.Doomsday;
import dev.doomsday.core.Weapon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Debug probes for weapon strikes: tagged animals placed around an impact, a tally of deaths by damage type, block columns
 * sampled along the blast axis, and a report of which probes survived. The far probe sits in a chunk that is not kept loaded.
 */
final class StrikeProbes {

    private StrikeProbes() {
    }

    static void listen() {
        // Registers the death listener once; calls after the first do nothing, so each death is
        // counted only once.
        if (listening) return;
        listening = true;
        // Lowest priority with cancelled events skipped, so a death is counted only after every
        // other listener has had the chance to cancel it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDeathEvent.class, e -> {
            // Only server-side deaths are tallied.
            if (e.getEntity().level().isClientSide) return;
            String id = e.getSource().type().msgId();
            // Counts every death in the level by damage type, not just probe deaths.
            DEATHS.merge(id, 1, Integer::sum);
            if (e.getEntity().getTags().contains(TAG))
                Doomsday.LOGGER.info("[probe] {} died: {}  [{}]", e.getEntity().getName().getString(),
                    e.getSource().getLocalizedDeathMessage(e.getEntity()).getString(), id);
        });
    }
    private static boolean listening;

    /**
     * Tickets of this type expire after 2000 ticks (100 s at 20 ticks per second). The comparator
     * orders tickets by packed chunk position.
     */
    private static final net.minecraft.server.level.TicketType<ChunkPos> TICKET =
        net.minecraft.server.level.TicketType.create("doomsday_probe",
            java.util.Comparator.comparingLong(ChunkPos::toLong), 2000);

    private static final String TAG = "doomsday_probe";
    private static final List<Probe> PROBES = new ArrayList<>();
    private static final Map<String, Integer> DEATHS = new ConcurrentHashMap<>();

    private record Probe(UUID id, String what, ChunkPos chunk) {
    }

    /**
     * Sets out probes around the impact at (x, z): five surface animals on a spiral, a frozen bat in the air, a cow in a dug-out
     * cave, and a sheep far out whose chunk gets no load ticket.
     */
    static void spawn(net.minecraft.server.level.ServerLevel level, Weapon w, int x, int z, double vx, double vz) {
        // Each call starts a new probe set and death tally. Probes from earlier calls stay in the
        // world but are no longer reported.
        PROBES.clear();
        DEATHS.clear();
        float[] at = {0.03f, 0.22f, 0.45f, 0.68f, 0.90f};
        net.minecraft.world.entity.EntityType<?>[] kinds = {EntityType.COW, EntityType.VILLAGER, EntityType.IRON_GOLEM,
            EntityType.SHEEP, EntityType.HORSE};
        for (int i = 0; i < at.length; i++) {
            // Steps of about 2.4 rad (the golden angle) spread the five probes in different
            // directions. For example, i = 2 gives 5.2 rad.
            double a = i * 2.39996 + 0.4;
            // The distance is a fraction of the weapon's reach. With a reach of 200, the 45% probe
            // sits 90 blocks out.
            double d = at[i] * w.reach;
            int px = x + (int) Math.round(Math.cos(a) * d);
            int pz = z + (int) Math.round(Math.sin(a) * d);
            int py = ground(level, px, pz, true);
            put(level, kinds[i], px, py, pz, String.format(Locale.ROOT, "surface %.0f%%", at[i] * 100), false, true);
        }
        // Air probe: a frozen bat 30 blocks above the ground
        double a = 2.1;
        int px = x + (int) Math.round(Math.cos(a) * w.reach * 0.55);
        int pz = z + (int) Math.round(Math.sin(a) * w.reach * 0.55);
        // A frozen bat has no AI and no gravity, so it hovers at ground + 30 instead of flying
        // off.
        put(level, EntityType.BAT, px, ground(level, px, pz, true) + 30, pz, "air 55%", true, true);
        // Cave: open a 3x3x3 pocket 40 blocks under the surface and set a probe in it
        double a1 = 4.0;
        int px1 = x + (int) Math.round(Math.cos(a1) * w.reach * 0.35);
        int pz1 = z + (int) Math.round(Math.sin(a1) * w.reach * 0.35);
        // The cow stands on the pocket floor at py. Flag 2 sends the air to clients without
        // notifying neighbours.
        int py = ground(level, px1, pz1, true) - 40;
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = 0; dy <= 2; dy++)
                for (int dz = -1; dz <= 1; dz++)
                    level.setBlock(new net.minecraft.core.BlockPos(px1 + dx, py + dy, pz1 + dz),
                        net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
        put(level, EntityType.COW, px1, py, pz1, "cave 35%", false, true);
        // Far probe beyond the impact, on the side away from (vx, vz); its chunk gets no ticket
        double ax = x - vx;
        double az = z - vz;
        // Clamping the length to at least 1 avoids dividing by zero when (vx, vz) is the impact
        // point; the probe then lands on the impact itself.
        double len = Math.max(1, Math.sqrt(ax * ax + az * az));
        // Example: impact at (0, 0) with (vx, vz) = (100, 0) gives px2 = -0.92 * reach.
        int px2 = x + (int) Math.round(ax / len * w.reach * 0.92);
        int pz2 = z + (int) Math.round(az / len * w.reach * 0.92);
        // Without a ticket this chunk is loaded only long enough to read the height, so it may
        // unload. report() then prints UNKNOWN unless wake() ran first.
        put(level, EntityType.SHEEP, px2, ground(level, px2, pz2, false), pz2, "far 92% (unloaded)", false,
            false);
        Doomsday.LOGGER.info("[probe] {}: {} probes set out", w.id, PROBES.size());
    }

    /**
     * One block above the MOTION_BLOCKING_NO_LEAVES surface at (x, z); with {@code ticket} the chunk is also kept loaded.
     */
    private static int ground(net.minecraft.server.level.ServerLevel level, int x, int z, boolean ticket) {
        // >> 4 rounds toward negative infinity and & 15 gives the local column, so x = -1 maps to
        // chunk -1, column 15.
        var cp = new ChunkPos(x >> 4, z >> 4);
        // Radius 2 keeps the chunk loaded with entities ticking.
        if (ticket) level.getChunkSource().addRegionTicket(TICKET, cp, 2, cp);
        return level.getChunk(cp.x, cp.z).getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            x & 15, z & 15) + 1;
    }

    private static void put(net.minecraft.server.level.ServerLevel level,
                            net.minecraft.world.entity.EntityType<?> type, int x, int y, int z, String what, boolean frozen,
                            boolean ticket) {
        var e = type.create(level);
        // If the type cannot be created, no probe is recorded.
        if (e == null) return;
        e.moveTo(x + 0.5, y, z + 0.5, level.random.nextFloat() * 360f, 0);
        e.addTag(TAG);
        // The number is the probe's one-based position in PROBES, taken before it is added.
        e.setCustomName(Component.literal("Probe " + (PROBES.size() + 1) + " (" + what + ")"));
        if (e instanceof net.minecraft.world.entity.Mob m) {
            // Marked persistent so probes never despawn before the report.
            m.setPersistenceRequired();
            net.neoforged.neoforge.event.EventHooks.finalizeMobSpawn(m, level, level.getCurrentDifficultyAt(m.blockPosition()),
                net.minecraft.world.entity.MobSpawnType.COMMAND, null);
            if (frozen) {
                m.setNoAi(true);
                m.setNoGravity(true);
            }
        }
        level.addFreshEntity(e);
        // getName() now returns the custom "Probe n (...)" label.
        PROBES.add(new Probe(e.getUUID(), e.getName().getString(), new ChunkPos(x >> 4, z >> 4)));
    }

    /** Adds load tickets for every probe's chunk and for the chunk of each sampled column. */
    static void wake(net.minecraft.server.level.ServerLevel level, Weapon w, int x, int z) {
        for (var p : PROBES) level.getChunkSource().addRegionTicket(TICKET, p.chunk, 2, p.chunk);
        for (float k : COLUMNS) {
            // Must use the same column formula as columns(), or sampled chunks may be unloaded.
            ChunkPos cp = new ChunkPos((x + Math.round(k * w.reach)) >> 4, z >> 4);
            level.getChunkSource().addRegionTicket(TICKET, cp, 2, cp);
        }
    }

    private static final float[] COLUMNS = {0.0f, 0.15f, 0.30f, 0.50f, 0.75f, 0.95f};

    /** Logs each sampled column along +X from the impact, from its top block downward, with runs of the same block collapsed. */
    static void columns(net.minecraft.server.level.ServerLevel level, Weapon w, int x, int z) {
        for (float k : COLUMNS) {
            // Columns run along +X at the impact's z, whatever the strike direction.
            int bx = x + Math.round(k * w.reach);
            var chunk = level.getChunk(bx >> 4, z >> 4);
            var sb = new StringBuilder();
            String run = null;
            int n = 0;
            boolean started = false;
            for (int by = level.getMaxBuildHeight() - 1; by >= level.getMinBuildHeight(); by--) {
                var state = chunk.getBlockState(new net.minecraft.core.BlockPos(bx, by, z));
                // Air above the top block is skipped; air below it, such as caves, is logged as
                // runs.
                if (!started && state.isAir()) continue;
                if (!started) {
                    sb.append("top ").append(by).append(": ");
                    started = true;
                }
                String name = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
                if (name.equals(run)) n++;
                else {
                    // A run is flushed when the block changes. Output looks like "top 70:
                    // grass_block, dirtx3, stonex60".
                    if (run != null) sb.append(run).append(n > 1 ? "x" + n : "").append(", ");
                    run = name;
                    n = 1;
                }
            }
            if (run != null) sb.append(run).append(n > 1 ? "x" + n : "");
            Doomsday.LOGGER.info("[column] {} @{}%: {}", w.id, Math.round(k * 100), sb);
        }
    }

    /**
     * Clears every non-air block in the given box from the surface downward, stopping in each column at the first
     * unbreakable block such as bedrock.
     */
    static void trench(net.minecraft.server.level.ServerLevel level, int x0, int x1, int z0, int z1) {
        int n = 0;
        for (int bx = x0; bx <= x1; bx++)
            for (int bz = z0; bz <= z1; bz++) {
                // WORLD_SURFACE is one above the highest non-air block.
                int top = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, bx, bz);
                // Stops above the minimum build height, so the lowest layer is never cut.
                for (int by = top; by > level.getMinBuildHeight(); by--) {
                    var p = new net.minecraft.core.BlockPos(bx, by, bz);
                    var state = level.getBlockState(p);
                    // A negative destroy speed marks an unbreakable block; the rest of the column
                    // is kept.
                    if (state.getDestroySpeed(level, p) < 0) break;
                    if (!state.isAir()) {
                        // No neighbour or shape updates, so falling blocks and fluids next to the
                        // cut are not triggered.
                        level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(),
                            net.minecraft.world.level.block.Block.UPDATE_CLIENTS
                                | net.minecraft.world.level.block.Block.UPDATE_KNOWN_SHAPE);
                        n++;
                    }
                }
            }
        Doomsday.LOGGER.info("[probe] trench {}..{} x {}..{}: {} blocks cut", x0, x1, z0, z1, n);
    }

    static void report(net.minecraft.server.level.ServerLevel level, Weapon w) {
        int alive = 0;
        for (var p : PROBES) {
            // Finds only entities that are currently loaded.
            Entity e = level.getEntity(p.id);
            String state;
            if (e instanceof LivingEntity le && le.isAlive()) {
                state = String.format(Locale.ROOT, "ALIVE at %.0f %.0f %.0f, %.1f hp", le.getX(), le.getY(), le.getZ(),
                    le.getHealth());
                alive++;
            } else if (e != null) {
                state = "dead";
            } else if (level.areEntitiesLoaded(p.chunk.toLong())) {
                state = "dead (gone)";
            } else {
                state = "UNKNOWN (chunk not loaded)";
            }
            Doomsday.LOGGER.info("[probe] {} - {}: {}", w.id, p.what, state);
        }
        Doomsday.LOGGER.info("[probe] {}: {} of {} probes alive; weapon deaths {}", w.id, alive, PROBES.size(),
            new TreeMap<>(DEATHS));
        effects(level, w);
    }

    /** Logs each player's biome and active effects with their remaining ticks. */
    static void effects(net.minecraft.server.level.ServerLevel level, Weapon w) {
        for (var player : level.players()) {
            var fx = new StringBuilder();
            for (var effect : player.getActiveEffects())
                fx.append(BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value())).append(' ')
                    .append(effect.getDuration()).append("t, ");
            Doomsday.LOGGER.info("[probe] {}: {} stands in {} with effects: {}", w.id, player.getName().getString(),
                level.getBiome(player.blockPosition()).unwrapKey().map(k -> k.location().toString()).orElse("?"), fx);
        }
    }
}
