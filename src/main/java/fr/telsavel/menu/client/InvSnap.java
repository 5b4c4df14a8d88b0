/*
 * Serializes the local player's inventory to JSON strings by reflection. hotbar() emits the
 * selected index plus nine stacks, and inventory() emits a map from slot number to stack. Both
 * read game state through the nested MC helper, then pass each stack to appendStack. appendStack
 * writes null for a missing or empty stack, and otherwise an object with id, count, display name
 * and two texture paths derived from the id. Any failure during a snapshot returns a fixed empty
 * result instead of partial JSON.
 */
package fr.telsavel.menu.client;

import java.lang.reflect.Method;

final class InvSnap {
    private InvSnap(){}

    static String hotbar() {
        try {
            // When there is no client or player, the same empty hotbar shape is returned that the
            // catch returns on failure.
            MC mc = MC.get(); if (mc.player == null) return "{\"sel\":0,\"slots\":[]}";
            Object pi = mc.inventory(); int sel = mc.selected(pi);
            StringBuilder sb = new StringBuilder(256).append("{\"sel\":").append(sel).append(",\"slots\":[");
            for (int i = 0; i < 9; i++) { if (i > 0) sb.append(','); appendStack(sb, mc.stack(pi, i)); }
            return sb.append("]}").toString();
        } catch (Throwable t) { return "{\"sel\":0,\"slots\":[]}"; }
    }

    static String inventory() {
        try {
            MC mc = MC.get(); if (mc.player == null) return "{\"slots\":{}}";
            Object pi = mc.inventory();
            StringBuilder sb = new StringBuilder(1024).append("{\"slots\":{");
            boolean[] first = {true};
            // Slots 0 to 4 are always written as null. Slots 5 to 8 take the armor list in reverse
            // order, 9 to 35 the same inventory indexes, 36 to 44 inventory indexes 0 to 8, and 45
            // the offhand.
            for (int i = 0; i <= 4; i++) put(sb, first, i, null);
            Object[] armor = mc.armor(pi);
            // The length checks let an armor list shorter than four fill the missing slots with
            // null instead of throwing.
            put(sb, first, 5, armor.length > 3 ? armor[3] : null);
            put(sb, first, 6, armor.length > 2 ? armor[2] : null);
            put(sb, first, 7, armor.length > 1 ? armor[1] : null);
            put(sb, first, 8, armor.length > 0 ? armor[0] : null);
            for (int i = 9; i <= 35; i++) put(sb, first, i, mc.stack(pi, i));
            for (int i = 0; i < 9; i++) put(sb, first, 36 + i, mc.stack(pi, i));
            put(sb, first, 45, mc.offhand(pi));
            return sb.append("}}").toString();
        } catch (Throwable t) { return "{\"slots\":{}}"; }
    }

    /**
     * The one-element array carries the "first entry" flag across calls, so a comma is written
     * before every entry except the first.
     */
    private static void put(StringBuilder sb, boolean[] first, int slot, Object stack) {
        if (!first[0]) sb.append(',');
        first[0] = false;
        sb.append('"').append(slot).append("\":"); appendStack(sb, stack);
    }

    private static String textureFor(String id) {
        if (id == null || id.isEmpty() || !id.contains(":")) return null;
        int c = id.indexOf(':');
        return "mod://" + id.substring(0, c) + "/textures/item/" + id.substring(c + 1) + ".png";
    }
    private static String textureBlock(String id) {
        if (id == null || id.isEmpty() || !id.contains(":")) return null;
        int c = id.indexOf(':');
        return "mod://" + id.substring(0, c) + "/textures/block/" + id.substring(c + 1) + ".png";
    }

    private static void appendStack(StringBuilder sb, Object stack) {
        // isEmpty returns true when its reflection fails, so unreadable stacks also serialize as
        // null.
        if (stack == null || isEmpty(stack)) { sb.append("null"); return; }
        try {
            // All reflective reads finish before anything is appended. A failure therefore appends
            // only "null", never half an object.
            String id = itemId(stack);
            int count = ((Number) stack.getClass().getMethod("method_7947").invoke(stack)).intValue();
            String name = text(stack.getClass().getMethod("method_7964").invoke(stack));
            String tex = textureFor(id);
            String texBlock = textureBlock(id);
            sb.append("{\"id\":\"").append(esc(id)).append('"')
                .append(",\"count\":").append(count)
                .append(",\"name\":\"").append(esc(name)).append('"');
            // Both the item and the block texture paths are written for any id containing a colon.
            if (tex != null) sb.append(",\"tex\":\"").append(esc(tex)).append('"');
            if (texBlock != null) sb.append(",\"tex2\":\"").append(esc(texBlock)).append('"');
            sb.append('}');
        } catch (Throwable t) { sb.append("null"); }
    }

    private static boolean isEmpty(Object stack) {
        try { return Boolean.TRUE.equals(stack.getClass().getMethod("method_7960").invoke(stack)); }
        catch (Throwable t) { return true; }
    }

    private static String itemId(Object stack) throws Exception {
        Object item = stack.getClass().getMethod("method_7909").invoke(stack);
        Object registry = Class.forName("net.minecraft.class_7923").getField("field_41178").get(null);
        Object id = registry.getClass().getMethod("method_10221", Object.class).invoke(registry, item);
        return String.valueOf(id);
    }

    private static String text(Object text) {
        if (text == null) return "";
        try { return String.valueOf(text.getClass().getMethod("getString").invoke(text)); }
        catch (Throwable t) { return text.toString(); }
    }

    private static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Backslashes and quotes are escaped. Characters below 0x20, such as newlines, are
            // dropped rather than escaped.
            if (c == '\\' || c == '"') b.append('\\').append(c);
            else if (c >= 0x20) b.append(c);
        }
        return b.toString();
    }

    /**
     * Holds the client and its field_1724 player, both null when there is no client. The methods
     * other than get assume a non-null player; their exceptions are caught by the callers' catch
     * blocks.
     */
    private static final class MC {
        final Object mc, player;
        private MC(Object mc, Object player) { this.mc = mc; this.player = player; }
        static MC get() throws Exception {
            Class<?> mcClass = Class.forName("net.minecraft.class_310");
            Object mc = mcClass.getMethod("method_1551").invoke(null);
            if (mc == null) return new MC(null, null);
            Object player = mcClass.getField("field_1724").get(mc);
            return new MC(mc, player);
        }
        Object inventory() throws Exception { return player.getClass().getMethod("method_31548").invoke(player); }
        int selected(Object pi) throws Exception { return pi.getClass().getField("field_7545").getInt(pi); }
        Object stack(Object pi, int i) throws Exception { return pi.getClass().getMethod("method_5438", int.class).invoke(pi, i); }
        Object[] armor(Object pi) throws Exception {
            Object list = pi.getClass().getField("field_7548").get(pi);
            int size = ((Number) list.getClass().getMethod("size").invoke(list)).intValue();
            Object[] out = new Object[size];
            Method get = list.getClass().getMethod("get", int.class);
            for (int i = 0; i < size; i++) out[i] = get.invoke(list, i);
            return out;
        }
        Object offhand(Object pi) throws Exception {
            Object list = pi.getClass().getField("field_7544").get(pi);
            // The offhand stack is element 0 of the field_7544 list.
            return list.getClass().getMethod("get", int.class).invoke(list, 0);
        }
    }
}
