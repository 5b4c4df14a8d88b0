// Stand-in for Minecraft's Identifier, for the stand-in host.
package net.minecraft;

public record class_2960(String namespace, String path) {
    /**
     * No characters are checked, unlike the game, which throws on invalid ones.
     */
    public static class_2960 method_60654(String id) {
        int i = id.indexOf(':');
        return i < 0 ? new class_2960("minecraft", id) : new class_2960(id.substring(0, i), id.substring(i + 1));
    }
    public static class_2960 method_60655(String namespace, String path) { return new class_2960(namespace, path); }

    public String method_12832() { return path; }
    public String method_12836() { return namespace; }

    @Override public String toString() { return namespace + ":" + path; }
}
