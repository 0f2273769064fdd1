package dev.doomsday.effect;

import dev.doomsday.DoomConfig;
import dev.doomsday.block.Radioactive;
import dev.doomsday.block.device.Wards;
import dev.doomsday.gear.Suit;
import dev.doomsday.terra.DoomBiomes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Applies {@link IrradiatedEffect} to players standing near radioactive blocks or in the
 * nuclear wasteland. Scarwalker suit pieces reduce the dose, a full Doomsday suit or a
 * cleansing ward removes it.
 */
@EventBusSubscriber(modid = "doomsday")
public final class Radiation {

    /**
     * The scan box is 13 × 9 × 13 = 1521 blocks, read once per second for each player.
     */
    private static final int R = 6; // horizontal scan radius in blocks
    private Radiation() {}

    /**
     * Total local dose at {@code at}: sum of nearby radioactive blocks, weakened with
     * squared distance, plus a constant floor in the nuclear biome.
     */
    public static float doseAt(Level level, BlockPos at) {
        float dose = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -R; dx <= R; dx++)
            for (int dy = -4; dy <= 4; dy++)
                for (int dz = -R; dz <= R; dz++) {
                    p.set(at.getX() + dx, at.getY() + dy, at.getZ() + dz);
                    BlockState s = level.getBlockState(p);
                    if (s.getBlock() instanceof Radioactive r) {
                        float strength = r.dose();
                        // Non-positive strengths are skipped, so no block can lower the dose. A
                        // block two steps away on one axis counts 1/(1 + 0.35·4) = 1/2.4 of its
                        // strength. At the far corner (6, 4, 6) it counts 1/31.8.
                        if (strength > 0)
                            dose += strength / (1 + 0.35F * (dx * dx + dy * dy + dz * dz));
                    }
                }
        // This floor alone (0.25) stays below the 0.6 threshold. The wasteland irradiates only
        // with radioactive blocks nearby.
        if (level.getBiome(at).is(DoomBiomes.NUCLEAR_WASTELAND)) dose += 0.25F;
        return dose;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 20 != 0) return;
        if (!DoomConfig.RADIATION.get() || p.isCreative() || p.isSpectator()) return;
        // One Scarwalker piece leaves 77% of this dose and four leave 8%. The clamp keeps the dose
        // from going negative.
        float dose = doseAt(p.level(), p.blockPosition());
        // each worn Scarwalker piece cuts the dose
        dose *= Math.max(0, 1 - 0.23f * Suit.SCARWALKER.worn(p));

        // A full Doomsday suit or a cleansing ward blocks it entirely.
        if (Suit.DOOMSDAY.full(p) || Wards.cleansed(p.level(), p.getX(), p.getZ(), DoomEffects.IRRADIATED)) {
            dose = 0;
        }
        if (dose >= 0.6F) {
            int amp = Math.min(3, (int) (dose / 1.6F)); // 0.6→I, 1.6→II, 3.2→III, 4.8→IV
            // Reapply only when the new level is at least the current one, or the current
            // one is about to run out.
            MobEffectInstance now = p.getEffect(DoomEffects.IRRADIATED);
            // A 100-tick effect checked every 20 ticks stays on while the dose holds. It lapses
            // about five seconds after the player leaves.
            if (now == null || now.getAmplifier() <= amp || now.getDuration() < 40) {
                p.addEffect(new MobEffectInstance(DoomEffects.IRRADIATED, 100, amp, true, true, true));
            }
        }
    }
}
