// Stand-in for brigadier's CommandSyntaxException: a parse or dispatch error with a readable message.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    /** The command text being parsed, or null when unknown. */
    public String getInput() {
        return input;
    }

    /** Position in the input where the error was found, or -1 when unknown. */
    public int getCursor() {
        return cursor;
    }
}
