/*
 * Once a second per player, the server looks up the biome at the player's feet, finds its mark in
 * a fixed biome-to-effect table, and then either strips that mark or tops it up. A sealed suit
 * strips harmful marks, and a cleansing ward strips any mark. The table is the only shared state
 * and is never changed.
 */
package dev.doomsday.effect;

import dev.doomsday.DoomConfig;
import dev.doomsday.block.device.Wards;
import dev.doomsday.gear.Suit;
import dev.doomsday.terra.DoomBiomes;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Standing in a wasteland biome grants that zone's mark, refreshed on a 20-tick cadence with
 * at least 70 ticks left, so it lapses a few seconds after you walk out.
 */
@EventBusSubscriber(modid = "doomsday")
public final class Zones {
	/**
	 * Eighteen biome keys, each paired with one mark; several biomes may share nothing here, and
	 * Map.ofEntries fixes no iteration order for the scan below.
	 */
	private static final Map<ResourceKey<Biome>, Holder<MobEffect>> ZONES = Map.ofEntries(
			Map.entry(DoomBiomes.GLASSED_WASTE, DoomEffects.SUNSTROKE),
			Map.entry(DoomBiomes.NUCLEAR_WASTELAND, DoomEffects.IRRADIATED),
			Map.entry(DoomBiomes.VOID_SCAR, DoomEffects.TIME_DILATION),
			Map.entry(DoomBiomes.SHATTERED_LAND, DoomEffects.MAGNETIC_STORM),
			Map.entry(DoomBiomes.MOONSTRUCK, DoomEffects.LOW_GRAVITY),
			Map.entry(DoomBiomes.FROZEN_WASTE, DoomEffects.DEEP_FREEZE),
			Map.entry(DoomBiomes.NANITE_WASTE, DoomEffects.NANITE_SWARM),
			Map.entry(DoomBiomes.IMPACT_WASTE, DoomEffects.IMPACT_WINTER),
			Map.entry(DoomBiomes.VOLCANIC_WASTE, DoomEffects.SULPHUR_FUMES),
			Map.entry(DoomBiomes.GRAVITY_WELL, DoomEffects.CRUSHING_GRAVITY),
			Map.entry(DoomBiomes.STARFALL, DoomEffects.STARLIT),
			Map.entry(DoomBiomes.STORM_SCAR, DoomEffects.GALE),
			Map.entry(DoomBiomes.RING_SCAR, DoomEffects.RING_HAIL),
			Map.entry(DoomBiomes.COMET_BASIN, DoomEffects.OUTGASSING),
			Map.entry(DoomBiomes.STERILE_WASTE, DoomEffects.STERILIZED),
			Map.entry(DoomBiomes.TRANSMUTED_LAND, DoomEffects.HEAVY_METAL),
			Map.entry(DoomBiomes.GALACTIC_SCAR, DoomEffects.GALACTIC_TIDE),
			Map.entry(DoomBiomes.MERGER_SCAR, DoomEffects.TIDAL_PULSE));

	private Zones() { }

	/**
	 * The mark this biome carries, or null if it is not wasteland.
	 */
	@Nullable
	public static Holder<MobEffect> markOf(Holder<Biome> biome) {
		// A linear scan, returning the first key the biome holder matches.
		for (Map.Entry<ResourceKey<Biome>, Holder<MobEffect>> e : ZONES.entrySet())
			if (biome.is(e.getKey())) return e.getValue();
		return null;
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// Runs server-side only; the remainder 7 picks one tick in twenty, staggered by each
		// player's own tick count, and the config toggle is read on every check.
		if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 20 != 7 || p.isSpectator() || !DoomConfig.ZONE_EFFECTS.get()) return;
		Holder<MobEffect> mark = markOf(p.level().getBiome(p.blockPosition()));
		if (mark == null) return;
		// a sealed suit strips harmful marks; a ward that cleanses this ground strips the
		// mark whatever it is
		if ((mark.value().getCategory() == MobEffectCategory.HARMFUL && Suit.sealed(p))
				|| Wards.cleansed(p.level(), p.getX(), p.getZ(), mark)) {
			// Removal is guarded, so a suited player who carries no mark is left untouched.
			if (p.hasEffect(mark)) p.removeEffect(mark);
			return;
		}
		MobEffectInstance now = p.getEffect(mark);
		// The existing amplifier and any longer duration are kept: 120 ticks left stays 120, while
		// 30 left is raised to 70, well over the 20 ticks before the next refresh.
		int amp = now != null ? now.getAmplifier() : 0;
		p.addEffect(new MobEffectInstance(mark, Math.max(70, now != null ? now.getDuration() : 0), amp, true, true, true));
	}
}
