// Stand-in for the guild mod's Rank: Recrue (0) up to Chef (4), kept in the file as its level.
package fr.telsavel.guild;

import com.google.gson.annotations.SerializedName;

public enum Rank {
    @SerializedName("0") RECRUE("Recrue", 0),
    @SerializedName("1") MEMBRE("Membre", 1),
    @SerializedName("2") OFFICIER("Officier", 2),
    @SerializedName("3") SOUS_CHEF("Sous-chef", 3),
    @SerializedName("4") CHEF("Chef", 4);

    public final String label;
    public final int level;

    Rank(String label, int level) {
        this.label = label;
        this.level = level;
    }

    public static Rank fromLevel(int level) { return values()[Math.max(0, Math.min(4, level))]; }
}
