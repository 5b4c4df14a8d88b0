package fr.telsavel.menu;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Accès sérialisé aux fichiers JSON du dossier partagé /home/cobblemon/shared/.
 * Les fichiers sont écrits de manière atomique (tmp + move) et protégés par un FileLock
 * sur un sidecar `<nom>.lock`.
 *
 * L'API retourne des {@link JsonObject} mutables : à chaque mutation côté appelant,
 * il doit appeler {@link #write(String, JsonObject)} explicitement pour persister.
 */
public final class SharedJson {

    public static final Path DIR = Paths.get("/home/cobblemon/shared");

    private SharedJson() {}

    public static void ensureDir() {
        try { Files.createDirectories(DIR); } catch (Exception ignored) {}
    }

    /** Lit le fichier sous lock. Retourne un objet vide s'il n'existe pas. */
    public static synchronized JsonObject read(String name) {
        ensureDir();
        Path file = DIR.resolve(name);
        Path lock = DIR.resolve(name + ".lock");
        // The sidecar lock is exclusive, so reads and writes from other processes holding it wait
        // for each other.
        try (RandomAccessFile raf = new RandomAccessFile(lock.toFile(), "rw");
             FileLock l = raf.getChannel().lock()) {
            // A missing file, an empty file, a parse error, a non-object root or any I/O error all
            // yield an empty object.
            return readUnlocked(file);
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /** Écrit le fichier atomiquement (tmp -> rename) sous lock exclusif. */
    public static synchronized void write(String name, JsonObject json) {
        ensureDir();
        Path file = DIR.resolve(name);
        Path tmp  = DIR.resolve(name + ".tmp");
        Path lock = DIR.resolve(name + ".lock");
        try (RandomAccessFile raf = new RandomAccessFile(lock.toFile(), "rw");
             FileLock l = raf.getChannel().lock()) {
            writeUnlocked(file, tmp, json);
        } catch (Exception e) {
            // If locking or moving fails, the error is reported to the caller.
            throw new IllegalStateException("Écriture impossible : " + name, e);
        }
    }

    /** Lecture-modification-écriture avec un verrou global JVM. */
    public static synchronized JsonObject update(String name, Mutator mut) {
        ensureDir();
        Path file = DIR.resolve(name);
        Path tmp  = DIR.resolve(name + ".tmp");
        Path lock = DIR.resolve(name + ".lock");
        try (RandomAccessFile raf = new RandomAccessFile(lock.toFile(), "rw");
             FileLock l = raf.getChannel().lock()) {
            JsonObject j = readUnlocked(file);
            mut.apply(j);
            writeUnlocked(file, tmp, j);
            return j;
        } catch (IOException | JsonParseException e) {
            // A file that can't be locked, read or written is left as it is; the change is
            // reported, not stored.
            System.err.println("[telsavel-menu] " + name + " non mis à jour: " + e);
            return new JsonObject();
        }
    }

    private static JsonObject readUnlocked(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return new JsonObject();
        String raw = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        if (raw.isEmpty()) return new JsonObject();
        return JsonParser.parseString(raw).getAsJsonObject();
    }

    private static void writeUnlocked(Path file, Path tmp, JsonObject json) throws IOException {
        Files.write(tmp, json.toString().getBytes(StandardCharsets.UTF_8));
        // The atomic move means readers see either the old or the new full content, never a
        // partial write.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Modification en place d'un objet JSON lu. */
    @FunctionalInterface
    public interface Mutator {
        void apply(JsonObject json);
    }
}
