package fr.telsavel.menu;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_3222;
import standin.Host;

/**
 * Starts the stand-in host once for a test class (each class runs in its own JVM), on an empty
 * shared folder, and keeps what it prints.
 */
final class HostRun {
    static final Path SHARED = Path.of("/home/cobblemon/shared");
    final List<String> out = new ArrayList<>();
    final Host host;

    HostRun(String world) { this(world, true); }

    /** With mcef false, MCEF is left out of the loaded mods (as the host's --no-mcef). */
    HostRun(String world, boolean mcef) {
        try {
            wipe(SHARED);
            Path run = Files.createTempDirectory("host").resolve(world);
            Host h = new Host(run, out::add);
            host = (mcef ? h : h.withoutMcef()).start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Empties the folder (the folder itself stays). */
    static void wipe(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) if (!p.equals(dir)) Files.delete(p);
        }
    }

    /** Runs the lines and gives what they printed. */
    List<String> run(String... lines) {
        int from = out.size();
        for (String l : lines) host.line(l);
        return new ArrayList<>(out.subList(from, out.size()));
    }

    class_3222 player(String name) { return host.player(name); }

    /** The last payload of the given kind ("" for a menu state) that the player received. */
    JsonObject lastPayload(String name, String kind) {
        List<String> got = player(name).received;
        for (int i = got.size() - 1; i >= 0; i--) {
            String l = got.get(i);
            if (!l.startsWith("payload telsavel:menu ")) continue;
            JsonObject o = JsonParser.parseString(l.substring("payload telsavel:menu ".length())).getAsJsonObject();
            String k = o.has("kind") ? o.get("kind").getAsString() : "";
            if (k.equals(kind)) return o;
        }
        return null;
    }

    /** The chat lines (notices included) the player received since the given index. */
    List<String> chat(String name, int from) {
        List<String> got = player(name).received;
        return got.subList(Math.min(from, got.size()), got.size()).stream().filter(l -> l.startsWith("chat ")).toList();
    }

    /** The data of the payloads the player received on a channel (e.g. "telsavel:gchat") since the given index. */
    List<String> payloads(String name, String channel, int from) {
        List<String> got = player(name).received;
        String head = "payload " + channel + " ";
        return got.subList(Math.min(from, got.size()), got.size()).stream()
                .filter(l -> l.startsWith(head)).map(l -> l.substring(head.length())).toList();
    }

    /** The UUID the host gives a player of that name. */
    static String uuid(String name) {
        return java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
    }

    static void write(String rel, String text) {
        try {
            Path f = SHARED.resolve(rel);
            Files.createDirectories(f.getParent());
            Files.writeString(f, text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String read(String rel) {
        try {
            Path f = SHARED.resolve(rel);
            return Files.exists(f) ? Files.readString(f) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
