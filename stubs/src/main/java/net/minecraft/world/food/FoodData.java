// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.food;

import net.minecraft.world.entity.player.Player;

/** Hunger as the game keeps it: exhaustion eats saturation, then food; full food heals, empty food starves. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int v) { foodLevel = v; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float v) { saturationLevel = v; }
    public float getExhaustionLevel() { return exhaustionLevel; }
    public void setExhaustion(float v) { exhaustionLevel = v; }
    public boolean needsFood() { return foodLevel < 20; }

    public void eat(int food, float saturationModifier) {
        foodLevel = Math.min(food + foodLevel, 20);
        saturationLevel = Math.min(saturationLevel + food * saturationModifier * 2.0F, foodLevel);
    }

    public void addExhaustion(float v) { exhaustionLevel = Math.min(exhaustionLevel + v, 40.0F); }

    public void tick(Player player) {
        if (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        boolean hurt = player.getHealth() > 0 && player.getHealth() < player.getMaxHealth();
        // The game also heals faster when food is full and saturation remains; this stub does not.
        if (foodLevel >= 18 && hurt) {
            if (++tickTimer >= 80) {
                player.heal(1.0F);
                addExhaustion(6.0F);
                tickTimer = 0;
            }
        } else if (foodLevel <= 0) {
            if (++tickTimer >= 80) {
                // This stub stops at 10 health, as on easy; the game starves lower on normal and
                // hard.
                if (player.getHealth() > 10.0F) player.hurt(player.damageSources().starve(), 1.0F);
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }
}
