// Stand-in for Fabric API's ClientReceiveMessageEvents: lets listeners rewrite incoming game messages.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;

public final class ClientReceiveMessageEvents {
    private ClientReceiveMessageEvents() {}

    /** Passes the text through every listener in order; each gets the previous one's result. */
    public static final Event<ModifyGame> MODIFY_GAME = new Event<>(listeners -> (message, overlay) -> {
        class_2561 text = message;
        for (ModifyGame l : listeners) text = l.modifyReceivedGameMessage(text, overlay);
        return text;
    });

    @FunctionalInterface
    public interface ModifyGame {
        class_2561 modifyReceivedGameMessage(class_2561 message, boolean overlay);
    }
}
