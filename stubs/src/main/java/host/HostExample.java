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
    private long clock;
    private boolean sneaking;

    private HostExample(IntegratedServer server, ServerPlayer player, Minecraft mc) {
        this.server = server;
        this.level = server.overworld();
        this.player = player;
        this.mc = mc;
    }

    public static void main(String[] args) throws IOException {
        boolean client = !"false".equals(System.getProperty("host.client"));
        HostExample host = start(client);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            host.run(line);
        }
        host.stop();
        System.exit(0);
    }

    // ---- loading the mod ---------------------------------------------------------------------

    /** Reads META-INF/neoforge.mods.toml, constructs the @Mod class, registers its subscribers, fires the load events. */
    public static synchronized void loadMod(boolean client) throws IOException {
        if (loaded) return;
        loaded = true;
        URL toml = HostExample.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("no META-INF/neoforge.mods.toml on the classpath");
        String text;
        try (InputStream in = toml.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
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
        modBus.post(new RegisterShadersEvent(mc.getResourceManager()));
        EntityRenderersEvent.RegisterRenderers renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        renderers.getEntityRenderers().forEach(EntityRenderers::register);
        renderers.getBlockEntityRenderers().forEach(BlockEntityRenderers::register);
        EntityModelSet models = new EntityModelSet();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(mc.getBlockRenderer(), new ItemRenderer(), models);
        ENTITY_RENDERERS.putAll(EntityRenderers.createEntityRenderers(context));
        Map<PlayerSkin.Model, EntityRenderer> skins = EntityRenderers.createPlayerRenderers(context);
        modBus.post(new EntityRenderersEvent.AddLayers(ENTITY_RENDERERS, skins, models));
        modBus.post(new RegisterGuiLayersEvent());
        RegisterClientReloadListenersEvent reload = modBus.post(new RegisterClientReloadListenersEvent());
        reload.getListeners().forEach(l -> l.onReload(mc.getResourceManager()));
    }

    // ---- the game ----------------------------------------------------------------------------

    /** Loads the mod, starts the server and the player (and the client), as the game does at start. */
    public static HostExample start(boolean client) throws IOException {
        loadMod(client);
        Util.clock = () -> 0L;
        // One client for the whole run: a restarted server gets the same window and set-up.
        Minecraft mc = client ? Minecraft.getInstance() != null ? Minecraft.getInstance() : newClient() : null;
        IntegratedServer server = IntegratedServer.startFlat(0L, IntegratedServer::new);
        ServerLevel level = server.overworld();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        spawnMobs(level);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        ServerPlayer player = new ServerPlayer(server, level, "Dev");
        player.setPermissionLevel(4);
        player.setGameMode(GameType.SURVIVAL);
        player.moveTo(0.5, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5, 0, 0);
        PacketDistributor.serverPlayers = () -> server.getPlayerList().getPlayers();
        HostExample host = new HostExample(server, player, mc);
        host.clock = 0;
        Util.clock = () -> host.clock;
        if (mc != null) {
            mc.setSingleplayerServer(server);
            ClientLevel clientLevel = new ClientLevel();
            LocalPlayer local = new LocalPlayer(clientLevel, player.getName().getString(), new ClientPacketListener());
            local.setId(player.getId());
            local.moveTo(player.getX(), player.getY(), player.getZ(), 0, 0);
            ServerGamePacketListenerImpl.sink = (p, packet) -> {
                if (packet instanceof ClientboundLevelChunkWithLightPacket chunk && mc.level != null) mc.level.handleChunk(chunk);
            };
            ClientPacketListener.commandSink = command -> host.command("/" + command);
            PacketDistributor.clientPlayer = () -> mc.player;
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

    /** A few mobs near spawn: zombies, a skeleton, cows, pigs, a sheep. */
    private static void spawnMobs(ServerLevel level) {
        Object[][] mobs = {{EntityType.ZOMBIE, 8, 8}, {EntityType.ZOMBIE, -10, 4}, {EntityType.SKELETON, 4, -9},
                {EntityType.COW, 12, -3}, {EntityType.COW, -5, -12}, {EntityType.PIG, 15, 10}, {EntityType.SHEEP, -14, 12}};
        for (Object[] m : mobs) {
            Entity e = ((EntityType<?>) m[0]).create(level);
            int x = (Integer) m[1], z = (Integer) m[2];
            e.moveTo(x + 0.5, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5, 0, 0);
            level.addFreshEntity(e);
        }
    }

    /** At end of input: the player leaves, the server stops. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        if (mc != null) mc.disconnect();
        server.getPlayerList().remove(player);
        server.stopServer();
    }

    /** One tick of the server and the client, and one frame. */
    public void tick() {
        clock += 50;
        server.tickServer();
        if (mc != null) {
            mc.runTick();
            mc.renderFrame();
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
            if (mc.screen != before) {
                System.out.println(mc.screen == null ? "[screen] closed" : "[screen] " + mc.screen.getClass().getSimpleName());
            }
            if (mc.screen != null) System.out.println("[drawn] " + String.join(" | ", mc.getDrawnStrings()));
        }
    }

    public int command(String line) {
        return server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
    }

    private void action(String[] a, String line) {
        switch (a[0]) {
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) tick();
            }
            case "hold" -> {
                player.setItemInHand(InteractionHand.MAIN_HAND, stack(a));
                System.out.println("[host] holding " + player.getMainHandItem().getHoverName().getString());
                tooltip(player.getMainHandItem());
            }
            case "wear" -> {
                ItemStack s = stack(a);
                EquipmentSlot slot = s.getItem() instanceof ArmorItem armor ? armor.getEquipmentSlot() : EquipmentSlot.HEAD;
                player.setItemSlot(slot, s);
                System.out.println("[host] wearing " + s.getHoverName().getString() + " (health " + player.getHealth() + "/" + player.getMaxHealth() + ")");
            }
            case "use" -> System.out.println("[host] use: " + player.useItem(InteractionHand.MAIN_HAND));
            case "sneak" -> {
                sneaking = !sneaking;
                player.setShiftKeyDown(sneaking);
                if (mc != null && mc.player != null) mc.player.setShiftKeyDown(sneaking);
                System.out.println("[host] sneaking " + sneaking);
            }
            case "useon" -> {
                BlockPos pos = pos(a, 1);
                System.out.println("[host] use on " + pos + ": "
                        + player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
            }
            case "release" -> player.releaseUsingItem();
            case "attack" -> {
                LivingEntity target = nearest();
                if (target == null) {
                    System.out.println("[host] nothing to hit");
                    return;
                }
                player.attack(target);
                System.out.println("[host] hit " + target.getType().getDescription().getString() + ": health " + target.getHealth());
            }
            case "break" -> {
                BlockPos pos = pos(a, 1);
                System.out.println("[host] break " + pos + ": " + player.gameMode.destroyBlock(pos));
            }
            case "tp" -> {
                player.teleportTo(level, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), player.getYRot(), player.getXRot());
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
            case "look" -> look(pos(a, 1), a.length > 4 ? Integer.parseInt(a[4]) : 8);
            case "mobs" -> {
                List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, new AABB(player.blockPosition()).inflate(64));
                for (LivingEntity e : near) {
                    if (e == player) continue;
                    System.out.printf("[mob] %s at %d %d %d health %.1f%n", e.getType().getDescription().getString(),
                            e.getBlockX(), e.getBlockY(), e.getBlockZ(), e.getHealth());
                }
                System.out.println("[host] " + (near.size() - (near.contains(player) ? 1 : 0)) + " mobs within 64");
            }
            case "key" -> {
                int code = keyCode(a[1]);
                KeyMapping key = KeyMapping.ALL.stream().filter(k -> k.getName().equals(a[1]) || k.getKey().getValue() == code)
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("no key mapping " + a[1]));
                key.press();
                tick();
            }
            case "type" -> {
                if (mc == null || mc.screen == null) throw new IllegalStateException("no screen open");
                mc.screen.keyPressed(keyCode(a[1]), 0, 0);
            }
            case "click" -> {
                if (mc == null || mc.screen == null) throw new IllegalStateException("no screen open");
                mc.mouseX = Double.parseDouble(a[1]);
                mc.mouseY = Double.parseDouble(a[2]);
                mc.screen.mouseClicked(mc.mouseX, mc.mouseY, 0);
                mc.screen.mouseReleased(mc.mouseX, mc.mouseY, 0);
            }
            case "drag" -> {
                if (mc == null || mc.screen == null) throw new IllegalStateException("no screen open");
                double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]);
                double dx = Double.parseDouble(a[3]), dy = Double.parseDouble(a[4]);
                mc.screen.mouseClicked(x, y, 0);
                mc.screen.mouseDragged(x + dx, y + dy, 0, dx, dy);
                mc.screen.mouseReleased(x + dx, y + dy, 0);
            }
            case "scroll" -> {
                if (mc == null || mc.screen == null) throw new IllegalStateException("no screen open");
                mc.screen.mouseScrolled(Double.parseDouble(a[1]), Double.parseDouble(a[2]), 0, Double.parseDouble(a[3]));
            }
            default -> {
                if (line.startsWith("/")) command(line);
                else System.out.println("[host] unknown action: " + line);
            }
        }
    }

    private static ItemStack stack(String[] a) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(a[1].contains(":") ? a[1] : modId + ":" + a[1]));
        return new ItemStack(item, a.length > 2 ? Integer.parseInt(a[2]) : 1);
    }

    private void tooltip(ItemStack stack) {
        List<net.minecraft.network.chat.Component> lines = new ArrayList<>();
        stack.getItem().appendHoverText(stack, Item.TooltipContext.of(level), lines, net.minecraft.world.item.TooltipFlag.NORMAL);
        for (net.minecraft.network.chat.Component c : lines) System.out.println("[tooltip] " + c.getString());
    }

    /** A GLFW key code by name: a letter or digit, or esc, enter, tab, backspace, left, right, up, down, space. */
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
            default -> name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : -1;
        };
    }

    private static BlockPos pos(String[] a, int i) {
        return new BlockPos(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private LivingEntity nearest() {
        LivingEntity best = null;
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
        return counts;
    }
}
