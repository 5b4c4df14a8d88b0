/*
 * Translates the menu's French server strings into English for players whose client language is
 * English. isEn reads the player's language string, t picks between two strings the caller
 * supplies, and tr looks up a single label. auto handles whole messages by trying, in order, an
 * exact match in MSGS, the fixed-prefix rules of applyPrefixes, then the substring substitution of
 * replaceLabels. Both maps are static, filled once by the static initializer and only read after
 * that, since put and putMsg are private and called only from the seed methods. Text that nothing
 * recognizes comes back unchanged, so French is always the fallback.
 */
package fr.telsavel.menu;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_3222;
import net.minecraft.class_8791;

/**
 * Traduction FR → EN côté serveur des libellés et messages du menu, selon la
 * langue client du joueur. Les chaînes sont écrites en français ; si la langue
 * du joueur commence par « en », on les renvoie traduites.
 */
public final class SrvLang {

    /**
     * The private constructor keeps the class static-only; every entry point is a static method.
     */
    private SrvLang() {}

    /** Vrai si la langue client du joueur commence par « en ». */
    public static boolean isEn(class_3222 player) {
        // A null player counts as not English, so t and auto return the French text.
        if (player == null) return false;
        try {
            // Each step of this chain can yield null, and every null leads to false, which keeps
            // French as the default.
            class_8791 info = player.method_53823();
            if (info == null) return false;
            String lang = info.comp_1951();
            if (lang == null) return false;
            // The comparison is a prefix test on the lowercased string, so any tag starting with
            // "en" counts as English, and Locale.ROOT keeps the lowercasing independent of the
            // server's default locale.
            return lang.toLowerCase(Locale.ROOT).startsWith("en");
        } catch (Throwable ignored) {
            // Any Throwable from the calls above, including errors and not just exceptions, is
            // swallowed and treated as not English.
            return false;
        }
    }

    /**
     * Translate {@code fr} to {@code en} when the player prefers English,
     * else return the FR original.
     */
    public static String t(class_3222 player, String fr, String en) {
        // The player's language decides the result, and a null en still falls back to fr. For
        // example, an English player with en = null gets fr back.
        return isEn(player) ? (en != null ? en : fr) : fr;
    }

    /** Lookup in a static map keyed by French string. */
    public static String tr(String fr) {
        // A null input becomes "" and an empty string comes back as is. This differs from auto,
        // which returns null for null.
        if (fr == null || fr.isEmpty()) return fr == null ? "" : fr;
        // tr consults only LABELS and never checks the player, so callers must decide the language
        // themselves. For example, tr("Or") returns "Gold" and an unknown label returns itself.
        String en = LABELS.get(fr);
        return en != null ? en : fr;
    }

    /**
     * Traduction automatique d'un message serveur (FR) vers l'anglais.
     * Couvre les messages dynamiques construits au runtime (listes, erreurs, labels).
     */
    public static String auto(class_3222 player, String fr) {
        // French players, null and empty strings return immediately, which skips the map lookup
        // and the label scan.
        if (fr == null || fr.isEmpty() || !isEn(player)) return fr;
        // An exact match wins before any prefix rule. For example, "Coins insuffisants (50)." hits
        // MSGS and never reaches the "Coins insuffisants (" prefix branch.
        String en = MSGS.get(fr);
        if (en != null) return en;
        // applyPrefixes returns its input unchanged when no rule applies, so string equality is
        // how auto detects a match.
        String withPrefix = applyPrefixes(fr);
        // A branch that matches but changes nothing also falls through to replaceLabels, which
        // gives the same text again.
        if (!withPrefix.equals(fr)) return withPrefix;
        // This is the last resort: only known labels and a few phrases are swapped, and the rest
        // of the sentence stays French.
        return replaceLabels(fr);
    }

    /** Messages dynamiques à préfixe fixe (FR → EN), après correspondance exacte. */
    private static String applyPrefixes(String fr) {
        // The branches run top to bottom and the first match returns, so a more specific prefix
        // has to come before a more general one. For example, the "Téléportation vers « " branch
        // sits above the plain "Téléportation vers " branch.
        if (fr.startsWith("Forgé : ") && fr.endsWith(" !")) {
            // The hard-coded offsets equal the prefix and suffix lengths: "Forgé : " has 8
            // characters and " !" has 2. For example, "Forgé : Cape Azur !" becomes "Forged: Azure
            // Cape!".
            String name = fr.substring(8, fr.length() - 2);
            return "Forged: " + tr(name) + "!";
        }
        // For most prefix branches only the tail after the prefix goes through replaceLabels, so
        // labels inside it get translated too. For example, "Manquant : Bloc de fer" gives
        // "Missing: Iron block".
        if (fr.startsWith("Manquant : "))
            return "Missing: " + replaceLabels(fr.substring(11));
        if (fr.startsWith("Échec retrait : "))
            return "Remove failed: " + replaceLabels(fr.substring(16));
        if (fr.startsWith("Verrouillé — talent requis : "))
            return "Locked — required talent: " + replaceLabels(fr.substring(29));
        if (fr.startsWith("Achat : "))
            return "Purchased: " + replaceLabels(fr.substring(8));
        if (fr.startsWith("Livré : "))
            return "Delivered: " + replaceLabels(fr.substring(8));
        if (fr.startsWith("Annonce créée : "))
            return "Listing created: " + replaceLabels(fr.substring(16));
        // The offset 21 is the length of "Téléportation vers « " and 3 is the length of " ».". The
        // guillemets are rewritten as straight double quotes.
        if (fr.startsWith("Téléportation vers « ") && fr.endsWith(" »."))
            return "Teleporting to \"" + replaceLabels(fr.substring(21, fr.length() - 3)) + "\".";
        // The name sits between the fixed prefix and the first " »" after it, and is translated
        // whole with tr. Anything after it goes through replaceLabels.
        if (fr.startsWith("Tu as déjà le grade « ") && fr.contains(" »")) {
            int a = "Tu as déjà le grade « ".length();
            // The search for " »" starts at a, the end of the prefix. b + 2 then skips that
            // two-character closing marker.
            int b = fr.indexOf(" »", a);
            // Worked example: "Tu as déjà le grade « Or » !" takes "Or" as the name, which tr
            // turns into "Gold", and " !" as the tail, giving "You already have the rank \"Gold\"
            // !".
            return "You already have the rank \"" + tr(fr.substring(a, b)) + "\"" + replaceLabels(fr.substring(b + 2));
        }
        if (fr.startsWith("Tu as déjà le rang « ") && fr.contains(" »")) {
            int a = "Tu as déjà le rang « ".length();
            int b = fr.indexOf(" »", a);
            return "You already have the rank \"" + tr(fr.substring(a, b)) + "\"" + replaceLabels(fr.substring(b + 2));
        }
        if (fr.startsWith("Tu as déjà un rang supérieur (« ") && fr.contains(" »")) {
            int a = "Tu as déjà un rang supérieur (« ".length();
            int b = fr.indexOf(" »", a);
            return "You already have a higher rank (\"" + tr(fr.substring(a, b)) + "\")" + replaceLabels(fr.substring(b + 2));
        }
        // Numeric tails such as the amounts in parentheses are copied through as they are, with no
        // label replacement.
        if (fr.startsWith("Coins insuffisants ("))
            return "Not enough coins (" + fr.substring("Coins insuffisants (".length());
        if (fr.startsWith("Pokédollars insuffisants ("))
            return "Not enough Pokédollars (" + fr.substring("Pokédollars insuffisants (".length());
        if (fr.startsWith("Pas de clé "))
            return "No key " + replaceLabels(fr.substring(11));
        if (fr.startsWith("Récompense palier "))
            return "Tier reward " + replaceLabels(fr.substring(18));
        if (fr.startsWith("ArchiPass réinitialisé (saison "))
            return "ArchiPass reset (season " + fr.substring("ArchiPass réinitialisé (saison ".length());
        if (fr.startsWith("Pass → palier "))
            return "Pass → tier " + fr.substring("Pass → palier ".length());
        if (fr.startsWith("Tag actif : "))
            return "Active tag: " + replaceLabels(fr.substring(12));
        if (fr.startsWith("File d'attente "))
            return "Queue " + fr.substring("File d'attente ".length());
        if (fr.startsWith("Offert « "))
            return "Gifted \"" + replaceLabels(fr.substring(9));
        if (fr.startsWith("Grade « "))
            return "Rank \"" + replaceLabels(fr.substring(8));
        if (fr.startsWith("Limite de warps atteinte ("))
            return "Warp limit reached (" + fr.substring("Limite de warps atteinte (".length());
        if (fr.startsWith("Transfert vers "))
            return "Transfer to " + replaceLabels(fr.substring(15));
        // This branch keeps no fixed English prefix and relies only on label and phrase
        // replacement over the whole string.
        if (fr.startsWith("Saison de "))
            return replaceLabels(fr);
        // The cut is made at the first colon, so both spellings keep what follows it. For example,
        // "Erreur : x" and "Erreur: x" both become "Error: x".
        if (fr.startsWith("Erreur: ") || fr.startsWith("Erreur : "))
            return "Error:" + fr.substring(fr.indexOf(':') + 1);
        if (fr.startsWith("Prépare ton équipe — combat "))
            return "Prepare your team — match " + fr.substring("Prépare ton équipe — combat ".length());
        if (fr.startsWith("Tu es déjà sur "))
            return "You are already on " + fr.substring("Tu es déjà sur ".length());
        if (fr.startsWith("Demande envoyée à "))
            return "Request sent to " + fr.substring("Demande envoyée à ".length());
        // The general form comes after the guillemet form above, so it only catches teleport
        // messages without « ».
        if (fr.startsWith("Téléportation vers "))
            return "Teleporting to " + replaceLabels(fr.substring("Téléportation vers ".length()));
        if (fr.startsWith("Joueur introuvable : "))
            return "Player not found: " + fr.substring("Joueur introuvable : ".length());
        if (fr.startsWith("Cooldown : "))
            return "Cooldown: " + fr.substring("Cooldown : ".length());
        if (fr.startsWith("Réservé au rang/grade "))
            return "Requires rank " + replaceLabels(fr.substring("Réservé au rang/grade ".length()));
        // This matches a message that starts with the phrase or ends with it after a count. For
        // example, "3 Pokémon soigné(s)." becomes "3 Pokémon healed.".
        if (fr.startsWith("Pokémon soigné(s).") || fr.endsWith(" Pokémon soigné(s)."))
            return fr.replace("Pokémon soigné(s).", "Pokémon healed.");
        if (fr.startsWith("Inclus dans ton grade actuel"))
            return "Included in your current rank — pick a higher rank.";
        // Returning the same instance is what lets auto's equals check detect that no rule
        // matched.
        return fr;
    }

    /** Remplace les libellés connus (termes longs d'abord) puis quelques tournures FR→EN. */
    private static String replaceLabels(String fr) {
        // Replacement is literal substring replacement, not word-bounded, so a key can match
        // inside a longer word or inside text that was translated earlier.
        String s = fr;
        // The key array is rebuilt and sorted on every call, so labels added to LABELS are picked
        // up without any cache.
        String[] keys = LABELS.keySet().toArray(new String[0]);
        // The sort is longest key first, so compound labels are replaced before the shorter labels
        // they contain. For example, "Dresseur débutant" becomes "Beginner Trainer" before
        // "Dresseur" alone could turn it into "Trainer débutant".
        Arrays.sort(keys, (a, b) -> Integer.compare(b.length(), a.length()));
        for (String k : keys) {
            // The contains check only skips replace calls that would not change anything. Keys of
            // equal length keep the map's iteration order.
            if (s.contains(k)) s = s.replace(k, LABELS.get(k));
        }
        // The phrase replacements run after the labels, on text that may already be part English.
        // They are case-sensitive, which is why the capitalised variants are listed separately.
        return s
            .replace("niveau ", "level ")
            .replace("Niveau ", "Level ")
            .replace("tu as ", "you have ")
            .replace("Tu as ", "You have ")
            .replace("craft annulé", "craft cancelled")
            .replace("déjà récupéré", "already claimed")
            .replace(" — ", " — ");
    }

    /** Clés français (littéraux exacts runtime) → anglais. */
    private static final Map<String, String> MSGS = new HashMap<>();

    /**
     * Keys must match the runtime string exactly, including the final punctuation and any trailing
     * space. If a key is put twice, the later value replaces the earlier one.
     */
    private static void seedMsgs() {
        putMsg("Recette introuvable.", "Recipe not found.");
        putMsg("Offre introuvable.", "Offer not found.");
        putMsg("Offre expirée.", "Offer expired.");
        putMsg("Joueur introuvable.", "Player not found.");
        putMsg("Joueur invalide.", "Invalid player.");
        putMsg("Warp introuvable.", "Warp not found.");
        putMsg("Rang inconnu.", "Unknown rank.");
        putMsg("Coins insuffisants.", "Not enough coins.");
        // This exact entry takes priority over the "Coins insuffisants (" prefix rule, but that
        // rule produces the same English anyway.
        putMsg("Coins insuffisants (50).", "Not enough coins (50).");
        putMsg("Paiement impossible.", "Payment failed.");
        putMsg("Palier acheté !", "Tier purchased!");
        putMsg("Premium requis.", "Premium required.");
        putMsg("Déjà réclamé.", "Already claimed.");
        putMsg("Palier invalide.", "Invalid tier.");
        putMsg("Palier non atteint.", "Tier not reached yet.");
        putMsg("Niveau max atteint.", "Max level reached.");
        putMsg("File quittée.", "Left the queue.");
        putMsg("Choisis un Pokémon.", "Pick a Pokémon.");
        putMsg("Pokémon invalide.", "Invalid Pokémon.");
        putMsg("Pokémon introuvable (équipe ou PC).", "Pokémon not found (party or PC).");
        putMsg("Tu dois garder au moins 1 Pokémon dans ton équipe.", "You must keep at least 1 Pokémon in your party.");
        putMsg("Pokémon illisible.", "Unreadable Pokémon.");
        putMsg("Impossible de sauvegarder le Pokémon.", "Could not save the Pokémon.");
        putMsg("Impossible de retirer le Pokémon.", "Could not remove the Pokémon.");
        putMsg("Choisis un objet dans ton inventaire.", "Hold an item from your inventory.");
        putMsg("Inventaire inaccessible.", "Inventory unavailable.");
        putMsg("Cet emplacement est vide.", "That slot is empty.");
        putMsg("Cobblemon indisponible.", "Cobblemon unavailable.");
        putMsg("Montant invalide (1 – 1 000 000).", "Invalid amount (1 – 1,000,000).");
        putMsg("Prix invalide.", "Invalid price.");
        putMsg("Nom trop court.", "Name too short.");
        putMsg("Nom de guilde : 3 à 20 caractères.", "Guild name: 3–20 characters.");
        putMsg("Indique un pseudo à inviter.", "Enter a username to invite.");
        putMsg("Kit inconnu ou réservé à un grade supérieur.", "Unknown kit or locked behind a higher rank.");
        putMsg("Grade insuffisant pour ce kit.", "Rank too low for this kit.");
        putMsg("Kit débutant déjà récupéré.", "Starter kit already claimed.");
        putMsg("Utilise Acheter pour toi-même.", "Use Buy for yourself.");
        putMsg("Tu ne peux pas t'offrir des coins.", "You can't gift coins to yourself.");
        putMsg("Les cadeaux se font sur le site : serveur-jeu.example/boutique", "Gifts are on the website: serveur-jeu.example/boutique");
        putMsg("Tu as déjà le grade maximum — aucun grade n'est achetable.", "You already have the max rank — nothing left to buy.");
        putMsg("ID quête requis.", "Quest ID required.");
        putMsg("Transfert vers Spawn pour le ranked…", "Transferring to Spawn for ranked…");
        putMsg("Caisse Vote : Poke Balls + Exp. Candies + 1000 ₽ !", "Vote crate: Poké Balls + Exp. Candies + 1000 PD!");
        putMsg("Caisse Nature : Great Balls + Exp. Candies + 2000 ₽ !", "Nature crate: Great Balls + Exp. Candies + 2000 PD!");
        putMsg("Caisse Glace : Ultra Balls + Exp. Candies + 5000 ₽ !", "Ice crate: Ultra Balls + Exp. Candies + 5000 PD!");
        putMsg("Caisse Traîner-Frontier (Clé Traîner-Frontier) : Ultra Balls + Exp. Candies + 10000 ₽ !", "Traîner-Frontier crate (Traîner-Frontier Key): Ultra Balls + Exp. Candies + 10000 PD!");
        putMsg("Caisse commune : Great Balls + 500 ₽ !", "Common crate: Great Balls + 500 PD!");
        putMsg("Caisse rare : Ultra Balls + 2000 ₽ !", "Rare crate: Ultra Balls + 2000 PD!");
        // Identity entries such as this one still count as exact matches, so auto returns them at
        // once without running the prefix rules or the label scan.
        putMsg("8 Poké Balls", "8 Poké Balls");
        putMsg("8 Ultra Balls", "8 Ultra Balls");
        putMsg("25 coins + tag", "25 coins + tag");
        putMsg("Menu", "Menu");
        putMsg("Rang", "Rank");
        putMsg("Grade", "Rank");
        putMsg("Zone", "Zone");
        putMsg("Monde", "World");
        putMsg("HDV", "Auction");
        putMsg("Soin", "Heal");
        putMsg("Breed", "Breed");
        putMsg("Hatch", "Hatch");
        putMsg("Shiny", "Shiny");
        putMsg("PC", "PC");
        putMsg("Fly", "Fly");
        putMsg("Hat", "Hat");
        putMsg("Heure", "Time");
        putMsg("Top", "Top");
        putMsg("TPhere", "TPhere");
        putMsg("Head", "Head");
        putMsg("Repair", "Repair");
        putMsg("TPA", "TPA");
        putMsg("Ranked", "Ranked");
        putMsg("ArchiPass", "ArchiPass");
        putMsg("Achat confirmé", "Purchase confirmed");
        putMsg("Caisse ouverte", "Crate opened");
        putMsg("Caisse", "Crate");
        putMsg("Cadeau envoyé", "Gift sent");
        putMsg("Cadeau reçu", "Gift received");
        putMsg("Légendaire", "Legendary");
        putMsg("Ticket ouvert", "Ticket opened");
        putMsg("Réponse ticket", "Ticket reply");
        putMsg("Ticket fermé", "Ticket closed");
        putMsg("Commande", "Command");
        putMsg("Camouflage", "Disguise");
        putMsg("Signalement", "Report");
        putMsg("PWarp", "PWarp");
        putMsg("Équipe soignée.", "Party healed.");
        putMsg("Aucun Pokémon à soigner.", "No Pokémon to heal.");
        putMsg("Vol désactivé.", "Flight disabled.");
        putMsg("Tiens un objet en main.", "Hold an item in your hand.");
        putMsg("Téléporté en surface.", "Teleported to the surface.");
        putMsg("Tête reçue.", "Head received.");
        putMsg("Tout l'équipement réparé.", "All equipment repaired.");
        putMsg("Objet en main réparé.", "Held item repaired.");
        putMsg("Impossible d'ouvrir le PC (Cobblemon).", "Could not open the PC (Cobblemon).");
        putMsg("Ouverture du PC…", "Opening PC…");
        putMsg("Pas pendant un combat.", "Not during a battle.");
        putMsg("Équipe introuvable.", "Party not found.");
        putMsg("Aucun Pokémon non-shiny dans l'équipe.", "No non-shiny Pokémon in the party.");
        putMsg("Relance réussie — ton Pokémon brille ! (CD 24h)", "Reroll success — your Pokémon is shiny! (24h CD)");
        putMsg("Pas de chance cette fois… (CD 24h, item consommé)", "No luck this time… (24h CD, item consumed)");
        putMsg("Échec technique.", "Technical failure.");
        putMsg("Il te faut une Shiny Stone (ou Rare Candy) en inventaire.", "You need a Shiny Stone (or Rare Candy) in inventory.");
        putMsg("Éclosion forcée de tous les œufs proches (16 blocs).", "Forced hatch of nearby eggs (16 blocks).");
        putMsg("Éclosion forcée de l'œuf le plus proche (8 blocs).", "Forced hatch of the nearest egg (8 blocks).");
        // This key ends with a space, so it only matches the bare prefix. Messages that carry a
        // match number after it fall through to the prefix branch in applyPrefixes instead.
        putMsg("Prépare ton équipe — combat ", "Prepare your team — match ");
        putMsg("Tu es déjà sur ", "You are already on ");
        putMsg("Va sur un monde ressource pour changer de dimension.", "Go to a resource world to change dimension.");
        putMsg("Aucune demande en attente.", "No pending request.");
        putMsg("Demande expirée.", "Request expired.");
        putMsg("Demande invalide.", "Invalid request.");
        putMsg("Tu ne peux pas te téléporter à toi-même.", "You can't teleport to yourself.");
    }

    /**
     * A thin wrapper over HashMap.put. Duplicate French keys overwrite silently, and the map
     * accepts no further entries after static initialization because only seedMsgs calls it.
     */
    private static void putMsg(String fr, String en) {
        MSGS.put(fr, en);
    }

    /**
     * Label map read by tr and replaceLabels. It is declared above the static block because static
     * initializers run in textual order, so it must exist before seedLabels fills it.
     */
    private static final Map<String, String> LABELS = new HashMap<>();

    /**
     * Same overwrite-on-duplicate behaviour as putMsg. Here "Grade" and "Rang" are not keys, while
     * in MSGS both map to "Rank".
     */
    private static void put(String fr, String en) {
        LABELS.put(fr, en);
    }

    static {
        // Both maps are filled once when the class is initialized. Labels are seeded first,
        // although neither seed method reads the other map.
        seedLabels();
        seedMsgs();
    }

    /**
     * These entries serve three uses: whole-string lookup in tr, substring replacement in
     * replaceLabels, and name translation in the rank prefixes of applyPrefixes.
     */
    private static void seedLabels() {
        // Grades
        put("Dresseur débutant", "Beginner Trainer");
        put("Dresseur confirmé", "Skilled Trainer");
        put("Dresseur expert", "Expert Trainer");
        put("Maître dresseur", "Master Trainer");
        put("Légende", "Legend");
        put("Joueur", "Player");
        put("Dresseur", "Trainer");
        put("Explorateur", "Explorer");
        put("Maître", "Master");
        put("Champion", "Champion");
        put("Divin", "Divine");
        put("Voyageur", "Wanderer");
        put("Aventurier", "Adventurer");
        put("Chercheur", "Researcher");
        put("Vétéran", "Veteran");
        put("Élite", "Elite");
        put("Héros", "Hero");
        put("Argent", "Silver");
        // Short keys like this one take part in substring replacement too, so "Or" is replaced
        // wherever that exact capitalised pair of letters appears in a message.
        put("Or", "Gold");
        put("Platine", "Platinum");
        put("Diamant", "Diamond");
        // Multi-word keys like this one are replaced before any shorter key they contain because
        // of the length sort in replaceLabels.
        put("Non classé", "Unranked");
        // Shop / craft
        put("Outils", "Tools");
        put("Armures", "Armor");
        put("Skins", "Skins");
        put("Pioche Onix", "Onix Pickaxe");
        put("Flûte Azur", "Azure Flute");
        put("Boussole des biomes", "Biome Compass");
        put("Épée de Malvalame", "Malvalame Sword");
        put("Houe Cizayox", "Scizor Hoe");
        put("Faux Florizarre", "Venusaur Scythe");
        put("Plastron Steelix", "Steelix Chestplate");
        put("Bottes Cizayox", "Scizor Boots");
        put("Casque cosmétique Onix", "Onix Cosmetic Helmet");
        put("Cape Azur", "Azure Cape");
        put("Pioches Onix / Steelix / Mega-Steelix", "Onix / Steelix / Mega-Steelix pickaxes");
        put("Flûte Azur (captures légendaires)", "Azure Flute (legendary captures)");
        put("Boussoles des biomes", "Biome compasses");
        put("Épées Malvalame / Absol", "Malvalame / Absol swords");
        put("Houes Cizayox / Scyther", "Scizor / Scyther hoes");
        put("Faux Florizarre / Herbizarre", "Venusaur / Ivysaur scythes");
        put("Pioche en netherite", "Netherite pickaxe");
        put("Cœur de roche d'Onix", "Onix hard stone");
        put("Étoile du Nether", "Nether star");
        put("Écaille de dragon", "Dragon scale");
        put("Bloc d'or", "Gold block");
        put("Boussole", "Compass");
        put("Œil de l'Ender", "Eye of Ender");
        put("Pierre Aube", "Dawn stone");
        put("Épée en netherite", "Netherite sword");
        put("Griffe rasoir", "Razor claw");
        put("Éclat de résonance", "Echo shard");
        put("Houe en netherite", "Netherite hoe");
        put("Peau métal", "Metal coat");
        put("Bloc de fer", "Iron block");
        put("Grain miracle", "Miracle seed");
        put("Bloc de mousse", "Moss block");
        put("Plastron en netherite", "Netherite chestplate");
        put("Bottes en netherite", "Netherite boots");
        put("Citrouille sculptée", "Carved pumpkin");
        put("Membrane de Phantom", "Phantom membrane");
        put("Élytres", "Elytra");
        // Keys
        put("Clé Nature", "Nature Key");
        put("Clé Glace", "Ice Key");
        put("Clé Traîner-Frontier", "Traîner-Frontier Key");
        // Kits / quests
        put("Kit Débutant", "Starter Kit");
        put("Kit Quotidien", "Daily Kit");
        put("Kit Hebdomadaire", "Weekly Kit");
        put("Centre Pokémon", "Pokémon Center");
        put("Capturer 5 Pokémon", "Catch 5 Pokémon");
        put("Battre 8 Pokémon sauvages", "Defeat 8 wild Pokémon");
        put("Pêcher 3 Pokémon", "Fish 3 Pokémon");
        put("Jouer activement 30 min", "Play actively for 30 min");
        put("Récolter 20 cultures", "Harvest 20 crops");
        put("Capturer 30 Pokémon", "Catch 30 Pokémon");
        put("Battre 10 dresseurs", "Defeat 10 trainers");
        put("Faire éclore 5 œufs", "Hatch 5 eggs");
        put("Gagner 5 combats PvP", "Win 5 PvP battles");
        put("Ouvrir le menu Traîner-Frontier", "Open the Traîner-Frontier menu");
        put("Récupérer le kit débutant", "Claim the starter kit");
        put("Visiter le Centre Pokémon", "Visit the Pokémon Center");
        put("Découvrir 5 biomes", "Discover 5 biomes");
        put("Visiter 2 serveurs ressources", "Visit 2 resource servers");
        put("Obtenir 50 Poké Balls", "Obtain 50 Poké Balls");
        put("Compléter 10 % du Pokédex", "Complete 10% of the Pokédex");
    }
}
