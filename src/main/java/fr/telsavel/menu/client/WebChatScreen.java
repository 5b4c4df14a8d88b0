package fr.telsavel.menu.client;

import net.minecraft.class_2561;
import net.minecraft.class_437;

/** Écran de chat ; le chemin d'entrée n'est pas utilisé. */
public final class WebChatScreen extends class_437 {

    WebChatScreen(String entryPath) { super(class_2561.method_43470("Chat")); }

    /**
     * Returns false unconditionally. Nothing else is overridden here.
     */
    public boolean method_25421() { return false; }
}
