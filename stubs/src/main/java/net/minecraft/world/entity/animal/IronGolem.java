// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class IronGolem extends PathfinderMob {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
        // The game's golem also sets movement speed and attack damage; this stub leaves them at
        // the defaults.
        setBaseAttribute(Attributes.MAX_HEALTH, 100.0);
        setBaseAttribute(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }
}
