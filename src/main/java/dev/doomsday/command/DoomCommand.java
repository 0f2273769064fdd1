/*
 * Registers the /doomsday command tree when the command registration event fires. It offers
 * strike, call, film, reset, jobs, scars clear and relics. Each subcommand that takes a weapon
 * resolves it through weapon(), which matches the typed word against each Weapon id. Every strike
 * form ends in strike(), which gets a position and a scale; the scale comes from DoomConfig.SCALE
 * unless one is typed. Running the commands needs permission level 2, or level 0 when the showcase
 * system property is set.
 */
package dev.doomsday.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.doomsday.DoomConfig;
import dev.doomsday.block.DoomBlocks;
import dev.doomsday.core.Weapon;
import dev.doomsday.gear.Gear;
import dev.doomsday.gear.Relics;
import dev.doomsday.network.DoomNetwork;
import dev.doomsday.network.FilmPacket;
import dev.doomsday.strike.Strikes;
import dev.doomsday.terra.Terraformer;
import dev.doomsday.world.PlanetScars;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "doomsday")
public final class DoomCommand {
   /**
    * Thrown by weapon() when the typed word equals no Weapon id; it is built in the static
    * initializer at the end of the class.
    */
   private static final SimpleCommandExceptionType UNKNOWN;

   private DoomCommand() {
   }

   @SubscribeEvent
   public static void register(final RegisterCommandsEvent event) {
      final CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
      // The showcase system property opens the command to every player
      final int level = (Boolean.getBoolean("doomsday.showcase")) ? 0 : 2;
      // strike <weapon> alone hits the source's position. The at <x> <z> form takes its height
      // from the surface. The <pos> form may add a scale, which the parser limits to 0.1–4.0. All
      // three weapon arguments suggest the ids() list.
      dispatcher.register(
            Commands.literal("doomsday").requires((s) -> s.hasPermission(level)).then(Commands.literal("strike")
            .then(Commands.argument("weapon", StringArgumentType.word()).suggests((c,
                                                                                                                     b) -> SharedSuggestionProvider
            .suggest(ids(), b)).executes((c) -> strike(c, c.getSource().getPosition(), DoomConfig.SCALE.get()
            .floatValue())).then(Commands.literal("at").then(Commands.argument("x", IntegerArgumentType.integer()).then(Commands.argument("z", IntegerArgumentType.integer()).executes(DoomCommand::strikeAt))))
            .then(Commands.argument("pos", Vec3Argument.vec3()).executes((c) -> strike(c, Vec3Argument.getVec3(c, "pos"), DoomConfig.SCALE.get()
            .floatValue())).then(Commands.argument("scale", FloatArgumentType.floatArg(0.1F, 4.0F)).executes((c) -> strike(c, Vec3Argument.getVec3(c, "pos"), FloatArgumentType.getFloat(c, "scale")))))))
            .then(Commands.literal("call").then(Commands.argument("weapon", StringArgumentType.word()).suggests((c,
                                                                                                b) -> SharedSuggestionProvider.suggest(ids(), b)).executes(DoomCommand::call)))
            .then(Commands.literal("film").then(Commands.argument("weapon", StringArgumentType.word()).suggests((c,
                                                                                                 b) -> SharedSuggestionProvider.suggest(ids(), b)).executes(DoomCommand::film)))
            .then(Commands.literal("reset").executes((c) -> {
               // getPlayerOrException throws when the source is not a player, so reset fails from
               // the console or a command block.
               Strikes.resetCooldowns(c.getSource().getPlayerOrException());
               c.getSource().sendSuccess(() -> Component.literal("Cooldowns cleared"), false);
               return 1;
            })).then(Commands.literal("jobs").executes((c) -> {
         var n = Terraformer.pending(c.getSource().getLevel());
         c.getSource().sendSuccess(() -> Component.literal(n + " terrain jobs pending"), false);
         // The pending count is the command's result value, so it can be read by anything that
         // reads command results.
         return n;
      })).then(Commands.literal("scars").then(Commands.literal("clear").executes((c) -> {
         // Clears the scar data held for the whole server, not just the level the command ran in.
         PlanetScars.of(c.getSource().getServer()).clear(c.getSource().getServer());
         c.getSource().sendSuccess(() -> Component.literal("The planet is whole again (in the films)"), true);
         return 1;
      })))
      .then(Commands.literal("relics").executes((c) -> relics(c, 12))
            .then(Commands.argument("veins", IntegerArgumentType.integer(1, 64)).executes((c) -> relics(c, IntegerArgumentType.getInteger(c, "veins"))))));
   }

   /**
    * Tries weapons in enum declaration order and uses the first whose Gear calls the player's
    * current biome home. It passes the player's block position, 96, the vein count and a fresh
    * random seed to Relics.retrofit. The number it returns becomes the command result. If no
    * weapon claims the biome, it sends a failure message and returns 0.
    */
   private static int relics(final CommandContext<CommandSourceStack> context, final int veins) throws CommandSyntaxException {
      var player = context.getSource().getPlayerOrException();
      var level = context.getSource().getLevel();
      var biome = level.getBiome(player.blockPosition());

      // Relics are placed for the first weapon whose gear calls the player's biome home
      for(var weapon : Weapon.values()) {
         if (Gear.of(weapon).home(biome)) {
            var made = Relics.retrofit(level, weapon, player.blockPosition(), 96, veins, level.random.nextLong());
            context.getSource().sendSuccess(() -> Component.translatable("message.doomsday.relics.done", made, DoomBlocks.ore(weapon).getName()), true);
            return made;
         }
      }

      context.getSource().sendFailure(Component.translatable("message.doomsday.relics.none"));
      return 0;
   }

   /**
    * Builds the suggestion list from each weapon's id, in declaration order.
    */
   private static String[] ids() {
      return Arrays.stream(Weapon.values()).map((w) -> w.id).toArray(String[]::new);
   }

   /**
    * Scans linearly with equals, so the match is exact and case-sensitive; for example "Sun" would
    * not match an id "sun".
    */
   private static Weapon weapon(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      String id = StringArgumentType.getString(context, "weapon");

      for (Weapon w : Weapon.values()) {
         if (w.id.equals(id)) {
            return w;
         }
      }

      throw UNKNOWN.create();
   }

   /**
    * getPlayer gives null for a non-player source, so the caster may be null. Each strike gets a
    * new random int from the level's generator.
    */
   private static int strike(final CommandContext<CommandSourceStack> context, final Vec3 pos, final float scale) throws CommandSyntaxException {
      var weapon = weapon(context);
      ServerLevel level = context.getSource().getLevel();
      ServerPlayer caster = context.getSource().getPlayer();
      Strikes.launch(level, weapon, pos, caster, level.random.nextInt(), scale);
      context.getSource().sendSuccess(() -> Component.literal("Strike: ").append(weapon.title()), true);
      return 1;
   }

   private static int strikeAt(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      int x = IntegerArgumentType.getInteger(context, "x");
      int z = IntegerArgumentType.getInteger(context, "z");
      ServerLevel level = context.getSource().getLevel();
      // Load the chunk so the heightmap below is filled in
      level.getChunk(x >> 4, z >> 4);
      int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
      // Adding 0.5 aims at the block's center. y is the first position above the highest
      // motion-blocking block that is not leaves.
      return strike(context, new Vec3(x + 0.5, y, z + 0.5), DoomConfig.SCALE.get().floatValue());
   }

   private static int call(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      var weapon = weapon(context);
      var player = context.getSource().getPlayerOrException();
      // Cooldowns are cleared before Strikes.call runs, so every call from this command starts
      // with no cooldowns.
      Strikes.resetCooldowns(player);
      Strikes.call(player, weapon);
      return 1;
   }

   private static int film(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
      var weapon = weapon(context);
      var player = context.getSource().getPlayerOrException();
      // Sends the packet only to the executing player; nothing is launched on the server. It
      // carries two random ints, a latitude derived from the player's Z, a longitude derived from
      // the player's X, and the configured scale.
      DoomNetwork.toPlayer(player, new FilmPacket(weapon, player.getRandom().nextInt(), player.getRandom().nextInt(), PlanetScars.lat(player.getZ()), PlanetScars.lon(player.getX()), DoomConfig.SCALE.get().floatValue()));
      return 1;
   }

   static {
      UNKNOWN = new SimpleCommandExceptionType(Component.literal("Unknown weapon"));
   }
}
