// Stand-in for Cobblemon's Pokemon: species, level, shininess and UUID, saved to and loaded from JSON.
package com.cobblemon.mod.common.pokemon;

import com.google.gson.JsonObject;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.class_2960;
import net.minecraft.class_5455;

public class Pokemon {
    private UUID uuid = UUID.randomUUID();
    private Species species;
    private int level = 1;
    private boolean shiny;

    public UUID getUuid() { return uuid; }
    public Species getSpecies() { return species; }
    public int getLevel() { return level; }
    public boolean getShiny() { return shiny; }
    /** Restores the Pokemon; the stand-in keeps no health or status, so nothing is left to restore. */
    public void heal() {}

    public JsonObject saveToJSON(class_5455 registries, JsonObject json) {
        json.addProperty("UUID", uuid.toString());
        json.addProperty("Species", species.resourceIdentifier().toString());
        json.addProperty("Level", level);
        json.addProperty("Shiny", shiny);
        return json;
    }

    /** Takes the JSON's species (required), level, shininess and UUID (each kept when absent). */
    public Pokemon loadFromJSON(class_5455 registries, JsonObject json) {
        if (!json.has("Species")) throw new IllegalArgumentException("no species");
        species = new Species(json.get("Species").getAsString());
        if (json.has("UUID")) uuid = UUID.fromString(json.get("UUID").getAsString());
        if (json.has("Level")) level = json.get("Level").getAsInt();
        if (json.has("Shiny")) shiny = json.get("Shiny").getAsBoolean();
        return this;
    }

    /** A species by its name; the "cobblemon" namespace is implied. */
    public static final class Species {
        private final String name;

        Species(String id) { name = id.toLowerCase(Locale.ROOT).replace("cobblemon:", ""); }

        public String getName() { return name; }
        public class_2960 resourceIdentifier() { return class_2960.method_60655("cobblemon", name); }
    }
}
