// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The server's player, with no network connection. What the player would see in chat or on the action bar is printed
 * as {@code [chat] text} / {@code [actionbar] text}. Host hooks: {@link #useItem}, {@link #useItemOn},
 * {@link #releaseUsingItem}, {@link #attack}, {@link #setPermissionLevel}, {@link #setGameMode}, {@link #createCommandSourceStack}.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public final ServerGamePacketListenerImpl connection;
    private int permissionLevel;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }

    @Override public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { permissionLevel = level; }

    /** Host hook: the source a command typed by this player runs as. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), permissionLevel, server);
    }

    public GameType gameType() { return gameType; }
    /** Sets the game mode and the abilities that come with it (creative: build instantly, fly, take no damage). */
    public boolean setGameMode(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        Abilities a = getAbilities();
        a.instabuild = type == GameType.CREATIVE;
        a.invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.mayfly = a.invulnerable;
        a.flying = type == GameType.SPECTATOR || a.flying && a.mayfly;
        a.mayBuild = type != GameType.ADVENTURE && type != GameType.SPECTATOR;
        return true;
    }
    @Override public boolean isCreative() { return gameType == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameType == GameType.SPECTATOR; }

    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    public void sendSystemMessage(Component message, boolean overlay) {
        System.out.println((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }
    @Override public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    /** The server moves the player: its client is told the new position. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) setLevel(level);
        moveTo(x, y, z, yRot, xRot);
        connection.send(new net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket(x, y, z, yRot, xRot));
    }

    @Override public void teleportTo(double x, double y, double z) { teleportTo(serverLevel(), x, y, z, getYRot(), getXRot()); }

    @Override public void die(DamageSource source) {
        boolean wasDead = dead;
        super.die(source);
        if (dead && !wasDead) sendSystemMessage(source.getLocalizedDeathMessage(this));
    }

    /**
     * Right-click with the item in {@code hand} (no block targeted): the item's use, unless it is cooling down. The
     * returned stack replaces the held one.
     */
    public InteractionResult useItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem ev = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(this, hand));
        if (ev.isCanceled()) return ev.getCancellationResult();
        InteractionResultHolder<ItemStack> r = stack.use(level(), this, hand);
        ItemStack out = r.getObject();
        if (out != stack || out.isEmpty()) setItemInHand(hand, out.isEmpty() ? ItemStack.EMPTY : out);
        return r.getResult();
    }

    /** Right-click on a block: {@link PlayerInteractEvent.RightClickBlock} (may cancel with a result), then the item's useOn. */
    public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock ev = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(this, hand, hit.getBlockPos(), hit));
        if (ev.isCanceled()) return ev.getCancellationResult();
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        InteractionResult r = stack.useOn(new UseOnContext(this, hand, hit));
        if (stack.isEmpty()) setItemInHand(hand, ItemStack.EMPTY);
        return r;
    }
}
