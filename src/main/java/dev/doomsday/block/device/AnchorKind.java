package dev.doomsday.block.device;

import dev.doomsday.block.DoomBlocks;
import dev.doomsday.core.Weapon;
import dev.doomsday.effect.DoomEffects;
import dev.doomsday.terra.DoomBiomes;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The kinds of anchor, one per weapon. Each kind has a colour, its home biomes, the blocks
 * its pyramid is built from, and the effects its ward removes.
 */
public enum AnchorKind {
	/**
	 * Blocks and effects are held behind suppliers, so registry objects are resolved only when
	 * used, not when the enum initialises.
	 */
	SWARM_COMMANDER("swarm_commander", Weapon.TABBY_SWARM, 0x7AE6F8,
			List.of(DoomBiomes.NANITE_WASTE),
			() -> new Block[]{DoomBlocks.INERT_NANITE.get(), DoomBlocks.NANITE_CIRCUIT.get()},
			() -> List.of(DoomEffects.NANITE_SWARM)),

	HELIOS_ALTAR("helios_altar", Weapon.SOLAR_LANCE, 0xFFC24A,
			List.of(DoomBiomes.GLASSED_WASTE),
			() -> new Block[]{DoomBlocks.SUNFIRE_GLASS.get(), DoomBlocks.FUSED_GLASS.get()},
			() -> List.of(DoomEffects.SUNSTROKE)),

	NOVA_REACTOR("nova_reactor", Weapon.BETELGEUSE_NOVA, 0x7CFF3A,
			List.of(DoomBiomes.NUCLEAR_WASTELAND),
			() -> new Block[]{DoomBlocks.TRINITITE.get(), DoomBlocks.COOLED_SLAG.get()},
			() -> List.of(DoomEffects.IRRADIATED)),

	CRYO_SPIRE("cryo_spire", Weapon.PLUTO_WINTER, 0x9FE8FF,
			List.of(DoomBiomes.FROZEN_WASTE, DoomBiomes.IMPACT_WASTE),
			() -> new Block[]{DoomBlocks.CRYO_ICE.get(), DoomBlocks.PERMAFROST.get()},
			() -> List.of(DoomEffects.DEEP_FREEZE, DoomEffects.IMPACT_WINTER)),

	TIDE_ENGINE("tide_engine", Weapon.ANDROMEDA_COLLISION, 0xC8B4FF,
			List.of(DoomBiomes.GALACTIC_SCAR, DoomBiomes.MERGER_SCAR, DoomBiomes.MOONSTRUCK),
			() -> new Block[]{DoomBlocks.STARMATTER.get(), DoomBlocks.GALACTIC_CORE.get(),
					DoomBlocks.DUST_LANE.get(), DoomBlocks.STARBURST_CRYSTAL.get()},
			() -> List.of(DoomEffects.GALACTIC_TIDE, DoomEffects.TIDAL_PULSE)),

	GRAVITY_ANCHOR("gravity_anchor", Weapon.SIRIUS_RAILGUN, 0x9CC8FF,
			List.of(DoomBiomes.GRAVITY_WELL),
			() -> new Block[]{DoomBlocks.COMPRESSED_STONE.get()},
			() -> List.of(DoomEffects.CRUSHING_GRAVITY));

	/**
	 * Used as the registry name of this kind's block.
	 */
	public final String id;
	public final Weapon weapon;
	public final int colour;
	private final List<ResourceKey<Biome>> homes;
	private final Supplier<Block[]> base;
	private final Supplier<List<Holder<MobEffect>>> cleanses;

	AnchorKind(String id, Weapon weapon, int colour, List<ResourceKey<Biome>> homes,
			Supplier<Block[]> base, Supplier<List<Holder<MobEffect>>> cleanses) {
		this.id = id;
		this.weapon = weapon;
		this.colour = colour;
		this.homes = homes;
		this.base = base;
		this.cleanses = cleanses;
	}

	/** Whether the biome is one of this kind's home biomes. */
	public boolean home(Holder<Biome> biome) {
		for (ResourceKey<Biome> k : homes) {
			if (biome.is(k)) {
				return true;
			}
		}
		return false;
	}

	public List<ResourceKey<Biome>> homes() {
		return homes;
	}

	/** Whether the state is one of this kind's pyramid base blocks. */
	public boolean base(BlockState s) {
		// Every call builds a fresh array from the supplier.
		for (Block b : base.get()) {
			if (s.is(b)) {
				return true;
			}
		}
		return false;
	}

	public Block[] baseBlocks() {
		return base.get();
	}

	/** Whether this kind's ward removes the given effect. */
	public boolean cleanses(Holder<MobEffect> e) {
		for (Holder<MobEffect> h : cleanses.get()) {
			// Compares effect values, not holders, so different holders for the same effect still
			// match.
			if (h.value() == e.value()) {
				return true;
			}
		}
		return false;
	}

	public List<Holder<MobEffect>> cleansed() {
		return cleanses.get();
	}

	/** Ward reach in blocks for the given tier, larger in the home biome. */
	public static int radius(int tier, boolean home) {
		// Callers pass power. For example, 0 gives 16, or 32 at home; 4 at home gives 128. Outside
		// home, power is at most 1, so the radius is at most 24.
		return (home ? 32 + 24 * tier : 16 + 8 * tier);
	}
}
