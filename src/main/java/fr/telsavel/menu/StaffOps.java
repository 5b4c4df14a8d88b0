/*
 * Keeps the server's operator list in line with the founders and developers of staff.json, and
 * lets any listed staff member pass WorldEdit permission checks. sync ops every wanted account and
 * deops accounts named in a per-world ledger that are no longer wanted. It then rewrites that
 * ledger with the wanted set and caches the staff file's mtime so repeat calls return early.
 * Accounts that were opped by other means and never entered a ledger are never deopped here.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.lucko.fabric.api.permissions.v0.PermissionCheckEvent;

import net.fabricmc.fabric.api.util.TriState;
import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.server.MinecraftServer;

/**
 * Applies staff.json to vanilla ops: founders/developers are opped; accounts
 * opped earlier by this sync that are no longer listed are deopped. A per-world
 * ledger tracks the accounts managed by this sync.
 */
public final class StaffOps {

    private static final Path STAFF = Path.of("/home/cobblemon/shared/chatbadge/staff.json");
    private static final Path LEDGER_DIR = Path.of("/home/cobblemon/shared/chatbadge");
    /**
     * Mtime of the last staff file whose ledger write succeeded. The starting value of -1 makes
     * the first sync run, and the field is shared by every server passed to sync.
     */
    private static long seenStaffMtime = -1;

    private StaffOps() {}

    /** Grants WorldEdit permissions to players listed in staff.json. */
    public static void register() {
        // Answers only worldedit and worldedit.* permissions and returns DEFAULT for everything
        // else. Only listedOf is consulted, so an operator absent from staff.json gets no TRUE
        // here.
        PermissionCheckEvent.EVENT.register((subject, perm) -> {
            if (perm == null || (!perm.equals("worldedit") && !perm.startsWith("worldedit.")))
                return TriState.DEFAULT;
            if (subject instanceof class_2168 source) {
                class_3222 p = source.method_44023();
                if (p == null) return TriState.DEFAULT; // console keeps real perms
                return StaffPerms.listedOf(p) != StaffPerms.Level.NONE
                    ? TriState.TRUE
                    : TriState.DEFAULT;
            }
            return TriState.DEFAULT;
        });
    }

    /** Reconcile vanilla ops with staff.json. No-op if file unchanged and ledger present. */
    public static void sync(MinecraftServer server) {
        if (server == null) return;
        try {
            if (!Files.isRegularFile(STAFF)) return;
            long mtime = Files.getLastModifiedTime(STAFF).toMillis();
            Path ledgerFile = ledger(server);
            // A world whose ledger file does not exist yet still gets one full pass, even when the
            // staff file is unchanged.
            if (mtime == seenStaffMtime && Files.isRegularFile(ledgerFile)) return;

            Map<UUID, String> wanted = wanted();
            // A malformed staff file aborts before any op change, so a broken edit deops nobody.
            if (wanted == null) return;
            Set<UUID> managed = readManaged(ledgerFile);
            class_3324 pl = server.method_3760();

            // Example: ledger {A, B}, founders [A], developers [C]. A and C are opped if not
            // already, B is deopped, and the ledger becomes {A, C}. An account that was already op
            // before it was listed still enters the ledger, and it is deopped once unlisted.
            for (Map.Entry<UUID, String> e : wanted.entrySet()) {
                GameProfile profile = profile(pl, e.getKey(), e.getValue());
                if (!pl.method_14569(profile)) pl.method_14582(profile);
            }
            for (UUID u : managed) {
                if (wanted.containsKey(u)) continue;
                // nameOf searches all six roles, so an account moved down to a lower role keeps
                // its recorded name instead of "staff".
                GameProfile profile = profile(pl, u, nameOf(u));
                if (pl.method_14569(profile)) pl.method_14604(profile);
            }

            // The mtime is recorded only after a successful write, so a failed write makes the
            // next call redo the whole pass.
            if (writeManaged(ledgerFile, wanted.keySet())) seenStaffMtime = mtime;
        } catch (Throwable ignored) {}
    }

    /** Suffix describing the tools available to a staff rank. */
    public static String toolsNote(UUID uuid, String name) {
        // Only staff.json is consulted, never op status. FOUNDER and DEV get the creative note,
        // other listed ranks get the WorldEdit note, and unlisted accounts get an empty string.
        StaffPerms.Level level = StaffPerms.listedOf(uuid, name);
        if (level == StaffPerms.Level.FOUNDER || level == StaffPerms.Level.DEV) {
            return " /gamemode creative est disponible. WorldEdit marche en créatif.";
        }
        if (level != StaffPerms.Level.NONE) {
            return " WorldEdit est disponible en mode créatif.";
        }
        return "";
    }

    /** uuid -> name for players that should be operators. */
    private static Map<UUID, String> wanted() {
        JsonObject root;
        try {
            JsonElement element = JsonParser.parseString(Files.readString(STAFF));
            if (!element.isJsonObject()) return null;
            root = element.getAsJsonObject();
        } catch (Exception ignored) { return null; }

        // Returns null, which sync treats as "do nothing", whenever founders or developers is
        // missing or is not an array. Plain strings and entries without a parseable uuid are
        // skipped, and a blank or missing name becomes "staff".
        if (!root.has("founders") || !root.has("developers")) return null;
        Map<UUID, String> wanted = new LinkedHashMap<>();
        for (String role : new String[]{"founders", "developers"}) {
            if (!root.get(role).isJsonArray()) return null;
            for (JsonElement element : root.getAsJsonArray(role)) {
                if (!element.isJsonObject()) continue;
                JsonObject object = element.getAsJsonObject();
                if (!object.has("uuid")) continue;
                try {
                    UUID uuid = UUID.fromString(object.get("uuid").getAsString());
                    String name = object.has("name") ? object.get("name").getAsString() : "";
                    wanted.put(uuid, name == null || name.isBlank() ? "staff" : name);
                } catch (Exception ignored) {}
            }
        }
        return wanted;
    }

    /** Reconciles ops, then resends the command tree to the given player. */
    public static void syncJoined(MinecraftServer server, UUID uuid) {
        sync(server);
        if (server == null || uuid == null) return;
        try { refresh(server.method_3760(), uuid); } catch (Throwable ignored) {}
    }

    private static void refresh(class_3324 pl, UUID uuid) {
        class_3222 player = pl.method_14602(uuid);
        if (player != null) pl.method_14576(player);
    }

    private static String nameOf(UUID uuid) {
        // The first non-blank name found wins, searching roles in this order. Each listRole call
        // re-reads the staff file through StaffPerms.snapshot.
        for (String role : new String[]{"founders", "developers", "admins", "modos", "designers", "guides"}) {
            for (JsonObject member : StaffPerms.listRole(role)) {
                if (!member.has("uuid")) continue;
                try {
                    if (!uuid.equals(UUID.fromString(member.get("uuid").getAsString()))) continue;
                    String name = member.has("name") ? member.get("name").getAsString() : "";
                    if (name == null || name.isBlank()) continue;
                    return name;
                } catch (Exception ignored) {}
            }
        }
        return "staff";
    }

    private static Path ledger(MinecraftServer server) {
        // Example: a world directory named "my world!" gives staff-ops-my_world_.json. Every
        // character other than letters, digits, underscore and hyphen becomes an underscore.
        String world = "unknown";
        try {
            Path dir = server.method_3831().toAbsolutePath().normalize();
            if (dir.getFileName() != null) world = dir.getFileName().toString();
        } catch (Throwable ignored) {}
        world = world.replaceAll("[^A-Za-z0-9_-]", "_");
        if (world.isBlank()) world = "unknown";
        return LEDGER_DIR.resolve("staff-ops-" + world + ".json");
    }

    private static GameProfile profile(class_3324 pl, UUID uuid, String fallback) {
        class_3222 player = pl.method_14602(uuid);
        if (player != null) return player.method_7334();
        String name = fallback == null || fallback.isBlank() ? "staff" : fallback;
        return new GameProfile(uuid, name);
    }

    private static Set<UUID> readManaged(Path path) {
        Set<UUID> set = new HashSet<>();
        try {
            Path file = path;
            // Without a per-world ledger, staff-ops.json in the same directory is read instead.
            // With neither file, the set is empty and nothing is deopped on this pass.
            if (!Files.isRegularFile(file)) {
                file = LEDGER_DIR.resolve("staff-ops.json");
                if (!Files.isRegularFile(file)) return set;
            }
            JsonElement root = JsonParser.parseString(Files.readString(file));
            if (!root.isJsonArray()) return set;
            for (JsonElement element : root.getAsJsonArray()) {
                try { set.add(UUID.fromString(element.getAsString())); }
                catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return set;
    }

    private static boolean writeManaged(Path path, Set<UUID> uuids) {
        try {
            JsonArray array = new JsonArray();
            for (UUID uuid : uuids) array.add(uuid.toString());
            Files.createDirectories(path.getParent());
            // Writing a sibling .tmp file and then atomically moving it over the ledger means
            // readers see the old list or the new one. Where an atomic move is unsupported, the
            // move throws and false is returned.
            Path tmp = path.resolveSibling(path.getFileName().toString() + ".tmp");
            Files.writeString(tmp, array.toString());
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (Exception ignored) { return false; }
    }
}
