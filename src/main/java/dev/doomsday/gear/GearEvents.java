/*
 * Game-event hooks for the mod's gear. Damage handling covers the Apophis hammer bonus and the
 * full-suit effects: fall reduction, igniting attackers and a timed shield. A per-second player
 * tick keeps suit potion effects topped up. The Kilonova hammer widens a block break into a 3x3
 * plane, and right-clicks with certain reagents convert specific blocks. Furnace fuel values are
 * set for two logs. Handlers share only two pieces of state: the wideBite flag, which stops
 * onBreak from re-entering itself, and the shield timestamp kept in each entity's persistent data.
 */
package dev.doomsday.gear;

import dev.doomsday.block.DoomBlocks;
import dev.doomsday.core.Weapon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.furnace.FurnaceFuelBurnTimeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "doomsday")
public final class GearEvents {

    private GearEvents() {}

    /** Persistent-data key holding the game time the suit shield last fired. */
    private static final String SHIELD_AT = "doomsday.shield_at";

    /** Ticks between shields for a full Doomsday suit. */
    private static final long SHIELD_COOLDOWN = 20L * 20L;

    /**
     * Set while the Kilonova hammer breaks its extra blocks, so those breaks
     * do not widen again.
     */
    private static boolean wideBite;



    /**
     * HIGH priority runs this ahead of normal-priority listeners, so they see the added damage and
     * usually skip a cancelled hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Client-side copies of the event are ignored, so every damage change and shield use
        // happens on the server.
        if (!(victim.level() instanceof ServerLevel level)) {
            return;
        }
        // Skips hits that land while the victim has more than 10 ticks of hurt cooldown left, so
        // repeated hits in that window neither spend the shield nor trigger the bonus. Sources
        // tagged to bypass the cooldown still pass.
        if (victim.invulnerableTime > 10 && !event.getSource().is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            return;
        }

        // Apophis hammer: a falling strike adds damage from the fall and spends it.
        if (event.getSource().getDirectEntity() instanceof Player p && p == event.getSource().getEntity()
                && p.getMainHandItem().getItem() instanceof StarArmItem arm
                && arm.gear.weapon() == Weapon.APOPHIS_IMPACT && p.fallDistance > 1.5f) {
            // Melee only, because the direct entity must be the attacker itself. The bonus is 2.5
            // per block fallen, capped at 24: a 4-block fall adds 10, and any fall past 9.6 blocks
            // adds the full 24.
            float bonus = Math.min(24f, p.fallDistance * 2.5f);
            event.setAmount(event.getAmount() + bonus);
            // Zeroing the fall distance spends it, so the same fall cannot boost a second hit and
            // the landing afterwards deals the player no fall damage.
            p.fallDistance = 0f;
            level.sendParticles(ParticleTypes.EXPLOSION, victim.getX(), victim.getY() + 0.3, victim.getZ(), 3, 0.4, 0.1,
                    0.4, 0.0);
            level.playSound(null, victim.getX(), victim.getY(), victim.getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 0.7f, 1.4f);
        }

        // Example: 10 fall damage becomes 4 with a full Starmatter or Doomsday suit.
        if (event.getSource().is(DamageTypeTags.IS_FALL) && (Suit.STARMATTER.full(victim) || Suit.DOOMSDAY.full(victim))) {
            event.setAmount(event.getAmount() * 0.4f);
        }
        // The direct and causing entity must match, so a projectile's shooter is not ignited, and
        // a victim hurting itself is excluded.
        if ((Suit.SUNFORGED.full(victim) || Suit.DOOMSDAY.full(victim))
                && event.getSource().getDirectEntity() instanceof LivingEntity attacker
                && attacker == event.getSource().getEntity() && attacker != victim) {
            // The hit still goes through; the attacker just burns for four seconds.
            attacker.igniteForSeconds(4f);
        }

        // A full nanoweave suit cancels one hit every 12 s, a full Doomsday
        // suit every 20 s; damage that bypasses invulnerability or armour is
        // not blocked.
        boolean nano = Suit.NANOWEAVE.full(victim);
        // Zero-damage hits are not absorbed, so they never use up the cooldown.
        if ((nano || Suit.DOOMSDAY.full(victim))
                && event.getAmount() > 0f
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !event.getSource().is(DamageTypeTags.BYPASSES_ARMOR)) {
            long now = level.getGameTime();
            // getLong gives 0 for a missing key, so the first qualifying hit is blocked once game
            // time passes the cooldown.
            long at = victim.getPersistentData().getLong(SHIELD_AT);
            // One key serves both suits, so the window runs from the last block by either suit.
            // Example: blocked at tick 1000, Nanoweave blocks again from 1240 and Doomsday from
            // 1400.
            if (now - at >= (nano ? 12L * 20L : SHIELD_COOLDOWN)) {
                // The stamp is written before cancelling, so hits inside the new window go
                // through.
                victim.getPersistentData().putLong(SHIELD_AT, now);
                event.setCanceled(true);
                Spark.SHIELD.send(level, victim.position(), victim.position(), victim.getBbHeight(), victim.getId());
                level.playSound(null, victim.getX(), victim.getY(), victim.getZ(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS,
                        1.0f, 1.6f);
                level.playSound(null, victim.getX(), victim.getY(), victim.getZ(), SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS,
                        0.4f, 2f);
            }
        }
    }

    // ---------------------------------------------------------------- armour

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Skips client players, so effects are applied once, by the server.
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Runs once per second, at tick counts 5, 25, 45 and so on, rather than every tick.
        if (p.tickCount % 20 != 5) {
            return;
        }

        // Sunforged and Doomsday suits keep fire resistance, and regenerate
        // under the open daytime sky (Doomsday also whenever hurt).
        boolean doom = Suit.DOOMSDAY.full(p);
        if (doom || Suit.SUNFORGED.full(p)) {
            // keep refreshes only under 40 ticks left (100 minus 60), so at a 20-tick cadence fire
            // resistance never lapses.
            keep(p, MobEffects.FIRE_RESISTANCE, 100, 0);
            // Sky access is tested one block above the feet, at head height.
            if ((p.level().isDay() && p.level().canSeeSky(p.blockPosition().above()))
                    || (doom && p.getHealth() < p.getMaxHealth())) {
                // For a 60-tick duration, keep's threshold is 0, so regeneration is re-added only
                // once it has expired. It can be missing for up to about 20 ticks between checks.
                keep(p, MobEffects.REGENERATION, 60, 0);
            }
        }
        if (doom || Suit.STARMATTER.full(p)) {
            // Refreshed whenever fewer than 240 ticks remain, so between checks it stays above
            // 220.
            keep(p, MobEffects.NIGHT_VISION, 300, 0);
            // Sneaking while falling slows the fall. Not while flying, not on the ground.
            if (p.isShiftKeyDown() && !p.onGround() && !p.getAbilities().flying && p.getDeltaMovement().y < 0) {
                // Thirty ticks outlasts the 20-tick cadence, so slow falling holds while the
                // player keeps sneaking in mid-fall and ends within 30 ticks after.
                p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 30, 0, true, false, true));
            }
        }
    }

    /** Re-applies an effect once it runs low or is weaker than wanted. */
    private static void keep(Player p, Holder<MobEffect> effect, int duration, int amp) {
        MobEffectInstance now = p.getEffect(effect);
        // Example: duration 100 refreshes below 40 remaining. A stronger effect already present is
        // left alone, since only a lower amplifier forces a refresh.
        if (now == null || now.getDuration() < duration - 3 * 20 || now.getAmplifier() < amp) {
            // Ambient, without particles, with the HUD icon shown.
            p.addEffect(new MobEffectInstance(effect, duration, amp, true, false, true));
        }
    }

    // --------------------------------------------------------------- pickaxes

    // The Kilonova hammer breaks a 3x3 plane facing the player, unless sneaking.
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // The destroyBlock calls below fire this event again; the flag makes those nested calls
        // return at once. Breakers that are not server players are ignored.
        if (wideBite || !(event.getPlayer() instanceof ServerPlayer p)) {
            return;
        }
        // Sneaking breaks just the one block. Only the main-hand item is checked.
        if (p.isShiftKeyDown() || !(p.getMainHandItem().getItem() instanceof StarArmItem arm)) {
            return;
        }
        if (arm.gear.weapon() != Weapon.KILONOVA_FORGE) {
            return;
        }

        BlockState centre = event.getState();
        // If the centre block would not drop with this hammer, no neighbours break either.
        if (!arm.isCorrectToolForDrops(p.getMainHandItem(), centre)) {
            return;
        }
        // Neighbours may be at most this hard, relative to the centre block.
        float ceiling = centre.getDestroySpeed(p.level(), event.getPos()) + 8.0f;

        Vec3 eye = p.getEyePosition();
        // The break event carries no face, so a 7-block ray from the eyes against block outlines
        // finds the side being looked at.
        BlockHitResult hit = p.level().clip(new ClipContext(eye,
                eye.add(p.getLookAngle().scale(7.0)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        // If the ray misses, UP is used, which gives a horizontal plane.
        Direction face = hit.getType() == HitResult.Type.BLOCK ? hit.getDirection() : Direction.UP;

        BlockPos at = event.getPos();
        // Cleared in finally, so the flag also resets after the early return or an exception.
        wideBite = true;
        try {
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                // The centre is skipped here; the original break handles it after this event.
                if (i == 0 && j == 0) {
                    continue;
                }
                // The plane lies across the face's axis. An east or west face spreads in Y and Z,
                // and a top or bottom face spreads in X and Z.
                BlockPos pos = switch (face.getAxis()) {
                    case X -> at.offset(0, i, j);
                    case Y -> at.offset(i, 0, j);
                    case Z -> at.offset(i, j, 0);
                };
                BlockState st = p.level().getBlockState(pos);
                float hard = st.getDestroySpeed(p.level(), pos);
                // Air, unbreakable blocks, blocks harder than the ceiling and anything with a
                // block entity are left in place.
                if (st.isAir() || hard < 0 || hard > ceiling || st.hasBlockEntity()) {
                    continue;
                }
                if (!arm.isCorrectToolForDrops(p.getMainHandItem(), st)) {
                    continue;
                }
                // Through the game mode, so the usual break checks, events and drops apply.
                p.gameMode.destroyBlock(pos);
                // If the hammer broke during these breaks, the rest of the plane stays unbroken.
                if (p.getMainHandItem().isEmpty()) {
                    return;
                }
            }
        }
        } finally {
            wideBite = false;
        }
    }

    // ------------------------------------------------------------- reagents

    /**
     * Right-click uses: volcanic ash and comet dust as bone meal, bottling
     * nebula gas, charging inert nanite with redstone, and relighting cooled
     * slag.
     */
    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        Player p = event.getEntity();
        ItemStack held = event.getItemStack();
        BlockPos pos = event.getPos();
        // Read once up front; each branch then pairs its held item with this state.
        BlockState state = level.getBlockState(pos);

        // Ash or comet dust acts as bone meal only on a valid target. Otherwise the click falls
        // through to the later checks and to normal use.
        if ((held.is(DoomBlocks.VOLCANIC_ASH.get().asItem()) || held.is(DoomBlocks.COMET_DUST.get().asItem()))
                && state.getBlock() instanceof BonemealableBlock bb && bb.isValidBonemealTarget(level, pos, state)) {
            if (!level.isClientSide) {
                // applyBonemeal shrinks the stack it is given, so it receives a copy. The held
                // stack shrinks only on success and outside creative.
                ItemStack copy = held.copy();
                if (BoneMealItem.applyBonemeal(copy, level, pos, p)) {
                    if (!p.getAbilities().instabuild) {
                        held.shrink(1);
                    }
                    level.levelEvent(1505, pos, 0);
                }
            }
            // done runs on both sides, so the client also reports success and vanilla use is
            // suppressed.
            done(event, level);
            return;
        }

        if (held.is(Items.GLASS_BOTTLE) && state.is(DoomBlocks.NEBULA_GAS.get())) {
            if (!level.isClientSide) {
                // The gas is removed without drops. The bottle goes into the inventory, or is
                // dropped at the player when the inventory is full.
                level.removeBlock(pos, false);
                ItemStack bottle = new ItemStack(GearItems.BOTTLED_NEBULA.get());
                if (!p.getAbilities().instabuild) {
                    held.shrink(1);
                }
                if (!p.getInventory().add(bottle)) {
                    p.drop(bottle, false);
                }
                level.playSound(null, pos, SoundEvents.BOTTLE_FILL_DRAGONBREATH, SoundSource.PLAYERS, 1f, 1.2f);
            }
            done(event, level);
            return;
        }

        if (held.is(Items.REDSTONE) && state.is(DoomBlocks.INERT_NANITE.get())) {
            if (!level.isClientSide) {
                // Flag 3 notifies neighbours and sends the change to clients.
                level.setBlock(pos, DoomBlocks.NANITE_GOO.get().defaultBlockState(), 3);
                if (!p.getAbilities().instabuild) {
                    held.shrink(1);
                }
                level.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 0.8f, 1.6f);
                ((ServerLevel) level).sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        pos.getX() + 0.5, pos.getY() + 1.05, pos.getZ() + 0.5, 16, 0.35, 0.05, 0.35, 0.05);
            }
            done(event, level);
            return;
        }

        if ((held.is(Items.FIRE_CHARGE) || held.is(Items.FLINT_AND_STEEL)) && state.is(DoomBlocks.COOLED_SLAG.get())) {
            if (!level.isClientSide) {
                level.setBlock(pos, DoomBlocks.MOLTEN_SLAG.get().defaultBlockState(), 3);
                if (!p.getAbilities().instabuild) {
                    // A fire charge is used up. Flint and steel instead loses one durability from
                    // the hand that used it.
                    if (held.is(Items.FIRE_CHARGE)) {
                        held.shrink(1);
                    } else {
                        held.hurtAndBreak(1, p, LivingEntity.getSlotForHand(event.getHand()));
                    }
                }
                level.playSound(null, pos, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 1f, 0.8f);
            }
            done(event, level);
        }
    }

    private static void done(PlayerInteractEvent.RightClickBlock event, Level level) {
        // Cancelling stops vanilla block and item use. sidedSuccess reports SUCCESS on the client
        // and CONSUME on the server.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }

    /** Furnace burn times for the charred and bleached logs. */
    @SubscribeEvent
    public static void onFuel(FurnaceFuelBurnTimeEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.is(DoomBlocks.CHARRED_LOG.get().asItem())) {
            // At the vanilla 200 ticks per smelt, 2400 ticks cooks 12 items.
            event.setBurnTime(2400);
        } else if (stack.is(DoomBlocks.BLEACHED_LOG.get().asItem())) {
            // 300 ticks cooks one and a half items.
            event.setBurnTime(300);
        }
    }
}
