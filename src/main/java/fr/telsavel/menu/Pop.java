/*
 * Shares player counts across servers through one text file per server id in a shared directory.
 * write stores this server's connected count, read parses one server's file, and all collects the
 * four ids in SERVERS. Errors while writing are ignored.
 */
package fr.telsavel.menu;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/** Population réelle du réseau (écrite dans un dossier partagé, un fichier par server). */
public final class Pop {
    private Pop() {}
    private static final Path DIR = Paths.get("/home/cobblemon/shared/pop");
    private static final String[] SERVERS = {"spawn", "ressource1", "ressource2", "ressource3"};

    /** Chaque server écrit son nombre de joueurs connectés. */
    public static void write(MinecraftServer server, String serverId) {
        try {
            Files.createDirectories(DIR);
            int n = server.method_3760().method_14571().size();
            Files.write(DIR.resolve(serverId + ".txt"), String.valueOf(n).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    /** Population actuelle par server (valeurs réelles). */
    public static Map<String, Integer> all() {
        Map<String, Integer> m = new HashMap<>();
        for (String s : SERVERS) m.put(s, read(s));
        return m;
    }

    public static int read(String serverId) {
        try {
            Path f = DIR.resolve(serverId + ".txt");
            // A missing file, unreadable content or text that is not a number all give 0; content
            // such as " 12\n" gives 12 after trimming.
            if (!Files.isRegularFile(f)) return 0;
            return Integer.parseInt(new String(Files.readAllBytes(f), StandardCharsets.UTF_8).trim());
        } catch (Exception e) { return 0; }
    }
}
