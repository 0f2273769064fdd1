package dev.doomsday.client.film;

import dev.doomsday.DoomConfig;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.fx.Shake;
import dev.doomsday.network.DoomNetwork;
import dev.doomsday.network.FilmDonePacket;
import dev.doomsday.network.FilmPacket;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Owns the strike film's playback loop: renders it every frame, adjusts the camera and fov
 * ({@link ViewportEvent}) during the prelude, hides the GUI layers and hand
 * ({@link RenderGuiLayerEvent}/{@link RenderHandEvent}), plays the film's sound cues, and
 * reports back to the server when the film ends.
 */
@EventBusSubscriber(modid = "doomsday", value = Dist.CLIENT)
public final class FilmPlayer {

	@Nullable
	private static StrikeFilm film;
	private static long startMs; // Util.getMillis() clock
	/**
	 * pausedAt is -1 when not paused; otherwise it is the millisecond the current pause began.
	 */
	private static long pausedAt = -1, pausedTotal; // menu pauses don't eat film time
	private static int token;
	private static int heldTicks; // ticks spent paused
	private static float lastSoundT; // film time up to which sound cues have been played

	private FilmPlayer() {}

	public static void play(FilmPacket p) {
		// The false flag marks a finished film, as opposed to the periodic "still held" report.
		if (!DoomConfig.FILMS.get()) { // films disabled: report straight back
			DoomNetwork.toServer(new FilmDonePacket(p.token(), false));
			return;
		}
		// The old film is reported done under its own token before token is overwritten below.
		if (film != null)
			finish(false);
		film = StrikeFilm.create(p);
		token = p.token();
		startMs = Util.getMillis();
		pausedAt = -1;
		pausedTotal = 0;
		heldTicks = 0;
		// Starting below 0 lets a cue at time 0 pass the strict > check on the first tick.
		lastSoundT = -1;
	}

	public static boolean active() {
		return film != null;
	}

	/** The playing film, or null. */
	@Nullable
	public static StrikeFilm current() {
		return film;
	}

	/** Film clock: seconds since play() minus any paused interval. */
	public static float time() {
		if (film == null)
			return 0;
		long now = Util.getMillis();
		// During an open pause the running interval counts too, so the clock stays frozen.
		long paused = pausedTotal + (pausedAt >= 0 ? now - pausedAt : 0);
		return (now - startMs - paused) / 1000f;
	}

	/** Whether a film is playing and not paused. */
	public static boolean showing() {
		return film != null && pausedAt < 0;
	}

	/**
	 * Cancel without telling the server.
	 */
	public static void abort() {
		// The film state is cleared, but the server gets no FilmDonePacket.
		film = null;
		ScarMap.endLive();
		ScarDecal.end();
	}

	/**
	 * End the playing film early, with the closing flash.
	 */
	public static void skip() {
		if (film != null)
			finish(true);
	}

	private static void finish(boolean flash) {
		if (film == null)
			return;
		// Kept for the weapon colour of the closing flash after film is cleared.
		StrikeFilm done = film;
		// Cleared first, so a repeat call returns at the null check instead of sending a second
		// report.
		film = null;
		ScarMap.endLive();
		ScarDecal.end();
		DoomNetwork.toServer(new FilmDonePacket(token, false));
		Minecraft mc = Minecraft.getInstance();
		if (flash && mc.player != null) {
			ImpactFrames.filmCut(mc.player.getEyePosition(), .85f, done.weapon.color);
			Shake.add(.35f);
		}
	}

	// ---- per-frame driver -------------------------------------------------------------------

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onRenderTick(RenderFrameEvent.Post event) {
		if (film != null) {
			long now = Util.getMillis();
			if (Minecraft.getInstance().screen != null) {
				// a screen is open: the film pauses, and resumes where it left off
				if (pausedAt < 0) pausedAt = now;
			} else {
				// The pause is folded into pausedTotal before time() is read, so playback resumes
				// at the paused frame.
				if (pausedAt >= 0) {
					pausedTotal += now - pausedAt;
					pausedAt = -1;
				}
				float t = time();
				if (t >= film.duration())
					finish(true);
				else film.render(t, event.getPartialTick().getGameTimeDeltaPartialTick(true));
			}
		}
		// Runs with or without a film, so a flash started by finish keeps drawing after the film
		// ends.
		ImpactFrames.renderLate();
	}

	// ---- film audio -------------------------------------------------------------------------

	/**
	 * Every tick: play the cues whose film time has come since the last tick.
	 */
	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		if (film == null)
			return;
		// Aborting sends no report, since there is no world left to report to.
		if (Minecraft.getInstance().level == null) { // world gone — drop the film
			abort();
			return;
		}
		if (pausedAt >= 0) {
			// paused on a screen: tell the server every 20 ticks that the film is still held
			if (++heldTicks % 20 == 0)
				DoomNetwork.toServer(new FilmDonePacket(token, true));
			return;
		}
		float t = time();
		for (StrikeFilm.Cue cue : film.cues()) {
			// The half-open window (lastSoundT, t] plays each cue once. Paused ticks return early
			// and leave lastSoundT alone, so no cue is lost.
			if (cue.at() > lastSoundT && cue.at() <= t)
				Minecraft.getInstance().getSoundManager()
						.play(SimpleSoundInstance.forUI(cue.sound(), cue.pitch(), cue.volume()));
		}
		lastSoundT = t;
	}

	// ---- camera / fov overrides -------------------------------------------------------------

	@SubscribeEvent
	public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
		if (film == null)
			return;
		float t = time(), k = StrikeFilm.preludeLook(t);
		if (k > 0) {
			// during the prelude, pitch lerps toward -72 and the roll sways gently
			event.setPitch(Mth.lerp(k, event.getPitch(), -72f));
			event.setRoll(event.getRoll() + Mth.sin(t * 3f) * 1.2f * k);
		}
	}

	@SubscribeEvent
	public static void onFov(ViewportEvent.ComputeFov event) {
		if (film != null) {
			// the prelude narrows the fov by up to 15%
			float k = StrikeFilm.preludeLook(time());
			// At k 1 a fov of 70 becomes 59.5.
			event.setFOV(event.getFOV() * (1 - .15 * (double) k));
		}
	}

	// ---- scene takeover ---------------------------------------------------------------------

	@SubscribeEvent
	public static void onOverlay(RenderGuiLayerEvent.Pre event) {
		// Fires while paused too: every GUI layer stays hidden as long as a film is loaded.
		if (film != null)
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onHand(RenderHandEvent event) {
		if (film != null)
			event.setCanceled(true);
	}
}
