/*
 * Draws namespaced GUI sprites, item or PokemonItem stacks and the local player's model onto a
 * class_332 context, and reports the held item as text. Sprite identifiers and built stacks are
 * cached per path or id in static maps. Failed stack lookups are stored under the MISSING marker,
 * so they are not rebuilt on later frames. Game classes that are not imported are reached by
 * reflection, and each reflected draw method is looked up only once, guarded by its init flag.
 * Every drawing method catches each Throwable and reports failure with a false return instead of
 * throwing.
 */
package fr.telsavel.menu.client;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;

public final class Icons {
    private Icons(){}

    /**
     * Prefixes every sprite path, so "icons/x" becomes the identifier "telsavel-menu:icons/x".
     */
    private static final String NS = "telsavel-menu";
    private static final Map<String,class_2960> SPRITES = new HashMap<>();

    /**
     * Holds either a built stack or MISSING. The marker separates an id that failed from one never
     * tried, because get returns null for an absent key.
     */
    private static final Map<String,Object> STACKS = new HashMap<>();
    private static final Object MISSING = new Object();
    /**
     * Each init flag is set before its lookup runs. A lookup that throws therefore leaves the
     * method null for good, and later calls return false without retrying.
     */
    private static Method drawItem; private static boolean itemInit;
    private static Method drawEntity; private static boolean entityInit;

    public static class_2960 sprite(String path) {
        // Builds each identifier only once per path and reuses it on every later frame.
        class_2960 i = SPRITES.get(path); if (i != null) return i;
        i = class_2960.method_60654(NS + ":" + path); SPRITES.put(path, i); return i;
    }

    public static void gui(class_332 g, String path, int x, int y, int w, int h) {
        // Zero or negative sizes return before any identifier is built or cached.
        if (w <= 0 || h <= 0) return;
        // sprite is called inside the try, so a path that fails to parse is swallowed like a draw
        // error and nothing is cached for it.
        try { g.method_52706(sprite(path), x, y, w, h); } catch (Throwable ignored) {}
    }
    public static void icon(class_332 g, String path, int x, int y) { gui(g, "icons/" + path, x, y, 16, 16); }
    public static void icon(class_332 g, String path, int x, int y, int size) { gui(g, "icons/" + path, x, y, size, size); }

    public static boolean item(class_332 g, String id, int x, int y, float scale) {
        if (id == null || id.isEmpty()) return false;
        Object stack = stack(id);
        if (stack == null) return false;
        try {
            if (!itemInit) { itemInit = true; drawItem = g.getClass().getMethod("method_51427",
                Class.forName("net.minecraft.class_1799"), int.class, int.class); }
            if (drawItem == null) return false;
            // At scale 1 the stack is drawn directly at x,y. Otherwise the matrix is pushed,
            // translated to x,y and scaled, and the item is drawn at 0,0, so it grows from its
            // top-left corner. The pop in finally keeps the push and pop paired even if invoke
            // throws.
            if (scale == 1f) { drawItem.invoke(g, stack, x, y); return true; }
            class_4587 ms = g.method_51448(); ms.method_22903();
            ms.method_46416(x, y, 0f); ms.method_22905(scale, scale, 1f);
            try { drawItem.invoke(g, stack, 0, 0); } finally { ms.method_22909(); }
            return true;
        } catch (Throwable t) { return false; }
    }

    public static boolean itemCentered(class_332 g, String id, int x, int y, int w, int h) {
        // Computes the scale from the smaller side, never below 1, and floors it when above 1. For
        // w=40 and h=36: 36/16=2.25 floors to 2, giving px=32 and offsets of 4 and 2. For a
        // 10-pixel box the scale stays 1 and the offset is -3, so the icon spills over the box.
        float s = Math.max(1f, Math.min(w, h) / 16f);
        if (s > 1f) s = (float) Math.floor(s);
        int px = (int)(16 * s);
        return item(g, id, x + (w - px) / 2, y + (h - px) / 2, s);
    }

    private static Object stack(String id) {
        // Cached stacks are reused and a cached MISSING returns null. Ids starting with "poke:"
        // lose that prefix and surrounding spaces before going to pokemonStack; all other ids go
        // to itemStack. Any exception leaves the result null, and that null is cached as MISSING
        // for the rest of the session.
        Object cached = STACKS.get(id); if (cached == MISSING) return null; if (cached != null) return cached;
        Object st = null;
        try {
            st = id.startsWith("poke:") ? pokemonStack(id.substring(5).trim()) : itemStack(id);
        } catch (Throwable ignored) {}
        STACKS.put(id, st == null ? MISSING : st);
        return st;
    }

    private static Object itemStack(String id) throws Exception {
        Object registry = Class.forName("net.minecraft.class_7923").getField("field_41178").get(null);
        class_2960 loc = class_2960.method_60654(id);
        Method getValue = null;
        // The lookup method is found by name and parameter count rather than by exact signature,
        // because its parameter class is not imported.
        for (Method m : registry.getClass().getMethods())
            if ("method_10223".equals(m.getName()) && m.getParameterCount() == 1) { getValue = m; break; }
        if (getValue == null) return null;
        Object item = getValue.invoke(registry, loc);
        if (item == null) return null;
        Class<?> stackClass = Class.forName("net.minecraft.class_1799");
        Class<?> itemClass = Class.forName("net.minecraft.class_1935");
        return stackClass.getConstructor(itemClass).newInstance(item);
    }

    private static Object pokemonStack(String spec) throws Exception {
        // The first word is the species name, lower-cased and with any "namespace:" prefix
        // removed; the remaining words become aspects. For example, "Charizard shiny" gives name
        // "charizard" and aspects ["shiny"].
        String[] parts = spec.split("\\s+");
        String name = parts[0].toLowerCase();
        if (name.contains(":")) name = name.substring(name.indexOf(':') + 1);
        Object species = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonSpecies")
            .getMethod("getByName", String.class).invoke(null, name);
        if (species == null) return null;
        Class<?> pokeItem = Class.forName("com.cobblemon.mod.common.item.PokemonItem");
        Class<?> speciesClass = Class.forName("com.cobblemon.mod.common.pokemon.Species");
        String[] aspects = new String[Math.max(0, parts.length - 1)];
        System.arraycopy(parts, 1, aspects, 0, aspects.length);
        // The (Object) cast passes the aspect array as one argument to invoke instead of spreading
        // it as varargs.
        return pokeItem.getMethod("from", speciesClass, String[].class).invoke(null, species, (Object) aspects);
    }

    // Pops the caller's scaled matrix, draws at unscaled coordinates, then re-applies the scale.
    public static boolean player(class_332 g, int x1, int y1, int x2, int y2, int size, float mx, float my, float s) {
        class_4587 ms = null;
        try {
            ms = g.method_51448();
            ms.method_22909();
            // The coordinates and mouse position are multiplied by s to match the unscaled space,
            // and the size is rounded with a floor of 8. For s=1.5: x1=10 becomes 15, and size 4
            // becomes 6, then 8.
            return player(g, Math.round(x1 * s), Math.round(y1 * s), Math.round(x2 * s), Math.round(y2 * s),
                Math.max(8, Math.round(size * s)), mx * s, my * s);
        } catch (Throwable t) { return false; }
        finally { if (ms != null) { ms.method_22903(); ms.method_22905(s, s, 1f); } }
    }

    public static boolean player(class_332 g, int x1, int y1, int x2, int y2, int size, float mx, float my) {
        try {
            class_310 mc = class_310.method_1551();
            // Drawing needs both a client instance and a non-null field_1724. That field is passed
            // as the entity, with the fixed 0.0625f argument.
            if (mc == null || mc.field_1724 == null) return false;
            if (!entityInit) {
                entityInit = true;
                drawEntity = Class.forName("net.minecraft.class_490").getMethod("method_2486",
                    class_332.class, int.class, int.class, int.class, int.class, int.class,
                    float.class, float.class, float.class, Class.forName("net.minecraft.class_1309"));
            }
            if (drawEntity == null) return false;
            drawEntity.invoke(null, g, x1, y1, x2, y2, size, 0.0625f, mx, my, mc.field_1724);
            return true;
        } catch (Throwable t) { return false; }
    }

    /**
     * Returns "id|count|label" for the stack read by method_6047. It returns "" when there is no
     * client or player, when the stack is null or empty, or when any reflective call fails.
     */
    public static String heldItem() {
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.field_1724 == null) return "";
            Object stack = mc.field_1724.getClass().getMethod("method_6047").invoke(mc.field_1724);
            if (stack == null || (Boolean) stack.getClass().getMethod("method_7960").invoke(stack))
                return "";
            Object item = stack.getClass().getMethod("method_7909").invoke(stack);
            Object registry = Class.forName("net.minecraft.class_7923").getField("field_41178").get(null);
            Object idObj = registry.getClass().getMethod("method_10221", Object.class).invoke(registry, item);
            int count = (Integer) stack.getClass().getMethod("method_7947").invoke(stack);
            Object name = stack.getClass().getMethod("method_7964").invoke(stack);
            String label = (String) name.getClass().getMethod("getString").invoke(name);
            return idObj + "|" + count + "|" + label;
        } catch (Throwable t) { return ""; }
    }
}
