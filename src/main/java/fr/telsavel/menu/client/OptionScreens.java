/*
 * Opens option screens from the web pages. Each public open method gives `open` a factory that
 * builds one screen around the given parent. `open` resolves the client, using `method_1551()`
 * when `mc` is null, shows the screen through `method_1507`, and prints any throwable to standard
 * error. `setFov` and `getFov` write and read one option through the client's `field_1690`.
 * `gameOptions` hands out that same object untyped.
 */
package fr.telsavel.menu.client;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_404;
import net.minecraft.class_4189;
import net.minecraft.class_426;
import net.minecraft.class_437;
import net.minecraft.class_440;
import net.minecraft.class_443;
import net.minecraft.class_446;
import net.minecraft.class_458;
import net.minecraft.class_5375;
import net.minecraft.class_6777;
import net.minecraft.class_7944;
import net.minecraft.class_8219;

/**
 * Écrans d'options vanilla ouverts depuis les pages web (options, pause). Le parent est l'écran
 * web à retrouver en fermant. Un client absent est repris de {@code method_1551()} ; rien ne lève.
 */
final class OptionScreens {
    /**
     * No instances: the class holds only static helpers.
     */
    private OptionScreens() {}

    /**
     * These ten one-liners differ only in the screen built. Most pass the parent and the client's
     * `field_1690`, so each screen holds the web screen it came from.
     */
    static void openVideo(class_310 mc, class_437 parent) { open(mc, c -> new class_446(parent, c, c.field_1690)); }
    static void openSound(class_310 mc, class_437 parent) { open(mc, c -> new class_443(parent, c.field_1690)); }
    static void openControls(class_310 mc, class_437 parent) { open(mc, c -> new class_458(parent, c.field_1690)); }
    static void openSkin(class_310 mc, class_437 parent) { open(mc, c -> new class_440(parent, c.field_1690)); }
    static void openChat(class_310 mc, class_437 parent) { open(mc, c -> new class_404(parent, c.field_1690)); }
    static void openAccessibility(class_310 mc, class_437 parent) { open(mc, c -> new class_4189(parent, c.field_1690)); }
    static void openOnline(class_310 mc, class_437 parent) { open(mc, c -> new class_6777(parent, c.field_1690)); }
    static void openTelemetry(class_310 mc, class_437 parent) { open(mc, c -> new class_7944(parent, c.field_1690)); }
    static void openLanguage(class_310 mc, class_437 parent) { open(mc, c -> new class_426(parent, c.field_1690, c.method_1526())); }
    static void openCredits(class_310 mc, class_437 parent) { open(mc, c -> new class_8219(parent)); }

    /** Packs de ressources : à la validation, les packs sont rechargés puis le parent revient. */
    static void openPacks(class_310 mc, class_437 parent) {
        // Here the parent is not a constructor argument. The callback runs on confirm: it hands
        // the chosen manager to `method_49598` on `field_1690`, then shows `parent` itself through
        // `method_1507`. The title's language is chosen when the screen is built.
        open(mc, c -> new class_5375(c.method_1520(), mgr -> { c.field_1690.method_49598(mgr); c.method_1507(parent); },
                c.method_1479(), class_2561.method_43470(ClientLang.isEnglish() ? "Resource packs" : "Packs de ressources")));
    }

    /** Écran des shaders d'Iris (par réflexion : Iris est facultatif) ; sinon un avertissement. */
    static void openShaders(class_310 mc, class_437 parent) {
        // `client(mc)` can still be null when no client exists; then nothing opens and no warning
        // is shown.
        class_310 c = client(mc);
        if (c == null) return;
        if (FabricLoader.getInstance().isModLoaded("iris")) {
            // Either package name may hold the screen, so both are tried in order. The first class
            // that loads and takes a `class_437` constructor is shown, and the method returns.
            for (String cls : new String[]{"net.irisshaders.iris.gui.screen.ShaderPackScreen", "net.coderbot.iris.gui.screen.ShaderPackScreen"}) {
                try {
                    c.method_1507((class_437) Class.forName(cls).getConstructor(class_437.class).newInstance(parent));
                    return;
                } catch (Throwable ignored) {}
            }
        }
        // Reached when Iris is not loaded or both reflective attempts threw.
        toast(c, ClientLang.isEnglish() ? "Shaders need Iris." : "Les shaders demandent Iris.");
    }

    /** FOV en degrés (l'unité de {@link #getFov}), borné à la plage vanilla 30–110, puis écrit. */
    static void setFov(class_310 mc, int value) {
        try {
            class_315 o = client(mc).field_1690;
            // Clamp examples: 150 becomes 110, 10 becomes 30, and 90 stays 90. The value is set
            // before `method_1640` runs, so that call sees it.
            o.method_41808().method_41748(Math.max(30, Math.min(110, value)));
            o.method_1640();
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] fov: " + t);
        }
    }

    static int getFov(class_310 mc) {
        // Any failure, including a null client, gives 70.
        try { return client(mc).field_1690.method_41808().method_41753(); }
        catch (Throwable t) { return 70; }
    }

    /** GameOptions, manipulées par réflexion dans DisplayPersist. */
    static Object gameOptions(class_310 mc) {
        class_310 c = client(mc);
        // Null when no client can be found, so callers must check.
        return c == null ? null : c.field_1690;
    }

    /**
     * Goes to `ClientHud` with the level WARN and the title Options.
     */
    static void toast(class_310 mc, String message) { ClientHud.toast("WARN", "Options", message); }

    /**
     * A null `mc` falls back to `method_1551()`, which may itself return null; the callers check
     * for that.
     */
    private static class_310 client(class_310 mc) { return mc != null ? mc : class_310.method_1551(); }

    private static void open(class_310 mc, java.util.function.Function<class_310, class_437> make) {
        try {
            class_310 c = client(mc);
            // `make` runs only with a non-null client, so each factory can dereference `c`.
            if (c != null) c.method_1507(make.apply(c));
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] options screen: " + t);
        }
    }
}
