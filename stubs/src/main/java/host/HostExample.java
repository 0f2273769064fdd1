// Host example for the stand-in: does the host's part (loads the mod, runs a flat world, reads input), written from the mod's calls.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.core.Direction;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The host example: loads the mod as NeoForge does, starts the integrated server with a flat overworld and one
 * operator player (and the client, when asked), then reads one action a line and prints what the player sees.
 * Tests drive the same code through {@link #start}, {@link #run} and {@link #stop}.
 */
public final class HostExample {
    /** The mod as loaded: its id, its mod bus, its container and its classes. */
    public static String modId;
    public static IEventBus modBus;
    public static ModContainer container;
    public static final List<Class<?>> MOD_CLASSES = new ArrayList<>();
    public static final List<Class<?>> SUBSCRIBERS = new ArrayList<>();
    private static boolean loaded;
    /** The client's entity renderers, after the mod's renderers and layers were added. */
    public static final Map<EntityType<?>, EntityRenderer> ENTITY_RENDERERS = new HashMap<>();

    public final IntegratedServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final Minecraft mc;
    /** The game clock (Util.getMillis), 50 ms a tick; it runs on across server restarts, as in one game process. */
    private static long clock;
    private boolean sneaking;
    /** The film the client showed at the last look, and the clock when it began. */
    private dev.doomsday.client.film.StrikeFilm film;
    private long filmFrom;
    private long tickNanos;

    private HostExample(IntegratedServer server, ServerPlayer player, Minecraft mc) {
        this.server = server;
        this.level = server.overworld();
        this.player = player;
        this.mc = mc;
    }

    public static void main(String[] args) throws IOException {
        boolean client = !"false".equals(System.getProperty("host.client"));
        if (client && Boolean.getBoolean("doomsday.showcase")) {
            showcase();
            return;
        }
        HostExample host = start(client);
        // A creature's death as the player sees it: what died, where, and the damage type that killed it.
        NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST, false, net.neoforged.neoforge.event.entity.living.LivingDeathEvent.class, e -> {
            LivingEntity d = e.getEntity();
            if (!(d instanceof net.minecraft.world.entity.player.Player)) System.out.println("[death] " + d.getType().getDescription().getString()
                    + " at " + d.getBlockX() + " " + d.getBlockY() + " " + d.getBlockZ() + " by " + e.getSource().getMsgId());
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("restart")) host = host.reload();
            else host.run(line);
        }
        host.stop();
        System.exit(0);
    }

    /**
     * A showcase run (-Ddoomsday.showcase=true): the client starts at the title screen with no world and runs,
     * tick by tick, until something stops it (-Dhost.maxTicks bounds the run). Creating or opening a world from
     * the client starts the integrated server as {@link #start} does.
     */
    private static void showcase() throws IOException {
        loadMod(true);
        Minecraft mc = newClient();
        HostExample[] host = {null};
        net.minecraft.client.gui.screens.worldselection.WorldOpenFlows.starter = (name, seed, gameType, rules) -> {
            if (host[0] != null) host[0].stop();
            host[0] = startWorld(mc, seed, gameType, rules);
        };
        mc.setScreen(new net.minecraft.client.gui.screens.TitleScreen());
        long max = Long.getLong("host.maxTicks", Long.MAX_VALUE), ticks = 0;
        for (; mc.isRunning() && ticks < max; ticks++) {
            Screen before = mc.screen;
            if (host[0] != null) {
                host[0].tick();
            } else {
                mc.runTick();
                mc.renderFrame();
            }
            if (mc.screen != before) System.out.println("[screen] " + (mc.screen == null ? "closed" : mc.screen.getClass().getSimpleName()));
        }
        System.out.println("[host] showcase " + (mc.isRunning() ? "cut off" : "stopped") + " after " + ticks + " ticks");
        if (host[0] != null) host[0].stop();
        System.exit(mc.isRunning() ? 1 : 0);
    }

    // ---- loading the mod ---------------------------------------------------------------------

    /** Reads META-INF/neoforge.mods.toml, constructs the @Mod class, registers its subscribers, fires the load events. */
    public static synchronized void loadMod(boolean client) throws IOException {
        if (loaded) return;
        loaded = true;
        // Util.getMillis now reads the host's clock, which moves only when tick adds 50, so it
        // stands still between ticks, where the game reads the system's monotonic time.
        Util.clock = () -> clock;
        URL toml = HostExample.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("no META-INF/neoforge.mods.toml on the classpath");
        String text;
        try (InputStream in = toml.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Only the first modId in the file is taken; NeoForge loads every [[mods]] entry a
        // mods.toml lists.
        Matcher m = Pattern.compile("modId\\s*=\\s*\"([a-z0-9_]+)\"").matcher(text);
        if (!m.find()) throw new IllegalStateException("mods.toml names no modId");
        modId = m.group(1);
        modBus = BusBuilder.builder().build();
        container = new ModContainer(modId, modBus);
        MOD_CLASSES.addAll(classesBeside(toml));

        for (Class<?> c : MOD_CLASSES) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod == null || !mod.value().equals(modId)) continue;
            try {
                // Only a public constructor of exactly (IEventBus, ModContainer) is looked up;
                // NeoForge also accepts other parameter sets, such as one with a Dist or none, so
                // a @Mod class built another way ends here in an IllegalStateException.
                c.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("constructing " + c.getName(), e);
            }
        }
        for (Class<?> c : MOD_CLASSES) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(modId))) continue;
            List<Dist> dists = Arrays.asList(sub.value());
            if (!dists.contains(client ? Dist.CLIENT : Dist.DEDICATED_SERVER)) continue;
            (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
            SUBSCRIBERS.add(c);
        }
        // The config specs are loaded: their values start at the defaults.
        container.getConfigs().values().forEach(spec -> spec.resetToDefaults());
        RegisterEvent.postAll(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    /** Every class in the classpath root (folder or jar) that holds the mods.toml. */
    private static List<Class<?>> classesBeside(URL toml) throws IOException {
        String s = toml.toString();
        String root = s.substring(0, s.length() - "META-INF/neoforge.mods.toml".length());
        List<String> names = new ArrayList<>();
        try {
            if (root.startsWith("jar:")) {
                try (FileSystem fs = FileSystems.newFileSystem(URI.create(root.substring(0, root.length() - 2)), Map.of())) {
                    collect(fs.getPath("/"), names);
                }
            } else {
                collect(Path.of(URI.create(root)), names);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("cannot list " + root, e);
        }
        names.sort(null);
        List<Class<?>> out = new ArrayList<>();
        for (String n : names) {
            try {
                out.add(Class.forName(n, false, HostExample.class.getClassLoader()));
            } catch (ClassNotFoundException | LinkageError e) {
                throw new IOException("loading " + n, e);
            }
        }
        return out;
    }

    private static void collect(Path root, List<String> names) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                String rel = root.relativize(p).toString().replace(File.separatorChar, '/').replace('/', '.');
                names.add(rel.substring(0, rel.length() - ".class".length()));
            });
        }
    }

    /** The client's set-up events: key mappings, shaders, renderers and layers, GUI layers, reload listeners. */
    private static void clientSetup(Minecraft mc) {
        modBus.post(new RegisterKeyMappingsEvent());
        // -Dhost.missingShaderFiles=a,b: shader files the game does not find (as with a resource pack that lacks them).
        List<String> missing = Arrays.asList(System.getProperty("host.missingShaderFiles", "").split(","));
        net.minecraft.server.packs.resources.ResourceManager resources = mc.getResourceManager();
        modBus.post(new RegisterShadersEvent(at -> missing.contains(at.getPath()) ? java.util.Optional.empty() : resources.getResource(at)));
        EntityRenderersEvent.RegisterRenderers renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        renderers.getEntityRenderers().forEach(EntityRenderers::register);
        renderers.getBlockEntityRenderers().forEach(BlockEntityRenderers::register);
        EntityModelSet models = new EntityModelSet();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(mc.getBlockRenderer(), new ItemRenderer(), models);
        ENTITY_RENDERERS.putAll(EntityRenderers.createEntityRenderers(context));
        Map<PlayerSkin.Model, EntityRenderer> skins = EntityRenderers.createPlayerRenderers(context);
        modBus.post(new EntityRenderersEvent.AddLayers(ENTITY_RENDERERS, skins, models));
        mc.levelRenderer.setRenderers(ENTITY_RENDERERS, skins, BlockEntityRenderers.createEntityRenderers(
                new net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider.Context(mc.getBlockRenderer(), new ItemRenderer(), models)));
        modBus.post(new RegisterGuiLayersEvent());
        RegisterClientReloadListenersEvent reload = modBus.post(new RegisterClientReloadListenersEvent());
        // Each listener runs once, at set-up; the game runs its reload listeners again on every
        // resource reload.
        reload.getListeners().forEach(l -> l.onReload(mc.getResourceManager()));
    }

    // ---- the game ----------------------------------------------------------------------------

    /** Loads the mod, starts the server and the player (and the client), as the game does at start. */
    public static HostExample start(boolean client) throws IOException {
        loadMod(client);
        // One client for the whole run: a restarted server gets the same window and set-up.
        Minecraft mc = client ? Minecraft.getInstance() != null ? Minecraft.getInstance() : newClient() : null;
        return startWorld(mc, 0L, GameType.SURVIVAL, null);
    }

    /**
     * Starts the integrated server on the flat world (the seed, the player's game mode, the game rules when given)
     * and logs the player in, with the client joining when there is one.
     */
    public static HostExample startWorld(Minecraft mc, long seed, GameType gameType, net.minecraft.world.level.GameRules rules) {
        return startWorld(mc, seed, gameType, rules, null);
    }

    /** As above, on the world and the player's data a stopped host saved (its server's saved data and chunks). */
    public static HostExample startWorld(Minecraft mc, long seed, GameType gameType, net.minecraft.world.level.GameRules rules,
                                         HostExample stopped) {
        IntegratedServer server = IntegratedServer.startFlat(seed, stopped == null ? null : stopped.server, IntegratedServer::new);
        if (rules != null) server.getGameRules().assignFrom(rules, server);
        ServerLevel level = server.overworld();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        spawnMobs(level);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        // Always named Dev; the game names the player after the signed-in profile.
        ServerPlayer player = new ServerPlayer(server, level, "Dev");
        // Only the persistent data and the inventory carry over; position, health, effects and the
        // rest start fresh, where the game restores the whole saved player.
        if (stopped != null) {
            // The player's saved data: its persistent data and its inventory.
            player.getPersistentData().merge(stopped.player.getPersistentData());
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) player.getInventory().setItem(i, stopped.player.getInventory().getItem(i));
        }
        // Operator level 4 whatever the world's settings; the game grants the single-player owner
        // operator rights only when cheats are allowed.
        player.setPermissionLevel(4);
        player.setGameMode(gameType);
        toGround(player, level, 0, 0);
        PacketDistributor.serverPlayers = () -> server.getPlayerList().getPlayers();
        HostExample host = new HostExample(server, player, mc);
        if (mc != null) {
            mc.setSingleplayerServer(server);
            ClientLevel clientLevel = new ClientLevel();
            LocalPlayer local = new LocalPlayer(clientLevel, player.getName().getString(), new ClientPacketListener());
            local.setId(player.getId());
            local.moveTo(player.getX(), player.getY(), player.getZ(), 0, 0);
            // Packets the server sends reach the client's handler at once, on the calling thread;
            // the game passes them over a connection and handles them on the client thread.
            ServerGamePacketListenerImpl.sink = (p, packet) -> {
                if (mc.player != null) mc.player.connection.handle(packet);
            };
            ClientPacketListener.commandSink = command -> host.command("/" + command);
            PacketDistributor.clientPlayer = () -> mc.player;
            PacketDistributor.received = (dir, payload) -> {
                if (payload instanceof dev.doomsday.network.FilmDonePacket || payload instanceof dev.doomsday.network.GearActionPacket)
                    System.out.println("[report] " + payload);
                if (payload instanceof dev.doomsday.network.FxPacket fx) System.out.println("[fx packet] " + fx.kind() + " " + switch (fx.kind()) {
                    case TARGET -> dev.doomsday.core.Weapon.byIndex((int) fx.b().z).id;
                    case STRIKE -> dev.doomsday.core.Weapon.byIndex(fx.ids().length > 0 ? fx.ids()[0] : 0).id;
                    case GEAR -> dev.doomsday.gear.Spark.byIndex(fx.ids().length > 0 ? fx.ids()[0] : -1).name();
                    case CANCEL -> "";
                } + " seed " + fx.seed());
            };
            // Every chunk the server has loaded goes to the client once, at join; the game sends
            // chunks around the player as they come within view distance.
            for (LevelChunk chunk : level.loadedChunks()) {
                clientLevel.handleChunk(new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null, null));
            }
            mc.joinLevel(clientLevel, local);
        }
        server.getPlayerList().addPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        if (mc != null) mc.renderFrame();
        return host;
    }

    private static Minecraft newClient() {
        Minecraft mc = new Minecraft(new File("run"), true);
        clientSetup(mc);
        return mc;
    }

    /** Stands the entity on the ground at the middle of column x z. */
    private static void toGround(Entity e, ServerLevel level, int x, int z) {
        e.moveTo(x + 0.5, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5, 0, 0);
    }

    /** A few mobs near spawn: zombies, a skeleton, cows, pigs, a sheep. */
    private static void spawnMobs(ServerLevel level) {
        Object[][] mobs = {{EntityType.ZOMBIE, 8, 8}, {EntityType.ZOMBIE, -10, 4}, {EntityType.SKELETON, 4, -9},
                {EntityType.COW, 12, -3}, {EntityType.COW, -5, -12}, {EntityType.PIG, 15, 10}, {EntityType.SHEEP, -14, 12}};
        for (Object[] m : mobs) {
            Entity e = ((EntityType<?>) m[0]).create(level);
            int x = (Integer) m[1], z = (Integer) m[2];
            toGround(e, level, x, z);
            level.addFreshEntity(e);
        }
    }

    /** The player leaves, the server stops and starts again from what it saved, and the player logs in again (a reload). */
    public HostExample reload() {
        stop();
        // The arguments are seed 0, survival and no game rules, not the stopped host's own; the
        // game reopens a save with the settings stored in it.
        return startWorld(mc, 0L, GameType.SURVIVAL, null, this);
    }

    /** At end of input: the player leaves, the server stops. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        if (mc != null) {
            mc.disconnect();
            watchFilm();
        }
        server.getPlayerList().remove(player);
        server.stopServer();
    }

    /** One tick of the server and the client, and one frame. */
    public void tick() {
        tick(true);
    }

    /** One tick of the server and the client, and a frame if asked: a slow client draws one frame for several ticks. */
    public void tick(boolean frame) {
        // Background work (meshes, textures) gets the wall time of a tick, as in the game, while it runs.
        Util.awaitBackground(50 - (System.nanoTime() - tickNanos) / 1_000_000L);
        tickNanos = System.nanoTime();
        clock += 50;
        server.tickServer();
        if (mc != null) {
            mc.runTick();
            if (frame) mc.renderFrame();
            watchFilm();
        }
    }

    /** n ticks, one frame every perFrame ticks and one after the last. */
    public void tick(int n, int perFrame) {
        for (int i = 0; i < n; i++) tick((i + 1) % perFrame == 0 || i == n - 1);
    }

    /** Prints a film starting ([film] reel duration) or ending ([film] ended, after how many ticks). */
    private void watchFilm() {
        dev.doomsday.client.film.StrikeFilm now = dev.doomsday.client.film.FilmPlayer.current();
        if (now == film) return;
        if (film != null) System.out.println("[film] ended " + film.getClass().getSimpleName() + " after " + (clock - filmFrom) / 50 + " ticks");
        if (now != null) System.out.printf("[film] %s %.2fs%n", now.getClass().getSimpleName(), now.duration());
        film = now;
        filmFrom = clock;
    }

    /** The world effects running on the client, oldest first, read from WorldFx's list (the mod exposes only busy()). */
    public List<dev.doomsday.client.fx.FxInstance> fxRunning() {
        List<dev.doomsday.client.fx.FxInstance> out = new ArrayList<>();
        try {
            java.lang.reflect.Field f = dev.doomsday.client.fx.WorldFx.class.getDeclaredField("RUNNING");
            f.setAccessible(true);
            for (Object r : (List<?>) f.get(null)) {
                java.lang.reflect.Method get = r.getClass().getRecordComponents()[0].getAccessor();
                get.setAccessible(true);
                out.add((dev.doomsday.client.fx.FxInstance) get.invoke(r));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read WorldFx's running effects", e);
        }
        return out;
    }

    /** The texels with some alpha in a registered GL texture, read back from GL (0 when it is not there). */
    public static int litTexels(ResourceLocation id) {
        net.minecraft.client.renderer.texture.AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(id);
        net.minecraft.client.renderer.texture.AbstractTexture missing = Minecraft.getInstance().getTextureManager()
                .getTexture(ResourceLocation.fromNamespaceAndPath("host", "missing"));
        if (tex == null || tex == missing || !com.mojang.blaze3d.platform.GlStateManager.hasContext()) return 0;
        org.lwjgl.opengl.GL11.glBindTexture(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, tex.getId());
        int w = org.lwjgl.opengl.GL11.glGetTexLevelParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0, org.lwjgl.opengl.GL11.GL_TEXTURE_WIDTH);
        int h = org.lwjgl.opengl.GL11.glGetTexLevelParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0, org.lwjgl.opengl.GL11.GL_TEXTURE_HEIGHT);
        if (w <= 0 || h <= 0) return 0;
        java.nio.ByteBuffer px = org.lwjgl.system.MemoryUtil.memAlloc(w * h * 4);
        try {
            org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_PACK_ALIGNMENT, 4);
            org.lwjgl.opengl.GL11.glGetTexImage(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0, org.lwjgl.opengl.GL11.GL_RGBA, org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, px);
            int lit = 0;
            for (int i = 3; i < w * h * 4; i += 4) if (px.get(i) != 0) lit++;
            return lit;
        } finally {
            org.lwjgl.system.MemoryUtil.memFree(px);
        }
    }

    /** Prints what the client's effects show now: effects running, vertices in one frame, night, fog, shake, impact frame, heights. */
    private void fx(String[] a) {
        if (mc == null || mc.level == null) throw new IllegalStateException("no client world");
        long v0 = com.mojang.blaze3d.vertex.BufferBuilder.VERTICES.get();
        mc.renderFrame();
        long drawn = com.mojang.blaze3d.vertex.BufferBuilder.VERTICES.get() - v0;
        float[] shake = dev.doomsday.client.fx.Shake.offsets();
        float[] fog = mc.getFogColor();
        System.out.printf("[fx] running %s, %d vertices a frame, night %.2f sky %.2f, fog %.2f %.2f %.2f, shake %s, fov %.1f, impact %s%n",
                fxRunning().stream().map(fx -> fx.getClass().getSimpleName() + " life " + fx.life()).toList(), drawn, dev.doomsday.client.fx.WorldFx.night(), dev.doomsday.client.fx.NightSky.amount(),
                fog[0], fog[1], fog[2], shake == null ? "none" : String.format("%.2f %.2f %.2f", shake[0], shake[1], shake[2]), mc.getFov(),
                !dev.doomsday.client.fx.ImpactFrames.active() ? "idle" : dev.doomsday.client.fx.ImpactFrames.tierName()
                        + (dev.doomsday.client.fx.ImpactFrames.holding() ? " held" : "")
                        + (dev.doomsday.DoomConfig.PHOTOSENSITIVE.get() || !dev.doomsday.DoomConfig.IMPACT_FRAMES.get() ? " (wash)"
                        : dev.doomsday.client.fx.ImpactFrames.shader != null ? " (shader)" : " (overlay)"));
        if (a.length > 2) {
            int x = Integer.parseInt(a[1]), z = Integer.parseInt(a[2]);
            net.minecraft.world.level.levelgen.Heightmap.Types top = net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE;
            System.out.printf("[fx] at %d %d: surface %.1f, client top %d, server top %d%n", x, z,
                    dev.doomsday.client.fx.Surface.at(x + 0.5, z + 0.5, 64), mc.level.getHeight(top, x, z), level.getHeight(top, x, z));
        }
    }

    // ---- input -------------------------------------------------------------------------------

    /** Runs one input line and prints what the player sees after it. */
    public void run(String line) {
        Screen before = mc != null ? mc.screen : null;
        try {
            action(line.strip().split("\\s+"), line.strip());
        } catch (RuntimeException e) {
            System.out.println("[host] " + line + ": " + e);
        }
        if (mc != null) {
            mc.renderFrame();
            watchFilm();
            if (mc.screen != before) {
                System.out.println(mc.screen == null ? "[screen] closed" : "[screen] " + mc.screen.getClass().getSimpleName());
            }
            if (mc.screen != null) System.out.println("[drawn] " + String.join(" | ", mc.getDrawnStrings()));
            else if (!mc.getDrawnStrings().isEmpty() && !line.strip().equals("hud")) System.out.println("[hud] " + String.join(" | ", mc.getDrawnStrings()));
        }
    }

    public int command(String line) {
        return server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
    }

    private void action(String[] a, String line) {
        switch (a[0]) {
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                tick(n, a.length > 2 ? Math.max(1, Integer.parseInt(a[2])) : 1);
            }
            case "hold" -> {
                // "hold" alone shows the held item again; the client holds its own copy, as in the game.
                if (a.length > 1) player.setItemInHand(InteractionHand.MAIN_HAND, stack(a));
                if (a.length > 1 && mc != null && mc.player != null) mc.player.setItemInHand(InteractionHand.MAIN_HAND, player.getMainHandItem().copy());
                System.out.println("[host] holding " + player.getMainHandItem().getHoverName().getString());
                tooltip(player.getMainHandItem());
            }
            case "wear" -> {
                ItemStack s = stack(a);
                EquipmentSlot slot = s.getItem() instanceof ArmorItem armor ? armor.getEquipmentSlot() : EquipmentSlot.HEAD;
                player.setItemSlot(slot, s);
                if (mc != null && mc.player != null) mc.player.setItemSlot(slot, s.copy());
                System.out.println("[host] wearing " + s.getHoverName().getString() + " (health " + player.getHealth() + "/" + player.getMaxHealth() + ")");
            }
            case "use" -> {
                // The client runs the item's use first (screens open there), then the server's.
                if (mc != null && mc.player != null && !player.getCooldowns().isOnCooldown(player.getMainHandItem().getItem())
                        && !mc.player.getMainHandItem().isEmpty())
                    mc.player.getMainHandItem().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
                System.out.println("[host] use: " + player.useItem(InteractionHand.MAIN_HAND));
            }
            case "spawn" -> spawn(a);
            case "biome" -> {
                // Sets the biome of the columns within r of x z (as /fillbiome does), and the client gets the chunks again.
                var biome = level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.BIOME)
                        .getHolderOrThrow(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.BIOME, ResourceLocation.parse(a[1])));
                int x = Integer.parseInt(a[2]), z = Integer.parseInt(a[3]), r = Integer.parseInt(a[4]);
                for (int cx = (x - r) >> 4; cx <= (x + r) >> 4; cx++) {
                    for (int cz = (z - r) >> 4; cz <= (z + r) >> 4; cz++) {
                        LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                        if (chunk == null) continue;
                        // Unlike /fillbiome, which fills the box between two corners, this fills a
                        // disc: a 4-block quart cell, centred at qx*4+2, takes the biome when its
                        // centre lies within r of x z, so with x 0, z 0, r 3 the cell at qx 0, qz
                        // 0 (centre 2 2, squared distance 8 against 9) changes but the one at qx 1
                        // (centre 6) keeps its biome.
                        chunk.fillBiomesFromNoise((qx, qy, qz, sampler) -> (qx * 4 + 2 - x) * (qx * 4 + 2 - x) + (qz * 4 + 2 - z) * (qz * 4 + 2 - z) <= r * r
                                ? biome : chunk.getNoiseBiome(qx, qy, qz), level.getChunkSource().randomState().sampler());
                        player.connection.send(new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null, null));
                    }
                }
                System.out.println("[host] biome " + a[1] + " within " + r + " of " + x + " " + z);
            }
            case "me" -> {
                List<String> fx = new ArrayList<>();
                for (var e : player.getActiveEffects())
                    fx.add(e.getEffect().value().getDisplayName().getString() + " " + (e.getAmplifier() + 1) + " " + e.getDuration() + "t");
                System.out.printf("[me] at %.1f %.1f %.1f health %.1f/%.1f food %d, fall %.1f, fire %d, frozen %d, %s%s%n", player.getX(), player.getY(),
                        player.getZ(), player.getHealth(), player.getMaxHealth(), player.getFoodData().getFoodLevel(), player.fallDistance,
                        player.getRemainingFireTicks(), player.getTicksFrozen(), player.getAbilities().mayfly ? "may fly, " : "", fx.isEmpty() ? "no effects" : "effects " + fx);
                Map<String, Integer> inv = new TreeMap<>();
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    ItemStack s = player.getInventory().getItem(i);
                    if (!s.isEmpty()) inv.merge(s.getItem().toString(), s.getCount(), Integer::sum);
                }
                System.out.println("[me] carrying " + inv);
            }
            case "fuel" -> {
                // What a furnace asks of a fuel: its burn time.
                ItemStack s = stack(a);
                System.out.println("[host] burn time of " + s.getHoverName().getString() + ": "
                        + net.neoforged.neoforge.event.EventHooks.getItemBurnTime(s, 0, net.minecraft.world.item.crafting.RecipeType.SMELTING) + " ticks");
            }
            case "craft" -> {
                // The named items go into a 3x3 crafting grid, one a slot; the recipe manager gives what they make.
                List<ItemStack> grid = new ArrayList<>();
                for (int i = 0; i < 9; i++) grid.add(i + 1 < a.length ? stack(new String[] {"", a[i + 1]}) : ItemStack.EMPTY);
                var input = new net.minecraft.world.item.crafting.CraftingInput(3, 3, grid);
                var recipe = server.getRecipeManager().getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, input, level);
                if (recipe.isEmpty()) {
                    System.out.println("[host] no recipe matches");
                    return;
                }
                ItemStack result = recipe.get().value().assemble(input, level.registryAccess());
                System.out.println("[host] crafted " + result.getItem());
                player.getInventory().add(result);
            }
            case "hud" -> {
                // The strings the HUD layers draw in a frame (with no screen open).
                if (mc == null) throw new IllegalStateException("no client");
                mc.renderFrame();
                System.out.println("[hud] " + String.join(" | ", mc.getDrawnStrings()));
            }
            case "sneak" -> {
                sneaking = !sneaking;
                player.setShiftKeyDown(sneaking);
                if (mc != null && mc.player != null) {
                    // The client's sneak follows the sneak key.
                    if (sneaking) mc.options.keyShift.hold();
                    else mc.options.keyShift.release();
                    mc.player.setShiftKeyDown(sneaking);
                }
                System.out.println("[host] sneaking " + sneaking);
            }
            case "useon" -> {
                BlockPos pos = pos(a, 1);
                System.out.println("[host] use on " + pos + ": "
                        + player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
            }
            case "release" -> {
                if (mc != null && mc.player != null) mc.player.releaseUsingItem();
                player.releaseUsingItem();
            }
            case "attack" -> {
                LivingEntity target = nearest();
                if (target == null) {
                    System.out.println("[host] nothing to hit");
                    return;
                }
                player.attack(target);
                System.out.println("[host] hit " + target.getType().getDescription().getString() + ": health " + target.getHealth() + effects(target));
            }
            case "break" -> {
                BlockPos pos = pos(a, 1);
                AABB near = new AABB(pos).inflate(3);
                List<net.minecraft.world.entity.item.ItemEntity> before = level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, near);
                System.out.println("[host] break " + pos + ": " + player.gameMode.destroyBlock(pos));
                Map<String, Integer> drops = new TreeMap<>();
                for (var e : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, near))
                    if (!before.contains(e)) drops.merge(e.getItem().getItem().toString(), e.getItem().getCount(), Integer::sum);
                if (!drops.isEmpty()) System.out.println("[host] drops " + drops);
            }
            case "tp" -> {
                player.teleportTo(level, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), player.getYRot(), player.getXRot());
                // The chunk the player arrives in loads (again, if it was unloaded).
                level.getChunkAt(player.blockPosition());
                if (mc != null && mc.player != null) mc.player.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
            }
            case "face" -> {
                float yaw = Float.parseFloat(a[1]), pitch = Float.parseFloat(a[2]);
                player.setYRot(yaw);
                player.setXRot(pitch);
                if (mc != null && mc.player != null) {
                    mc.player.setYRot(yaw);
                    mc.player.setXRot(pitch);
                }
            }
            case "set" -> {
                BlockPos pos = pos(a, 1);
                BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(a[4])).defaultBlockState();
                level.setBlock(pos, state, 3);
            }
            case "fx" -> fx(a);
            case "film" -> {
                dev.doomsday.client.film.StrikeFilm f = dev.doomsday.client.film.FilmPlayer.current();
                System.out.printf("[film] %s, scar map %d texels, scar decal %d texels%n", f == null ? "none"
                        : String.format("%s at %.2fs of %.2fs, %s", f.getClass().getSimpleName(), dev.doomsday.client.film.FilmPlayer.time(),
                                f.duration(), dev.doomsday.client.film.FilmPlayer.showing() ? "showing" : "paused"),
                        litTexels(dev.doomsday.client.film.ScarMap.ALBEDO), litTexels(dev.doomsday.client.film.ScarDecal.ALBEDO));
            }
            case "kill" -> {
                player.kill();
                System.out.println("[host] " + player.getName().getString() + (player.isAlive() ? " lives" : " is dead"));
            }
            case "respawn" -> {
                player.respawn();
                System.out.println("[host] " + player.getName().getString() + " respawned, health " + player.getHealth());
            }
            case "config" -> config(a[1], a[2]);
            case "console" -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line.substring(7).strip());
            case "unload" -> {
                int cx = Integer.parseInt(a[1]) >> 4, cz = Integer.parseInt(a[2]) >> 4;
                System.out.println("[host] chunk " + cx + " " + cz + (server.unloadChunk(level, cx, cz) ? " unloaded" : " not unloaded"));
            }
            case "look" -> look(pos(a, 1), a.length > 4 ? Integer.parseInt(a[4]) : 8);
            case "mobs" -> {
                List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, new AABB(player.blockPosition()).inflate(64));
                for (LivingEntity e : near) {
                    if (e == player) continue;
                    System.out.printf("[mob] %s at %d %d %d health %.1f%s%n", e.getType().getDescription().getString(),
                            e.getBlockX(), e.getBlockY(), e.getBlockZ(), e.getHealth(), effects(e));
                }
                System.out.println("[host] " + (near.size() - (near.contains(player) ? 1 : 0)) + " mobs within 64");
            }
            case "rendered" -> {
                if (mc == null) throw new IllegalStateException("no client");
                StringBuilder sb = new StringBuilder("[rendered]");
                mc.levelRenderer.lastDrawn().forEach((k, c) -> sb.append(' ').append(k).append(" x").append(c[0]).append(" (").append(c[1]).append(" vertices)"));
                System.out.println(sb);
            }
            case "key" -> {
                int code = keyCode(a[1]);
                KeyMapping key = KeyMapping.ALL.stream().filter(k -> k.getName().equals(a[1]) || k.getKey().getValue() == code)
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("no key mapping " + a[1]));
                // As in the game, an open screen takes the key press; otherwise the mapping is tapped for a tick.
                if (mc != null && mc.screen != null) {
                    handled("key " + a[1], mc.screen.keyPressed(key.getKey().getValue(), 0, 0));
                    return;
                }
                key.press();
                tick();
            }
            case "type" -> {
                if (mc == null || mc.screen == null) throw new IllegalStateException("no screen open");
                // "shift+1" holds shift (GLFW modifier bit 1) with the key.
                boolean shift = a[1].toLowerCase().startsWith("shift+");
                String key = shift ? a[1].substring(6) : a[1];
                handled("type " + a[1], mc.screen.keyPressed(keyCode(key), 0, shift ? 1 : 0));
            }
            case "click" -> {
                if (mc == null || mc.screen == null) throw new IllegalStateException("no screen open");
                // "click x y", or "click <text>": the middle of the first drawn string that starts with the text.
                double[] at = a.length == 3 && a[1].matches("-?[0-9.]+") ? new double[] {Double.parseDouble(a[1]), Double.parseDouble(a[2])}
                        : drawnAt(line.strip().substring(6));
                mc.mouseX = at[0];
                mc.mouseY = at[1];
                handled(String.format(java.util.Locale.ROOT, "click %.0f %.0f", at[0], at[1]), mc.screen.mouseClicked(mc.mouseX, mc.mouseY, 0));
                if (mc.screen != null) mc.screen.mouseReleased(mc.mouseX, mc.mouseY, 0);
            }
            case "drag" -> {
                if (mc == null || mc.screen == null) throw new IllegalStateException("no screen open");
                double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]);
                double dx = Double.parseDouble(a[3]), dy = Double.parseDouble(a[4]);
                mc.screen.mouseClicked(x, y, 0);
                handled("drag", mc.screen != null && mc.screen.mouseDragged(x + dx, y + dy, 0, dx, dy));
                if (mc.screen != null) mc.screen.mouseReleased(x + dx, y + dy, 0);
            }
            case "scroll" -> {
                if (mc == null || mc.screen == null) throw new IllegalStateException("no screen open");
                handled("scroll", mc.screen.mouseScrolled(Double.parseDouble(a[1]), Double.parseDouble(a[2]), 0, Double.parseDouble(a[3])));
            }
            case "client" -> {
                // Where the client's own player is and how it moves (the client moves the player, as in the game).
                if (mc == null || mc.player == null) throw new IllegalStateException("no client");
                Vec3 v = mc.player.getDeltaMovement();
                System.out.printf(java.util.Locale.ROOT, "[client] at %.1f %.1f %.1f motion %.2f %.2f %.2f%s%n", mc.player.getX(), mc.player.getY(),
                        mc.player.getZ(), v.x, v.y, v.z, mc.player.onGround() ? ", on ground" : "");
            }
            default -> {
                if (line.startsWith("/")) command(line);
                else System.out.println("[host] unknown action: " + line);
            }
        }
    }

    /** Sets a config value of the mod by its key (its last path element or its whole dotted path) and prints it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void config(String key, String value) {
        for (net.neoforged.neoforge.common.ModConfigSpec spec : container.getConfigs().values()) {
            for (net.neoforged.neoforge.common.ModConfigSpec.ConfigValue v : spec.getValues()) {
                List<String> path = v.getPath();
                if (!key.equals(String.join(".", path)) && !key.equals(path.get(path.size() - 1))) continue;
                Object def = v.getDefault();
                v.set(def instanceof Boolean ? Boolean.valueOf(value) : def instanceof Integer ? Integer.valueOf(value)
                        : def instanceof Long ? Long.valueOf(value) : def instanceof Double ? (Object) Double.valueOf(value) : value);
                System.out.println("[config] " + v);
                return;
            }
        }
        throw new IllegalArgumentException("no config " + key);
    }

    /** A living thing's burning, freezing and effects, for the mob lines ("" when it has none). */
    private static String effects(LivingEntity e) {
        StringBuilder b = new StringBuilder();
        if (e.getRemainingFireTicks() > 0) b.append(", burning");
        if (e.getTicksFrozen() > 0) b.append(", frozen ").append(e.getTicksFrozen());
        for (var i : e.getActiveEffects())
            b.append(", ").append(i.getEffect().value().getDisplayName().getString()).append(' ').append(i.getAmplifier() + 1);
        return b.toString();
    }

    /** A natural spawn of a mob at the surface of x z, as the game's spawner makes one: FinalizeSpawnEvent may cancel it. */
    private void spawn(String[] a) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(a[1]));
        if (!(type.create(level) instanceof Mob mob)) throw new IllegalArgumentException("not a mob: " + a[1]);
        int x = Integer.parseInt(a[2]), z = Integer.parseInt(a[3]);
        toGround(mob, level, x, z);
        var ev = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(),
                mob.getZ(), level.getCurrentDifficultyAt(mob.blockPosition()), net.minecraft.world.entity.MobSpawnType.NATURAL, null));
        String what = type.getDescription().getString() + " at " + mob.getBlockX() + " " + mob.getBlockY() + " " + mob.getBlockZ();
        if (ev.isSpawnCancelled()) {
            System.out.println("[host] spawn cancelled: " + what);
            return;
        }
        if (!ev.isCanceled()) mob.finalizeSpawn(level, ev.getDifficulty(), ev.getSpawnType(), ev.getSpawnData());
        level.addFreshEntity(mob);
        System.out.println("[host] spawned " + what);
    }

    private static void handled(String what, boolean handled) {
        System.out.println("[host] " + what + ": " + (handled ? "handled" : "not handled"));
    }

    /** The middle of the first string the last frame drew that starts with the text. */
    private static double[] drawnAt(String text) {
        for (net.minecraft.client.gui.GuiGraphics.Drawn d : net.minecraft.client.gui.GuiGraphics.drawnAt()) {
            if (d.text().startsWith(text)) return new double[] {(d.x0() + d.x1()) / 2, (d.y0() + d.y1()) / 2};
        }
        throw new IllegalArgumentException("nothing drawn reads " + text);
    }

    private static ItemStack stack(String[] a) {
        // A name without a namespace takes the mod's id, where ResourceLocation.parse, as used by
        // spawn, set and biome, defaults to minecraft.
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(a[1].contains(":") ? a[1] : modId + ":" + a[1]));
        return new ItemStack(item, a.length > 2 ? Integer.parseInt(a[2]) : 1);
    }

    private void tooltip(ItemStack stack) {
        List<net.minecraft.network.chat.Component> lines = new ArrayList<>();
        // Only the lines the item adds itself are printed, with advanced tooltips off; the game's
        // tooltip also shows the hover name and the other lines the stack adds.
        stack.getItem().appendHoverText(stack, Item.TooltipContext.of(level), lines, net.minecraft.world.item.TooltipFlag.NORMAL);
        for (net.minecraft.network.chat.Component c : lines) System.out.println("[tooltip] " + c.getString());
    }

    /** A GLFW key code by name: a letter, digit or - =, or esc, enter, tab, backspace, left, right, up, down, space, pageup, pagedown, f5. */
    private static int keyCode(String name) {
        return switch (name.toLowerCase()) {
            case "esc" -> InputConstants.KEY_ESCAPE;
            case "enter" -> 257;
            case "tab" -> 258;
            case "backspace" -> 259;
            case "right" -> 262;
            case "left" -> 263;
            case "down" -> 264;
            case "up" -> 265;
            case "space" -> InputConstants.KEY_SPACE;
            case "pageup" -> 266;
            case "pagedown" -> 267;
            case "f5" -> 294;
            default -> name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : -1;
        };
    }

    private static BlockPos pos(String[] a, int i) {
        return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private LivingEntity nearest() {
        LivingEntity best = null;
        // Picks the nearest living thing within 6 blocks of the player's box, whichever way the
        // player faces; the game hits only the entity under the crosshair.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(6))) {
            if (e != player && e.isAlive() && (best == null || e.distanceToSqr(player) < best.distanceToSqr(player))) best = e;
        }
        return best;
    }

    /** Prints the blocks in a cube of radius r around a point, counted by block id. */
    public Map<String, Integer> look(BlockPos centre, int r) {
        Map<String, Integer> counts = new TreeMap<>();
        for (BlockPos p : BlockPos.betweenClosed(centre.offset(-r, -r, -r), centre.offset(r, r, r))) {
            String id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(p).getBlock()).toString();
            counts.merge(id, 1, Integer::sum);
        }
        StringBuilder sb = new StringBuilder("[look]");
        counts.forEach((k, v) -> sb.append(' ').append(k).append('=').append(v));
        System.out.println(sb);
        // A single block: its state too.
        if (r == 0) System.out.println("[block] " + level.getBlockState(centre));
        return counts;
    }
}
