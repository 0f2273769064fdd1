// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * A player: inventory (hands and armour), abilities, item cooldowns, food. Each tick posts PlayerTickEvent.Pre and
 * .Post around the living tick; a dead player stays in the level until respawned.
 */
public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    protected FoodData foodData = new FoodData();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
        // The game takes the UUID from the player's profile; this stub always derives the
        // offline-mode one from the name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        setBaseAttribute(Attributes.ATTACK_DAMAGE, 1.0);
        setBaseAttribute(Attributes.MOVEMENT_SPEED, 0.1);
    }

    public String getScoreboardName() { return name; }
    @Override public Component getName() { return Component.literal(name); }
    @Override public Component getDisplayName() { return getName(); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public void onUpdateAbilities() {}
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public FoodData getFoodData() { return foodData; }
    public boolean isCreative() { return abilities.instabuild; }
    @Override public boolean isSpectator() { return false; }
    public boolean isLocalPlayer() { return false; }
    public boolean mayBuild() { return abilities.mayBuild; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    /**
     * This stub fixes the level at 0, so hasPermissions holds only for level 0 or below; the game
     * reads the player's operator level.
     */
    public int getPermissionLevel() { return 0; }
    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }
    public void displayClientMessage(Component message, boolean actionBar) {}

    @Override public float getEyeHeight() { return isShiftKeyDown() ? 1.27F : super.getEyeHeight(); }

    public void causeFoodExhaustion(float amount) {
        if (!abilities.invulnerable && !level().isClientSide) foodData.addExhaustion(amount);
    }

    /**
     * The game also updates experienceProgress, experienceLevel and the score; here only the
     * running total changes.
     */
    public void giveExperiencePoints(int xp) { totalExperience += xp; }

    // ---- equipment through the inventory ----

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        int i = inventory.slotFor(slot);
        return i < 0 ? ItemStack.EMPTY : inventory.getItem(i);
    }

    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        int i = inventory.slotFor(slot);
        if (i >= 0) inventory.setItem(i, stack);
        updateEquipmentAttributes();
    }

    /** Drops a stack in front of the player as an item entity (added to the level); null for an empty stack. */
    @Nullable public ItemEntity drop(ItemStack stack, boolean throwRandomly) { return drop(stack, throwRandomly, false); }

    @Nullable public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        e.setPickUpDelay(40);
        Vec3 look = getLookAngle();
        e.setDeltaMovement(throwRandomly ? e.getDeltaMovement() : look.scale(0.3).add(0, 0.1, 0));
        level().addFreshEntity(e);
        return e;
    }

    // ---- damage ----

    @Override public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override protected void checkFallDamage(float distance) {
        if (!abilities.flying && !abilities.mayfly) super.checkFallDamage(distance);
    }

    /**
     * A melee hit: ATTACK_DAMAGE (x1.5 when falling: a critical hit) as a player attack, knockback, then the held item's
     * hurtEnemy. True if the target took the hit.
     */
    public boolean attack(Entity target) {
        if (!target.isAttackable()) return false;
        float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        // The game's critical hit also needs a charged attack and rules out climbing, water,
        // blindness, riding and sprinting; in this stub, falling alone is enough.
        if (fallDistance > 0.0F && !onGround()) dmg *= 1.5F;
        ItemStack weapon = getMainHandItem();
        if (!target.hurt(damageSources().playerAttack(this), dmg)) return false;
        if (target instanceof LivingEntity le) {
            le.knockback(0.4, Math.sin(getYRot() * Math.PI / 180.0), -Math.cos(getYRot() * Math.PI / 180.0));
            if (!weapon.isEmpty()) weapon.hurtEnemy(le, this);
        }
        causeFoodExhaustion(0.1F);
        return true;
    }

    // ---- ticking ----

    @Override public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        if (abilities.flying) fallDistance = 0;
        super.tick();
        cooldowns.tick();
        inventory.tick();
        if (!level().isClientSide && isAlive()) foodData.tick(this);
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    @Override public double getGravity() { return abilities.flying ? 0.0 : super.getGravity(); }

    @Override protected void tickDeath() { deathTime++; }

    /** Brings a dead player back at full health and food, without effects. */
    public void respawn() {
        dead = false;
        deathTime = 0;
        removeAllEffects();
        clearFire();
        setTicksFrozen(0);
        fallDistance = 0;
        setDeltaMovement(Vec3.ZERO);
        foodData = new FoodData();
        setHealth(getMaxHealth());
    }
}
