// Stand-in for Cobblemon's PokemonProperties: "SPECIES level=N shiny=yes" parsed into a new Pokemon.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.JsonObject;

public final class PokemonProperties {
    public static final Companion Companion = new Companion();
    private final JsonObject json = new JsonObject();

    public Pokemon create() { return new Pokemon().loadFromJSON(null, json); }

    public static final class Companion {
        public PokemonProperties parse(String text) {
            PokemonProperties props = new PokemonProperties();
            // Reads only a species, level and shiny; Cobblemon's parser reads many more
            // properties.
            for (String w : text.trim().split("\\s+")) {
                if (w.startsWith("level=")) props.json.addProperty("Level", Integer.parseInt(w.substring(6)));
                else if (w.startsWith("shiny=")) props.json.addProperty("Shiny", w.equals("shiny=yes") || w.equals("shiny=true"));
                else if (!w.isEmpty() && !w.contains("=")) props.json.addProperty("Species", w);
            }
            return props;
        }
    }
}
