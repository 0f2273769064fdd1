// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    /** Steps block by block along the segment and returns the first shape it meets. */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 d = to.subtract(from);
        if (d.lengthSqr() < 1.0E-14) return miss(from, to);
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int ex = Mth.floor(to.x), ey = Mth.floor(to.y), ez = Mth.floor(to.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / d.x, tdy = sy == 0 ? Double.MAX_VALUE : sy / d.y, tdz = sz == 0 ? Double.MAX_VALUE : sz / d.z;
        double tx = tdx * (sx > 0 ? 1 - Mth.frac(from.x) : Mth.frac(from.x));
        double ty = tdy * (sy > 0 ? 1 - Mth.frac(from.y) : Mth.frac(from.y));
        double tz = tdz * (sz > 0 ? 1 - Mth.frac(from.z) : Mth.frac(from.z));
        for (int steps = 0; steps < 100000; steps++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(ctx, pos, from, to);
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx < ty) {
                if (tx < tz) { x += sx; tx += tdx; } else { z += sz; tz += tdz; }
            } else if (ty < tz) { y += sy; ty += tdy; } else { z += sz; tz += tdz; }
        }
        return miss(from, to);
    }

    private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        FluidState fluid = state.getFluidState();
        Vec3 best = null;
        VoxelShape shape = ctx.getBlockShape(state, this, pos);
        Vec3 a = shape.clip(from, to, pos).orElse(null);
        if (a != null) best = a;
        if (ctx.canPick(fluid)) {
            // The fluid's box uses only its own height, at least 0.01, unlike Minecraft, where a
            // fluid with the same fluid above fills the block.
            VoxelShape f = Shapes.box(0, 0, 0, 1, Math.max(fluid.getOwnHeight(), 0.01), 1);
            Vec3 b = f.clip(from, to, pos).orElse(null);
            if (b != null && (best == null || from.distanceToSqr(b) < from.distanceToSqr(best))) best = b;
        }
        if (best == null) return null;
        // The face is the side of the block nearest the hit point, and the hit is never marked as
        // inside, unlike Minecraft, which gives the face crossed and marks a start inside a shape.
        return new BlockHitResult(best, face(best, pos), pos, false);
    }

    private static Direction face(Vec3 p, BlockPos pos) {
        double lx = p.x - pos.getX(), ly = p.y - pos.getY(), lz = p.z - pos.getZ();
        double[] dist = {lx, 1 - lx, ly, 1 - ly, lz, 1 - lz};
        Direction[] dirs = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
        int best = 0;
        for (int i = 1; i < 6; i++) if (Math.abs(dist[i]) < Math.abs(dist[best])) best = i;
        return dirs[best];
    }

    private static BlockHitResult miss(Vec3 from, Vec3 to) {
        Vec3 d = from.subtract(to);
        Direction dir;
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        if (ax >= ay && ax >= az) dir = d.x > 0 ? Direction.EAST : Direction.WEST;
        else if (ay >= az) dir = d.y > 0 ? Direction.UP : Direction.DOWN;
        else dir = d.z > 0 ? Direction.SOUTH : Direction.NORTH;
        return BlockHitResult.miss(to, dir, new BlockPos(Mth.floor(to.x), Mth.floor(to.y), Mth.floor(to.z)));
    }
}
