package dev.doomsday.strike;

import dev.doomsday.core.Weapon;
import dev.doomsday.entity.SuckedBlock;
import dev.doomsday.terra.Materials;
import dev.doomsday.terra.shape.SagittariusMaw;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * One tick of the singularity: a hunger that grows and then fades, pulling
 * entities in, erasing what comes close to the heart, and tearing surface
 * blocks loose toward it.
 */
final class Singularity {
    private Singularity() {
    }

    static void tick(ServerLevel level, SagittariusMaw shape, Vec3 heart, int i, float scale,
                     @Nullable ServerPlayer caster) {
        // the hunger builds over the first 160 ticks and fades over ticks 490 to 520
        float hunger = Mth.clamp(i / 160f, 0, 1) * (1 - Mth.clamp((i - 490) / 30f, 0, 1));
        // Reach grows from 0.25 to 0.45 of shape.tide as hunger goes from 0 to 1. For example,
        // hunger is 0.5 at i = 80 and again at i = 505, and 0 from i = 520 on.
        double reach = shape.tide * (0.25 + 0.2 * hunger);
        Harm.pull(level, heart, reach, 0.05 + 0.2 * hunger, caster);

        // The erase radius runs from 6 to 12 blocks times scale, and is also used as the
        // half-height of the erased slab.
        double horizon = (6f + 6f * hunger) * scale;
        Harm.erase(level, heart, horizon, heart.y - horizon, heart.y + horizon,
                Weapon.SAGITTARIUS_MAW, caster);

        // surface blocks torn loose and sucked in, more as the hunger grows
        int n = Math.round(1 + 11 * hunger);
        RandomSource r = level.random;
        double far = 190f * scale;
        for (int k = 0; k < n; k++) {
            double a = r.nextDouble() * Math.PI * 2;
            // biased toward the heart
            double d = 18f * scale + (far - 18f * scale) * Math.pow(r.nextDouble(), 1.6);
            int x = Mth.floor(heart.x + Math.cos(a) * d);
            int z = Mth.floor(heart.z + Math.sin(a) * d);
            // Columns in unloaded chunks are skipped rather than loaded.
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) continue;
            // The heightmap gives the first free y above the surface; -1 picks the top block
            // itself.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            BlockPos pos = new BlockPos(x, y, z);
            BlockState s = level.getBlockState(pos);
            if (s.isAir() || !s.getFluidState().isEmpty() || s.hasBlockEntity()
                    || Materials.isUnbreakable(s)) continue;
            // Flags 18 = 2 | 16: the change is sent to clients, and neighbour shape updates are
            // skipped.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 18);
            level.addFreshEntity(SuckedBlock.of(level, pos, s, heart));
        }
    }
}
