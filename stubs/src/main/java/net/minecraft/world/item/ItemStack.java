// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbility;

/** A count of one item with its component changes; the item's defaults show through where the stack has none. */
public final class ItemStack {
    /** Marks a default component the stack has removed. */
    private static final Object REMOVED = new Object();
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    @Nullable private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch = new HashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }
    public ItemStack(Holder<Item> item) { this(item.value(), 1); }
    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int n) { count = n; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public void limitSize(int max) { if (!isEmpty() && count > max) count = max; }

    public ItemStack copy() { return copyWithCount(count); }
    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack s = new ItemStack(item, n);
        s.patch.putAll(patch);
        return s;
    }
    public ItemStack split(int n) {
        int k = Math.min(n, getCount());
        ItemStack s = copyWithCount(k);
        shrink(k);
        return s;
    }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(Holder<Item> other) { return getItem() == other.value(); }
    public boolean is(TagKey<Item> tag) { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag); }

    // ---- components ----

    @SuppressWarnings("unchecked")
    @Nullable public <T> T get(DataComponentType<T> type) {
        Object v = patch.get(type);
        if (v == REMOVED) return null;
        if (v != null) return (T) v;
        return item == null ? null : item.defaultComponent(type);
    }
    public <T> T getOrDefault(DataComponentType<T> type, T def) {
        T v = get(type);
        return v != null ? v : def;
    }
    public boolean has(DataComponentType<?> type) { return get(type) != null; }
    @SuppressWarnings("unchecked")
    @Nullable public <T> T set(DataComponentType<T> type, @Nullable T value) {
        T old = get(type);
        patch.put(type, value == null ? REMOVED : value);
        return old;
    }
    @Nullable public <T> T remove(DataComponentType<T> type) {
        T old = get(type);
        if (item != null && item.hasDefaultComponent(type)) patch.put(type, REMOVED);
        else patch.remove(type);
        return old;
    }
    @Nullable public <T> T update(DataComponentType<T> type, T def, UnaryOperator<T> change) {
        return set(type, change.apply(getOrDefault(type, def)));
    }

    // ---- stacking and durability ----

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    /**
     * Vanilla lets an undamaged damageable item stack; here any damageable item counts as
     * unstackable.
     */
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE); }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }
    public int getDamageValue() { return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage())); }
    public void setDamageValue(int v) { set(DataComponents.DAMAGE, Math.max(0, Math.min(v, getMaxDamage()))); }

    /** Wears the stack by {@code amount} (not for creative players); at full damage one item of it breaks. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (!isDamageableItem() || entity.level().isClientSide) return;
        if (entity instanceof Player p && p.getAbilities().instabuild) return;
        // Unlike vanilla, Unbreaking is not applied and a break sends no event or sound; damage
        // also resets to 0, where vanilla leaves it at the maximum.
        int dmg = getDamageValue() + amount;
        if (dmg >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        } else {
            setDamageValue(dmg);
        }
    }

    // ---- names ----

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }
    /**
     * Vanilla also colours this by rarity and adds a hover event showing the stack.
     */
    public Component getDisplayName() { return Component.literal("[").append(getHoverName()).append("]"); }
    /**
     * Vanilla raises the rarity of an enchanted stack (common or uncommon to rare, rare to epic);
     * this stub returns the component as is.
     */
    public Rarity getRarity() { return getOrDefault(DataComponents.RARITY, Rarity.COMMON); }
    public boolean isFoil() { return getItem().isFoil(this); }
    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    /** The tooltip: the name in its rarity's colour, then the item's own lines. */
    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName().copy().withStyle(getRarity().color()));
        // Vanilla also adds enchantment, attribute-modifier, lore and advanced-mode lines such as
        // durability and item id; here only the name and the item's own lines appear.
        getItem().appendHoverText(this, context, lines, flag);
        return lines;
    }

    // ---- behaviour, passed to the item ----

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }
    public int getUseDuration(LivingEntity user) { return getItem().getUseDuration(this, user); }
    public UseAnim getUseAnimation() { return getItem().getUseAnimation(this); }
    public void onUseTick(Level level, LivingEntity user, int remaining) { getItem().onUseTick(level, user, this, remaining); }
    public void releaseUsing(Level level, LivingEntity user, int timeLeft) { getItem().releaseUsing(this, level, user, timeLeft); }
    public ItemStack finishUsingItem(Level level, LivingEntity user) { return getItem().finishUsingItem(this, level, user); }
    public void inventoryTick(Level level, Entity holder, int slot, boolean selected) { getItem().inventoryTick(this, level, holder, slot, selected); }
    public float getDestroySpeed(BlockState state) { return getItem().getDestroySpeed(this, state); }
    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(this, state); }
    public boolean canPerformAction(ItemAbility ability) { return getItem().canPerformAction(this, ability); }

    /** A melee hit with this stack: the item's hurtEnemy, then its wear. True if the item took part. */
    public boolean hurtEnemy(LivingEntity target, Player attacker) {
        Item it = getItem();
        if (!it.hurtEnemy(this, target, attacker)) return false;
        it.postHurtEnemy(this, target, attacker);
        return true;
    }
    public void mineBlock(Level level, BlockState state, BlockPos pos, Player miner) { getItem().mineBlock(this, level, state, pos, miner); }

    public ItemAttributeModifiers getAttributeModifiers() {
        // Only a modifier list set on the stack itself counts, otherwise the item's default is
        // used; unlike NeoForge, no ItemAttributeModifierEvent is posted.
        ItemAttributeModifiers own = patch.get(DataComponents.ATTRIBUTE_MODIFIERS) instanceof ItemAttributeModifiers m ? m : null;
        return own != null ? own : getItem().getDefaultAttributeModifiers(this);
    }
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        getAttributeModifiers().forEach(slot, action);
    }

    // ---- comparison ----

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getItem() == b.getItem() && Objects.equals(a.patch, b.patch);
    }
    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
