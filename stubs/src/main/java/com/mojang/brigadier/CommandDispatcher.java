// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Parses typed input over the node tree and runs the command at the last node. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /** One way through the tree: the arguments read, the last node reached, where reading stopped. */
    private record Parse<S>(Map<String, Object> arguments, CommandNode<S> node, int depth, StringReader reader,
                            List<CommandSyntaxException> errors) {}

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new StringReader(input), source, new LinkedHashMap<>(), 0);
        if (parse.reader().canRead()) {
            if (parse.errors().size() == 1) throw parse.errors().get(0);
            if (parse.depth() == 0) throw BuiltInExceptions.DISPATCHER_UNKNOWN_COMMAND.createWithContext(parse.reader());
            throw BuiltInExceptions.DISPATCHER_UNKNOWN_ARGUMENT.createWithContext(parse.reader());
        }
        Command<S> command = parse.node().getCommand();
        if (parse.depth() == 0 || command == null) throw BuiltInExceptions.DISPATCHER_UNKNOWN_COMMAND.createWithContext(parse.reader());
        return command.run(new CommandContext<>(source, input.getString(), parse.arguments(), command));
    }

    private Parse<S> parse(CommandNode<S> node, StringReader original, S source, Map<String, Object> arguments, int depth) {
        List<CommandSyntaxException> errors = new ArrayList<>();
        List<Parse<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original);
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, args, source);
                if (reader.canRead() && reader.peek() != ' ')
                    throw BuiltInExceptions.DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR.createWithContext(reader);
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            // The reader needs two characters left to go deeper, a separator and one more, for
            // every child here; Brigadier needs only one when the child redirects, and this stub
            // has no redirects at all.
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parse(child, reader, source, args, depth + 1));
            } else {
                potentials.add(new Parse<>(args, child, depth + 1, reader, List.of()));
            }
        }
        if (!potentials.isEmpty()) {
            Parse<S> best = potentials.get(0);
            for (Parse<S> p : potentials) if (better(p, best)) best = p;
            return best;
        }
        return new Parse<>(arguments, node, depth, original, errors);
    }

    private static boolean better(Parse<?> a, Parse<?> b) {
        if (!a.reader().canRead() != !b.reader().canRead()) return !a.reader().canRead();
        return a.errors().isEmpty() && !b.errors().isEmpty();
    }
}
