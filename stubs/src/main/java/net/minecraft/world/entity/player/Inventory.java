// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** 36 main slots (0-8 the hotbar), four armour slots (36-39: feet, legs, chest, head) and the offhand (40). */
public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    private static final int SIZE = 41;

    public final Player player;
    private final ItemStack[] slots = new ItemStack[SIZE];
    public int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    public static boolean isHotbarSlot(int i) { return i >= 0 && i < 9; }
    public int getContainerSize() { return SIZE; }
    public ItemStack getItem(int i) { return i >= 0 && i < SIZE ? slots[i] : ItemStack.EMPTY; }
    public void setItem(int i, ItemStack stack) { if (i >= 0 && i < SIZE) slots[i] = stack; }
    public ItemStack getSelected() { return isHotbarSlot(selected) ? slots[selected] : ItemStack.EMPTY; }
    public ItemStack getArmor(int i) { return slots[INVENTORY_SIZE + i]; }

    /** The inventory index behind an equipment slot. */
    public int slotFor(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> selected;
            case OFFHAND -> SLOT_OFFHAND;
            case BODY -> -1;
            default -> INVENTORY_SIZE + slot.getIndex();
        };
    }

    public ItemStack removeItem(int i, int count) {
        ItemStack s = getItem(i);
        if (s.isEmpty()) return ItemStack.EMPTY;
        ItemStack out = s.split(count);
        if (s.isEmpty()) slots[i] = ItemStack.EMPTY;
        return out;
    }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (slots[i].isEmpty()) return i;
        return -1;
    }

    /** Merges into matching stacks, then fills empty main slots; the stack shrinks by what went in. True if anything went in. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        // The game first tops up the selected slot and then the offhand, and only then the main
        // slots; this stub merges into main slots only, in index order.
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack s = slots[i];
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < s.getMaxStackSize()) {
                int n = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(n);
                stack.shrink(n);
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) break;
            slots[free] = stack.split(Math.min(stack.getCount(), stack.getMaxStackSize()));
        }
        if (player.getAbilities().instabuild) stack.setCount(0);
        return stack.getCount() < before;
    }

    public boolean contains(ItemStack stack) {
        for (ItemStack s : slots) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }
    public boolean contains(TagKey<Item> tag) {
        for (ItemStack s : slots) if (!s.isEmpty() && s.is(tag)) return true;
        return false;
    }
    public boolean contains(Predicate<ItemStack> test) {
        for (ItemStack s : slots) if (!s.isEmpty() && test.test(s)) return true;
        return false;
    }
    public int countItem(Item item) {
        int n = 0;
        for (ItemStack s : slots) if (s.is(item)) n += s.getCount();
        return n;
    }
    public boolean isEmpty() {
        for (ItemStack s : slots) if (!s.isEmpty()) return false;
        return true;
    }
    public void clearContent() { Arrays.fill(slots, ItemStack.EMPTY); }

    /** Each stack's inventoryTick, as the game runs it every player tick. */
    public void tick() {
        for (int i = 0; i < SIZE; i++) {
            // The game passes each compartment's own index, so armour gets 0-3 and the offhand 0;
            // this stub passes 36-40, so only hotbar slots can match selected.
            if (!slots[i].isEmpty()) slots[i].inventoryTick(player.level(), player, i, selected == i);
            if (slots[i].isEmpty()) slots[i] = ItemStack.EMPTY;
        }
    }
}
