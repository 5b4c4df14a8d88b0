// Stand-in for Minecraft's EntityArgumentType (player only, by name or @s), for the stand-in host.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2186 implements ArgumentType<class_2300> {
    public static class_2186 method_9305() { return new class_2186(); }

    @Override public class_2300 parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') { reader.skip(); return new class_2300("@" + reader.readUnquotedString()); }
        return new class_2300(reader.readUnquotedString());
    }

    public static class_3222 method_9315(CommandContext<class_2168> ctx, String name) throws CommandSyntaxException {
        String player = ctx.getArgument(name, class_2300.class).name();
        // Unlike the game's, @s resolves here but any other selector, such as @p, is looked up as
        // a name and not found.
        class_3222 p = player.equals("@s") ? ctx.getSource().method_44023() : ctx.getSource().server().method_3760().byName(player);
        if (p == null) throw new CommandSyntaxException("No player was found");
        return p;
    }
}
