// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Horse extends Animal {
    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
        setBaseAttribute(Attributes.MAX_HEALTH, 22.0);
    }
}
