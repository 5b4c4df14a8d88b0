// Stand-in for Minecraft's CommandManager, for the stand-in host: commands the mod registered run
// through the dispatcher; any other command is handed to the host's output, and a vanilla `kick`
// is carried out for a source of level 3 or more, as the game's.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2170 {
    // Stand-in for CommandManager.RegistrationEnvironment.
    public enum class_5364 { field_25419 }

    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public CommandDispatcher<class_2168> dispatcher() { return dispatcher; }

    public static LiteralArgumentBuilder<class_2168> method_9247(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs a command (a leading slash is dropped); errors go to the player, or to the host's output. */
    public void method_44252(class_2168 source, String command) {
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        String root = cmd.split(" ", 2)[0];
        if (!dispatcher.has(root)) {
            source.server().out.accept("server command: " + cmd);
            if (root.equals("kick") && source.method_9259(3)) kick(source, cmd.split(" ", 3));
            return;
        }
        try {
            dispatcher.execute(cmd, source);
        } catch (CommandSyntaxException e) {
            class_3222 p = source.method_44023();
            if (p != null) p.method_7353(class_2561.method_43470(e.getMessage()), false);
            else source.server().out.accept("command error: " + e.getMessage());
        }
    }

    /** kick NAME [MESSAGE]: disconnects the named player with the message. */
    private static void kick(class_2168 source, String[] w) {
        class_3222 p = w.length > 1 ? source.server().method_3760().byName(w[1]) : null;
        if (p != null) p.field_13987.method_52396(class_2561.method_43470(w.length > 2 ? w[2] : "Kicked by an operator."));
    }
}
