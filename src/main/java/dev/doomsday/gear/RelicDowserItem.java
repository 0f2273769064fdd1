/*
 * On the server, use scans loaded chunks within RANGE blocks for RelicOreBlock blocks and sorts
 * the hits by distance. It packs the offsets of the nearest twelve into ints for Spark.DOWSE and
 * shows the player a summary. pack and unpack share a 10-bit-per-axis layout, and scan returns
 * hits unsorted.
 */
package dev.doomsday.gear;

import dev.doomsday.block.RelicOreBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Relic Dowser: scans the loaded chunks around the user for relic ore, sends the offsets of up to
 * twelve nearest veins with {@link Spark#DOWSE} and reports the nearest one.
 *
 * <p>Sections whose palette cannot hold relic ore are skipped without reading their blocks.
 */
public class RelicDowserItem extends Item {

    public static final int RANGE = 40;

    public RelicDowserItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            List<BlockPos> veins = scan(sl, player.blockPosition(), RANGE);
            BlockPos at = player.blockPosition();
            // Sorted by squared distance to the player's block; List.sort is stable, so equal
            // distances keep scan order.
            veins.sort(Comparator.comparingDouble(p -> p.distSqr(at)));
            // Each ore block is its own entry; at most twelve offsets are sent, while the message
            // below reports the full count.
            int count = Math.min(12, veins.size());
            int[] packed = new int[count];
            for (int i = 0; i < count; i++) {
                BlockPos p = veins.get(i);
                packed[i] = pack(p.getX() - at.getX(), p.getY() - at.getY(), p.getZ() - at.getZ());
            }
            Spark.DOWSE.send(sl, player.position(), player.position(), count, player.getId(), packed);

            if (count == 0) {
                sp.displayClientMessage(Component.translatable("message.doomsday.dowser.none", RANGE)
                        .withStyle(ChatFormatting.GRAY), true);
            } else {
                BlockPos nearest = veins.get(0);
                BlockState state = sl.getBlockState(nearest);
                double dist = Math.sqrt(nearest.distSqr(at));
                Component name = state.getBlock().getName();
                sp.displayClientMessage(Component.translatable("message.doomsday.dowser.found",
                        veins.size(), name, (int) Math.round(dist),
                        Component.translatable("message.doomsday.dir."
                                + compass(nearest.getX() - at.getX(), nearest.getZ() - at.getZ())))
                        .withStyle(ChatFormatting.AQUA), true);
            }
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.4F, count == 0 ? 0.6F : 1.4F);
            // 40 ticks, two seconds at the normal 20 ticks per second, applied whether or not
            // anything was found.
            player.getCooldowns().addCooldown(this, 40);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /** Packs a block-relative offset into 10 signed bits per axis. */
    public static int pack(int dx, int dy, int dz) {
        // Each axis keeps its low 10 bits in two's complement, covering -512 to 511, which fits
        // any offset inside RANGE; e.g. dx = -3 stores 0x3FD in bits 0-9.
        return (dx & 0x3FF) | ((dy & 0x3FF) << 10) | ((dz & 0x3FF) << 20);
    }

    public static int[] unpack(int v) {
        // Shifting a field up to bit 31 and arithmetically back sign-extends it: 0x3FD in the low
        // bits gives -3, and bits 10-19 and 20-29 give dy and dz.
        return new int[]{v << 22 >> 22, v << 12 >> 22, v << 2 >> 22};
    }

    private static String compass(int dx, int dz) {
        // atan2(dx, -dz) is the clockwise angle from north (negative Z): dx=10, dz=0 gives 90°
        // (e); dx=-10 gives -90°, octant -2, which floorMod maps to 6 (w).
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        int octant = Math.floorMod(Math.round(angle / 45.0), 8);
        return new String[]{"n", "ne", "e", "se", "s", "sw", "w", "nw"}[octant];
    }

    public static List<BlockPos> scan(ServerLevel level, BlockPos center, int radius) {
        List<BlockPos> out = new ArrayList<>();
        // The shift floors, so block x = -1 lands in chunk -1.
        for (int cx = (center.getX() - radius) >> 4; cx <= (center.getX() + radius) >> 4; cx++) {
            for (int cz = (center.getZ() - radius) >> 4; cz <= (center.getZ() + radius) >> 4; cz++) {
                // getChunkNow returns null for chunks not loaded, so the scan neither loads nor
                // generates chunks.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                LevelChunkSection[] sections = chunk.getSections();
                for (int si = 0; si < sections.length; si++) {
                    LevelChunkSection sec = sections[si];
                    // Minimum block Y of this section, used to drop sections entirely above or
                    // below the vertical range.
                    int y0 = level.getSectionYFromSectionIndex(si) << 4;
                    if (sec.hasOnlyAir() || y0 + 15 < center.getY() - radius
                            || y0 > center.getY() + radius) {
                        continue;
                    }
                    // maybeHas only checks the palette: false guarantees no relic ore, while true
                    // may still hold none, so the full 4096-block walk below confirms.
                    if (!sec.maybeHas(state -> state.getBlock() instanceof RelicOreBlock)) {
                        continue;
                    }
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                if (sec.getBlockState(x, y, z).getBlock() instanceof RelicOreBlock) {
                                    BlockPos p = new BlockPos((cx << 4) + x, y0 + y, (cz << 4) + z);
                                    // Keeps the search spherical: chunk and section bounds form a
                                    // box, and this drops its corners by comparing squared
                                    // block-coordinate distance with radius squared.
                                    if (p.distSqr(center) <= (double) radius * radius) {
                                        out.add(p);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return out;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tips, TooltipFlag flag) {
        tips.add(Component.translatable("tooltip.doomsday.relic_dowser", RANGE).withStyle(ChatFormatting.GRAY));
    }
}
