package fr.telsavel.menu.client;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;

/**
 * Notifications côté client : toast système vanilla, donc visible sur n'importe quel écran
 * (écran titre compris). Le titre prend la couleur du type (INFO, SUCCESS, WARN, et les types
 * serveur PURCHASE, DANGER, STAFF, TICKET ; inconnu → INFO).
 */
final class ClientHud {
    private ClientHud() {}

    static void toast(String kind, String title, String body) {
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null) return;
            // Built and added on the client thread; a failure there is only logged.
            mc.execute(() -> {
                try {
                    mc.method_1566().method_1999(class_370.method_29047(mc, class_370.class_9037.field_47588,
                            class_2561.method_43470(title == null ? "" : title).method_27692(color(kind)),
                            class_2561.method_43470(body == null ? "" : body)));
                } catch (Throwable t) {
                    System.err.println("[telsavel-menu] toast: " + t);
                }
            });
        } catch (Throwable ignored) {}
    }

    private static class_124 color(String kind) {
        return switch (kind == null ? "" : kind) {
            case "SUCCESS" -> class_124.field_1060;
            case "WARN", "PURCHASE" -> class_124.field_1065;
            case "DANGER" -> class_124.field_1061;
            case "STAFF" -> class_124.field_1078;
            default -> class_124.field_1075; // INFO, TICKET et types inconnus
        };
    }
}
