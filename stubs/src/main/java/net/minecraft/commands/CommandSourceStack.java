// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: an entity (a player) or the console, at a position in a level, with a permission level. */
public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    @Nullable private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final MinecraftServer server;
    private final String textName;

    public CommandSourceStack(@Nullable Entity entity, Vec3 position, ServerLevel level, int permission, MinecraftServer server) {
        this.entity = entity;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.server = server;
        this.textName = entity == null ? "Server" : entity.getName().getString();
    }

    public CommandSourceStack withPermission(int permission) {
        return new CommandSourceStack(entity, position, level, permission, server);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(entity, position, level, permission, server);
    }

    public boolean hasPermission(int level) { return permission >= level; }
    public int getPermissionLevel() { return permission; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public Vec3 getPosition() { return position; }
    @Nullable public Entity getEntity() { return entity; }
    public String getTextName() { return textName; }
    public boolean isPlayer() { return entity instanceof ServerPlayer; }

    @Nullable
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw ERROR_NOT_PLAYER.create();
    }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here")).create();
        return entity;
    }

    /** A player sees it in chat (unless the sendCommandFeedback rule is off); the console prints "[chat] text". */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        // broadcastToOps is ignored here; Minecraft also passes the message on to online operators
        // when it is true.
        if (entity instanceof ServerPlayer && !server.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_SENDCOMMANDFEEDBACK)) return;
        Component c = message.get();
        if (entity instanceof ServerPlayer p) p.sendSystemMessage(c);
        else System.out.println("[chat] " + c.getString());
    }

    /** Prints "[error] text" (red in the player's chat, or on the console). */
    public void sendFailure(Component message) {
        // Only prints to standard output, even when a player runs the command, unlike Minecraft,
        // which sends the message in red to that player's chat.
        System.out.println("[error] " + message.getString());
    }

    public void sendSystemMessage(Component message) {
        if (entity instanceof ServerPlayer p) p.sendSystemMessage(message);
        else System.out.println("[chat] " + message.getString());
    }
}
