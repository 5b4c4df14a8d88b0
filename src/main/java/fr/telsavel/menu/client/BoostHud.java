package fr.telsavel.menu.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * HUD des boosts actifs, ancré à droite de la hotbar : une ligne par boost avec son
 * libellé et son compte à rebours.
 *
 * <p>Le décompte se calcule à chaque frame à partir de l'échéance ({@code u = epoch ms}) du
 * dernier état reçu.</p>
 */
public final class BoostHud {

    /** Derniers boosts reçus, JSON cru : {@code {"items":[{"k":"SHINY","u":<epoch ms>}, ...]}}. */
    private static volatile String raw = "{\"items\":[]}";

    private BoostHud() {}

    /** On garde le JSON brut, le rendu le relit chaque frame. */
    public static void accept(String json) {
        // A null keeps the previous state.
        if (json != null) raw = json;
    }

    /** Dessine la pile des boosts actifs, à droite de la hotbar. Tolérant aux erreurs. */
    public static void render(class_332 gfx) {
        try {
            if (CineCamera.active()) return;
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.field_1772 == null) return;
            // Masqué derrière n'importe quel écran ouvert ; il revient au retour en jeu.
            if (mc.field_1755 != null) return;
            // Parsed again every frame. Malformed JSON throws and is swallowed below, so nothing
            // is drawn that frame.
            JsonObject o = JsonParser.parseString(raw).getAsJsonObject();
            if (!o.has("items") || !o.get("items").isJsonArray()) return;
            JsonArray list = o.getAsJsonArray("items");
            long now = System.currentTimeMillis();

            // On ne garde que les boosts encore actifs.
            int actifs = 0;
            // The first pass only counts active boosts to size the box. Expired entries stay in
            // `raw` and are skipped.
            for (int i = 0; i < list.size(); i++) {
                if (restantMs(list.get(i).getAsJsonObject(), now) > 0) actifs++;
            }
            if (actifs == 0) return;

            class_327 font = mc.field_1772;
            int sw = gfx.method_51421(), sh = gfx.method_51443();
            final int lineH = 11, pad = 4;
            // Example: 2 active boosts give 4*2 + 11*2 = 30 px.
            int h = pad * 2 + lineH * actifs;
            // Ancré à droite de la hotbar.
            int x = sw / 2 + 91 + 6;
            int y = sh - h - 6;
            // Remonté quand le chrono /leg s'affiche, pour ne pas le recouvrir.
            if (LegTimerHud.isShowing()) y -= 36;

            // Largeur du plus long libellé, pour un fond à la taille du contenu.
            int maxW = 0;
            for (int i = 0; i < list.size(); i++) {
                JsonObject b = list.get(i).getAsJsonObject();
                if (restantMs(b, now) > 0) maxW = Math.max(maxW, font.method_1727(ligne(b, now)));
            }
            int w = maxW + pad * 2;
            // Jamais plus large que l'écran : on s'aligne à droite si nécessaire.
            if (x + w > sw - 4) x = Math.max(4, sw - w - 4);

            int fond = 0xC0101828; // translucide
            gfx.method_25294(x, y, x + w, y + h, fond);
            gfx.method_25294(x, y, x + 2, y + h, 0xFFFFC44D); // filet doré

            int cy = y + pad;
            for (int i = 0; i < list.size(); i++) {
                JsonObject b = list.get(i).getAsJsonObject();
                // This must skip exactly what the counting pass skipped, or the lines overflow the
                // box height.
                if (restantMs(b, now) <= 0) continue;
                gfx.method_51433(font, ligne(b, now), x + pad + 2, cy, couleur(b), true);
                cy += lineH;
            }
        } catch (Throwable ignored) {
            // Toute anomalie d'affichage ne doit jamais casser le HUD.
        }
    }

    // Durée restante d'un boost (ms), nulle si expiré ou sans échéance.
    private static long restantMs(JsonObject b, long now) {
        // With no "u", the deadline is 0, so the boost counts as expired.
        long fin = b.has("u") ? b.get("u").getAsLong() : 0L;
        return Math.max(0L, fin - now);
    }

    private static String ligne(JsonObject b, long now) {
        // Seconds are rounded down. 3725000 ms shows "1:02:05" and 65000 ms shows "1:05".
        long s = restantMs(b, now) / 1000L;
        long h = s / 3600; long m = (s % 3600) / 60; long sec = s % 60;
        String q = h > 0 ? (h + ":" + (m < 10 ? "0" : "") + m + ":" + (sec < 10 ? "0" : "") + sec)
                         : (m + ":" + (sec < 10 ? "0" : "") + sec);
        return label(b.has("k") ? b.get("k").getAsString() : "") + "  " + q;
    }

    private static String label(String k) {
        return switch (k) {
            case "SHINY" -> "Shiny x3";
            case "HIDDEN_ABILITY" -> "Talent caché";
            case "IV" -> "IV parfaits";
            case "METIER_XP" -> "XP métier x2";
            case "LOOT" -> "Loot x2";
            // An unknown key is shown as is, and a missing key gives an empty label.
            default -> k;
        };
    }

    private static int couleur(JsonObject b) {
        return switch (b.has("k") ? b.get("k").getAsString() : "") {
            case "SHINY" -> 0xFFFFD56A; // or
            case "HIDDEN_ABILITY" -> 0xFFD7A6FF; // violet
            case "IV" -> 0xFF7EE0FF; // azur
            case "METIER_XP" -> 0xFF8DFF9A; // vert
            case "LOOT" -> 0xFFFFB067; // orange
            default -> 0xFFFFFFFF;
        };
    }
}
