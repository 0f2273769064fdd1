// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class MobSpawnEvent extends LivingEvent {
    private final Mob mob;
    private final Level level;
    private final double x, y, z;

    protected MobSpawnEvent(Mob mob, Level level, double x, double y, double z) {
        super(mob);
        this.mob = mob;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public Mob getEntity() { return mob; }
    /**
     * Gives a Level here, whereas NeoForge's event holds and gives a ServerLevelAccessor.
     */
    public Level getLevel() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
