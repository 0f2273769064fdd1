// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/** "x y z": absolute numbers, or ~ / ~n relative to the source's position. Whole x and z aim at the block centre. */
public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    public static final SimpleCommandExceptionType ERROR_NOT_COMPLETE =
            new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_DOUBLE =
            new SimpleCommandExceptionType(new LiteralMessage("Expected a coordinate"));

    private final boolean centerCorrect;

    private Vec3Argument(boolean centerCorrect) {
        this.centerCorrect = centerCorrect;
    }

    public static Vec3Argument vec3() { return new Vec3Argument(true); }
    public static Vec3Argument vec3(boolean centerCorrect) { return new Vec3Argument(centerCorrect); }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getPosition(context.getSource());
    }

    /**
     * Unlike vanilla, which reads input starting with '^' as local coordinates, this stub has no
     * '^' form, so such input fails with a syntax error.
     */
    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Coordinate x = coordinate(reader, centerCorrect);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
        Coordinate y = coordinate(reader, false);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
        Coordinate z = coordinate(reader, centerCorrect);
        return new Coordinates(x, y, z);
    }

    private static Coordinate coordinate(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        if (!reader.canRead()) throw ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        boolean relative = false;
        if (reader.peek() == '~') {
            relative = true;
            reader.skip();
        }
        if (reader.canRead() && reader.peek() != ' ') {
            int start = reader.getCursor();
            double value = reader.readDouble();
            String text = reader.getString().substring(start, reader.getCursor());
            if (!relative && centerCorrect && !text.contains(".")) value += 0.5;
            return new Coordinate(relative, value);
        }
        if (!relative) throw ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        return new Coordinate(true, 0);
    }

    public record Coordinate(boolean relative, double value) {
        double get(double origin) { return relative ? origin + value : value; }
    }

    public record Coordinates(Coordinate x, Coordinate y, Coordinate z) {
        public Vec3 getPosition(CommandSourceStack source) {
            Vec3 at = source.getPosition();
            return new Vec3(x.get(at.x), y.get(at.y), z.get(at.z));
        }
    }
}
