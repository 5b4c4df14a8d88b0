package fr.telsavel.menu.client;

import java.lang.reflect.Field;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Façade DÉFENSIVE : le menu ne charge la VUE web que si MCEF est présent ; sinon repli sur le menu Java.
 * Chaque appel est isolé (Throwable) → jamais un crash client si le navigateur déraille.
 */
public final class WebGate {
    /**
     * Null until the first check, then fixed for the session. A failed lookup counts as absent.
     */
    private static Boolean present;

    private WebGate() { }

    /**
     * The fallback message is printed only once, on the first call.
     */
    static boolean present() {
        if (present == null) {
            try { present = FabricLoader.getInstance().isModLoaded("mcef"); }
            catch (Throwable t) { present = false; }
            if (!present) System.err.println("[telsavel-menu] mod mcef absent → menu Java");
        }
        return present;
    }

    /**
     * Only a WebMenu boot failure is logged. The preload ticks fail silently.
     */
    static void boot() {
        if (!present()) return;
        try { WebMenu.boot(); } catch (Throwable t) { System.err.println("[telsavel-menu] boot: " + t); }
        // Lance les préchargements dès le démarrage.
        try { WebTuto.tick(); } catch (Throwable t) { }
        try { WebLegInfo.tick(); } catch (Throwable t) { }
    }

    static boolean open(String html) {
        if (!present()) return false;
        try { return WebMenu.open(html); }
        catch (Throwable t) { System.err.println("[telsavel-menu] open HTML: " + t); return false; }
    }

    /**
     * Each tick has its own try, so one failure never skips the ticks after it.
     */
    static void tick() {
        if (!present()) return;
        try { WebMenu.tick(); } catch (Throwable t) { }
        try { WebHud.tick(); } catch (Throwable t) { }
        try { WebParty.tick(); } catch (Throwable t) { }
        try { WebNotify.tick(); } catch (Throwable t) { }
        try { LegTimerHud.tick(); } catch (Throwable t) { }
        try { WebInv.tick(); } catch (Throwable t) { }
        try { WebChat.tick(); } catch (Throwable t) { }
        try { WebPause.tick(); } catch (Throwable t) { }
        try { WebFront.tick(); } catch (Throwable t) { }
        try { WebOptions.tick(); } catch (Throwable t) { }
        try { WebAdmin.tick(); } catch (Throwable t) { }
        try { WebReport.tick(); } catch (Throwable t) { }
        try { WebTicket.tick(); } catch (Throwable t) { }
        try { WebLegInfo.tick(); } catch (Throwable t) { }
        try { WebTuto.tick(); } catch (Throwable t) { }
        try { WebStarter.tick(); } catch (Throwable t) { }
    }

    // ---- API publique de rendu ----

    /** @return true si le HUD web a pris en charge le rendu (ou s'il est masqué). */
    public static boolean renderHud(class_332 graphics, String mode, long pd, long co, long afk, long sk) {
        // A hidden HUD counts as handled and returns true. Any error returns false, the same
        // result as when MCEF is absent.
        if (!present()) return false;
        try { if (WebHud.isHidden()) return true; return WebHud.render(graphics, mode, pd, co, afk, sk); }
        catch (Throwable t) { return false; }
    }

    /** Réservé ; ne rend rien. */
    public static void renderHudExtras(class_332 graphics) {}

    /** État de l'équipe sérialisé, lu par réflexion dans PartyBridge (null si absent). */
    private static String partySnapshot() {
        // Looked up by name, so this class has no compile-time link to PartyBridge. A null result
        // stays null. On any failure, an empty team is returned instead: selection 0, not hidden,
        // six null slots.
        try {
            Class<?> pb = Class.forName("fr.telsavel.battlehud.PartyBridge");
            Object r = pb.getMethod("snapshot").invoke(null);
            return r == null ? null : String.valueOf(r);
        } catch (Throwable ignored) {
            // PartyBridge indisponible : équipe vide.
            return "{\"sel\":0,\"hide\":false,\"slots\":[null,null,null,null,null,null]}";
        }
    }

    /** @return true si l'équipe est rendue (ou masquée) par le HUD web. */
    public static boolean renderParty(class_332 graphics, String snapshot) {
        if (!present()) return false;
        // The party follows the HUD hidden flag from WebHud, not a flag of its own.
        try { if (WebHud.isHidden()) return true; return WebParty.render(graphics, snapshot); }
        catch (Throwable t) { return false; }
    }

    public static boolean renderNotify(class_332 graphics, String snapshot) {
        if (!present()) return false;
        // Notifications ignore the HUD hidden flag.
        try { return WebNotify.render(graphics, snapshot); }
        catch (Throwable t) { return false; }
    }

    /** Point d'entrée conservé ; ne rend rien. */
    public static boolean renderHotbar(class_332 graphics) { return false; }

    /** La hotbar vanilla n'est jamais supprimée. */
    public static boolean shouldSuppressVanillaHotbar() { return false; }

    /** Écran de pause web, exempté du masquage du HUD en pause. */
    public static boolean isPauseHudExempt(class_437 screen) {
        return screen instanceof WebPauseScreen;
    }

    /** Force {@code HidePartyBinding.shouldHide = false} pour que l'équipe reste affichée. */
    public static void forcePartyVisible() {
        try {
            // Resolved by reflection, so nothing happens when the class is absent. The setter is
            // tried first, then the field is written directly.
            Class<?> c = Class.forName("com.cobblemon.mod.common.client.keybind.keybinds.HidePartyBinding");
            Object inst = c.getField("INSTANCE").get(null);
            try { inst.getClass().getMethod("setShouldHide", boolean.class).invoke(inst, false); }
            catch (NoSuchMethodException e) {
                Field f = inst.getClass().getDeclaredField("shouldHide");
                f.setAccessible(true); f.setBoolean(inst, false);
            }
            // Printed only after one of the two writes has succeeded.
            System.err.println("[telsavel-menu] HideParty forcé OFF (HUD ON)");
        } catch (Throwable ignored) { }
    }

    /** Vrai pour nos écrans web (si MCEF est présent). */
    static boolean isWebScreen(class_437 screen) {
        // Always false without MCEF, whatever screen is passed.
        return present() && (screen instanceof WebMenuScreen || screen instanceof WebInvScreen
                || screen instanceof WebChatScreen || screen instanceof WebPauseScreen
                || screen instanceof WebOptionsScreen || screen instanceof WebAdminScreen
                || screen instanceof WebReportScreen || screen instanceof WebTicketScreen
                || screen instanceof WebTutoScreen || screen instanceof WebLegInfoScreen);
    }

    /** Un champ texte de la VUE web a le focus → les touches ne doivent PAS servir de raccourcis. */
    static boolean typing(class_437 screen) {
        // Only the menu and admin screens can report typing. Any error counts as not typing.
        try {
            if (screen instanceof WebMenuScreen && WebMenu.inputFocused()) return true;
            if (screen instanceof WebAdminScreen && WebAdmin.inputFocused()) return true;
            return false;
        } catch (Throwable t) { return false; }
    }
}
