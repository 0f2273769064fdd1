// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.entity.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A dropped stack: falls, slides, burns unless fire resistant, despawns after 6000 ticks. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private int health = 5;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
        setDeltaMovement(level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    /**
     * Loading and saving do nothing in this stub; the game stores the stack, age, health and
     * pickup delay.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public int getAge() { return age; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    @Override public boolean fireImmune() { return item.has(DataComponents.FIRE_RESISTANT) || super.fireImmune(); }
    @Override protected double getDefaultGravity() { return 0.04; }

    @Override public boolean hurt(DamageSource source, float amount) {
        // The game also keeps a nether star from harm by explosions; this stub does not.
        if (isInvulnerableTo(source) || level().isClientSide) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && fireImmune()) return false;
        health -= (int) Math.ceil(amount);
        if (health <= 0) discard();
        return true;
    }

    @Override public void tick() {
        if (item.isEmpty()) { discard(); return; }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        applyGravity();
        // The game also merges nearby matching item entities while they tick; this stub never
        // merges them.
        move(getDeltaMovement());
        Vec3 v = getDeltaMovement();
        double f = onGround() ? 0.54 : 0.98;
        setDeltaMovement(v.x * f, v.y * 0.98, v.z * f);
        if (isOnFire() && !level().isClientSide && tickCount % 10 == 0) hurt(damageSources().onFire(), 1.0F);
        if (!level().isClientSide && ++age >= 6000) discard();
    }
}
