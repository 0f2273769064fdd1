/*
 * Keeps an anchor's pyramid tier and home-biome flag, derives its ward radius from them, and runs
 * the ward from the static serverTick. serverTick re-measures the pyramid on the first tick and
 * then every 80 ticks, reports the ward to Wards every tick, and calls work every 20 ticks. work
 * gathers non-spectator players and living Enemy mobs inside the radius, then applies the kind's
 * buffs and penalties. tier and home are saved and sent to clients; radius is rebuilt from them on
 * load, and setRemoved unmarks the ward.
 */
package dev.doomsday.block.device;

import dev.doomsday.core.Weapon;
import dev.doomsday.effect.DoomDamage;
import dev.doomsday.effect.DoomEffects;
import dev.doomsday.gear.Spark;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * State and behaviour of an anchor.
 *
 * <p>The tier is the number of complete steps of {@link AnchorKind#base base blocks} in the
 * pyramid beneath the anchor (up to 4), re-measured every 80 ticks. The ward radius follows
 * from the power and whether the anchor stands in its home biome. Every 20 ticks the ward
 * buffs players and affects hostiles inside that radius.
 */
public class AnchorBlockEntity extends BlockEntity {
	/**
	 * Count of complete pyramid steps, 0 to 4, as returned by measure.
	 */
	private int tier;
	private boolean home;
	/**
	 * Starts at AnchorKind.radius(0, false), which is 16, until the first measurement sets the
	 * real value.
	 */
	private int radius = AnchorKind.radius(0, false);
	/**
	 * Not saved, so a new or reloaded entity measures on its first server tick instead of waiting
	 * for the 80-tick schedule.
	 */
	private boolean read;

	public AnchorBlockEntity(BlockPos pos, BlockState state) {
		super(Devices.ANCHOR.get(), pos, state);
	}

	public AnchorKind kind() {
		// Falls back to SWARM_COMMANDER when the block at this position is not an AnchorBlock.
		return getBlockState().getBlock() instanceof AnchorBlock a ? a.kind : AnchorKind.SWARM_COMMANDER;
	}

	public int tier() {
		return tier;
	}

	public boolean home() {
		return home;
	}

	public int radius() {
		return radius;
	}

	/** Outside its home biome the anchor works at power 1 at most. */
	public int power() {
		// Example: tier 3 gives power 3 at home and 1 away; tier 0 gives 0 either way.
		return home ? tier : Math.min(tier, 1);
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, AnchorBlockEntity be) {
		if (!(level instanceof ServerLevel sl)) {
			return;
		}
		// Adding the low six bits of the packed position shifts each anchor's schedule by 0 to 63
		// ticks, so anchors at different positions measure and work on different ticks.
		long t = level.getGameTime() + (pos.asLong() & 63);
		if (!be.read || t % 80 == 0) {
			be.read = true;
			int tier = be.measure(sl);
			boolean home = be.kind().home(level.getBiome(pos));
			// Only a change in tier or home rebuilds the radius, marks the entity dirty and sends
			// a block update (flag 3), so clients get the new values through getUpdateTag.
			if (tier != be.tier || home != be.home) {
				if (tier > be.tier) {
					// The chime plays only when the tier rises, and its pitch climbs 0.15 per
					// tier: tier 2 gives 1.1.
					level.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.0F, 0.8F + tier * 0.15F);
				}
				be.tier = tier;
				be.home = home;
				be.radius = AnchorKind.radius(be.power(), home);
				be.setChanged();
				level.sendBlockUpdated(pos, state, state, 3);
			}
		}
		// Sent every tick with the current radius, power and home flag; setRemoved reverses it
		// with Wards.unmark.
		Wards.mark(sl, pos, be.kind(), be.radius, be.power(), be.home);
		if (t % 20 == 0) {
			be.work(sl);
		}
		// The hum falls halfway between measurements and only plays while power is above zero.
		if (t % 80 == 40 && be.power() > 0) {
			level.playSound(null, pos, SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 0.5F, 1.2F);
		}
	}

	/**
	 * Step s is the (2s+1) by (2s+1) square s blocks below the anchor, and every block in it must
	 * be a base block of the kind. The result is the last full step, counting stops at the first
	 * gap or below the world floor. Example: full 3x3 and 5x5 layers with one wrong block in the
	 * 7x7 give 2; a gap in the 3x3 gives 0 whatever lies deeper.
	 */
	private int measure(ServerLevel level) {
		AnchorKind k = kind();
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		int steps = 0;
		for (int s = 1; s <= 4; s++) {
			int y = worldPosition.getY() - s;
			if (y < level.getMinBuildHeight()) {
				break;
			}
			for (int dx = -s; dx <= s; dx++) {
				for (int dz = -s; dz <= s; dz++) {
					if (!k.base(level.getBlockState(m.set(worldPosition.getX() + dx, y, worldPosition.getZ() + dz)))) {
						return steps;
					}
				}
			}
			steps = s;
		}
		return steps;
	}

	private void work(ServerLevel level) {
		AnchorKind k = kind();
		int p = power();
		Vec3 c = Vec3.atCenterOf(worldPosition);
		// Vertically the box spans the world's height, so within, which ignores Y, does the only
		// real filtering by trimming the square to a circle.
		AABB box = new AABB(c, c).inflate(radius, level.getHeight(), radius);
		List<Player> allies = new ArrayList<>();
		// Every ally loses the kind's cleansed effects on every work call.
		for (Player pl : level.getEntitiesOfClass(Player.class, box, x -> !x.isSpectator() && within(x))) {
			allies.add(pl);
			for (Holder<MobEffect> e : k.cleansed()) {
				pl.removeEffect(e);
			}
		}
		// Only living monsters inside the ward count as hostile.
		List<LivingEntity> hostiles = level.getEntitiesOfClass(LivingEntity.class, box,
				x -> x instanceof Enemy && x.isAlive() && within(x));

		switch (k) {
			case SWARM_COMMANDER -> {
				for (Player pl : allies) {
					give(pl, MobEffects.REGENERATION, p >= 3 ? 1 : 0);
					give(pl, MobEffects.MOVEMENT_SPEED, p >= 3 ? 1 : 0);
					if (p >= 2) {
						give(pl, MobEffects.DAMAGE_BOOST, p >= 4 ? 1 : 0);
						mend(pl);
					}
				}
				// Nearest hostiles first; at most 2 + power are struck for 3 + power damage each,
				// so power 3 hits up to 5 mobs for 6.
				hostiles.sort(Comparator.comparingDouble(e -> e.distanceToSqr(c)));
				int n = Math.min(2 + p, hostiles.size());
				if (n > 0) {
					int[] ids = new int[n];
					for (int i = 0; i < n; i++) {
						LivingEntity e = hostiles.get(i);
						// Resetting the invulnerability timer lets the hit land even on a mob that
						// was just damaged.
						e.invulnerableTime = 0;
						e.hurt(DoomDamage.weapon(level, Weapon.TABBY_SWARM, null), 3 + p);
						ids[i] = e.getId();
					}
					Spark.ANCHOR_ZAP.send(level, c.add(0, 1.2, 0), c, k.colour, 0, ids);
					level.playSound(null, worldPosition, SoundEvents.CONDUIT_ATTACK_TARGET, SoundSource.BLOCKS, 0.6F, 1.8F);
				}
			}
			case HELIOS_ALTAR -> {
				for (Player pl : allies) {
					give(pl, MobEffects.FIRE_RESISTANCE, 0);
					if (level.isDay()) {
						give(pl, MobEffects.REGENERATION, p >= 3 ? 1 : 0);
					}
					// work runs every 20 ticks, so exactly one call in each 200-tick span falls in
					// this window and gives one tick of saturation.
					if (p >= 2 && level.getGameTime() % 200 < 20) {
						pl.addEffect(new MobEffectInstance(MobEffects.SATURATION, 1, 0, true, false, false));
					}
				}
				for (LivingEntity e : hostiles) {
					if (e.getType().is(EntityTypeTags.UNDEAD) && !e.fireImmune()) {
						e.igniteForSeconds(3);
					}
				}
				// Daytime plant growth around the altar, at most 48 blocks out.
				if (level.isDay() && p > 0) {
					// Six growth attempts per power level, so power 2 makes 12.
					grow(level, 6 * p, Math.min(radius, 48));
				}
			}
			case NOVA_REACTOR -> {
				for (Player pl : allies) {
					give(pl, MobEffects.DIG_SPEED, p >= 3 ? 1 : 0);
					if (p >= 2) {
						give(pl, MobEffects.DAMAGE_BOOST, p >= 4 ? 1 : 0);
					}
				}
				for (LivingEntity e : hostiles) {
					e.addEffect(new MobEffectInstance(DoomEffects.IRRADIATED, 60, 0));
				}
			}
			case CRYO_SPIRE -> {
				for (Player pl : allies) {
					give(pl, MobEffects.DAMAGE_RESISTANCE, p >= 3 ? 1 : 0);
					if (p >= 2) {
						give(pl, MobEffects.FIRE_RESISTANCE, 0);
					}
					// Clears any built-up freezing on allies each call.
					pl.setTicksFrozen(0);
				}
				for (LivingEntity e : hostiles) {
					e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, p >= 3 ? 2 : 1));
					if (p >= 2) {
						e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0));
					}
				}
			}
			case TIDE_ENGINE -> {
				for (Player pl : allies) {
					give(pl, MobEffects.JUMP, 1);
					if (p >= 2) {
						give(pl, MobEffects.MOVEMENT_SPEED, 0);
					}
					// Only players who are airborne, have fallen more than 2.5 blocks and are not
					// flying get slow falling.
					if (!pl.onGround() && pl.fallDistance > 2.5F && !pl.getAbilities().flying) {
						pl.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 40, 0, true, false, true));
					}
					// Flight is granted only in the home biome at power 2 or more.
					if (home && p >= 2 && pl instanceof ServerPlayer sp) {
						Wards.grantFlight(sp);
					}
				}
			}
			case GRAVITY_ANCHOR -> {
				for (Player pl : allies) {
					give(pl, MobEffects.DAMAGE_RESISTANCE, p >= 3 ? 1 : 0);
					if (p >= 2) {
						give(pl, MobEffects.DIG_SPEED, 0);
					}
				}
				for (LivingEntity e : hostiles) {
					e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2));
					if (!e.onGround()) {
						// Airborne hostiles are pushed down at 0.4 blocks per tick or faster;
						// hurtMarked makes the server send the changed motion to clients.
						e.setDeltaMovement(e.getDeltaMovement().x, Math.min(e.getDeltaMovement().y, -0.4), e.getDeltaMovement().z);
						e.hurtMarked = true;
					}
					// With calls 20 ticks apart, this 40-tick window lets the 1-point hit land on
					// every other call.
					if (p >= 3 && level.getGameTime() % 40 < 20) {
						e.invulnerableTime = 0;
						e.hurt(DoomDamage.weapon(level, Weapon.SIRIUS_RAILGUN, null), 1.0F);
					}
				}
			}
		}
	}

	/**
	 * Uses horizontal distance from the block centre only, and the edge counts: with radius 16, an
	 * entity 16 blocks due east is inside.
	 */
	public boolean within(Entity e) {
		double dx = e.getX() - (worldPosition.getX() + 0.5);
		double dz = e.getZ() - (worldPosition.getZ() + 0.5);
		return dx * dx + dz * dz <= (double) radius * radius;
	}

	/**
	 * Reapplies 100 ticks when the effect is missing or weaker, or has under 60 ticks left.
	 * Because work runs every 20 ticks, a buff stays up while the player remains in the ward,
	 * shown as ambient and without particles.
	 */
	private static void give(Player p, Holder<MobEffect> e, int amp) {
		MobEffectInstance now = p.getEffect(e);
		if (now == null || now.getAmplifier() < amp || now.getDuration() < 60) {
			p.addEffect(new MobEffectInstance(e, 100, amp, true, false, true));
		}
	}

	/** Restores one point of durability to each damaged equipped item. */
	private static void mend(Player p) {
		for (EquipmentSlot s : EquipmentSlot.values()) {
			ItemStack st = p.getItemBySlot(s);
			if (st.isDamaged()) {
				// One point per call, and SWARM_COMMANDER calls this every 20 ticks at power 2 or
				// more.
				st.setDamageValue(st.getDamageValue() - 1);
			}
		}
	}

	/** Random-ticks up to {@code n} growable plants at the surface within {@code r} blocks
	 *  horizontally, grass blocks excluded. */
	private void grow(ServerLevel level, int n, int r) {
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		for (int i = 0; i < n; i++) {
			// Each of X and Z is uniform within r of the anchor; r = 48 gives 97 possible values
			// each.
			int x = worldPosition.getX() + level.random.nextInt(r * 2 + 1) - r;
			int z = worldPosition.getZ() + level.random.nextInt(r * 2 + 1) - r;
			// The heightmap gives the Y above the top motion-blocking block, so dy 0 tests the
			// space on the surface and dy 1 the surface block itself.
			int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
			for (int dy = 0; dy <= 1; dy++) {
				m.set(x, y - dy, z);
				BlockState s = level.getBlockState(m);
				if (s.getBlock() instanceof BonemealableBlock && s.isRandomlyTicking() && !s.is(Blocks.GRASS_BLOCK)) {
					// An immutable copy is passed because m is reused; break stops after the first
					// plant found in this column.
					s.randomTick(level, m.immutable(), level.random);
					break;
				}
			}
		}
	}

	@Override
	public void setRemoved() {
		super.setRemoved();
		// Wards is only tracked on the server, so the client side skips unmarking.
		if (level instanceof ServerLevel sl) {
			Wards.unmark(sl, worldPosition);
		}
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		// radius is not stored, because loadAdditional rebuilds it from tier and home.
		tag.putInt("tier", tier);
		tag.putBoolean("home", home);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		tier = tag.getInt("tier");
		home = tag.getBoolean("home");
		radius = AnchorKind.radius(power(), home);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag t = super.getUpdateTag(registries);
		// Adds tier and home to the sync tag so the client sees the same values as the server.
		saveAdditional(t, registries);
		return t;
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	/** Render bounds covering the beam above the anchor. */
	public AABB renderBox() {
		// Covers the block plus two blocks to each side horizontally, reaching 128 blocks up.
		return new AABB(worldPosition).inflate(2, 0, 2).expandTowards(0, 128, 0);
	}
}
