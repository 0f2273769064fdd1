/*
 * A sword-based item whose stats, mining, tool actions, right-click shot and held effects all
 * depend on the Gear it is built with: its kind picks the shared behaviour and its weapon picks
 * the unique effects. The constructor bakes kind-specific attribute modifiers into the properties
 * before SuperItem sees them. A right-click either fires at once or starts a hold; on release, the
 * hold is turned into a charge fraction. Both paths end in fire, which hands off to Abilities.fire
 * and then applies the returned cooldown and a durability cost. Melee hits go to Abilities.onHit,
 * and inventoryTick applies carried and held effects.
 */
package dev.doomsday.gear;

import dev.doomsday.Doomsday;
import dev.doomsday.core.Weapon;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

/**
 * One star, one weapon kind. Built on SwordItem with per-kind attribute
 * modifiers; the use action fires the weapon's ability.
 */
public class StarArmItem extends SwordItem {

    /**
     * Shared tier for every instance. It gives 2600 uses, a fallback mining speed of 10, no damage
     * bonus (kind damage comes from the modifiers) and netherite-level drop limits. The repair
     * ingredient is empty because isValidRepairItem below decides repairs instead.
     */
    public static final Tier CELESTIAL = new Tier() {
        @Override public int getUses()                       { return 2600; }
        @Override public float getSpeed()                    { return 10F; }
        @Override public float getAttackDamageBonus()        { return 0F; }
        @Override public TagKey<Block> getIncorrectBlocksForDrops() { return BlockTags.INCORRECT_FOR_NETHERITE_TOOL; }
        @Override public int getEnchantmentValue()           { return 18; }
        @Override public Ingredient getRepairIngredient()    { return Ingredient.EMPTY; }
    };

    /**
     * Read by every override: kind selects stats, mining and the shot style, while weapon()
     * selects the unique held effects and the repair relic.
     */
    public final Gear gear;

    public StarArmItem(Gear gear, Item.Properties props) {
        // attributes(gear) is static because it must run before super; the modifiers go onto props
        // before the superclass reads them.
        super(CELESTIAL, props.attributes(attributes(gear)));
        this.gear = gear;
    }

    /**
     * Builds main-hand-only ADD_VALUE modifiers for damage and speed, using the base ids so they
     * act as the item's base values. Reach is added only when positive: a kind with reach 1.0 gets
     * +1 interaction range, and a kind with 0 gets no range modifier at all.
     */
    private static ItemAttributeModifiers attributes(Gear gear) {
        var b = ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                                BASE_ATTACK_DAMAGE_ID, gear.kind.damage, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(
                                BASE_ATTACK_SPEED_ID, gear.kind.speed, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND);
        if (gear.kind.reach > 0)
            b.add(Attributes.ENTITY_INTERACTION_RANGE, new AttributeModifier(
                            Doomsday.id("weapon_reach"), gear.kind.reach, AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.MAINHAND);
        return b.build();
    }

    /**
     * PICKHAMMER mines pickaxe and shovel blocks at 9, AXE mines axe blocks at 10, and SCYTHE or
     * SICKLE mine hoe, leaves and crop blocks at 8. Every other pairing falls back to the sword's
     * normal speed.
     */
    @Override public float getDestroySpeed(ItemStack stack, BlockState state) {
        if (gear.kind == Gear.Arm.PICKHAMMER
                && (state.is(BlockTags.MINEABLE_WITH_PICKAXE) || state.is(BlockTags.MINEABLE_WITH_SHOVEL))) return 9F;
        if (gear.kind == Gear.Arm.AXE
                && state.is(BlockTags.MINEABLE_WITH_AXE)) return 10F;
        if ((gear.kind == Gear.Arm.SCYTHE || gear.kind == Gear.Arm.SICKLE)
                && (state.is(BlockTags.MINEABLE_WITH_HOE) || state.is(BlockTags.LEAVES) || state.is(BlockTags.CROPS)))
            return 8F;
        return super.getDestroySpeed(stack, state);
    }

    /**
     * PICKHAMMER and AXE count as the right tool on their own tags, except for blocks the
     * netherite tier can't drop. Every other kind and block returns true only for cobweb, so the
     * fast scythe mining above does not by itself grant drops.
     */
    @Override public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        if (gear.kind == Gear.Arm.PICKHAMMER
                && (state.is(BlockTags.MINEABLE_WITH_PICKAXE) || state.is(BlockTags.MINEABLE_WITH_SHOVEL)))
            return !state.is(CELESTIAL.getIncorrectBlocksForDrops());
        if (gear.kind == Gear.Arm.AXE && state.is(BlockTags.MINEABLE_WITH_AXE))
            return !state.is(CELESTIAL.getIncorrectBlocksForDrops());
        return state.is(Blocks.COBWEB);
    }

    /**
     * Sword and polearm kinds get the default sword actions, PICKHAMMER gets pickaxe actions, AXE
     * gets axe actions plus SWORD_DIG, and any other kind gets SWORD_DIG alone.
     */
    @Override public boolean canPerformAction(ItemStack stack, ItemAbility action) {
        return switch (gear.kind) {
            case BLADE, KATANA, SABRE, GREATSWORD -> ItemAbilities.DEFAULT_SWORD_ACTIONS.contains(action);
            case SCYTHE, SICKLE, GLAIVE, SPEAR ->
                ItemAbilities.DEFAULT_SWORD_ACTIONS.contains(action);
            case PICKHAMMER -> ItemAbilities.DEFAULT_PICKAXE_ACTIONS.contains(action);
            case AXE -> ItemAbilities.DEFAULT_AXE_ACTIONS.contains(action)
                || action == ItemAbilities.SWORD_DIG;
            default -> action == ItemAbilities.SWORD_DIG;
        };
    }

    // Repaired with the relic of the weapon it belongs to.
    @Override public boolean isValidRepairItem(ItemStack stack, ItemStack repair) {
        // The repair stack must be the relic item of this gear's weapon; no other material repairs
        // it.
        return repair.is(GearItems.relic(gear.weapon()));
    }

    // ---- the shot: a held draw for charged kinds, an instant shot otherwise ----

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Charged kinds only start the hold here and report consume; the shot itself happens in
        // releaseUsing.
        if (gear.kind.charged) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        // Instant kinds fire at full charge, on the server only; sidedSuccess makes the client
        // play the swing.
        if (!level.isClientSide && player instanceof ServerPlayer sp) fire(sp, stack, hand, 1F);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity user) {
        // 72000 acts as an unbounded hold, and releaseUsing measures elapsed ticks against it. A
        // duration of 0 means instant kinds never enter the use state.
        return gear.kind.charged ? 72000 : 0;
    }

    @Override public UseAnim getUseAnimation(ItemStack stack) {
        return gear.kind == Gear.Arm.BOW ? UseAnim.BOW
                : gear.kind == Gear.Arm.GUN ? UseAnim.SPEAR : UseAnim.NONE;
    }

    /**
     * Ticks to reach full charge: 30 for GUN, 20 for every other charged kind.
     */
    public int drawTicks() { return gear.kind == Gear.Arm.GUN ? 30 : 20; }

    @Override public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int left) {
        if (!(user instanceof ServerPlayer sp)) return;
        // Elapsed ticks divided by draw time, capped at 1. A GUN released with 71985 left has 15
        // elapsed, so 15/30 gives 0.5; a hold of 40 ticks caps at 1.
        float charge = Math.min(1F, (getUseDuration(stack, user) - left) / (float) drawTicks());
        // Releases under 0.2 are dropped: under 4 ticks for a 20-tick draw, or under 6 for GUN.
        if (charge < 0.2F) return;
        fire(sp, stack, sp.getUsedItemHand(), charge);
    }

    /**
     * Attuned shots pass a 1.5 strength multiplier and halve the cooldown, with a floor of 4: 30
     * becomes 15, while 6 becomes 4 rather than 3. A result of zero or less skips both the
     * cooldown and the 2-point durability cost, which is taken from the hand that fired.
     */
    private void fire(ServerPlayer p, ItemStack stack, InteractionHand hand, float charge) {
        ServerLevel level = p.serverLevel();
        boolean home = attuned(p);
        int cooldown = Abilities.fire(level, p, gear, charge, home ? 1.5F : 1.0F);
        if (cooldown <= 0) return;
        p.getCooldowns().addCooldown(this, home ? Math.max(4, cooldown / 2) : cooldown);
        stack.hurtAndBreak(2, p, LivingEntity.getSlotForHand(hand));
    }

    /** True in the weapon's home biome: stronger shot, shorter cooldown. */
    public boolean attuned(Entity holder) {
        // Asks the gear whether the biome at the holder's block position is its home.
        return gear.home(holder.level().getBiome(holder.blockPosition()));
    }

    // ---- the strike + the wearing ----

    @Override public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // The ability runs only on the server side, and the superclass result is still returned.
        if (attacker.level() instanceof ServerLevel level) Abilities.onHit(level, attacker, target, gear);
        return super.hurtEnemy(stack, target, attacker);
    }

    @Override public void inventoryTick(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        // held is true when the stack is in the selected hotbar slot, or is the very stack object
        // in the offhand (== compares identity).
        boolean held = selected || (holder instanceof LivingEntity le && le.getOffhandItem() == stack);
        // Only players get carried or held effects.
        if (!(holder instanceof Player p)) return;
        // the Tabby Swarm slowly mends itself while carried
        if (gear.weapon() == Weapon.TABBY_SWARM && !level.isClientSide && p.tickCount % 40 == 0
                && stack.isDamaged()) stack.setDamageValue(stack.getDamageValue() - 1);
        // Past here the stack must be selected or in the offhand.
        if (!held) return;

        // Runs every tick on both sides. The LUNAR_TIDE clamp keeps fall distance at 1.5 or below
        // while held; magnet runs every other tick, on the server only.
        switch (gear.weapon()) {
            // caps fall distance while held
            case LUNAR_TIDE -> p.fallDistance = Math.min(p.fallDistance, 1.5F);
            // pulls while held, unless sneaking
            case MAGNETAR_QUAKE -> { if (!level.isClientSide && p.tickCount % 2 == 0 && !p.isShiftKeyDown()) Abilities.magnet(p); }
            default -> {}
        }
        // held-weapon effects, checked once a second
        if (level.isClientSide || p.tickCount % 20 != 3) return;
        // Each held weapon keeps its effect at the given duration and amplifier; JUMP at amplifier
        // 1 is level II.
        switch (gear.weapon()) {
            case PLEIADES_FALL -> keep(p, MobEffects.NIGHT_VISION, 300, 0);
            case HALLEY_COMET -> keep(p, MobEffects.MOVEMENT_SPEED, 50, 0);
            case ANDROMEDA_COLLISION -> keep(p, MobEffects.JUMP, 50, 1);
            default -> {}
        }
    }

    // Reapply only when the effect is missing, running low, or weaker than wanted.
    private static void keep(Player p, Holder<MobEffect> e, int duration, int amp) {
        // Night vision at 300 is topped up once it drops below 240. Short durations are topped up
        // once below half, so a 50-tick effect is renewed before it runs out.
        MobEffectInstance now = p.getEffect(e);
        // Reapplied as ambient, with particles hidden and the icon shown. An existing effect that
        // is long enough and at least as strong is left alone.
        if (now == null || now.getDuration() < Math.max(duration - 60, duration / 2) || now.getAmplifier() < amp)
            p.addEffect(new MobEffectInstance(e, duration, amp, true, false, true));
    }

    // ---- tooltip ----

    @Override public boolean isFoil(ItemStack stack) { return false; }

    @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tips,
            TooltipFlag flag) {
        // Translation keys are built from gear.arm. The lines show the source weapon's title in
        // the gear color, the ability and its description, the passive, a hold or use hint that
        // follows the kind's charged flag, and the home biome named from the path of scar's
        // location.
        String k = "item.doomsday." + gear.arm;

        tips.add(Component.translatable("tooltip.doomsday.arm.from", gear.weapon().title())
            .withStyle(style -> style.withColor(gear.color())));

        tips.add(Component.translatable(k + ".ability").withStyle(ChatFormatting.GOLD));
        tips.add(Component.translatable(k + ".ability.desc").withStyle(ChatFormatting.GRAY));
        tips.add(Component.translatable(k + ".passive").withStyle(ChatFormatting.DARK_AQUA));
        tips.add(Component.translatable(gear.kind.charged ? "tooltip.doomsday.arm.hold"
                : "tooltip.doomsday.arm.use").withStyle(ChatFormatting.DARK_GRAY));

        tips.add(Component.translatable("tooltip.doomsday.arm.attuned",
                Component.translatable("biome.doomsday." + gear.scar.location().getPath()))
            .withStyle(ChatFormatting.DARK_PURPLE));
    }
}
