package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Accès par réflexion au stockage Cobblemon pour l’HDV : trouver un Pokémon dans la
 * party/PC d’un joueur par UUID, l’ôter d’un container ou l’y ajouter. Conteneurs en
 * {@code Object}, API utilisée : {@code occupied()}, {@code get(i)}, {@code get(uuid)},
 * {@code remove}, {@code add}, {@code saveToJSON}, {@code loadFromJSON}, {@code sendTo}.
 * Fonctions statiques sans état.
 */
public final class AuctionPokemon {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private AuctionPokemon() {}

    /** Registry dynamique du serveur (contexte NBT/JSON) — null si indisponible. */
    public static Object registry(class_3222 player) {
        try {
            // If this method gives null, the field is tried next. A null server or any exception
            // yields null, so callers must accept a null registry.
            MinecraftServer server = player.method_5682();
            if (server == null) server = player.field_13995;
            return server == null ? null : server.method_30611();
        } catch (Throwable e) {
            return null;
        }
    }

    /** Gestionnaire de stockage Cobblemon courant. Lance si indisponible. */
    public static Object storage() throws Exception {
        // The singleton is looked up by name on each call. A missing class, field or method
        // propagates as an exception.
        Object cobblemon = Class.forName("com.cobblemon.mod.common.Cobblemon").getField("INSTANCE").get(null);
        return cobblemon.getClass().getMethod("getStorage").invoke(cobblemon);
    }

    /** Party du joueur — essaie {@code getParty(player)}, puis la variante UUID+registry. */
    public static Object party(class_3222 player) throws Exception {
        Object storage = storage();
        try {
            // Only NoSuchMethodException switches to the UUID variant. An exception thrown inside
            // getParty itself propagates to the caller.
            return storage.getClass().getMethod("getParty", class_3222.class).invoke(storage, player);
        } catch (NoSuchMethodException ignored) {
            // The registry may be null here and is passed as is.
            Object registry = registry(player);
            Class<?> regCls = Class.forName("net.minecraft.class_5455");
            return storage.getClass().getMethod("getParty", java.util.UUID.class, regCls)
                    .invoke(storage, player.method_5667(), registry);
        }
    }

    /** PC du joueur — {@code getPC(player)}, sinon variante UUID+registry. */
    public static Object pc(class_3222 player) throws Exception {
        Object storage = storage();
        try {
            // Same fallback rule as party(): only a missing method leads to the UUID variant.
            return storage.getClass().getMethod("getPC", class_3222.class).invoke(storage, player);
        } catch (NoSuchMethodException ignored) {
            Object registry = registry(player);
            Class<?> regCls = Class.forName("net.minecraft.class_5455");
            return storage.getClass().getMethod("getPC", java.util.UUID.class, regCls)
                    .invoke(storage, player.method_5667(), registry);
        }
    }

    /** Métadonnées légères d’un container (les {@code limit} premières non nulles), pour l’UI. */
    public static JsonArray listStore(Object store, String source, int limit) {
        JsonArray out = new JsonArray();
        // A null store or a non-positive limit yields an empty array, never null.
        if (store == null || limit <= 0) return out;
        try {
            int count = 0;
            if (store instanceof Iterable<?> it) {
                for (Object pokemon : it) {
                    if (pokemon == null) continue;
                    // The slot recorded is the position among the kept entries, not the storage
                    // slot.
                    JsonObject meta = meta(pokemon, source, count);
                    if (meta != null) {
                        out.add(meta);
                        if (++count >= limit) return out;
                    }
                }
            }
            // Index access runs only when iteration kept nothing. An iterable container whose
            // entries all fail meta is therefore probed by slot too.
            if (count > 0) return out;

            // Container non itérable : accès par index.
            for (int slot = 0; slot < limit; slot++) {
                Object pokemon;
                try {
                    pokemon = store.getClass().getMethod("get", int.class).invoke(store, slot);
                } catch (Throwable t) {
                    break;
                }
                if (pokemon == null) continue;
                JsonObject meta = meta(pokemon, source, slot);
                if (meta != null) out.add(meta);
            }
        } catch (Throwable t) {
            System.err.println("[telsavel-menu] HDV listStore(" + source + "): " + t);
        }
        return out;
    }

    /** Métadonnées d’un Pokémon (species, shiny, niveau) ; null si indécodable. */
    public static JsonObject meta(Object pokemon, String source, int slot) {
        if (pokemon == null) return null;
        try {
            JsonObject json = new JsonObject();
            json.addProperty("source", source);
            json.addProperty("slot", slot);
            Object uuid = pokemon.getClass().getMethod("getUuid").invoke(pokemon);
            // Without a UUID the entry can't be located again by find, so it is dropped.
            if (uuid == null) return null;
            json.addProperty("uuid", uuid.toString());
            String speciesId = speciesId(pokemon);
            String short_ = shortSpecies(speciesId);
            json.addProperty("species", speciesId);
            json.addProperty("label", short_);
            // Example: label "Mr mime" gives item "poke:mr_mime".
            json.addProperty("item", "poke:" + short_.toLowerCase().replace(' ', '_'));
            int level = 1;
            // Level stays at 1 when it can't be read.
            try { level = ((Number) pokemon.getClass().getMethod("getLevel").invoke(pokemon)).intValue(); } catch (Throwable ignored) {}
            json.addProperty("level", level);
            boolean shiny = false;
            try { Object s = pokemon.getClass().getMethod("getShiny").invoke(pokemon); shiny = Boolean.TRUE.equals(s); } catch (Throwable ignored) {}
            json.addProperty("shiny", shiny);
            // Surnom optionnel, lu via toString du composant texte.
            String nick = null;
            try {
                Object nickName = pokemon.getClass().getMethod("getNickname").invoke(pokemon);
                if (nickName != null) {
                    // Component toString retourne {@code literal{nick}} pour les literal — extraire le contenu.
                    String s = nickName.toString();
                    // "literal{" is 8 characters, so "literal{Bob}" gives "Bob". Any other
                    // toString form is kept verbatim.
                    if (s.startsWith("literal{") && s.endsWith("}")) s = s.substring(8, s.length() - 1);
                    nick = s;
                }
            } catch (Throwable ignored) {}
            // Priorité : surnom > espèce courte.
            String displayName = (nick != null && !nick.isBlank()) ? nick : short_;
            if (shiny) displayName = "✦ " + displayName;
            // Example: shiny, nickname "Bob", level 12 gives "✦ Bob Lv.12".
            displayName += " Lv." + level;
            json.addProperty("name", displayName);
            return json;
        } catch (Throwable t) {
            // Any failure makes the whole entry null, and listStore skips it.
            return null;
        }
    }

    /** Cherche le Pokémon UUID d’abord dans la party, sinon au PC ; remplit {@code location[0]}. */
    public static Object find(class_3222 player, java.util.UUID pokemonUuid, String[] location) {
        if (player == null || pokemonUuid == null) return null;
        try {
            // The party is searched first, so a UUID present in both is reported as "party".
            // location[0] is written only on success.
            Object party = party(player);
            Object found = getByUuid(party, pokemonUuid);
            if (found != null) {
                // location must have at least one element; otherwise it is ignored.
                if (location != null && location.length > 0) location[0] = "party";
                return found;
            }
            Object pc = pc(player);
            found = getByUuid(pc, pokemonUuid);
            if (found != null) {
                if (location != null && location.length > 0) location[0] = "pc";
                return found;
            }
            return null;
        } catch (Throwable t) {
            // Any failure while reading storage reads as "not found".
            return null;
        }
    }

    /** Accès UUID dans un container : get(uuid) du container, sinon scan par getUuid(). */
    public static Object getByUuid(Object container, java.util.UUID uuid) {
        if (container == null || uuid == null) return null;
        try {
            Object direct = container.getClass().getMethod("get", java.util.UUID.class).invoke(container, uuid);
            // A null result or an exception from get(uuid) falls through to the linear scan.
            if (direct != null) return direct;
        } catch (Throwable ignored) {}
        try {
            if (container instanceof Iterable<?> it) {
                for (Object p : it) {
                    if (p == null) continue;
                    // A getUuid failure on any one entry aborts the whole scan and returns null.
                    Object u = p.getClass().getMethod("getUuid").invoke(p);
                    if (uuid.equals(u)) return p;
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Slots occupés du container. */
    public static int occupied(Object container) {
        if (container == null) return 0;
        try {
            // Falls back to counting the non-null entries of an iterable. A non-iterable container
            // counts as 0.
            return ((Number) container.getClass().getMethod("occupied").invoke(container)).intValue();
        } catch (Throwable t) {
            // Fallback scan iterable
            try {
                int n = 0;
                if (container instanceof Iterable<?> it) {
                    for (Object p : it) if (p != null) n++;
                }
                return n;
            } catch (Throwable t2) {
                return 0;
            }
        }
    }

    /** Ôte {@code pokemon} du container — true sauf si remove échoue ou renvoie {@code false}. */
    public static boolean remove(Object container, Object pokemon) {
        if (container == null || pokemon == null) return false;
        try {
            Class<?> pokemonCls = Class.forName("com.cobblemon.mod.common.pokemon.Pokemon");
            Object result = container.getClass().getMethod("remove", pokemonCls).invoke(container, pokemon);
            // Only an explicit false counts as failure. A null result, which is what invoke
            // returns for a void method, or a non-boolean result counts as success.
            return !Boolean.FALSE.equals(result);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Ajoute {@code pokemon} au container — true si {@code Boolean.TRUE} retourné. */
    public static boolean add(Object container, Object pokemon) {
        if (container == null || pokemon == null) return false;
        try {
            Class<?> pokemonCls = Class.forName("com.cobblemon.mod.common.pokemon.Pokemon");
            Object result = container.getClass().getMethod("add", pokemonCls).invoke(container, pokemon);
            // This is stricter than remove: anything but Boolean.TRUE, including null, is a
            // failure.
            return Boolean.TRUE.equals(result);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Sérialise le Pokémon en JSON Cobblemon-natif. */
    public static JsonObject saveJson(Object pokemon, Object registry) throws Exception {
        Class<?> regCls = Class.forName("net.minecraft.class_5455");
        // A fresh JsonObject is passed as the target. The cast throws if the method returns
        // something else.
        return (JsonObject) pokemon.getClass().getMethod("saveToJSON", regCls, JsonObject.class)
                .invoke(pokemon, registry, new JsonObject());
    }

    /** Recrée un Pokémon depuis du JSON Cobblemon-natif. Lance sur erreur. */
    public static Object loadJson(JsonObject json, Object registry) throws Exception {
        Class<?> pokemonCls = Class.forName("com.cobblemon.mod.common.pokemon.Pokemon");
        // Requires a public no-arg constructor. The value returned is whatever loadFromJSON
        // returns, not necessarily this instance.
        Object pokemon = pokemonCls.getConstructor().newInstance();
        Class<?> regCls = Class.forName("net.minecraft.class_5455");
        return pokemonCls.getMethod("loadFromJSON", regCls, JsonObject.class)
                .invoke(pokemon, registry, json);
    }

    /** Pousse le contenu à jour du container au joueur. */
    public static void sendStore(Object store, class_3222 player) {
        if (store == null || player == null) return;
        try {
            // Failures are swallowed, and the caller gets no signal.
            store.getClass().getMethod("sendTo", class_3222.class).invoke(store, player);
        } catch (Throwable ignored) {}
    }

    /** Identifiant d’espèce ({@code resourceIdentifier}, sinon nom) ; {@code "unknown"} si illisible. */
    private static String speciesId(Object pokemon) {
        try {
            Object species = pokemon.getClass().getMethod("getSpecies").invoke(pokemon);
            try {
                // resourceIdentifier is preferred. If it is null or fails, String.valueOf of the
                // name is used, which can be "null".
                Object id = species.getClass().getMethod("resourceIdentifier").invoke(species);
                if (id != null) return id.toString();
            } catch (Throwable ignored) {}
            Object nameComp = species.getClass().getMethod("getName").invoke(species);
            return String.valueOf(nameComp);
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /** Espèce lisible : {@code cobblemon:pikachu} → {@code Pikachu}. */
    private static String shortSpecies(String id) {
        if (id == null || id.isEmpty()) return "?";
        int colon = id.indexOf(':');
        String tail = colon >= 0 ? id.substring(colon + 1) : id;
        if (tail.isEmpty()) return id;
        // Only the first character is uppercased. "cobblemon:mr_mime" gives "Mr mime", "pikachu"
        // gives "Pikachu", and "cobblemon:" is returned unchanged.
        return Character.toUpperCase(tail.charAt(0)) + tail.substring(1).replace('_', ' ');
    }
}
