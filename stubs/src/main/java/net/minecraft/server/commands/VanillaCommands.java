// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.server.commands;

import java.util.Locale;
import java.util.Optional;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/**
 * The vanilla commands the mod's showcase types, each as the game's syntax for one player (@s): time set, weather,
 * gamerule, gamemode, tp, item replace, effect give/clear, clear, setblock and fill. Arguments are read by hand
 * from the rest of the line; a bad one fails with the game's kind of message.
 */
public final class VanillaCommands {
    private VanillaCommands() {}

    private interface Run {
        int run(CommandSourceStack source, String[] a) throws CommandSyntaxException;
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        add(dispatcher, "time", VanillaCommands::time);
        add(dispatcher, "weather", VanillaCommands::weather);
        add(dispatcher, "gamerule", VanillaCommands::gamerule);
        add(dispatcher, "gamemode", VanillaCommands::gamemode);
        add(dispatcher, "tp", VanillaCommands::tp);
        add(dispatcher, "teleport", VanillaCommands::tp);
        add(dispatcher, "item", VanillaCommands::item);
        add(dispatcher, "effect", VanillaCommands::effect);
        add(dispatcher, "clear", VanillaCommands::clear);
        add(dispatcher, "setblock", VanillaCommands::setblock);
        add(dispatcher, "fill", VanillaCommands::fill);
    }

    private static void add(CommandDispatcher<CommandSourceStack> dispatcher, String name, Run run) {
        // Each command takes the rest of its line as one greedy string, so a name with nothing
        // after it fails as incomplete; in the game, clear alone clears the caller's inventory,
        // and every argument has its own typed parser with suggestions.
        dispatcher.register(Commands.literal(name).requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                        .executes(c -> run.run(c.getSource(), args(c)))));
    }

    private static String[] args(CommandContext<CommandSourceStack> c) {
        return StringArgumentType.getString(c, "args").strip().split("\\s+");
    }

    private static CommandSyntaxException error(String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).create();
    }

    private static String arg(String[] a, int i) throws CommandSyntaxException {
        if (i >= a.length) throw error("Unknown or incomplete command, see below for error");
        return a[i];
    }

    private static ServerPlayer target(CommandSourceStack source, String selector) throws CommandSyntaxException {
        ServerPlayer self = source.getPlayerOrException();
        // Only the caller is ever found, by @s, @p or its own name; the game resolves any selector
        // or player name, including @a and @e, and can act on many targets at once.
        if (selector.equals("@s") || selector.equals("@p") || selector.equals(self.getName().getString())) return self;
        throw error("No entity was found");
    }

    private static double coord(String text, double base) throws CommandSyntaxException {
        try {
            if (text.startsWith("~")) return base + (text.length() > 1 ? Double.parseDouble(text.substring(1)) : 0);
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw error("Invalid position: " + text);
        }
    }

    private static int integer(String text) throws CommandSyntaxException {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw error("Expected integer: " + text);
        }
    }

    private static BlockPos blockPos(CommandSourceStack source, String[] a, int i) throws CommandSyntaxException {
        Vec3 at = source.getPosition();
        return BlockPos.containing(coord(arg(a, i), at.x), coord(arg(a, i + 1), at.y), coord(arg(a, i + 2), at.z));
    }

    // ---- world ----

    /** time set &lt;ticks|day|noon|night|midnight&gt; */
    private static int time(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        if (!arg(a, 0).equals("set")) throw error("Unknown or incomplete command, see below for error");
        int t = switch (arg(a, 1)) {
            case "day" -> 1000;
            case "noon" -> 6000;
            case "night" -> 13000;
            case "midnight" -> 18000;
            default -> integer(a[1]);
        };
        for (ServerLevel level : source.getServer().getAllLevels()) level.setDayTime(t);
        // Feedback here is literal English text; the game sends translatable components.
        source.sendSuccess(() -> Component.literal("Set the time to " + t), true);
        return t;
    }

    /** weather clear|rain|thunder [seconds] */
    private static int weather(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        String kind = arg(a, 0);
        int ticks = a.length > 1 ? integer(a[1]) * 20 : 6000;
        ServerLevel level = source.getServer().overworld();
        switch (kind) {
            case "clear" -> level.setWeatherParameters(ticks, 0, false, false);
            case "rain" -> level.setWeatherParameters(0, ticks, true, false);
            case "thunder" -> level.setWeatherParameters(0, ticks, true, true);
            default -> throw error("Unknown weather: " + kind);
        }
        source.sendSuccess(() -> Component.literal("Set the weather to " + kind), true);
        return ticks;
    }

    /** gamerule &lt;rule&gt; [true|false|number] */
    private static int gamerule(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        String id = arg(a, 0);
        GameRules rules = source.getServer().getGameRules();
        Optional<GameRules.Key<GameRules.IntegerValue>> number = GameRules.intKeys().stream().filter(k -> k.getId().equals(id)).findFirst();
        if (number.isPresent()) {
            if (a.length < 2) {
                source.sendSuccess(() -> Component.literal("Gamerule " + id + " is currently set to: " + rules.getInt(number.get())), false);
                return rules.getInt(number.get());
            }
            int value = integer(a[1]);
            rules.getRule(number.get()).set(value, source.getServer());
            source.sendSuccess(() -> Component.literal("Gamerule " + id + " is now set to: " + value), true);
            return value;
        }
        GameRules.Key<GameRules.BooleanValue> key = GameRules.booleanKeys().stream().filter(k -> k.getId().equals(id))
                .findFirst().orElseThrow(() -> error("Incorrect argument for command: " + id));
        if (a.length < 2) {
            source.sendSuccess(() -> Component.literal("Gamerule " + id + " is currently set to: " + rules.getBoolean(key)), false);
            return rules.getBoolean(key) ? 1 : 0;
        }
        // Any text other than true, with case ignored, sets false here; the game rejects a value
        // that is not true or false.
        boolean value = Boolean.parseBoolean(a[1]);
        rules.getRule(key).set(value, source.getServer());
        source.sendSuccess(() -> Component.literal("Gamerule " + id + " is now set to: " + value), true);
        return value ? 1 : 0;
    }

    // ---- the player ----

    /** gamemode &lt;survival|creative|adventure|spectator&gt; [@s] */
    private static int gamemode(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        GameType type;
        try {
            type = GameType.valueOf(arg(a, 0).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw error("Unknown game mode: " + a[0]);
        }
        ServerPlayer p = target(source, a.length > 1 ? a[1] : "@s");
        p.setGameMode(type);
        source.sendSuccess(() -> Component.literal("Set own game mode to " + type.name().toLowerCase(Locale.ROOT)), true);
        return 1;
    }

    /** tp [@s] &lt;x&gt; &lt;y&gt; &lt;z&gt; [yaw pitch]: the player moves there. */
    private static int tp(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        int i = a[0].startsWith("@") || a.length == 4 || a.length == 6 ? 1 : 0;
        ServerPlayer p = target(source, i == 1 ? a[0] : "@s");
        double x = coord(arg(a, i), p.getX()), y = coord(arg(a, i + 1), p.getY()), z = coord(arg(a, i + 2), p.getZ());
        float yaw = a.length > i + 4 ? (float) coord(a[i + 3], p.getYRot()) : p.getYRot();
        float pitch = a.length > i + 4 ? (float) coord(a[i + 4], p.getXRot()) : p.getXRot();
        p.teleportTo(p.serverLevel(), x, y, z, yaw, pitch);
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Teleported %s to %.6f, %.6f, %.6f",
                p.getName().getString(), x, y, z)), true);
        return 1;
    }

    /** item replace entity @s &lt;slot&gt; with &lt;item&gt; [count] */
    private static int item(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        if (!arg(a, 0).equals("replace") || !arg(a, 1).equals("entity") || !arg(a, 4).equals("with"))
            throw error("Unknown or incomplete command, see below for error");
        ServerPlayer p = target(source, arg(a, 2));
        String slot = arg(a, 3);
        ItemStack stack = stack(arg(a, 5), a.length > 6 ? integer(a[6]) : 1);
        if (slot.startsWith("hotbar.") || slot.startsWith("inventory.")) {
            int n = integer(slot.substring(slot.indexOf('.') + 1));
            p.getInventory().setItem(slot.startsWith("hotbar.") ? n : 9 + n, stack);
        } else {
            String name = slot.startsWith("weapon.") ? slot.substring(7) : slot.startsWith("armor.") ? slot.substring(6) : slot;
            EquipmentSlot s = java.util.Arrays.stream(EquipmentSlot.values()).filter(e -> e.getName().equals(name))
                    .findFirst().orElseThrow(() -> error("Unknown slot '" + slot + "'"));
            p.setItemSlot(s, stack);
        }
        source.sendSuccess(() -> Component.literal("Replaced a slot on " + p.getName().getString() + " with "
                + stack.getHoverName().getString()), true);
        return 1;
    }

    private static ItemStack stack(String id, int count) throws CommandSyntaxException {
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(id));
        if (item.isEmpty()) throw error("Unknown item '" + id + "'");
        return new ItemStack(item.get(), count);
    }

    /** effect give @s &lt;effect&gt; [seconds] [amplifier] [hideParticles] | effect clear @s [effect] */
    private static int effect(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        ServerPlayer p = target(source, arg(a, 1));
        if (arg(a, 0).equals("clear")) {
            if (a.length > 2) return p.removeEffect(effectHolder(a[2])) ? 1 : 0;
            int n = p.getActiveEffects().size();
            for (MobEffectInstance e : new java.util.ArrayList<>(p.getActiveEffects())) p.removeEffect(e.getEffect());
            return n;
        }
        if (!a[0].equals("give")) throw error("Unknown or incomplete command, see below for error");
        Holder<MobEffect> effect = effectHolder(arg(a, 2));
        int seconds = a.length > 3 ? integer(a[3]) : 30;
        int amplifier = a.length > 4 ? integer(a[4]) : 0;
        boolean hide = a.length > 5 && Boolean.parseBoolean(a[5]);
        p.addEffect(new MobEffectInstance(effect, seconds * 20, amplifier, false, !hide));
        source.sendSuccess(() -> Component.literal("Applied effect " + a[2] + " to " + p.getName().getString()), true);
        return 1;
    }

    private static Holder<MobEffect> effectHolder(String id) throws CommandSyntaxException {
        return BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.tryParse(id)).<Holder<MobEffect>>map(h -> h)
                .orElseThrow(() -> error("Unknown effect '" + id + "'"));
    }

    /** clear [@s]: empties the player's inventory. */
    private static int clear(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        ServerPlayer p = target(source, a.length > 0 && !a[0].isEmpty() ? a[0] : "@s");
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            n += p.getInventory().getItem(i).getCount();
            p.getInventory().setItem(i, ItemStack.EMPTY);
        }
        int removed = n;
        source.sendSuccess(() -> Component.literal("Removed " + removed + " item(s) from player " + p.getName().getString()), true);
        return n;
    }

    // ---- blocks ----

    /** setblock x y z &lt;block&gt; */
    private static int setblock(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        BlockPos pos = blockPos(source, a, 0);
        BlockState state = blockState(arg(a, 3));
        if (!source.getLevel().setBlock(pos, state, Block.UPDATE_ALL)) throw error("Could not set the block");
        source.sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }

    /** fill x1 y1 z1 x2 y2 z2 &lt;block&gt; (at most 32768 blocks, as in the game) */
    private static int fill(CommandSourceStack source, String[] a) throws CommandSyntaxException {
        BlockPos from = blockPos(source, a, 0), to = blockPos(source, a, 3);
        BlockState state = blockState(arg(a, 6));
        long volume = (long) (Math.abs(to.getX() - from.getX()) + 1) * (Math.abs(to.getY() - from.getY()) + 1)
                * (Math.abs(to.getZ() - from.getZ()) + 1);
        if (volume > 32768) throw error("Too many blocks in the specified area (maximum 32768, specified " + volume + ")");
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(from, to)) {
            if (source.getLevel().getBlockState(p) != state && source.getLevel().setBlock(p, state, Block.UPDATE_ALL)) n++;
        }
        int changed = n;
        source.sendSuccess(() -> Component.literal("Successfully filled " + changed + " block(s)"), true);
        return n;
    }

    /** namespace:block[property=value,...] */
    private static BlockState blockState(String text) throws CommandSyntaxException {
        int open = text.indexOf('[');
        String id = open < 0 ? text : text.substring(0, open);
        Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.tryParse(id));
        if (block.isEmpty()) throw error("Unknown block type '" + id + "'");
        BlockState state = block.get().defaultBlockState();
        if (open >= 0) {
            if (!text.endsWith("]")) throw error("Expected closing ] for block state properties");
            for (String kv : text.substring(open + 1, text.length() - 1).split(",")) {
                if (kv.isBlank()) continue;
                String[] p = kv.split("=", 2);
                Property<?> property = block.get().getStateDefinition().getProperty(p[0].strip());
                if (property == null || p.length < 2) throw error("Block " + id + " does not have property '" + p[0] + "'");
                state = with(state, property, p[1].strip(), id);
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value, String id)
            throws CommandSyntaxException {
        Optional<T> v = property.getValue(value);
        if (v.isEmpty()) throw error("Block " + id + " does not accept '" + value + "' for " + property.getName() + " property");
        return state.setValue(property, v.get());
    }
}
