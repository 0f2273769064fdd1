// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    ANY, MAINHAND, OFFHAND, HAND, FEET, LEGS, CHEST, HEAD, ARMOR, BODY;

    public boolean test(EquipmentSlot s) {
        return switch (this) {
            case ANY -> true;
            case MAINHAND -> s == EquipmentSlot.MAINHAND;
            case OFFHAND -> s == EquipmentSlot.OFFHAND;
            case HAND -> s.getType() == EquipmentSlot.Type.HAND;
            case FEET -> s == EquipmentSlot.FEET;
            case LEGS -> s == EquipmentSlot.LEGS;
            case CHEST -> s == EquipmentSlot.CHEST;
            case HEAD -> s == EquipmentSlot.HEAD;
            case ARMOR -> s.getType() == EquipmentSlot.Type.HUMANOID_ARMOR;
            case BODY -> s == EquipmentSlot.BODY;
        };
    }

    public static EquipmentSlotGroup bySlot(EquipmentSlot s) {
        return switch (s) {
            case MAINHAND -> MAINHAND; case OFFHAND -> OFFHAND; case FEET -> FEET; case LEGS -> LEGS;
            case CHEST -> CHEST; case HEAD -> HEAD; case BODY -> BODY;
        };
    }
}
