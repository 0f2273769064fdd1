/*
 * Runs a scripted showcase session inside the client when a system property enables it. On the
 * title screen it opens or creates a dedicated world. On the first tick in that world it saves and
 * overrides some options, then builds one queue of steps that send commands, wait ticks, move and
 * aim the player or a camera entity, and request screenshots. The client tick handler drains that
 * queue in order, pausing whenever a step sets a wait, requests a shot, or reports it is not
 * finished. The render handler takes requested shots after a frame, plus timed shots around impact
 * flashes and film playback. The last queued step restores the saved options and stops the game.
 */
package dev.doomsday.client.debug;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.doomsday.Doomsday;
import dev.doomsday.client.film.FilmPlayer;
import dev.doomsday.client.film.ScarMap;
import dev.doomsday.client.film.StrikeFilm;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.fx.WorldFx;
import dev.doomsday.core.FxType;
import dev.doomsday.core.Weapon;
import dev.doomsday.gear.Abilities;
import dev.doomsday.gear.Gear;
import dev.doomsday.gear.Suit;
import dev.doomsday.network.FxPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.joml.Vector3f;

/**
 * Drives the showcase from the game's own event loop.
 *
 * <p>Enabled only by the {@code doomsday.showcase} system property. It creates
 * a peaceful creative world, triggers strikes and films through the mod's
 * commands, takes screenshots, and stops the game after the last step.</p>
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "doomsday")
public final class ShowcaseDirector {

    /**
     * Read once at class load; when false, both event handlers return at once, so no world is
     * opened and no step is ever queued.
     */
    private static final boolean ON = Boolean.getBoolean("doomsday.showcase");
    /**
     * Defaults to "true", which script() treats as the full default set. Any other value is
     * matched by substring, so one value can select several sections, e.g. "strikes,arsenal".
     */
    private static final String PART = System.getProperty("doomsday.showcase.part", "true");
    /** Film parts share one world; every other part gets a world named after it. */
    private static final String WORLD = PART.startsWith("film")
            ? "doomsday_showcase_films" : worldName(PART);

    /**
     * Turns every character outside letters, digits and underscore into an underscore so the name
     * works as a save folder. Results over 48 characters are cut to 40 and suffixed with the hex
     * hash of the raw part, so long parts that share a prefix still get different folders.
     * Example: "gear:x" becomes "gear_x", giving "doomsday_showcase_gear_x".
     */
    private static String worldName(String part) {
        String safe = part.replaceAll("[^A-Za-z0-9_]", "_");
        if (safe.length() > 48) {
            safe = safe.substring(0, 40) + "_" + Integer.toHexString(part.hashCode());
        }
        return "doomsday_showcase_" + safe;
    }

    /**
     * First-in, first-out queue of the whole script. The builder methods only append to it and
     * onTick only removes from its head, so steps run in exactly the order they were queued.
     */
    private static final Deque<Step> STEPS = new ArrayDeque<>();
    /**
     * started makes the option override and script() happen once per session; worldRequested stops
     * openWorld being called again while the title screen is still showing.
     */
    private static boolean started, worldRequested;
    /**
     * Ticks still to skip before the next step; set by sleep steps and counted down by onTick.
     */
    private static int wait;
    /**
     * Name of the screenshot to take on the next rendered frame. While it is non-null onTick runs
     * no step, so the shot shows the state left by the steps before it.
     */
    private static String pendingShot;
    /**
     * Film playback times, in the units FilmPlayer.time() reports, held as one-element arrays in
     * ascending order; filmShot is the index of the next one to take and filmTag prefixes their
     * file names.
     */
    private static final List<float[]> FILM_SHOTS = new ArrayList<>();
    private static String filmTag = "";
    private static int filmShot;
    /**
     * Start value of the impact flash currently being shot, -1 before any. impactShots counts
     * shots taken for that flash (0 to 3); impactCount numbers flashes across the whole session.
     */
    private static long impactAt = -1L;
    private static int impactShots, impactCount;

    /**
     * Surface height at the current strike or trailer target. Set by a run-time step and read by
     * later steps of the same sequence, so it has to be filled before any aim that uses it.
     */
    private static int groundY;
    /**
     * x, y, z of the current strike camera position. It depends on terrain, so it is filled by a
     * step at run time, and later steps read it to return to the same spot before each timed shot.
     */
    private static final double[] VANTAGE = new double[3];
    /**
     * Placeholders only: onTick overwrites all five saved settings with the real options before
     * the script is built, and the final step writes them back.
     */
    private static double savedMaster = 1.0;
    private static int savedRender = 12, savedSimulation = 12;
    private static CloudStatus savedClouds = CloudStatus.FANCY;
    private static boolean savedPause = true;

    private ShowcaseDirector() {}

    /**
     * Runs after every client tick. Without a level it requests the world once. With a level it
     * sets up once, closes any pause screen, counts down the wait, then runs steps until one sets
     * a wait or a shot or returns false.
     */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        if (!ON) return;
        Minecraft mc = Minecraft.getInstance();

        if (mc.level == null) {
            // Waiting for the title screen delays the request until the game has reached its menu;
            // both open paths fall back to a new title screen.
            if (!worldRequested && mc.screen instanceof TitleScreen) {
                worldRequested = true;
                openWorld(mc);
            }
            return;
        }
        if (!started) {
            started = true;
            var master = mc.options.getSoundSourceOptionInstance(net.minecraft.sounds.SoundSource.MASTER);
            savedMaster = master.get();
            savedRender = mc.options.renderDistance().get();
            savedSimulation = mc.options.simulationDistance().get();
            savedClouds = mc.options.cloudStatus().get();
            savedPause = mc.options.pauseOnLostFocus;
            // Silences the game, widens render distance for distant strike views, turns clouds off
            // and stops focus loss from pausing, since the window may be in the background while
            // shots are taken.
            master.set(0.0);
            mc.options.renderDistance().set(28);
            mc.options.simulationDistance().set(12);
            mc.options.cloudStatus().set(CloudStatus.OFF);
            mc.options.pauseOnLostFocus = false;
            StrikeProbes.listen();
            // Built only after the options are saved, so the final restore step captures the
            // player's own settings rather than the overrides.
            script();
        }
        // An open pause screen halts the singleplayer world; closing it every tick keeps the world
        // and the script moving.
        if (mc.screen instanceof net.minecraft.client.gui.screens.PauseScreen) mc.setScreen(null);

        // sleep(n) sets wait to n, and each following tick only decrements it, so n whole ticks
        // pass before the next step runs; e.g. sleep(40) skips 40 ticks.
        if (wait > 0) { wait--; return; }
        // Blocks the queue until onRender has grabbed the frame and cleared pendingShot.
        if (pendingShot != null) return;
        while (!STEPS.isEmpty()) {
            // A step that returns false stays at the head and is called again next tick; polling
            // steps such as film waits, drags and orbits span many ticks this way.
            if (!STEPS.peek().run(mc)) return;
            STEPS.pop();
            // Stopping after a wait or a shot request means the following step runs on a later
            // tick, after the delay or the captured frame.
            if (wait > 0 || pendingShot != null) return;
        }
    }

    /** Capture frames from the real client frame buffer.
     *  Impact frames use wall-clock deadlines, so they land at the same
     *  times whatever the frame rate. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRender(RenderFrameEvent.Post e) {
        if (!ON) return;
        Minecraft mc = Minecraft.getInstance();
        // Runs at the lowest priority after each frame, so the grabbed buffer holds the finished
        // frame. Clearing the name releases onTick on its next tick.
        if (pendingShot != null) {
            grab(mc, pendingShot);
            pendingShot = null;
        }
        long impact = ImpactFrames.startedAt();
        if (impact >= 0) {
            // A different start value means a new flash: the per-flash counter resets and the
            // session-wide number used in file names goes up.
            if (impact != impactAt) { impactAt = impact; impactShots = 0; impactCount++; }
            long dt = Util.getMillis() - impact;
            // Three shots per flash at 60, 200 and 420 ms after its start, lettered a, b, c. Only
            // one is taken per frame, so a late frame shifts the rest: a first frame at 250 ms
            // takes a, and b follows on the next frame because 200 ms has already passed.
            if (impactShots == 0 && dt >= 60
                    || impactShots == 1 && dt >= 200
                    || impactShots == 2 && dt >= 420) {
                // Produces names such as impact_003_<tier>_b, with the flash number zero-padded to
                // three digits.
                grab(mc, String.format(java.util.Locale.ROOT, "impact_%03d_%s_%s",
                        impactCount, ImpactFrames.tierName(), "abc".substring(impactShots, impactShots + 1)));
                impactShots++;
            }
        }
        // Takes at most one film shot per frame, on the first frame whose playback time has
        // reached the next mark; a mark already passed is taken on the next frame.
        if (FilmPlayer.active() && filmShot < FILM_SHOTS.size()
                && FilmPlayer.time() >= FILM_SHOTS.get(filmShot)[0]) {
            // The time is written with width four and one decimal, then the point becomes "p": 2.3
            // gives "02p3" and 12.5 gives "12p5", so names sort by time.
            grab(mc, filmTag + "_" + String.format(java.util.Locale.ROOT, "%04.1f", FILM_SHOTS.get(filmShot)[0])
                    .replace('.', 'p'));
            filmShot++;
        }
    }

    private static void grab(Minecraft mc, String name) {
        // Screenshot.grab writes the frame into the screenshots folder under the game directory;
        // the result message callback is ignored, and the log line marks when the shot was
        // requested.
        Screenshot.grab(mc.gameDirectory, "doomsday_" + name + ".png", mc.getMainRenderTarget(), c -> {});
        Doomsday.LOGGER.info("[showcase] shot {}", name);
    }

    /**
     * Reuses the save folder when it already exists, so later runs of the same part keep earlier
     * terrain and scars; otherwise it creates the world. A failed open returns to a fresh title
     * screen.
     */
    private static void openWorld(Minecraft mc) {
        if (new java.io.File(mc.gameDirectory, "saves/" + WORLD).isDirectory()) {
            mc.createWorldOpenFlows().openWorld(WORLD, () -> mc.setScreen(new TitleScreen()));
            return;
        }
        // Frozen time, frozen weather and no mob spawning keep lighting and scenery the same
        // across shots and runs.
        GameRules rules = new GameRules();
        rules.getRule(GameRules.RULE_DAYLIGHT).set(false, null);
        rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, null);
        rules.getRule(GameRules.RULE_WEATHER_CYCLE).set(false, null);
        // Creative, not hardcore, peaceful, with commands allowed; the script relies on commands
        // throughout.
        LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                Difficulty.PEACEFUL, true, rules, WorldDataConfiguration.DEFAULT);
        // Fixed seed with structures and the bonus chest both off, so the same part always lands
        // on the same terrain.
        mc.createWorldOpenFlows().createFreshLevel(WORLD, settings, new WorldOptions(20261004L, false, false),
                ra -> ra.registryOrThrow(Registries.WORLD_PRESET)
                        .getHolderOrThrow(WorldPresets.NORMAL).value().createWorldDimensions(),
                new TitleScreen());
    }

    /**
     * Queues the whole session at once: setup commands, films, strikes, then the optional
     * sections, then a final stop step. Steps are closures, so values such as groundY, padY and
     * VANTAGE are read when each step runs, not when it is queued.
     */
    private static void script() {
        cmd("time set 6000");
        cmd("weather clear");
        cmd("gamerule sendCommandFeedback false");
        cmd("doomsday scars clear");
        sleep(40);

        // The default "true" selects films, strikes, arsenal and guide; fxdebug, inv, blocks,
        // suits, gear and the trailer modes only run when named.
        boolean all = PART.equals("true");
        for (Weapon w : Weapon.values()) {
            // "films" plays every weapon's film; "film:<id>" plays just that one.
            if (all || PART.contains("films") || PART.contains("film:" + w.id)) film(w);
        }
        List<Weapon> fire = new ArrayList<>();
        for (Weapon w : Weapon.values()) {
            // && binds tighter than ||, so the two exclusions only limit the per-id match: a
            // weapon named only inside "film:<id>", or any weapon when a trailer list is given, is
            // not struck, while "true" or "strikes" still strike every weapon.
            if (all || PART.contains("strikes") || PART.contains(w.id)
                    && !PART.contains("film:" + w.id) && !PART.contains("trailer=")) fire.add(w);
        }
        int i = 0;
        // Each site sits 2400 blocks further along x while z cycles -600, 0, 600, so the first
        // four strikes land at (2400, -600), (4800, 0), (7200, 600) and (9600, -600), far enough
        // apart that craters and views do not overlap.
        for (Weapon w : fire) { strike(w, 2400 * (i + 1), 600 * ((i % 3) - 1)); i++; }

        if (PART.contains("trailer=")) trailer();
        if (PART.contains("trailergear=")) trailerGear();
        if (all || PART.contains("arsenal")) arsenal();
        if (all || PART.contains("guide")) guide();
        if (PART.contains("fxdebug")) fxDebug();
        if (PART.contains("inv")) inventory();
        if (PART.contains("blocks")) blockWall();
        // suits wins over gear. Since "trailergear=" also contains "gear", it is excluded here so
        // the trailer gear mode does not also run the stage.
        if (PART.contains("suits")) suits();
        else if (PART.contains("gear") && !PART.contains("trailergear=")) gear();
        // Always the last step: it restores every option saved in onTick, writes them to disk and
        // stops the client.
        STEPS.add(mc -> {
            Doomsday.LOGGER.info("[showcase] done");
            mc.options.getSoundSourceOptionInstance(net.minecraft.sounds.SoundSource.MASTER).set(savedMaster);
            mc.options.renderDistance().set(savedRender);
            mc.options.simulationDistance().set(savedSimulation);
            mc.options.cloudStatus().set(savedClouds);
            mc.options.pauseOnLostFocus = savedPause;
            mc.options.save();
            mc.stop();
            return true;
        });
    }

    /**
     * Starts the film by command, resets the shot list and tag, waits for the film to appear,
     * derives shot marks from its timings, then waits until playback ends; onRender takes the
     * shots meanwhile.
     */
    private static void film(Weapon w) {
        cmd("doomsday film " + w.id);
        STEPS.add(mc -> { filmTag = "film_" + w.id; filmShot = 0; FILM_SHOTS.clear(); return true; });
        int[] waited = {0};
        STEPS.add(mc -> {
            StrikeFilm f = FilmPlayer.current();
            // Returns false until a film is current; on the 201st call with none it returns true
            // and the step is dropped, leaving the list empty.
            if (f == null) return ++waited[0] > 200;
            float est = f.establishedTime(), hit = f.impactTime(), end = f.duration();
            // Sixteen marks span the map phase from 1.02 to mapEnd, the lead-up to the established
            // time, the approach to impact and the tail toward the end. Several are clamped or
            // derived, so the list is sorted afterwards.
            float map0 = 1.02f;
            float map1 = f.mapEnd();
            for (float t : new float[] {
                    0.50f, map0 + 0.50f, map0 + (map1 - map0) * 0.5f,
                    map1 - 0.30f, map1 + 1.20f, map1 + 2.30f,
                    Math.min(est - 0.35f, map1 + 3.30f), est - 0.12f,
                    est + (hit - est) * 0.3f, est + (hit - est) * 0.75f,
                    hit - 0.15f, hit + 0.35f, hit + 1.20f, hit + 2.40f,
                    (hit + end) / 2f + 1.0f, end - 0.45f }) {
                FILM_SHOTS.add(new float[] { t });
            }
            // onRender only checks the next index, so ascending order is required; e.g. min(est -
            // 0.35, map1 + 3.3) can fall before map1 + 2.3.
            FILM_SHOTS.sort((a, b) -> Float.compare(a[0], b[0]));
            return true;
        });
        // Polls until playback stops so the next film or section does not start over this one.
        STEPS.add(mc -> !FilmPlayer.active());
        sleep(20);
    }

    /**
     * Flies to the site, sets a vantage from terrain, then queues before, sky, approach and timed
     * shots, probes, after, overhead, close and, for two weapons, a cutaway. dist is max(80, reach
     * * 0.55), e.g. reach 400 gives 220 and reach 100 gives 80.
     */
    private static void strike(Weapon w, int x, int z) {
        float reach = w.reach;
        double dist = Math.max(80.0, reach * 0.55);

        // Flying at height 330 over the site for 320 ticks lets the surrounding chunks load before
        // the ground is sampled.
        fly(true);
        cmd("tp @s " + x + " 330 " + z);
        sleep(320);
        STEPS.add(mc -> {
            groundY = ground(mc, x, z);
            // The vantage sits dist back along -x and 0.55 dist along -z, at the higher of groundY
            // + max(50, 0.32 reach) and local ground + 60, so it clears nearby hills. Reach 400 at
            // (2400, -600) puts it at (2180, y, -721) with y at least groundY + 128.
            double ex = x - dist, ez = z - dist * 0.55;
            double ey = Math.max(groundY + Math.max(50.0, reach * 0.32),
                    ground(mc, (int) ex, (int) ez) + 60);
            VANTAGE[0] = ex; VANTAGE[1] = ey; VANTAGE[2] = ez;
            mc.player.connection.sendCommand(String.format(java.util.Locale.ROOT,
                    "tp @s %.1f %.1f %.1f", ex, ey, ez));
            return true;
        });
        sleep(60);
        // Aim at the strike point on the ground.
        STEPS.add(mc -> {
            // Aims at the centre of the target column at ground level, measured from the eyes.
            face(mc, new Vec3(x + 0.5 - mc.player.getX(), groundY - mc.player.getEyeY(),
                    z + 0.5 - mc.player.getZ()).normalize());
            return true;
        });
        sleep(5);
        shot("world_" + w.id + "_before");

        // Runs on the server thread with the strike point and the vantage's x and z.
        onServer(level -> StrikeProbes.spawn(level, w, x, z, VANTAGE[0], VANTAGE[2]));
        sleep(100);
        // Magnetar is called from 300 blocks off to the side of the view
        // line; the camera returns to the vantage afterwards.
        if (w == Weapon.MAGNETAR_QUAKE) {
            // (vx, vz) points from the strike to the vantage; (px, pz) is that direction turned 90
            // degrees and made unit length. With dist 80, len is about 91.3 and p is about (0.482,
            // -0.876), so the call is made from (x - 144.6, 330, z + 262.9).
            double vx = -dist, vz = -dist * 0.55;
            double len = Math.sqrt(vx * vx + vz * vz);
            double px = -vz / len, pz = vx / len;
            cmd(String.format(java.util.Locale.ROOT, "tp @s %.1f %d %.1f",
                    x - px * 300.0, 330, z - pz * 300.0));
            sleep(2);
            // The next step puts the camera back at the vantage before the sky shot.
            cmd("doomsday strike " + w.id + " at " + x + " " + z);
            STEPS.add(mc -> {
                mc.player.connection.sendCommand(String.format(java.util.Locale.ROOT,
                        "tp @s %.1f %.1f %.1f", VANTAGE[0], VANTAGE[1], VANTAGE[2]));
                return true;
            });
        } else {
            cmd("doomsday strike " + w.id + " at " + x + " " + z);
        }
        // Impact tick offset for this weapon; the timed shots below are scheduled relative to it.
        int hit = w.impact;
        // Face the newest sky effect for the sky shot.
        sleep(3);
        STEPS.add(mc -> {
            // Turns toward the newest sky effect if there is one; with none, the previous aim is
            // kept.
            Vector3f d = WorldFx.newestSky();
            if (d != null) face(mc, new Vec3(d.x, d.y, d.z));
            return true;
        });
        sleep(2);
        shot("world_" + w.id + "_sky");
        // Then back to the strike point for the timed shots.
        STEPS.add(mc -> {
            face(mc, new Vec3(x + 0.5 - mc.player.getX(), groundY - mc.player.getEyeY(),
                    z + 0.5 - mc.player.getZ()).normalize());
            return true;
        });
        // Sagittarius skips approach shots; its pinned shots count from 7 and run to just past the
        // 520-tick hold, e.g. hit + hold + 3 lands three ticks after the hold ends.
        if (w == Weapon.SAGITTARIUS_MAW) {
            // Sagittarius holds after impact, so its shots run past the hold.
            int hold = 520;
            pinnedShots("world_" + w.id, 7, x, z, Math.max(12, hit / 2), hit + 2,
                    hit + 45, hit + 160, hit + 300, hit + hold - 40,
                    hit + hold + 3, hit + hold + 25, hit + hold + 70);
        } else {
            // Approach shots look between the sky and the ground before impact.
            int[] up = { Math.max(12, (int) (hit * 0.35f)), (int) (hit * 0.62f),
                    (int) (hit * 0.84f), hit - 8 };
            approachShots("world_" + w.id, 7, x, z, up);
            // Counting starts at hit - 8, the last approach mark, so the first pinned shot at hit
            // + 2 follows ten ticks after it.
            pinnedShots("world_" + w.id, hit - 8, x, z,
                    hit + 2, hit + 15, hit + 45, hit + 90, hit + 160, hit + 260);
        }

        // A long settle after the last timed shot before the probe calls, which each run on the
        // server thread.
        sleep(600);
        onServer(level -> StrikeProbes.wake(level, w, x, z));
        sleep(100);
        onServer(level -> StrikeProbes.report(level, w));
        onServer(level -> StrikeProbes.columns(level, w, x, z));
        sleep(5);
        STEPS.add(mc -> {
            mc.player.connection.sendCommand(String.format(java.util.Locale.ROOT,
                    "tp @s %.1f %.1f %.1f", VANTAGE[0], VANTAGE[1], VANTAGE[2]));
            return true;
        });
        sleep(3);
        // Aiming 20 blocks below ground level centres the crater rather than the original surface.
        STEPS.add(mc -> {
            face(mc, new Vec3(x + 0.5 - mc.player.getX(), groundY - 20 - mc.player.getEyeY(),
                    z + 0.5 - mc.player.getZ()).normalize());
            return true;
        });
        sleep(4);
        shot("world_" + w.id + "_after");

        // A wide overhead view first, then a close one.
        STEPS.add(mc -> {
            mc.options.fov().set(110);
            mc.player.connection.sendCommand(String.format(java.util.Locale.ROOT,
                    "tp @s %d %d %d", x, groundY + (int) Math.min(380, Math.max(200, reach * 0.62)), z));
            return true;
        });
        sleep(120);
        view(0f, 90f);
        sleep(6);
        shot("world_" + w.id + "_overhead");
        STEPS.add(mc -> {
            mc.options.fov().set(70);
            // The close view stands r = max(30, core * 1.3) back along -x and 0.4 r along -z, 30
            // blocks above ground, with the field of view back at 70.
            double r = Math.max(30.0, w.core * 1.3);
            mc.player.connection.sendCommand(String.format(java.util.Locale.ROOT,
                    "tp @s %.1f %d %.1f", x - r, groundY + 30, z - r * 0.4));
            return true;
        });
        sleep(40);
        STEPS.add(mc -> {
            face(mc, new Vec3(x + 0.5 - mc.player.getX(), groundY - 20 - mc.player.getEyeY(),
                    z + 0.5 - mc.player.getZ()).normalize());
            return true;
        });
        sleep(4);
        shot("world_" + w.id + "_close");

        onServer(level -> StrikeProbes.effects(level, w));

        // Solar Lance and Tabby Swarm get a trench cut beside the crater
        // for a cutaway shot under night vision.
        if (w == Weapon.SOLAR_LANCE || w == Weapon.TABBY_SWARM) {
            // The trench starts r0 blocks east of the centre, runs 56 blocks along +x and spans z
            // - 12 to z + 12.
            int r0 = w == Weapon.SOLAR_LANCE ? 150 : 200;
            onServer(level -> StrikeProbes.trench(level, x + r0, x + r0 + 56, z - 12, z + 12));
            sleep(80);
            cmd("effect give @s night_vision 99999 0 true");
            STEPS.add(mc -> {
                // Takes the highest ground found every 4 blocks along both trench edges at z plus
                // or minus 14, so the camera three blocks above it is clear of the rim. Yaw -90
                // faces +x along the trench and pitch 64 looks down into it.
                int top = 0;
                for (int dx = 0; dx <= 56; dx += 4) {
                    top = Math.max(top, Math.max(ground(mc, x + r0 + dx, z - 14),
                            ground(mc, x + r0 + dx, z + 14)));
                }
                mc.player.connection.sendCommand(String.format(java.util.Locale.ROOT,
                        "tp @s %d %d %d -90 64", x + r0 + 1, top + 3, z));
                return true;
            });
            sleep(60);
            shot("world_" + w.id + "_cutaway");
            cmd("effect clear @s night_vision");
        }
    }

    /** trailer=&lt;id&gt;+&lt;id&gt;: the show order, one clip each, with beats. */
    private static void trailer() {
        // Takes the text after "trailer=" up to the first comma or semicolon and splits it on "+".
        // Unknown ids are skipped without advancing i, so the remaining clips still use
        // consecutive sites.
        String list = PART.substring(PART.indexOf("trailer=") + 8).split("[,;]")[0];
        int i = 0;
        for (String id : list.split("\\+")) {
            Weapon w = Weapon.byId(id);
            if (w != null) { trailerClip(w, 2400 * (i + 1), 600 * ((i % 3) - 1)); i++; }
        }
        // Show the GUI again afterwards.
        STEPS.add(mc -> { mc.options.hideGui = false; return true; });
    }

    /**
     * One clip: load terrain from above, settle at a vantage on an orbit circle, hide the GUI,
     * call the weapon, wait out its film, then orbit the target with an eased arc. Begin and end
     * markers bracket the clip.
     */
    private static void trailerClip(Weapon w, int x, int z) {
        // Orbit radius scales with reach, clamped to 90..360 blocks.
        double r = Math.min(Math.max(90.0, w.reach * 0.5), 360.0);
        // Start on the same bearing as the strike() vantage.
        double a0 = Math.atan2(-0.55, -1.0);

        fly(true);
        cmd("tp @s " + x + " 330 " + z);
        sleep(320);
        STEPS.add(mc -> {
            groundY = ground(mc, x, z);
            double ex = x + Math.cos(a0) * r, ez = z + Math.sin(a0) * r;
            VANTAGE[0] = ex; VANTAGE[2] = ez;
            // Height is the higher of groundY + max(45, reach * 0.2) and local ground + 50.
            VANTAGE[1] = Math.max(groundY + Math.max(45.0, w.reach * 0.2),
                    ground(mc, (int) ex, (int) ez) + 50);
            mc.player.connection.sendCommand(String.format(java.util.Locale.ROOT,
                    "tp @s %.1f %.1f %.1f", ex, VANTAGE[1], ez));
            return true;
        });
        sleep(60);

        // Hold the player at the vantage until the loaded chunk count has
        // stayed the same for 80 ticks, or 1200 ticks have passed.
        int[] load = {0, -1, 0};
        STEPS.add(mc -> {
            mc.player.setDeltaMovement(Vec3.ZERO);
            mc.player.setPos(VANTAGE[0], VANTAGE[1], VANTAGE[2]);
            int n = mc.level.getChunkSource().getLoadedChunksCount();
            load[0] = (n == load[1]) ? load[0] + 1 : 0;
            load[1] = n;
            // Finishes after 80 unchanged ticks, or on the 1201st call if loading never settles.
            return load[0] >= 80 || ++load[2] > 1200;
        });
        sleep(40);
        // Face the target and hide the GUI before the call.
        STEPS.add(mc -> {
            mc.player.setDeltaMovement(Vec3.ZERO);
            face(mc, new Vec3(x + 0.5 - mc.player.getX(), groundY - mc.player.getEyeY(),
                    z + 0.5 - mc.player.getZ()).normalize());
            mc.options.hideGui = true;
            return true;
        });
        sleep(10);
        // Each marker logs the wall-clock time when the queue reaches it, so clip boundaries can
        // be matched to a recording.
        mark("begin", w);
        sleep(40);
        cmd("doomsday call " + w.id);
        int[] waited = {0};
        boolean[] seen = {false};
        // seen latches once a film has played; then the step waits for it to stop. If none starts
        // within 201 ticks it moves on. The player stays pinned at the vantage either way.
        STEPS.add(mc -> {
            mc.player.setDeltaMovement(Vec3.ZERO);
            mc.player.setPos(VANTAGE[0], VANTAGE[1], VANTAGE[2]);
            seen[0] |= FilmPlayer.active();
            return seen[0] ? !FilmPlayer.active() : ++waited[0] > 200;
        });

        int hold = w == Weapon.SAGITTARIUS_MAW ? 520 : 0;
        // Orbit length is impact + hold + 340 ticks, capped at 1100: impact 200 gives 540;
        // Sagittarius with impact 300 gives 1160, capped to 1100.
        int ticks = Math.min(1100, w.impact + hold + 340);
        int[] t = {0};
        STEPS.add(mc -> {
            double f = (double) t[0] / ticks;
            // Smoothstep-eased 50 degree arc at radius r around the target.
            double a = a0 + Math.toRadians(50.0) * f * f * (3 - 2 * f);
            double cx = x + Math.cos(a) * r, cz = z + Math.sin(a) * r;
            mc.player.setDeltaMovement(Vec3.ZERO);
            mc.player.setPos(cx, VANTAGE[1], cz);
            Vec3 d = new Vec3(x + 0.5 - cx, groundY - mc.player.getEyeY(), z + 0.5 - cz).normalize();
            float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            // Shifts yaw by whole turns to the value nearest the current rotation so interpolation
            // does not spin the long way: current 170 and computed -175 give a shift of one turn,
            // yaw 185.
            yaw += 360 * Math.round((mc.player.getYRot() - yaw) / 360f);
            mc.player.setYRot(yaw);
            mc.player.setYHeadRot(yaw);
            // asin input is clamped to [-1, 1] against rounding, and the sign is flipped because
            // positive pitch looks down.
            mc.player.setXRot((float) -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, d.y)))));
            return ++t[0] >= ticks;
        });
        mark("end", w);
    }

    /** Log a timestamped beat marker. */
    private static void mark(String what, Weapon w) { mark(what, w.id); }

    /**
     * Queued rather than logged at once, so the timestamp is taken when the script reaches this
     * point.
     */
    private static void mark(String what, String id) {
        STEPS.add(mc -> {
            Doomsday.LOGGER.info("[trailer] {} {} {}", what, id, System.currentTimeMillis());
            return true;
        });
    }

    // -----------------------------------------------------------------
    // trailergear=<arm>[+<arm>...]: one take per gear arm on a flat
    // plains site, then one orbit per suit.
    // -----------------------------------------------------------------

    private static final double[] SITE = new double[3];

    /**
     * Parses the arm list like trailer(). Difficulty easy keeps the summoned husks alive, since
     * peaceful removes hostile mobs; spawning and daylight are frozen for repeatable takes.
     */
    private static void trailerGear() {
        String list = PART.substring(PART.indexOf("trailergear=") + 12).split("[,;]")[0];
        cmd("difficulty easy");
        cmd("gamerule doMobSpawning false");
        cmd("gamerule doDaylightCycle false");
        cmd("time set 4000");
        fly(true);
        // Find a plains site near 600, 600.
        onServer(level -> {
            // Searches up to 4000 blocks around (600, 64, 600) in 32-block horizontal and 64-block
            // vertical steps, falling back to that point. It runs on the server thread, so the
            // client reads SITE only after the sleep that follows.
            var found = level.findClosestBiome3d(b -> b.is(Biomes.PLAINS),
                    BlockPos.ZERO.offset(600, 64, 600), 4000, 32, 64);
            BlockPos p = found != null ? found.getFirst() : new BlockPos(600, 64, 600);
            SITE[0] = p.getX() + 0.5;
            SITE[2] = p.getZ() + 0.5;
        });
        sleep(20);
        STEPS.add(mc -> {
            mc.player.connection.sendCommand(String.format(java.util.Locale.ROOT,
                    "tp @s %.1f 200 %.1f", SITE[0], SITE[2]));
            return true;
        });
        sleep(300);
        STEPS.add(mc -> {
            // SITE[1] is the surface height after 300 ticks of loading; takes, orbits and husks
            // are all placed relative to it.
            SITE[1] = ground(mc, (int) SITE[0], (int) SITE[2]);
            int y = (int) SITE[1];
            // Clear the site and lay a flat grass floor.
            mc.player.connection.sendCommand(String.format(java.util.Locale.ROOT,
                    "fill %d %d %d %d %d %d minecraft:air",
                    (int) SITE[0] - 16, y, (int) SITE[2] - 20,
                    (int) SITE[0] + 16, y + 20, (int) SITE[2] + 10));
            mc.player.connection.sendCommand(String.format(java.util.Locale.ROOT,
                    "fill %d %d %d %d %d %d minecraft:grass_block",
                    (int) SITE[0] - 16, y - 1, (int) SITE[2] - 20,
                    (int) SITE[0] + 16, y - 1, (int) SITE[2] + 10));
            return true;
        });
        sleep(20);
        STEPS.add(mc -> {
            mc.options.hideGui = true;
            // The invisible armor stand is created on the client level and is only moved and made
            // the camera by aim(); it must exist before any take runs.
            cam = new ArmorStand(EntityType.ARMOR_STAND, mc.level);
            cam.setInvisible(true);
            return true;
        });
        // Arms are matched by their arm name; names with no match are skipped.
        for (String id : list.split("\\+")) {
            Gear g = Arrays.stream(Gear.values())
                    .filter(x -> x.arm.equals(id)).findFirst().orElse(null);
            if (g != null) gearTake(g);
        }
        // Then one orbit around the player per suit.
        for (Suit su : Suit.values()) {
            // Each suit is shown with no husks, an empty main hand and all four pieces equipped.
            STEPS.add(mc -> {
                mc.player.connection.sendCommand("kill @e[type=husk]");
                mc.player.connection.sendCommand("item replace entity @s weapon.mainhand with minecraft:air");
                for (String[] part : new String[][] {
                        { "head", "helmet" }, { "chest", "chestplate" },
                        { "legs", "leggings" }, { "feet", "boots" } }) {
                    mc.player.connection.sendCommand("item replace entity @s armor."
                            + part[0] + " with doomsday:" + su.id + "_" + part[1]);
                }
                return true;
            });
            sleep(10);
            mark("begin", "suit_" + su.id);
            int[] t = {0};
            STEPS.add(mc -> {
                hold(mc);
                // Circles at radius 3.6 from 150 to about 189 degrees over 60 ticks, eyes 1.6
                // above the floor, aimed 1.1 above the site. At the first tick, a = 150 degrees
                // puts the camera at (x + 1.8, z + 3.12), which is a cut, with blending after
                // that.
                double a = Math.toRadians(150 + 40 * t[0] / 60.0);
                aim(mc, SITE[0] + Math.sin(a) * 3.6, SITE[1] + 1.6, SITE[2] - Math.cos(a) * 3.6,
                        SITE[0], SITE[1] + 1.1, SITE[2], t[0] == 0);
                return ++t[0] >= 60;
            });
            mark("end", "suit_" + su.id);
        }
        // Hands the view back to the player and shows the GUI again.
        STEPS.add(mc -> {
            mc.setCameraEntity(mc.player);
            mc.options.hideGui = false;
            return true;
        });
        at("clear @s");
    }

    /**
     * One take with a moving camera: fresh husks in front, the arm in hand, the player facing
     * them, then the camera glides while the ability fires 18 ticks in. Forward-firing weapons use
     * a low close camera aimed 7 ahead; others a higher wider one aimed 4 ahead.
     */
    private static void gearTake(Gear g) {
        // Forward-firing weapons get a low, close camera; the rest a higher,
        // wider one.
        boolean ahead = switch (g.weapon()) {
            case MAGNETAR_QUAKE, SIRIUS_RAILGUN, PLEIADES_FALL,
                 IO_ERUPTION, PLUTO_WINTER, HALLEY_COMET -> true;
            default -> false;
        };
        int hold = switch (g.weapon()) {
            case PLEIADES_FALL, MILKOMEDA_MERGER, ANDROMEDA_COLLISION -> 110;
            // Longer-lasting effects get longer takes.
            case SAGITTARIUS_MAW, JOVIAN_STORM, SATURN_RINGFALL, TABBY_SWARM -> 130;
            default -> 90;
        };
        // Old husks and dropped items are cleared first so each take starts clean.
        STEPS.add(mc -> {
            // Fresh husks in an arc ahead of the player for every take.
            mc.player.connection.sendCommand("kill @e[type=husk]");
            mc.player.connection.sendCommand("kill @e[type=item]");
            for (int i = 0; i < 7; i++) {
                // Seven husks spread from -40 to about +40 degrees at distances cycling 7, 8.6 and
                // 10.2 blocks; z - cos(a) * d puts them on the -z side, which yaw 180 faces.
                double a = Math.toRadians(-40 + i * 13.3);
                double d = 7.0 + (i % 3) * 1.6;
                mc.player.connection.sendCommand(String.format(java.util.Locale.ROOT,
                        "summon husk %.1f %.1f %.1f {PersistenceRequired:1b,Rotation:[0f,0f]}",
                        SITE[0] + Math.sin(a) * d, SITE[1], SITE[2] - Math.cos(a) * d));
            }
            mc.player.connection.sendCommand("item replace entity @s weapon.mainhand with doomsday:" + g.arm);
            // Pitch 0 for Halley, 3 for charged kinds and 12 for the rest, with yaw 180 toward the
            // husks.
            mc.player.connection.sendCommand(String.format(java.util.Locale.ROOT,
                    "tp @s %.1f %.1f %.1f 180 %d", SITE[0], SITE[1], SITE[2],
                    g.weapon() == Weapon.HALLEY_COMET ? 0 : (g.kind.charged ? 3 : 12)));
            return true;
        });
        sleep(16);
        mark("begin", g.arm);
        // The weapon fires 18 ticks into the take.
        int[] t = {0};
        boolean[] fired = {false};
        STEPS.add(mc -> {
            hold(mc);
            // f runs from 0 toward 1 over hold + 18 ticks; the camera sits to the +x side and
            // behind on +z and closes in as f grows. Forward-firing at f = 0.5 puts it at (x +
            // 2.6, y + 1.9, z + 1.6).
            double f = (double) t[0] / (hold + 18);
            double side = ahead ? 3.2 : 6.5;
            double back = ahead ? (2.2 - f * 1.2) : (4.5 - f * 1.5);
            double up = ahead ? 1.9 : (3.6 + f * 0.6);
            aim(mc, SITE[0] + side - f * 1.2, SITE[1] + up, SITE[2] + back,
                    SITE[0] - 0.5, SITE[1] + 1.0, SITE[2] - (ahead ? 7 : 4), t[0] == 0);
            if (t[0] == 18 && !fired[0]) {
                fired[0] = true;
                // Fires on the server thread as the first listed player, which is the only player
                // in this singleplayer session.
                IntegratedServer server = mc.getSingleplayerServer();
                if (server != null) server.execute(() -> Abilities.fire(
                        server.getPlayerList().getPlayers().get(0).serverLevel(),
                        server.getPlayerList().getPlayers().get(0), g, 1f, 1f));
            }
            // A default take lasts 90 + 18 = 108 ticks.
            return ++t[0] >= hold + 18;
        });
        mark("end", g.arm);
    }

    /** Stop the player from drifting. */
    private static void hold(Minecraft mc) {
        mc.player.setDeltaMovement(Vec3.ZERO);
    }

    /** Place the camera at an explicit eye position and aim point.
     *  {@code cut} jumps there with no interpolation; otherwise the
     *  current pose becomes the previous one, so the renderer blends
     *  between the two across the partial tick. */
    private static void aim(Minecraft mc, double x, double y, double z,
            double tx, double ty, double tz, boolean cut) {
        // Uses the game's yaw convention, where yaw 0 faces +z, hence atan2(-dx, dz). cam must
        // already exist, which trailerGear arranges before any take.
        Vec3 d = new Vec3(tx - x, ty - y, tz - z).normalize();
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, d.y))));
        // The armor stand's position is at its feet, so the eye height is subtracted to put its
        // eyes at the requested point.
        double eye = cam.getEyeHeight();
        if (cut) {
            cam.setPos(x, y - eye, z);
            // Setting the old and previous positions to the new one removes any blend from the
            // last pose, so the frame jumps there.
            cam.xOld = cam.xo = x; cam.yOld = cam.yo = y - eye; cam.zOld = cam.zo = z;
            cam.setYRot(yaw); cam.setXRot(pitch);
            cam.yRotO = yaw; cam.xRotO = pitch;
        } else {
            // The pose from the last tick becomes the previous one before the move, so the
            // renderer blends between them.
            cam.xo = cam.xOld = cam.getX();
            cam.yo = cam.yOld = cam.getY();
            cam.zo = cam.zOld = cam.getZ();
            cam.yRotO = cam.getYRot(); cam.xRotO = cam.getXRot();
            cam.setPos(x, y - eye, z);
            // Tick state takes the shortest way; rendering interpolates it.
            cam.setYRot(cam.getYRot() + Mth.wrapDegrees(yaw - cam.getYRot()));
            cam.setXRot(pitch);
        }
        cam.setYHeadRot(cam.getYRot()); cam.yHeadRotO = cam.yRotO;
        // Switches the camera only when it differs, so repeated calls during a take do not reset
        // it.
        if (mc.getCameraEntity() != cam) mc.setCameraEntity(cam);
    }

    /**
     * Null until trailerGear's step creates it.
     */
    private static ArmorStand cam;

    /**
     * Queues a step that hands the task to the integrated server's thread and finishes at once.
     * The task runs later, so later steps sleep before relying on its result; with no server the
     * task is dropped.
     */
    private static void onServer(Consumer<ServerLevel> task) {
        STEPS.add(mc -> {
            IntegratedServer server = mc.getSingleplayerServer();
            if (server != null) server.execute(() -> task.accept(server.overworld()));
            return true;
        });
    }

    /** Surface height from the server's heightmap, falling back to the client level. */
    private static int ground(Minecraft mc, int x, int z) {
        // ChunkAccess.getHeight gives the top block's y, so +1 yields the first free block, the
        // same value Level.getHeight returns on the client. x >> 4 and x & 15 also work for
        // negatives: x = -1 is chunk -1, column 15.
        IntegratedServer server = mc.getSingleplayerServer();
        if (server != null) {
            ServerLevel level = server.overworld();
            int y = level.getChunk(x >> 4, z >> 4)
                    .getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
            // A value this low means the column holds nothing yet, so the client level is asked
            // instead.
            if (y > level.getMinBuildHeight() + 1) return y;
        }
        return mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /** Log render state and take shots around a scar map, a raw FX spawn
     *  and a strike, from a fixed west-facing view. */
    private static void fxDebug() {
        // A fixed view from (0, 140, 0) facing west with pitch 22 down, toward x = -240 where the
        // raw effect and the strike land.
        fly(true);
        cmd("tp @s 0 140 0");
        sleep(200);
        view(90f, 22f);
        sleep(5);
        // Each stage logs render state, then takes a shot, so the log and the images line up by
        // letter.
        state("a_before");
        shot("dbg_a_before");

        STEPS.add(mc -> {
            ScarMap.set(java.util.List.of(new dev.doomsday.world.PlanetScars.Scar(
                    0, 10, 20, 0x3039, 1)));
            return true;
        });
        sleep(40);
        state("b_scarmap");
        shot("dbg_b_scarmap");

        STEPS.add(mc -> {
            WorldFx.spawn(FxPacket.of(FxType.STRIKE, new Vec3(-240, 70, 0), new Vec3(0, 140, 0),
                    1f, 0x0309, 0, -1, 0));
            return true;
        });
        sleep(10);
        state("c_fx");
        shot("dbg_c_fx");

        // Adds 60 more ticks, so the impact shot is about 70 ticks after the spawn.
        sleep(60);
        state("d_fx_impact");
        shot("dbg_d_fx_impact");

        STEPS.add(mc -> { WorldFx.clear(); return true; });
        sleep(5);
        shot("dbg_e_fx_cleared");

        cmd("doomsday strike solar_lance at -240 0");
        sleep(10);
        state("f_strike");
        shot("dbg_f_strike");

        STEPS.add(mc -> { mc.options.hideGui = true; return true; });
        sleep(3);
        shot("dbg_g_nogui");
        STEPS.add(mc -> { mc.options.hideGui = false; return true; });
    }

    /**
     * Logs the shader colour, fog range and colour, the textures in slots 0 to 2 and the player's
     * effects, read during the client tick rather than mid-render.
     */
    private static void state(String tag) {
        STEPS.add(mc -> {
            float[] col = RenderSystem.getShaderColor();
            float[] fog = RenderSystem.getShaderFogColor();
            Doomsday.LOGGER.info("[showcase] state {}: colour {} {} {} {} fog {}..{} fogColour {} {} {} {} "
                    + "tex {} {} {} effects {}",
                    tag, col[0], col[1], col[2], col[3],
                    RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd(),
                    fog[0], fog[1], fog[2], fog[3],
                    RenderSystem.getShaderTexture(0), RenderSystem.getShaderTexture(1),
                    RenderSystem.getShaderTexture(2), mc.player.getActiveEffects());
            return true;
        });
    }

    /**
     * For each language: switch and reload resources if needed, open the guide, shoot each of its
     * seven chapters with extra scroll, page and hover shots in some, then close it. The loop
     * advances chapters with the right arrow key (262).
     */
    private static void guide() {
        // Each language is selected in turn; English is restored at the end.
        for (String lang : new String[] { "en_us", "zh_tw" }) {
            STEPS.add(mc -> {
                // Reloading is skipped when the language is already selected, as English usually
                // is at start.
                if (!mc.getLanguageManager().getSelected().equals(lang)) {
                    mc.getLanguageManager().setSelected(lang);
                    mc.options.languageCode = lang;
                    mc.reloadResourcePacks();
                }
                return true;
            });
            // Wait for the resource reload.
            sleep(160);
            STEPS.add(mc -> { dev.doomsday.client.GuideScreen.open(); return true; });
            sleep(10);
            String[] names = { "start", "arsenal", "scars", "ground", "salvage", "workshop", "commands" };
            for (int c = 0; c < names.length; c++) {
                int chapter = c;
                sleep(12);
                shot("guide_" + lang + "_" + names[c]);
                // Scroll down the arsenal chapter (key 264 is the down arrow).
                if (chapter == 1) {
                    // Sixteen down-arrow presses, each its own step, reach the lower part of the
                    // arsenal chapter.
                    for (int i = 0; i < 16; i++) STEPS.add(mc -> { mc.screen.keyPressed(264, 0, 0); return true; });
                    sleep(10);
                    shot("guide_" + lang + "_arsenal_milkomeda");
                }
                // Scroll down the salvage chapter, then shoot a forced hover.
                if (chapter == 4) {
                    for (int i = 0; i < 6; i++) STEPS.add(mc -> { mc.screen.keyPressed(264, 0, 0); return true; });
                    sleep(10);
                    shot("guide_" + lang + "_salvage_tabby");
                    STEPS.add(mc -> {
                        double w = mc.getWindow().getGuiScaledWidth();
                        double m = Math.max(8, w * 0.03);
                        // Recomputes, from the GUI-scaled width, a point inside the salvage
                        // chapter and forces the guide's mouse there: margin 3% of width, at least
                        // 8, plus sidebar width capped at 150. With width 480: margin 14.4, x =
                        // 14.4 + 144 + 31 = 189.4, y = 94.4.
                        double cx = m + Math.min(150.0, w * 0.30) + 14 + 17;
                        double cy = m + 40 + 40;
                        dev.doomsday.client.GuideScreen.forceMouse = new int[] {(int) cx, (int) cy };
                        return true;
                    });
                    sleep(6);
                    shot("guide_" + lang + "_salvage_tip");
                    STEPS.add(mc -> { dev.doomsday.client.GuideScreen.forceMouse = null; return true; });
                }
                // Page through the workshop chapter (key 267 is page down).
                if (chapter == 5) {
                    for (int k = 1; k <= 3; k++) {
                        STEPS.add(mc -> { mc.screen.keyPressed(267, 0, 0); return true; });
                        sleep(10);
                        shot("guide_" + lang + "_workshop_p" + k);
                    }
                }
                if (chapter == 3) {
                    // Move the real cursor onto the chapter for a tooltip shot.
                    STEPS.add(mc -> {
                        double w = mc.getWindow().getGuiScaledWidth();
                        double m = Math.max(8, w * 0.03);
                        // GLFW places the cursor in window pixels, so GUI coordinates are
                        // multiplied by the GUI scale. With width 480: mx = 14.4 + 142.5 + 17 =
                        // 173.9, my = 84.4, i.e. (347.8, 168.8) at scale 2.
                        double mx = m + Math.min(150.0, (w - m * 2 - 6) * 0.32) + 8 + 9;
                        double my = m + 40 + 30;
                        org.lwjgl.glfw.GLFW.glfwSetCursorPos(mc.getWindow().getWindow(), mx * mc.getWindow().getGuiScale(), my * mc.getWindow().getGuiScale());
                        return true;
                    });
                    sleep(6);
                    shot("guide_" + lang + "_ground_tip");
                }
                STEPS.add(mc -> {
                    // Guarded because the screen may already have closed.
                    if (mc.screen != null) mc.screen.keyPressed(262, 0, 0);
                    return true;
                });
            }
            STEPS.add(mc -> { mc.setScreen(null); return true; });
        }
        // English is restored after both passes whatever was selected before the guide.
        STEPS.add(mc -> {
            mc.getLanguageManager().setSelected("en_us");
            mc.options.languageCode = "en_us";
            mc.reloadResourcePacks();
            return true;
        });
        sleep(160);
    }

    /** Open the arsenal screen, drag to spin it, then scroll to zoom. */
    private static void arsenal() {
        // The arsenal screen is opened for the main hand, so the uplink item is put there first.
        cmd("item replace entity @s weapon.mainhand with doomsday:doomsday_uplink");
        sleep(10);
        STEPS.add(mc -> {
            dev.doomsday.client.ArsenalScreen.open(
                    net.minecraft.world.InteractionHand.MAIN_HAND);
            return true;
        });
        sleep(40);
        shot("arsenal");
        // Drag over 12 ticks toward a fixed total screen delta.
        int[] k = {0};
        STEPS.add(mc -> {
            if (mc.screen == null) return true;
            double w = mc.getWindow().getGuiScaledWidth();
            double h = mc.getWindow().getGuiScaledHeight();
            // Presses at 18% width and mid height, then drags over 12 calls to +30% width and +8%
            // height, passing the per-tick delta each time. At 480 by 270 it goes from (86.4, 135)
            // to (230.4, 156.6), 12 by 1.8 per tick. Returning false keeps the step at the head
            // until the 12th call.
            double x0 = w * 0.18, y0 = h * 0.5;
            if (k[0] == 0) mc.screen.mouseClicked(x0, y0, 0);
            double t = Math.min(1.0, ++k[0] / 12.0);
            mc.screen.mouseDragged(x0 + w * 0.30 * t, y0 + h * 0.08 * t,
                    0, w * 0.30 / 12.0, h * 0.08 / 12.0);
            if (t >= 1.0) { mc.screen.mouseReleased(x0 + w * 0.30, y0 + h * 0.08, 0); return true; }
            return false;
        });
        sleep(2);
        shot("arsenal_spun");
        STEPS.add(mc -> {
            // Scrolls by 4 at the same point the drag started from.
            if (mc.screen != null) mc.screen.mouseScrolled(mc.getWindow().getGuiScaledWidth() * 0.18,
                    mc.getWindow().getGuiScaledHeight() * 0.5, 0, 4.0);
            return true;
        });
        sleep(10);
        shot("arsenal_zoomed");
        STEPS.add(mc -> { mc.setScreen(null); return true; });
        sleep(10);
    }

    /**
     * Ground height at spawn for the stage sections; at() substitutes it into commands at run
     * time.
     */
    private static int padY;

    private static void at(String c) {
        STEPS.add(mc -> {
            // Placeholders are replaced when the step runs, so a padY measured by an earlier step
            // is used: with padY 64, "fill -6 $B -6 6 $B 6" becomes "fill -6 63 -6 6 63 6".
            mc.player.connection.sendCommand(c.replace("$Y", String.valueOf(padY))
                    .replace("$U", String.valueOf(padY + 1))
                    .replace("$A", String.valueOf(padY + 2))
                    .replace("$B", String.valueOf(padY - 1)));
            return true;
        });
    }

    private static void camera(net.minecraft.client.CameraType type) {
        STEPS.add(mc -> { mc.options.setCameraType(type); return true; });
    }

    /** Every registered item, non-block items first, 36 per inventory shot. */
    private static void inventory() {
        // Non-block items are listed first and block items are appended after them.
        List<String> ids = new ArrayList<>();
        List<String> blocks = new ArrayList<>();
        for (net.neoforged.neoforge.registries.DeferredHolder<net.minecraft.world.item.Item, ? extends net.minecraft.world.item.Item> r
                : dev.doomsday.item.DoomItems.ITEMS.getEntries()) {
            (r.get() instanceof net.minecraft.world.item.BlockItem ? blocks : ids).add(r.getId().getPath());
        }
        ids.addAll(blocks);
        cmd("gamemode survival");
        // Pages of 36: slots 0 to 8 go to the hotbar and 9 to 35 to inventory slots 0 to 26.
        // Eighty items give pages of 36, 36 and 8.
        for (int page = 0; page * 36 < ids.size(); page++) {
            cmd("clear @s");
            for (int k = 0; k < 36 && page * 36 + k < ids.size(); k++) {
                String slot = k < 9 ? "hotbar." + k : "inventory." + (k - 9);
                cmd("item replace entity @s " + slot + " with doomsday:" + ids.get(page * 36 + k));
            }
            // The inventory renders with the mouse off-screen, so no slot is
            // hovered and no tooltip covers the slots.
            sleep(10);
            STEPS.add(mc -> {
                // The override passes a mouse position of (-100, -100) to the normal render.
                mc.setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(mc.player) {
                    @Override public void render(net.minecraft.client.gui.GuiGraphics g, int mx, int my, float pt) {
                        super.render(g, -100, -100, pt);
                    }
                });
                return true;
            });
            sleep(10);
            shot("inv_" + page);
            STEPS.add(mc -> { mc.setScreen(null); return true; });
        }
        cmd("clear @s");
        cmd("gamemode creative");
    }

    /** Every mod block on one wall, shot in two halves by day and by night. */
    private static void blockWall() {
        cmd("gamerule doDaylightCycle false");
        cmd("time set 6000");
        STEPS.add(mc -> {
            // Measured once to teleport, and again after 60 ticks once the terrain around spawn is
            // loaded.
            padY = ground(mc, 0, 0);
            mc.player.connection.sendCommand("tp @s 0 " + (padY + 1) + " 0");
            return true;
        });
        sleep(60);
        STEPS.add(mc -> {
            padY = ground(mc, 0, 0);
            List<String> ids = new ArrayList<>();
            for (net.neoforged.neoforge.registries.DeferredHolder<net.minecraft.world.level.block.Block, ? extends net.minecraft.world.level.block.Block> r
                    : dev.doomsday.block.DoomBlocks.BLOCKS.getEntries())
                ids.add(r.getId().getPath());
            final int perRow = 14;
            final int z = -14;
            // Builds a stone backing wall at z -16 to -15, clears the space from z -14 to 4 in
            // front of it, and lays a floor, all 61 blocks wide and rising 22 above the ground.
            mc.player.connection.sendCommand("fill -30 " + (padY - 1) + " -16 30 " + (padY + 22) + " -15 minecraft:stone");
            mc.player.connection.sendCommand("fill -30 " + (padY - 1) + " -14 30 " + (padY + 22) + " 4 minecraft:air");
            // The floor runs the wall's full depth.
            mc.player.connection.sendCommand("fill -30 " + (padY - 1) + " -14 30 " + (padY - 1) + " 4 minecraft:smooth_stone");
            for (int i = 0; i < ids.size(); i++) {
                // Cells are 4 blocks apart and 14 per row, x from -28 to 24, rows stepping up by
                // 4; each cell is 3 by 3 on the plane z = -14. Block 15 lands at x = -24, y = padY
                // + 5.
                int x = -28 + (i % perRow) * 4;
                int y = padY + 1 + (i / perRow) * 4;
                String b = "doomsday:" + ids.get(i);
                // Layered blocks are placed at full height.
                if (ids.get(i).contains("_ash") || ids.get(i).equals("ring_dust")
                        || ids.get(i).equals("stardust")) b += "[layers=8]";
                // Machines, crystals and the star shard get one block in the
                // middle of their 3x3 cell; everything else fills the cell.
                if (ids.get(i).endsWith("_commander") || ids.get(i).endsWith("_altar")
                        || ids.get(i).endsWith("_reactor") || ids.get(i).endsWith("_spire")
                        || ids.get(i).endsWith("_engine") || ids.get(i).endsWith("gravity_anchor")
                        || ids.get(i).contains("crystal") && !ids.get(i).startsWith("starburst") || ids.get(i).equals("star_shard")) {
                    mc.player.connection.sendCommand("setblock " + (x + 1) + " " + (y + 1) + " " + z
                            + " " + b);
                    continue;
                }
                mc.player.connection.sendCommand("fill " + x + " " + y + " " + z + " "
                        + (x + 2) + " " + (y + 2) + " " + z + " " + b);
            }
            return true;
        });
        sleep(40);
        // Narrower field of view for the wall shots, one per half.
        STEPS.add(mc -> { mc.options.fov().set(60); return true; });
        for (int half = 0; half < 2; half++) {
            // The two halves are centred at x -14 and 14; the camera stands at z 4 with yaw 180
            // facing the wall and pitch -12 looking slightly up.
            int cx = half == 0 ? -14 : 14;
            at("tp @s " + cx + " $U 4 180 -12");
            camera(net.minecraft.client.CameraType.FIRST_PERSON);
            sleep(30);
            shot("blocks_day_" + half);
        }
        // Both halves are shot again at midnight using the same positions.
        cmd("time set 18000");
        sleep(10);
        // Emission needs a dark frame.
        for (int half = 0; half < 2; half++) {
            int cx = half == 0 ? -14 : 14;
            at("tp @s " + cx + " $U 4 180 -12");
            sleep(20);
            shot("blocks_night_" + half);
        }
        cmd("time set 6000");
        STEPS.add(mc -> { mc.options.fov().set(70); return true; });
    }

    /** All four pieces of every suit: front/back/side by day, front by night. */
    private static void suits() {
        cmd("gamerule doDaylightCycle false");
        cmd("time set 6000");
        STEPS.add(mc -> {
            padY = ground(mc, 0, 0);
            mc.player.connection.sendCommand("tp @s 0 " + (padY + 1) + " 0");
            return true;
        });
        sleep(60);
        STEPS.add(mc -> {
            padY = ground(mc, 0, 0);
            return true;
        });
        // A 13 by 13 smooth stone pad one below the player, with three layers of air above it.
        at("fill -6 $B -6 6 $B 6 minecraft:smooth_stone");
        at("fill -6 $Y -6 6 $A 6 minecraft:air");
        // Narrow field of view for the suit shots.
        STEPS.add(mc -> { mc.options.fov().set(40); return true; });
        for (Suit su : Suit.values()) {
           at("item replace entity @s armor.head with doomsday:" + su.id + "_helmet");
            at("item replace entity @s armor.chest with doomsday:" + su.id + "_chestplate");
            at("item replace entity @s armor.legs with doomsday:" + su.id + "_leggings");
            at("item replace entity @s armor.feet with doomsday:" + su.id + "_boots");
            // Three fixed views.
            float[][] views = { { 180, 8 }, { 0, 8 }, { 90, 8 } };
            String[] tags = { "front", "back", "side" };
            for (int v = 0; v < views.length; v++) {
                at("tp @s 0 $Y 0 " + views[v][0] + " " + views[v][1]);
                camera(v == 0 ? net.minecraft.client.CameraType.THIRD_PERSON_FRONT
                        : net.minecraft.client.CameraType.THIRD_PERSON_BACK);
                sleep(14);
                shot("suit_" + su.id + "_" + tags[v]);
            }
        }
        // Night pass: emission is only visible in the dark.
        cmd("time set 18000");
        sleep(20);
        for (Suit su : Suit.values()) {
            at("item replace entity @s armor.head with doomsday:" + su.id + "_helmet");
            at("item replace entity @s armor.chest with doomsday:" + su.id + "_chestplate");
            at("item replace entity @s armor.legs with doomsday:" + su.id + "_leggings");
            at("item replace entity @s armor.feet with doomsday:" + su.id + "_boots");
            at("tp @s 0 $Y 0 180 8");
            camera(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
            sleep(14);
            shot("suit_" + su.id + "_night");
        }
        cmd("time set 6000");
        STEPS.add(mc -> { mc.options.fov().set(70); mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON); return true; });
        at("clear @s");
    }

    /**
     * Builds a 41 by 41 stage at spawn, then queues a veins shot, anchor shots and a husk
     * sequence, one fire take per arm, suit shots and a dowser shot. Filters in the part can
     * reduce it to the arm takes alone.
     */
    private static void gear() {
            // One flat stage at spawn: ore veins, anchors, one take per arm,
            // suits and the relic dowser.
            cmd("difficulty easy");
            cmd("gamerule doMobSpawning false");
            cmd("gamerule doDaylightCycle false");
            cmd("time set 6000");
            STEPS.add(mc -> {
                padY = ground(mc, 0, 0);
                mc.player.connection.sendCommand("tp @s 0 " + (padY + 1) + " 0");
                return true;
            });
            sleep(60);
            STEPS.add(mc -> {
                padY = ground(mc, 0, 0);
                return true;
            });
            at("fill -20 $B -20 20 $B 20 minecraft:smooth_stone");
            at("fill -20 $Y -20 20 $A 20 minecraft:air");
            at("fill -20 $A -20 20 $A 20 minecraft:air");
            sleep(4);
            // Clear the air above the stage.
            STEPS.add(mc -> {
                // Clears one 41 by 41 layer per command for 13 layers above the stage, from padY +
                // 3 to padY + 15.
                for (int k = 3; k < 16; k++) mc.player.connection.sendCommand("fill -20 " + (padY + k) + " -20 20 " + (padY + k) + " 20 minecraft:air");
                return true;
            });
            sleep(20);
            // "gear:<arm>" limits the takes to the named arms and "gearfp" shoots all of them in
            // first person; either one skips everything except the arm takes.
            boolean only = PART.contains("gear:") || PART.contains("gearfp");
            boolean fp = PART.contains("gearfp");
            if (!only) {
            // One relic ore per weapon on a wall at x = 18.
            STEPS.add(mc -> {
                var all = Weapon.values();
                for (int i = 0; i < all.length; i++) {
                    // Nine ores per column, two blocks apart: z from -8 to 8, with each further
                    // group of nine two blocks higher. Weapon 10 lands at z -6, y padY + 3.
                    int z = -8 + (i % 9) * 2, y = padY + 1 + (i / 9) * 2;
                    mc.player.connection.sendCommand("setblock 18 " + y + " " + z + " doomsday:"
                            + Gear.of(all[i]).relic + "_ore");
                }
                // Backing wall behind the ores.
                mc.player.connection.sendCommand("fill 19 " + padY + " -10 19 " + (padY + 4) + " 10 minecraft:deepslate_tiles");
                return true;
            });
            sleep(10);
            // Yaw -90 faces +x toward the ore wall.
            at("tp @s 12 $A 0 -90 8");
            camera(net.minecraft.client.CameraType.FIRST_PERSON);
            sleep(30);
            shot("gear_veins");
            // Each anchor block on a small stepped base.
            String[][] anchors = {
                    { "swarm_commander", "inert_nanite" }, { "helios_altar", "sunfire_glass" },
                    { "nova_reactor", "trinitite" }, { "cryo_spire", "cryo_ice" },
                    { "tide_engine", "starmatter" }, { "gravity_anchor", "compressed_stone" }
                };
                for (int i = 0; i < anchors.length; i++) {
                    // Anchors sit at x -15, -9, -3, 3, 9 and 15 on z 14, each on a 5 by 5 layer,
                    // then a 3 by 3 layer, of its base block.
                    int x = -15 + i * 6;
                    at("fill " + (x - 2) + " $Y 12 " + (x + 2) + " $Y 16 doomsday:" + anchors[i][1]);
                    at("fill " + (x - 1) + " $U 13 " + (x + 1) + " $U 15 doomsday:" + anchors[i][1]);
                    at("setblock " + x + " $A 14 doomsday:" + anchors[i][0]);
                }
                // Paint a home biome around two anchors: nanite waste by the swarm commander at
                // x -15, galactic scar by the tide engine at x 9.
                at("fillbiome -19 $B 9 -11 $A 19 doomsday:nanite_waste");
                at("fillbiome 7 $B 9 11 $A 19 doomsday:galactic_scar");
                sleep(100);
                at("tp @s 0 $A -2 0 18");
                sleep(10);
                // Rises to padY + 5 at z -3 facing +z with pitch 22 to frame the whole anchor row.
                STEPS.add(mc -> { mc.player.connection.sendCommand("tp @s 0 " + (padY + 5) + " -3 0 22"); return true; });
                sleep(30);
                shot("gear_anchors");
                // Husks near the swarm commander.
                for (int k = 0; k < 3; k++) {
                    // Husks at x -17, -15 and -13 on z 6, between the camera at z 2 and the
                    // commander at z 14; the three shots follow them over about 80 ticks.
                    at("summon husk " + (-17 + k * 2) + " $Y 6 {PersistenceRequired:1b}");
                }
                at("tp @s -15 $A 2 0 25");
                sleep(24);
                shot("gear_commander_a");
                sleep(14);
                shot("gear_commander_b");
                sleep(40);
                shot("gear_commander_c");
                at("kill @e[type=husk]");
                at("kill @e[type=item]");
            }
            // One take per gear arm: three husks ahead, fire, then three
            // shots at weapon-specific tick offsets.
            for (Gear g : Gear.values()) {
                // With a "gear:" filter only arms named in the part get a take.
                if (PART.contains("gear:") && !PART.contains("gear:" + g.arm)) continue;
                at("kill @e[type=husk]");
                at("kill @e[type=item]");
                at("summon husk -2 $Y -7 {PersistenceRequired:1b}");
                at("summon husk 0 $Y -9 {PersistenceRequired:1b}");
                at("summon husk 2 $Y -7 {PersistenceRequired:1b}");
                at("item replace entity @s weapon.mainhand with doomsday:" + g.arm);
                int pitch = g.weapon() == Weapon.HALLEY_COMET ? 0 : (g.kind.charged ? 3 : 12);
                at("tp @s 0 $Y 0 180 " + pitch);
                boolean ahead = switch (g.weapon()) {
                    case MAGNETAR_QUAKE, SIRIUS_RAILGUN, PLEIADES_FALL,
                         IO_ERUPTION, PLUTO_WINTER, HALLEY_COMET -> true;
                    default -> false;
                };
                // First person for forward-firing weapons or gearfp, otherwise
                // third person from behind.
                camera((ahead || fp) ? net.minecraft.client.CameraType.FIRST_PERSON
                                : net.minecraft.client.CameraType.THIRD_PERSON_BACK);
                sleep(12);
                // Fires on the server thread as the first listed player; the shot offsets below
                // count from this step.
                onServer(level -> Abilities.fire(level, level.getServer().getPlayerList().getPlayers().get(0), g, 1f, 1f));
                // Shot ticks after firing, chosen per weapon; e.g. the default {3, 8, 16} queues
                // sleeps of 2, 4 and 7 between shots.
                int[] t = switch (g.weapon()) {
                    case PLEIADES_FALL -> new int[]{10, 22, 34};
                    case IO_ERUPTION -> new int[]{6, 12, 20};
                    case SAGITTARIUS_MAW -> new int[]{10, 30, 62};
                    case JOVIAN_STORM -> new int[]{16, 50, 101};
                    case SATURN_RINGFALL -> new int[]{10, 30, 60};
                    case TABBY_SWARM -> new int[]{14, 34, 60};
                    case MILKOMEDA_MERGER -> new int[]{12, 25, 40};
                    case ANDROMEDA_COLLISION -> new int[]{8, 16, 28};
                    case SOLAR_LANCE -> new int[]{8, 19, 26};
                    case APOPHIS_IMPACT -> new int[]{12, 25, 32};
                    default -> new int[]{3, 8, 16};
                };
                shotsFrom((fp ? "gearfp_" : "gear_") + g.arm, 0, t);
            sleep(10);
            }
            at("kill @e[type=husk]");
            at("kill @e[type=item]");
            at("item replace entity @s weapon.mainhand with minecraft:air");
            // Filtered runs end here, after the arm takes.
            if (only) return;
            for (Suit su : Suit.values()) {
                at("item replace entity @s armor.head with doomsday:" + su.id + "_helmet");
                at("item replace entity @s armor.chest with doomsday:" + su.id + "_chestplate");
                at("item replace entity @s armor.legs with doomsday:" + su.id + "_leggings");
                at("item replace entity @s armor.feet with doomsday:" + su.id + "_boots");
                at("tp @s 0 $Y 0 180 5");
                camera(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
                sleep(16);
                shot("gear_suit_" + su.id);
            }
            at("clear @s");
            // Relic ores under the floor for the relic dowser shot.
            at("setblock 6 $B -6 doomsday:helios_ember_ore");
            at("setblock -7 $B -3 doomsday:nova_remnant_ore");
            at("setblock 3 $B 7 doomsday:spiral_core_ore");
            at("item replace entity @s weapon.mainhand with doomsday:relic_dowser");
            at("tp @s 0 $Y 0 160 30");
            camera(net.minecraft.client.CameraType.FIRST_PERSON);
            sleep(10);
            onServer(level -> {
                var p = level.getServer().getPlayerList().getPlayers().get(0);
                // Uses the dowser on the server thread as if the player had used it with the main
                // hand.
                p.getMainHandItem().use(level, p, net.minecraft.world.InteractionHand.MAIN_HAND);
            });
            sleep(20);
            shot("gear_dowser");
            at("clear @s");
            camera(net.minecraft.client.CameraType.FIRST_PERSON);
            sleep(10);
    }

    /**
     * Returns true when done, so it is removed; false keeps it at the head to be called again next
     * tick.
     */
    private interface Step { boolean run(Minecraft mc); }

    private static void cmd(String c) {
        // The command text is fixed when queued and sent as the player when the step runs.
        STEPS.add(mc -> { mc.player.connection.sendCommand(c); return true; });
    }

    private static void sleep(int ticks) {
        // Only sets the count when reached; onTick then returns and spends the ticks.
        STEPS.add(mc -> { wait = ticks; return true; });
    }

    private static void shot(String name) {
        // onTick stops after this step until onRender grabs the frame.
        STEPS.add(mc -> { pendingShot = name; return true; });
    }

    /** Shots at the given tick offsets from now. */
    private static void shots(String tag, int... ticks) {
        shotsFrom(tag, 0, ticks);
    }

    /** Before every shot, return to the vantage and face the strike point. */
    private static void pinnedShots(String tag, int start, int x, int z, int... ticks) {
        int last = start;
        for (int t : ticks) {
            int gap = t - last - 4;
            if (gap > 0) sleep(gap);
            STEPS.add(mc -> {
                mc.player.connection.sendCommand(String.format(java.util.Locale.ROOT,
                        "tp @s %.1f %.1f %.1f", VANTAGE[0], VANTAGE[1], VANTAGE[2]));
                return true;
            });
            sleep(2);
            STEPS.add(mc -> {
                face(mc, new Vec3(x + 0.5 - mc.player.getX(), groundY - mc.player.getEyeY(),
                        z + 0.5 - mc.player.getZ()).normalize());
                return true;
            });
            shot(tag + "_t" + t);
            last = t;
        }
    }

    /** Shots from the vantage aimed between the newest sky effect and the
     *  strike point.  Milkomeda is the exception: it starts overhead with a
     *  wider field of view and turns toward the ground as the shots go on. */
    private static void approachShots(String tag, int start, int x, int z, int... ticks) {
        // along is each offset as a fraction of the last one; with no offsets end is 1, so no
        // division by zero can occur.
        int last = start;
        int end = ticks.length > 0 ? ticks[ticks.length - 1] : 1;
        for (int t : ticks) {
            float along = (float) t / end;
            int gap = t - last - 4;
            if (gap > 0) sleep(gap);
            STEPS.add(mc -> {
                mc.player.connection.sendCommand(String.format(java.util.Locale.ROOT,
                        "tp @s %.1f %.1f %.1f", VANTAGE[0], VANTAGE[1], VANTAGE[2]));
                return true;
            });
            sleep(2);
            STEPS.add(mc -> {
                Vec3 down = new Vec3(x + 0.5 - mc.player.getX(), groundY - mc.player.getEyeY(),
                        z + 0.5 - mc.player.getZ()).normalize();
                Vector3f d = WorldFx.newestSky();
                Vec3 sky = d == null ? new Vec3(0, 1, 0) : new Vec3(d.x, d.y, d.z);
                boolean overhead = tag.contains("milkomeda");
                // Weight on the sky direction: 0.62 normally; for Milkomeda 1 - 0.75 * along
                // squared, e.g. 0.8125 at along 0.5 and 0.25 at the last shot. The two unit
                // vectors are blended, then normalised.
                double w = overhead ? 1.0 - 0.75 * along * along : 0.62;
                face(mc, sky.scale(w).add(down.scale(1.0 - w)).normalize());
                if (overhead) mc.options.fov().set(100);
                return true;
            });
            shot(tag + "_up" + t);
            // Queued after the shot, and the queue waits for the grab, so the wider view is in the
            // frame before the field of view goes back to 70.
            STEPS.add(mc -> { mc.options.fov().set(70); return true; });
            last = t;
        }
    }

    /** Shots at tick offsets counted from {@code start}. */
    private static void shotsFrom(String tag, int start, int... ticks) {
        int last = start;
        for (int t : ticks) {
            // One tick is taken off each gap for the shot step itself, so offsets {3, 8, 16} sleep
            // 2, 4 and 7.
            int gap = t - last - 1;
            if (gap > 0) sleep(gap);
            shot(tag + "_t" + t);
            last = t;
        }
    }

    private static void fly(boolean on) {
        STEPS.add(mc -> {
            mc.player.getAbilities().flying = on;
            // Sends the changed flying flag to the server so it is not reset.
            mc.player.onUpdateAbilities();
            return true;
        });
    }

    private static void view(float yaw, float pitch) {
        STEPS.add(mc -> {
            mc.player.setYRot(yaw);
            mc.player.setXRot(pitch);
            // Setting the previous rotation too stops the renderer blending from the old view into
            // the frame.
            mc.player.yRotO = yaw;
            mc.player.xRotO = pitch;
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            return true;
        });
    }

    /**
     * Same yaw and pitch maths as aim() but for the player, also setting head and previous
     * rotation so the next frame shows the new aim without a blend, and forcing first person.
     */
    private static void face(Minecraft mc, Vec3 d) {
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, d.y))));
        mc.player.setYRot(yaw);
        mc.player.setXRot(pitch);
        mc.player.yRotO = yaw;
        mc.player.xRotO = pitch;
        mc.player.setYHeadRot(yaw);
        mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
    }
}
