// Stand-in for brigadier's CommandDispatcher: a small working dispatcher for the stand-in host.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandDispatcher() {
    }

    /** Adds the command; registering a literal with an existing name merges it into the old one. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** True when a top-level literal with this name was registered (its requirement is not checked). */
    public boolean has(String rootLiteral) {
        return root.getChild(rootLiteral) != null;
    }

    /**
     * Runs a command typed without its leading slash and returns the command's result. Tokens are
     * separated by single spaces; a node whose requirement fails for the source is skipped.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Match<S> match = walk(root, reader, source, new HashMap<>());
        return match.node.getCommand().run(new CommandContext<>(source, input, match.arguments));
    }

    private static final class Match<S> {
        final CommandNode<S> node;
        final Map<String, Object> arguments;

        Match(CommandNode<S> node, Map<String, Object> arguments) {
            this.node = node;
            this.arguments = arguments;
        }
    }

    /** Parses the rest of the input below node; on failure throws the error found furthest in. */
    private Match<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        List<CommandNode<S>> candidates = candidates(node, reader, source);
        if (candidates.isEmpty()) {
            throw reader.error(node == root ? "Unknown command" : "Incorrect argument for command");
        }
        CommandSyntaxException best = null;
        for (CommandNode<S> child : candidates) {
            reader.setCursor(start);
            Map<String, Object> childArguments = new HashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead()) {
                    if (reader.peek() != ' ') {
                        throw reader.error("Expected whitespace to end one argument, but found trailing data");
                    }
                    reader.skip();
                    if (reader.canRead()) {
                        return walk(child, reader, source, childArguments);
                    }
                }
                if (child.getCommand() == null) {
                    throw reader.error("Unknown or incomplete command");
                }
                return new Match<>(child, childArguments);
            } catch (CommandSyntaxException e) {
                if (best == null || e.getCursor() > best.getCursor()) {
                    best = e;
                }
            }
        }
        throw best;
    }

    /** The usable literal child matching the next word if any, otherwise the usable argument children. */
    private List<CommandNode<S>> candidates(CommandNode<S> node, StringReader reader, S source) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        String word = space < 0 ? rest : rest.substring(0, space);
        List<CommandNode<S>> result = new ArrayList<>();
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode && literal.canUse(source)) {
            result.add(literal);
            return result;
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode) && child.canUse(source)) {
                result.add(child);
            }
        }
        return result;
    }
}
