// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * A living entity: health from the MAX_HEALTH attribute, attributes with the modifiers of worn items and active
 * effects, effects ticking, damage with armour, the incoming-damage and death events, equipment, item use and physics.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes = new AttributeMap();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** What each slot's stack contributed to the attributes, so a change can be taken back. */
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, List<Map.Entry<Holder<Attribute>, ResourceLocation>>> equipmentMods = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;
    public int deathTime;
    public int hurtTime;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    protected float lastHurt;
    @Nullable private LivingEntity lastHurtByMob;
    @Nullable protected Player lastHurtByPlayer;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable private InteractionHand usingHand;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    /**
     * Unlike the game, which syncs health and effects to clients and saves health, effects and
     * attributes with the entity, these three bodies are empty, so nothing is synced, saved or
     * loaded.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    /** Sets an attribute's base value; for MAX_HEALTH the entity is also healed to it. */
    protected void setBaseAttribute(Holder<Attribute> attribute, double value) {
        attributes.getInstance(attribute).setBaseValue(value);
        if (attribute.value() == Attributes.MAX_HEALTH.value()) setHealth((float) value);
    }

    // ---- attributes and health ----

    public AttributeMap getAttributes() { return attributes; }
    @Nullable public AttributeInstance getAttribute(Holder<Attribute> a) { return attributes.getInstance(a); }
    public double getAttributeValue(Holder<Attribute> a) { return attributes.getValue(a); }
    public double getAttributeBaseValue(Holder<Attribute> a) { return attributes.getBaseValue(a); }
    public int getArmorValue() { return Mth.floor(getAttributeValue(Attributes.ARMOR)); }

    public float getHealth() { return health; }
    public void setHealth(float h) { health = Mth.clamp(h, 0.0F, getMaxHealth()); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    /**
     * NeoForge's heal also posts a LivingHealEvent that can change or cancel the amount; no event
     * is posted here.
     */
    public void heal(float amount) { if (getHealth() > 0.0F) setHealth(getHealth() + amount); }
    /**
     * Only vines count here; the game checks the climbable block tag, among other cases.
     */
    public boolean onClimbable() { return !isSpectator() && level().getBlockState(blockPosition()).is(net.minecraft.world.level.block.Blocks.VINE); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return isAlive() && !isSpectator(); }
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float v) { yHeadRot = v; }
    @Override public void setYBodyRot(float v) { yBodyRot = v; }
    @Override protected double getDefaultGravity() { return getAttributeValue(Attributes.GRAVITY); }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
        updateEquipmentAttributes();
    }
    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(getSlotForHand(hand)); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(getSlotForHand(hand), stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public boolean isHolding(net.minecraft.world.item.Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }
    public Iterable<ItemStack> getArmorSlots() {
        List<ItemStack> l = new ArrayList<>();
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD})
            l.add(getItemBySlot(s));
        return l;
    }

    /** Takes back the attribute modifiers of stacks that left a slot and applies those of the stacks now there. */
    protected void updateEquipmentAttributes() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot);
            ItemStack was = lastEquipment.get(slot);
            if (was != null && was == now && (now.isEmpty() || was.getItem() == now.getItem())) continue;
            List<Map.Entry<Holder<Attribute>, ResourceLocation>> old = equipmentMods.remove(slot);
            if (old != null) for (var e : old) attributes.getInstance(e.getKey()).removeModifier(e.getValue());
            List<Map.Entry<Holder<Attribute>, ResourceLocation>> added = new ArrayList<>();
            if (!now.isEmpty()) now.forEachModifier(slot, (a, m) -> {
                attributes.getInstance(a).addOrUpdateTransientModifier(m);
                added.add(Map.entry(a, m.id()));
            });
            equipmentMods.put(slot, added);
            lastEquipment.put(slot, now);
        }
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance inst) { return addEffect(inst, null); }
    public boolean addEffect(MobEffectInstance inst, @Nullable Entity source) {
        if (!canBeAffected(inst)) return false;
        MobEffect e = inst.getEffect().value();
        MobEffectInstance old = activeEffects.get(e);
        if (old == null) {
            activeEffects.put(e, inst);
            e.addAttributeModifiers(attributes, inst.getAmplifier());
            e.onEffectStarted(this, inst.getAmplifier());
            return true;
        }
        int oldAmp = old.getAmplifier();
        if (!old.update(inst)) return false;
        if (old.getAmplifier() != oldAmp) {
            e.removeAttributeModifiers(attributes);
            e.addAttributeModifiers(attributes, old.getAmplifier());
        }
        return true;
    }
    public void forceAddEffect(MobEffectInstance inst, @Nullable Entity source) { removeEffect(inst.getEffect()); addEffect(inst, source); }
    /**
     * Every effect is accepted here; the game turns some away by entity type and lets a NeoForge
     * event deny it.
     */
    public boolean canBeAffected(MobEffectInstance inst) { return true; }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect.value()); }
    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect.value()); }
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance old = activeEffects.remove(effect.value());
        if (old == null) return false;
        effect.value().removeAttributeModifiers(attributes);
        return true;
    }
    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        for (MobEffect e : activeEffects.keySet()) e.removeAttributeModifiers(attributes);
        activeEffects.clear();
        return true;
    }

    protected void tickEffects() {
        for (MobEffectInstance inst : new ArrayList<>(activeEffects.values())) {
            if (activeEffects.get(inst.getEffect().value()) != inst) continue;
            if (!inst.tick(this, () -> {})) {
                if (activeEffects.get(inst.getEffect().value()) == inst) removeEffect(inst.getEffect());
            }
        }
    }

    // ---- damage ----

    /**
     * Damage as the game takes it: invulnerability, fire resistance, {@link LivingIncomingDamageEvent} (may cancel or
     * change the amount), the hurt-cooldown window, armour, resistance, then health and death.
     */
    @Override public boolean hurt(DamageSource source, float amount) {
        // Unlike the game, this stub never blocks with a shield, applies no knockback from the
        // attacker and damages no armour.
        if (level().isClientSide || isInvulnerableTo(source) || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        LivingIncomingDamageEvent ev = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (ev.isCanceled()) return false;
        amount = ev.getAmount();
        if (amount <= 0.0F) return false;
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtTime = 10;
        }
        Entity by = source.getEntity();
        if (by instanceof Player p) lastHurtByPlayer = p;
        if (by instanceof LivingEntity le && le != this) lastHurtByMob = le;
        hurtMarked = true;
        if (isDeadOrDying()) die(source);
        return true;
    }

    /**
     * The game also lowers damage by enchantment protection and absorption hearts and posts
     * NeoForge's damage events; none of that happens here.
     */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            float armor = getArmorValue();
            float tough = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            float f = 2.0F + tough / 4.0F;
            float g = Mth.clamp(armor - amount / f, armor * 0.2F, 20.0F);
            amount *= 1.0F - g / 25.0F;
        }
        MobEffectInstance res = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (res != null && !source.is(DamageTypeTags.BYPASSES_RESISTANCE))
            amount *= Math.max(0.0F, 1.0F - 0.2F * (res.getAmplifier() + 1));
        if (amount <= 0.0F) return;
        if (this instanceof Player p) p.causeFoodExhaustion(source.getFoodExhaustion());
        setHealth(getHealth() - amount);
    }

    /** Posts {@link LivingDeathEvent}; unless it is cancelled the entity is dead and is removed 20 ticks later. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            // The game leaves health untouched when the death event is cancelled; this stub raises
            // it to 1.
            if (getHealth() <= 0.0F) setHealth(1.0F);
            return;
        }
        // The game also drops loot and experience and rewards the killer at this point; here the
        // entity is only marked dead.
        dead = true;
    }

    @Nullable public LivingEntity getKillCredit() { return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob; }
    @Nullable public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(@Nullable LivingEntity e) { lastHurtByMob = e; }

    public void knockback(double strength, double x, double z) {
        // NeoForge posts a LivingKnockBackEvent first, which may change the strength or cancel the
        // knockback; no event is posted here.
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0) return;
        hurtMarked = true;
        Vec3 v = getDeltaMovement();
        Vec3 d = new Vec3(x, 0, z).normalize().scale(strength);
        setDeltaMovement(v.x / 2.0 - d.x, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y, v.z / 2.0 - d.z);
    }

    @Override public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }
    @Override protected void onBelowWorld() { hurt(damageSources().fellOutOfWorld(), 4.0F); }

    @Override protected void checkFallDamage(float distance) {
        if (hasEffect(MobEffects.SLOW_FALLING)) return;
        // NeoForge posts a LivingFallEvent before fall damage, which may change the distance or
        // cancel it; no event is posted here.
        int dmg = Mth.ceil((distance - getAttributeValue(Attributes.SAFE_FALL_DISTANCE)) * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (dmg > 0 && !level().isClientSide) hurt(damageSources().fall(), dmg);
    }

    // ---- item use ----

    public boolean isUsingItem() { return usingHand != null && !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }
    public InteractionHand getUsedItemHand() { return usingHand == null ? InteractionHand.MAIN_HAND : usingHand; }
    public void startUsingItem(InteractionHand hand) {
        // NeoForge posts a use-item start event that can cancel or change the duration; here use
        // starts at once.
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        useItemRemaining = stack.getUseDuration(this);
        usingHand = hand;
    }
    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
        usingHand = null;
    }
    /** Lets go of the item in use (e.g. a drawn bow): the item's releaseUsing gets the ticks left. */
    public void releaseUsingItem() {
        if (isUsingItem()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }
    protected void completeUsingItem() {
        if (!isUsingItem()) return;
        InteractionHand hand = getUsedItemHand();
        ItemStack result = useItem.finishUsingItem(level(), this);
        if (result != useItem) setItemInHand(hand, result);
        stopUsingItem();
    }
    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        if (getItemInHand(getUsedItemHand()) != useItem) { stopUsingItem(); return; }
        useItem.onUseTick(level(), this, useItemRemaining);
        if (--useItemRemaining == 0 && !level().isClientSide) completeUsingItem();
    }

    // ---- ticking ----

    @Override public void baseTick() {
        super.baseTick();
        if (invulnerableTime > 0) invulnerableTime--;
        if (hurtTime > 0) hurtTime--;
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }

    @Override public void tick() {
        super.tick();
        updatingUsingItem();
        updateEquipmentAttributes();
        if (!isDeadOrDying()) tickEffects();
        aiStep();
        if (isDeadOrDying()) tickDeath();
    }

    /** Freezing and movement: gravity (none while levitating, little while slow falling), then friction. */
    public void aiStep() {
        if (!level().isClientSide) {
            // Frozen ticks only drop here; the game also raises them while the entity stands in
            // powder snow.
            if (getTicksFrozen() > 0) setTicksFrozen(Math.max(0, getTicksFrozen() - 2));
            if (tickCount % 40 == 0 && isFullyFrozen() && canFreeze()) hurt(damageSources().freeze(), 1.0F);
        }
        travel();
    }

    protected void travel() {
        Vec3 v = getDeltaMovement();
        MobEffectInstance lev = getEffect(MobEffects.LEVITATION);
        if (lev != null) {
            v = new Vec3(v.x, v.y + (0.05 * (lev.getAmplifier() + 1) - v.y) * 0.2, v.z);
            fallDistance = 0;
        } else if (!isNoGravity()) {
            double g = getGravity();
            if (v.y <= 0 && hasEffect(MobEffects.SLOW_FALLING)) {
                g = Math.min(g, 0.01);
                fallDistance = 0;
            }
            v = v.add(0, -g, 0);
        }
        setDeltaMovement(v);
        move(getDeltaMovement());
        Vec3 after = getDeltaMovement();
        // The game multiplies 0.91 by the friction of the block underfoot; 0.546 is that for
        // friction 0.6, so ice or slime feel no different here.
        double f = onGround() ? 0.546 : 0.91;
        setDeltaMovement(after.x * f, after.y * 0.98, after.z * f);
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED);
    }
}
