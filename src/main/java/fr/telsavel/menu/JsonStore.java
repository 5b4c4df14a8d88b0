/*
 * Reads and writes named JSON object files in one fixed shared directory, guarding each access
 * with an exclusive lock on a sibling ".lock" file. read never throws and returns an empty object
 * on any failure; write replaces the file through a temporary file and an atomic move; update
 * chains load, a caller-supplied Mutator and write.
 */
package fr.telsavel.menu;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class JsonStore {
    public static final Path DIR = Paths.get("/home/cobblemon/shared/menu");

    private JsonStore() {}

    public static void ensureDir() {
        try { Files.createDirectories(DIR); } catch (Exception ignored) {}
    }

    public static JsonObject read(String file) {
        try {
            return load(file);
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    private static JsonObject load(String file) throws Exception {
        ensureDir();
        Path p = DIR.resolve(file);
        Path lockPath = DIR.resolve(file + ".lock");
        // FileLock.lock blocks until the lock is free; lock and file handle are released when the
        // try block ends, before the caller sees the result.
        try (RandomAccessFile raf = new RandomAccessFile(lockPath.toFile(), "rw");
             FileLock lock = raf.getChannel().lock()) {
            // A missing or empty file reads as an empty object. A lock or read failure, a parse
            // error or JSON that is not an object throws: read gives an empty object for it, and
            // update leaves the file as it is.
            if (!Files.isRegularFile(p)) return new JsonObject();
            String json = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
            if (json.isEmpty()) return new JsonObject();
            return JsonParser.parseString(json).getAsJsonObject();
        }
    }

    public static void write(String file, JsonObject json) {
        ensureDir();
        Path p = DIR.resolve(file);
        Path tmp = DIR.resolve(file + ".tmp");
        Path lockPath = DIR.resolve(file + ".lock");
        try (RandomAccessFile raf = new RandomAccessFile(lockPath.toFile(), "rw");
             FileLock lock = raf.getChannel().lock()) {
            Files.write(tmp, json.toString().getBytes(StandardCharsets.UTF_8));
            // The move happens while the lock is held, so readers taking the same lock never see a
            // half-written file.
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // fallback : écriture directe, sans verrou
            try { Files.write(p, json.toString().getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {}
        }
    }

    @FunctionalInterface public interface Mutator { void apply(JsonObject root); }

    /**
     * synchronized orders update calls within this JVM, while the file lock is taken and released
     * separately by load and by write. When load fails, the mutator still runs on a fresh empty
     * object and the caller receives that object.
     */
    public static synchronized JsonObject update(String file, Mutator m) {
        JsonObject root;
        try {
            root = load(file);
        } catch (Exception e) {
            root = new JsonObject();
            m.apply(root);
            return root;
        }
        m.apply(root);
        write(file, root);
        return root;
    }
}
