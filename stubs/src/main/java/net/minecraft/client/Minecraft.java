// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The client singleton, driven by the host: runTick() per client tick, renderFrame() per frame. */
public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public Screen screen;

    /** Host-set mouse position in GUI pixels, passed to the open screen's render. */
    public double mouseX;
    public double mouseY;

    private final Window window;
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final TextureManager textureManager;
    private final RenderBuffers renderBuffers;
    private final BlockRenderDispatcher blockRenderer;
    private final RenderTarget mainRenderTarget;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    @Nullable
    private Entity cameraEntity;
    @Nullable
    private IntegratedServer singleplayerServer;
    private volatile boolean running = true;
    private boolean pause;
    private long frameTimeNs;
    private int ticks;
    private List<String> drawnStrings = List.of();
    private float[] fogColor = {0.75F, 0.85F, 1.0F};
    private double fov = 70.0;

    /** Host side: makes the singleton; openWindow opens the hidden GLFW window with its OpenGL context. */
    public Minecraft(File gameDirectory, boolean openWindow) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.window = new Window(854, 480, openWindow);
        this.gameRenderer = new GameRenderer();
        this.levelRenderer = new LevelRenderer();
        this.textureManager = new TextureManager();
        this.renderBuffers = new RenderBuffers();
        this.blockRenderer = new BlockRenderDispatcher();
        this.mainRenderTarget = new TextureTarget(window.getWidth(), window.getHeight(), true, ON_OSX);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    // ---- what the mod reads ----

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public DeltaTracker getDeltaTracker() {
        return timer;
    }

    public long getFrameTimeNs() {
        return frameTimeNs;
    }

    public boolean isPaused() {
        return pause;
    }

    public boolean isRunning() {
        return running;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return ClasspathResourceManager.ASSETS;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    @Nullable
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    @Nullable
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(@Nullable Entity entity) {
        this.cameraEntity = entity;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows();
    }

    public void setScreen(@Nullable Screen next) {
        if (screen != null && screen != next) screen.removed();
        // Only the title screen replaces null here; Minecraft also opens the death screen when
        // null is asked for while the player is dead.
        if (next == null && level == null) next = new TitleScreen();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        updatePause();
    }

    public void pauseGame(boolean pauseOnly) {
        if (screen == null) setScreen(new PauseScreen(!pauseOnly));
    }

    /** Runs the task now on the client thread, otherwise at the start of the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    public void stop() {
        LOGGER.info("Stopping");
        running = false;
    }

    /** Switches the language to the one selected and runs the client reload listeners. */
    public CompletableFuture<Void> reloadResourcePacks() {
        Map<String, String> strings = new HashMap<>();
        readLang("en_us", strings);
        String selected = languageManager.getSelected();
        if (!"en_us".equals(selected)) readLang(selected, strings);
        Language.inject(new Language(strings) {
        });
        for (PreparableReloadListener l : RegisterClientReloadListenersEvent.registeredListeners()) {
            l.onReload(getResourceManager());
        }
        // The future is already complete on return; Minecraft reloads resources over several
        // frames and completes it later.
        return CompletableFuture.completedFuture(null);
    }

    private void readLang(String code, Map<String, String> into) {
        ResourceManager rm = getResourceManager();
        for (String ns : rm.getNamespaces()) {
            for (Resource r : rm.getResourceStack(ResourceLocation.fromNamespaceAndPath(ns, "lang/" + code + ".json"))) {
                try (Reader in = new InputStreamReader(r.open(), StandardCharsets.UTF_8)) {
                    com.google.gson.JsonObject o = com.google.gson.JsonParser.parseReader(in).getAsJsonObject();
                    for (var e : o.entrySet()) into.put(e.getKey(), e.getValue().getAsString());
                } catch (Exception e) {
                    // A language file that fails to parse throws here; Minecraft's client language
                    // loader logs a warning and goes on with the other files.
                    throw new IllegalStateException("Bad language file " + ns + ":lang/" + code + ".json", e);
                }
            }
        }
    }

    private void updatePause() {
        // Minecraft also keeps the game running when the singleplayer world is opened to LAN; this
        // stub has no such check.
        pause = singleplayerServer != null && screen != null && screen.isPauseScreen();
    }

    // ---- host side ----

    public void setSingleplayerServer(@Nullable IntegratedServer server) {
        this.singleplayerServer = server;
    }

    /** The client joins: level and player set, LoggingIn posted. */
    public void joinLevel(ClientLevel level, LocalPlayer player) {
        this.level = level;
        this.player = player;
        this.cameraEntity = null;
        level.addEntity(player);
        if (screen instanceof TitleScreen) setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    /** The client leaves: LoggingOut posted, level and player cleared. */
    public void disconnect() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        this.level = null;
        this.player = null;
        this.cameraEntity = null;
        if (screen != null) screen.removed();
        screen = null;
    }

    /** One client tick: ClientTickEvent.Pre, queued tasks, the level (and its entities, the player too) and screen ticks, the perspective key, ClientTickEvent.Post; key taps end. */
    public void runTick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        updatePause();
        // The level ticks its entities, the player among them.
        if (level != null && !pause) level.tick();
        if (screen != null) screen.tick();
        // F5 cycles first person, third person behind, third person in front.
        while (options.keyTogglePerspective.consumeClick()) {
            CameraType[] types = CameraType.values();
            options.setCameraType(types[(options.getCameraType().ordinal() + 1) % types.length]);
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        KeyMapping.endTick();
        ticks++;
    }

    /** Host-set partial tick for the next frames (0 by default). */
    public void setPartialTick(float partialTick) {
        timer.partialTick = partialTick;
    }

    /**
     * One frame: RenderFrameEvent.Pre; with a level, the camera, ViewportEvent.ComputeCameraAngles / ComputeFov /
     * ComputeFogColor, the entities and block entities near the camera, RenderLevelStageEvent AFTER_WEATHER,
     * RenderHandEvent, then the GUI (RenderGuiEvent and the registered GUI layers); then the open screen's render; RenderFrameEvent.Post. The strings drawn are kept.
     */
    public void renderFrame() {
        long start = System.nanoTime();
        GuiGraphics.clearDrawn();
        float pt = timer.getGameTimeDeltaPartialTick(true);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(timer));
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.bufferSource());
        Entity viewer = getCameraEntity();
        if (level != null && viewer != null) {
            Camera camera = gameRenderer.getMainCamera();
            CameraType type = options.getCameraType();
            camera.setup(viewer, !type.isFirstPerson(), type.isMirrored(), pt);
            ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(gameRenderer, camera, pt,
                    camera.getYRot(), camera.getXRot(), 0F);
            NeoForge.EVENT_BUS.post(angles);
            camera.setRotation(angles.getYaw(), angles.getPitch(), angles.getRoll());
            // The FOV passed in is the raw option value; Minecraft first applies its own changes,
            // such as the player's FOV modifier, before posting the event.
            ViewportEvent.ComputeFov fovEvent = new ViewportEvent.ComputeFov(gameRenderer, camera, pt,
                    options.fov().get(), true);
            NeoForge.EVENT_BUS.post(fovEvent);
            fov = fovEvent.getFOV();
            // The starting fog colour is fixed; Minecraft works it out from the biome, time of day
            // and weather before posting the event.
            ViewportEvent.ComputeFogColor fog = new ViewportEvent.ComputeFogColor(gameRenderer, camera, pt,
                    0.75F, 0.85F, 1.0F);
            NeoForge.EVENT_BUS.post(fog);
            fogColor = new float[] {fog.getRed(), fog.getGreen(), fog.getBlue()};

            levelRenderer.renderEntities(level, camera, renderBuffers.bufferSource(), pt, options.renderDistance().get());

            Matrix4f projection = new Matrix4f().setPerspective((float) Math.toRadians(fov),
                    (float) window.getWidth() / Math.max(1, window.getHeight()), 0.05F, gameRenderer.getDepthFar());
            Matrix4f modelView = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
            PoseStack pose = new PoseStack();
            // Only the AFTER_WEATHER stage is posted; Minecraft posts this event once for each of
            // many stages during the level render.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_WEATHER, levelRenderer,
                    pose, modelView, projection, ticks, timer, camera));
            if (type.isFirstPerson() && !options.hideGui) {
                // Only the main hand is posted, with a fresh empty pose; Minecraft posts the event
                // for each hand it draws, with the held item and swing progress.
                NeoForge.EVENT_BUS.post(new RenderHandEvent(InteractionHand.MAIN_HAND, new PoseStack(), pt));
            }

            RenderGuiEvent.Pre guiPre = new RenderGuiEvent.Pre(graphics, timer);
            NeoForge.EVENT_BUS.post(guiPre);
            if (!guiPre.isCanceled()) {
                for (Map.Entry<ResourceLocation, LayeredDraw.Layer> layer : RegisterGuiLayersEvent.registeredLayers()) {
                    RenderGuiLayerEvent.Pre pre = new RenderGuiLayerEvent.Pre(graphics, timer, layer.getKey(), layer.getValue());
                    NeoForge.EVENT_BUS.post(pre);
                    if (pre.isCanceled()) continue;
                    layer.getValue().render(graphics, timer);
                    NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, timer, layer.getKey(), layer.getValue()));
                }
                NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, timer));
            }
        }
        if (screen != null) {
            screen.render(graphics, (int) mouseX, (int) mouseY, pt);
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(timer));
        drawnStrings = GuiGraphics.drawn();
        frameTimeNs = System.nanoTime() - start;
    }

    /** Host side: the strings drawn during the last renderFrame(). */
    public List<String> getDrawnStrings() {
        return drawnStrings;
    }

    /** Host side: the fog colour and field of view the last frame used (after the mod's events). */
    public float[] getFogColor() {
        return fogColor.clone();
    }

    public double getFov() {
        return fov;
    }
}
