// Stand-in for the guild mod's main class: its store of guilds, kept in the shared telsavel-guilds.json.
package fr.telsavel.guild;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public final class GuildMod {
    public static final Store STORE = new Store(Path.of("/home/cobblemon/shared/telsavel-guilds.json"));

    private GuildMod() {}

    /** The guilds, read from the file when first used and written back after each change. */
    public static final class Store {
        private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
        private final Path file;
        private final List<Guild> guilds = new ArrayList<>();

        Store(Path file) {
            this.file = file;
            try {
                JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                guilds.addAll(GSON.fromJson(root.get("guilds"), new TypeToken<List<Guild>>() {}.getType()));
            } catch (Exception e) { /* no file yet */ }
        }

        public synchronized List<Guild> all() { return List.copyOf(guilds); }

        public synchronized Guild byPlayer(UUID player) {
            for (Guild g : guilds) if (g.member(player) != null) return g;
            return null;
        }

        public synchronized void edit(int id, Consumer<Guild> change) {
            for (Guild g : guilds) if (g.id == id) { change.accept(g); save(); return; }
        }

        public synchronized void delete(int id) {
            if (guilds.removeIf(g -> g.id == id)) save();
        }

        private void save() {
            JsonObject root = new JsonObject();
            root.add("guilds", GSON.toJsonTree(guilds));
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, GSON.toJson(root));
            } catch (IOException e) { throw new UncheckedIOException(e); }
        }
    }
}
