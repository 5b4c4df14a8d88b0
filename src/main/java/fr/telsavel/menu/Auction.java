/*
 * Runs an auction house whose listings and sale history live in one JSON store file, with separate
 * files for money owed and for items and Pokémon waiting to be returned. Selling takes an
 * inventory stack or a Pokémon away from the player and appends a listing with an expiry time.
 * Buying charges the buyer, credits the seller's share after tax to the pending file, moves the
 * listing to history, and only then delivers the goods. Cancelled, staff-cancelled and expired
 * listings go back to the seller, either directly or through the return files that payoutOnJoin
 * drains. Every read for the UI goes through publicCopy, so the saved Pokémon data never leaves
 * the server side.
 */
package fr.telsavel.menu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class Auction {
    /**
     * FILE holds the "listings" and "history" arrays, PENDING maps a seller UUID string to the
     * money owed, and POKE_RETURNS maps a UUID string to an array of saved Pokémon waiting for
     * delivery.
     */
    private static final String FILE = "auction.json";
    private static final String PENDING = "auction_pending.json";
    private static final String POKE_RETURNS = "auction_poke_returns.json";
    /**
     * TAX is the fraction withheld from the seller: a price of 1000 pays the seller
     * Math.round(1000*0.95) = 950.
     */
    private static final double TAX = 0.05;

    private Auction(){}
    /**
     * Adds any missing arrays to the object it read but never writes them back, so it only suits
     * read-only callers.
     */
    public static JsonObject root(){ JsonObject o = JsonStore.read(FILE); if(!o.has("listings")) o.add("listings", new JsonArray()); if(!o.has("history")) o.add("history", new JsonArray()); return o; }
    /**
     * Same filling step as root, used inside update callbacks so that the added arrays are saved
     * with the rest of the change.
     */
    private static void ensure(JsonObject o){ if(!o.has("listings")) o.add("listings", new JsonArray()); if(!o.has("history")) o.add("history", new JsonArray()); }

    /**
     * A listing counts as a Pokémon if its type is "poke" or its item id starts with "poke:". A
     * missing item becomes "" and so reads as not a Pokémon.
     */
    public static boolean isPoke(JsonObject o){
        if(o==null) return false;
        if(o.has("type") && "poke".equals(o.get("type").getAsString())) return true;
        String item=o.has("item")?o.get("item").getAsString():""; return item.startsWith("poke:");
    }

    /**
     * Each object is deep-copied before "pokeData" is removed, so the stored listings keep their
     * data. Non-object elements are dropped, and a null source gives an empty array.
     */
    public static JsonArray publicCopy(JsonArray src){
        JsonArray out=new JsonArray();
        if(src==null) return out;
        for(JsonElement el:src){ if(!el.isJsonObject()) continue; JsonObject copy=el.getAsJsonObject().deepCopy(); copy.remove("pokeData"); out.add(copy); }
        return out;
    }

    /**
     * Counts only listings still in "listings"; sold ones in "history" are not included. A null
     * seller gives 0.
     */
    public static int countMyPokes(UUID seller){
        if(seller==null) return 0; int n=0; String key=seller.toString();
        for(JsonElement el:root().getAsJsonArray("listings")){ JsonObject o=el.getAsJsonObject(); if(key.equals(o.get("seller").getAsString()) && isPoke(o)) n++; }
        return n;
    }

    // ====== INVENTAIRES ======
    public static JsonArray partyForUi(class_3222 p){ try { return AuctionPokemon.listStore(AuctionPokemon.party(p),"party",6);}catch(Throwable t){System.err.println("[telsavel-menu] HDV partyForUi: "+t);return new JsonArray();} }
    public static JsonArray pcForUi(class_3222 p){ try { return AuctionPokemon.listStore(AuctionPokemon.pc(p),"pc",120);}catch(Throwable t){System.err.println("[telsavel-menu] HDV pcForUi: "+t);return new JsonArray();} }
    /**
     * Scans at most the first 36 slots, or fewer if the inventory reports a smaller size, and
     * skips null and empty stacks. "uuid" is the slot index as a string, so the UI can key
     * inventory entries the same way it keys Pokémon. A registry failure falls back to
     * "minecraft:stone", and a name failure falls back to that id.
     */
    public static JsonArray bagForUi(class_3222 p){
        JsonArray out=new JsonArray(); if(p==null) return out;
        try { class_1661 inv=p.method_31548(); int n=Math.min(36, inv.method_5439());
            for(int i=0;i<n;i++){ class_1799 st=inv.method_5438(i); if(st==null||st.method_7960()) continue;
                JsonObject o=new JsonObject(); o.addProperty("slot",i); o.addProperty("uuid",String.valueOf(i));
                String rid="minecraft:stone"; try{ rid=class_7923.field_41178.method_10221(st.method_7909()).toString(); }catch(Throwable ignored){}
                o.addProperty("item",rid); o.addProperty("id",rid); o.addProperty("count",st.method_7947());
                String nm; try{ nm=st.method_7964().getString(); }catch(Throwable ig){ nm=rid; }
                o.addProperty("name",nm); o.addProperty("label",nm);
                out.add(o); } } catch(Throwable t){System.err.println("[telsavel-menu] HDV bagForUi: "+t);}
        return out;
    }

    // ====== VENTE ======
    public static String sellHeld(class_3222 p, long price, int hours){
        if(p==null) return "Joueur invalide.";
        return sellSlot(p, p.method_31548().field_7545, price, hours);
    }

    /**
     * Checks run in order: price, slot range, inventory access, then an empty slot. Nothing is
     * removed until all of them pass.
     */
    public static String sellSlot(class_3222 p, int slot, long price, int hours){
        if(price<1) return "Prix invalide.";
        if(slot<0||slot>35) return "Choisis un objet dans ton inventaire.";
        class_1661 inv; class_1799 stack;
        try { inv=p.method_31548(); stack=inv.method_5438(slot); } catch(Throwable t){ return "Inventaire inaccessible."; }
        if(stack==null||stack.method_7960()) return "Cet emplacement est vide.";
        // Duration rule: 0 or a negative value gives 24 hours, and larger values are capped at 72,
        // so 5 stays 5 and 100 becomes 72.
        int duration = hours<=0?24:Math.min(72,hours);
        // The listing id is the first 8 characters of a random UUID, and buy, cancel and
        // adminCancel look listings up by it.
        String lid = UUID.randomUUID().toString().substring(0,8);
        String stname=stack.method_7964().getString(); int count=stack.method_7947();
        String rid; try{ rid=class_7923.field_41178.method_10221(stack.method_7909()).toString(); }catch(Throwable t){ rid="minecraft:stone"; }
        // The stack's components (enchantments, name, damage, data) follow the id as the give
        // command reads them, so the item delivered on a purchase or a return is the one listed.
        try{ class_2487 c=((class_2487)stack.method_57358(p.method_5682().method_30611())).method_10562("components");
             // Each component key is written as key=value, while keys starting with "!" stay bare.
             // They are joined in brackets after the id, for keys a and !b giving id[a=…,!b]. With
             // no components, or if anything throws, the bare id is kept.
             if(!c.method_10541().isEmpty()) rid+=c.method_10541().stream().map(k->k.startsWith("!")?k:k+"="+c.method_10580(k)).collect(Collectors.joining(",","[","]")); }catch(Throwable ignored){}
        // The name, count and item (id and components) are captured first because the slot is
        // emptied before the listing is written.
        inv.method_5447(slot, class_1799.field_8037);  // retirer AVANT de cataloguer
        final String fRid=rid;
        JsonStore.update(FILE, data -> {
            ensure(data);
            JsonObject o=new JsonObject(); o.addProperty("id",lid); o.addProperty("type","item");
            o.addProperty("seller",p.method_5667().toString()); o.addProperty("sellerName",p.method_5477().getString());
            o.addProperty("item",fRid); o.addProperty("count",count); o.addProperty("name",stname);
            // 3600_000L makes the multiplication long, so 24 hours sets expires to now plus
            // 86,400,000 ms.
            o.addProperty("price",price); o.addProperty("created",System.currentTimeMillis()); o.addProperty("expires",System.currentTimeMillis()+duration*3600_000L);
            data.getAsJsonArray("listings").add(o); });
        return "Annonce créée : "+stname+" ×"+count+" pour "+price+" ₽.";
    }

    /**
     * Parses the UUID and looks up the party, PC, registry and the Pokémon itself. find fills
     * loc[0] with where it found it. The Pokémon is saved to JSON before it is removed, so a
     * failed save leaves it with the player. After removal the changed store is sent to the
     * player, and the listing keeps the saved data in "pokeData".
     */
    public static String sellPokemon(class_3222 p, String pokeUuid, long price, int hours){
        if(price<1) return "Prix invalide.";
        if(pokeUuid==null||pokeUuid.isBlank()) return "Choisis un Pokémon.";
        UUID uuid; try{ uuid=UUID.fromString(pokeUuid.trim()); }catch(Throwable t){ return "Pokémon invalide."; }
        UUID callerUuid=p.method_5667();
        // A one-element array acts as an out parameter that find fills with the storage location.
        String loc[]={""};
        Object party; Object pc; Object reg; Object pk;
        try { party=AuctionPokemon.party(p); pc=AuctionPokemon.pc(p);
              reg=AuctionPokemon.registry(p); pk=AuctionPokemon.find(p,uuid,loc);
        } catch(Throwable t){ return "Cobblemon indisponible."; }
        if(pk==null||reg==null) return "Pokémon introuvable (équipe ou PC).";
        // Refuses to sell from the party when that would leave it empty: with exactly one occupied
        // slot, occupied returns 1 and the sale stops here.
        if("party".equals(loc[0]) && AuctionPokemon.occupied(party)<=1) return "Tu dois garder au moins 1 Pokémon dans ton équipe.";
        JsonObject meta=AuctionPokemon.meta(pk, loc[0], 0); if(meta==null) return "Pokémon illisible.";
        // ---- GTS : règles légendaires/uniques ----
        String pokeSpecies = meta.has("species") ? meta.get("species").getAsString() : "";
        String gate = gtsLegendaryGate(pokeSpecies, price); if(gate!=null) return gate;
        JsonObject saved;
        try { saved=AuctionPokemon.saveJson(pk, reg); } catch(Throwable t){ return "Impossible de sauvegarder le Pokémon."; }
        // Any location other than "party" is treated as the PC.
        Object store="party".equals(loc[0])?party:pc;
        if(!AuctionPokemon.remove(store, pk)) return "Impossible de retirer le Pokémon.";
        AuctionPokemon.sendStore(store, p);
        int duration = hours<=0?24:Math.min(72,hours);
        String lid = UUID.randomUUID().toString().substring(0,8);
        JsonStore.update(FILE, data -> {
            ensure(data);
            JsonObject o=new JsonObject(); o.addProperty("id",lid); o.addProperty("type","poke");
            o.addProperty("seller",callerUuid.toString()); o.addProperty("sellerName",p.method_5477().getString());
            // The name, species, level, shiny flag and item id are copied from meta into the
            // listing so the market can show and search them without loading pokeData.
            o.addProperty("item",meta.get("item").getAsString()); o.addProperty("count",1);
            o.addProperty("name",meta.get("name").getAsString());
            o.addProperty("species",meta.get("species").getAsString());
            o.addProperty("level",meta.get("level").getAsInt());
            o.addProperty("shiny",meta.get("shiny").getAsBoolean());
            o.addProperty("pokeUuid",uuid.toString()); o.addProperty("from",loc[0]);
            o.add("pokeData", saved);
            o.addProperty("price",price); o.addProperty("created",System.currentTimeMillis()); o.addProperty("expires",System.currentTimeMillis()+duration*3600_000L);
            data.getAsJsonArray("listings").add(o); });
        return "Annonce créée : "+meta.get("name").getAsString()+" pour "+price+" ₽ (taxe GTS 5 %).";
    }

    /** Consulte GtsRules si présent. null = autorisé. */
    private static String gtsLegendaryGate(String species, long price) {
        try { Object r = Class.forName("fr.telsavel.tf.GtsRules")
                .getMethod("listingBlock", String.class, long.class).invoke(null, species, price);
              return (r instanceof String s && !s.isEmpty()) ? s : null;
        } catch (Throwable ignored) { return null; }
    }

    // ====== ACHAT ======
    public static String buy(class_3222 p, String lid){
        String[] msg={"Annonce introuvable."};
        JsonObject[] sold={null};
        JsonStore.update(FILE, data -> {
            ensure(data);
            JsonArray arr=data.getAsJsonArray("listings"); JsonObject found=null; int idx=-1;
            for(int i=0;i<arr.size();i++){ JsonObject o=arr.get(i).getAsJsonObject(); if(lid.equals(o.get("id").getAsString())){found=o;idx=i;break;} }
            if(found==null) return;
            if(found.get("seller").getAsString().equals(p.method_5667().toString())){ msg[0]="Tu ne peux pas acheter ta propre annonce."; return; }
            long price=found.get("price").getAsLong();
            if(!Economy.takeDollars(p,price)){ msg[0]="Pokédollars insuffisants."; return; }
            // Example: a price of 100 gives the seller 95, and a price of 10 gives Math.round(9.5)
            // = 10, because Math.round rounds halves up.
            long gain=Math.round(price*(1-TAX));
            creditSeller(found.get("seller").getAsString(), gain);
            found.addProperty("buyer",p.method_5667().toString()); found.addProperty("buyerName",p.method_5477().getString());
            found.addProperty("soldAt",System.currentTimeMillis()); found.addProperty("sellerGain",gain);
            // History keeps the full listing, pokeData included; history() strips that field
            // through publicCopy.
            sold[0]=found.deepCopy(); data.getAsJsonArray("history").add(found); arr.remove(idx);
            msg[0]="Achat réussi : "+found.get("name").getAsString()+" !"; });
        if(sold[0]!=null){
            // If neither the party nor the PC takes the Pokémon, it is queued under the buyer's
            // UUID so that payoutOnJoin can retry delivery.
            if(isPoke(sold[0])){ if(!givePokemon(p, sold[0])){ creditPoke(p.method_5667().toString(), sold[0]); msg[0]="Achat OK — Pokémon en file (PC/équipe plein)."; } }
            else giveItem(p, sold[0].get("item").getAsString(), sold[0].get("count").getAsInt());
        }
        // Each purchase also sweeps expired listings back to their sellers.
        expireOld();
        return msg[0];
    }

    // ====== ANNULATION / STAFF / EXPIRATION ======
    public static String cancel(class_3222 p, String lid){
        String[] msg={"Annonce introuvable."};
        JsonObject[] ret={null};
        JsonStore.update(FILE, data -> {
            ensure(data);
            JsonArray arr=data.getAsJsonArray("listings");
            for(int i=0;i<arr.size();i++){ JsonObject o=arr.get(i).getAsJsonObject();
                if(!lid.equals(o.get("id").getAsString())) continue;
                if(!p.method_5667().toString().equals(o.get("seller").getAsString())){ msg[0]="Ce n'est pas ton annonce."; return; }
                ret[0]=o.deepCopy(); arr.remove(i);
                // The message is chosen from the copy, and the return below uses that same copy.
                msg[0]= isPoke(ret[0])?"Annonce annulée, Pokémon rendu.":"Annonce annulée, objet rendu."; return; } });
        if(ret[0]!=null) returnListing(p, ret[0]);
        return msg[0];
    }

    /** Annulation staff : rend toujours au vendeur (joueur possiblement hors-ligne). */
    public static String adminCancel(String lid){
        String[] msg={"Annonce introuvable."};
        JsonStore.update(FILE, data -> {
            ensure(data);
            JsonArray arr=data.getAsJsonArray("listings");
            for(int i=0;i<arr.size();i++){ JsonObject o=arr.get(i).getAsJsonObject();
                if(!lid.equals(o.get("id").getAsString())) continue;
                if(isPoke(o)) creditPoke(o.get("seller").getAsString(), o);
                else creditItem(o.get("seller").getAsString(), o.get("item").getAsString(), o.get("count").getAsInt());
                arr.remove(i); msg[0]="HDV staff-annulé (rendu au vendeur)."; return; } });
        return msg[0];
    }

    /**
     * Rebuilds "listings" from the entries whose expiry is not yet past; an entry expiring exactly
     * now is kept. Expired entries are credited back to the seller's return files and are not
     * added to history.
     */
    public static void expireOld(){
        long now=System.currentTimeMillis();
        JsonStore.update(FILE, data -> {
            ensure(data);
            JsonArray arr=data.getAsJsonArray("listings"); JsonArray keep=new JsonArray();
            for(JsonElement el:arr){ JsonObject o=el.getAsJsonObject();
                if(o.get("expires").getAsLong()<now){
                    if(isPoke(o)) creditPoke(o.get("seller").getAsString(), o);
                    else creditItem(o.get("seller").getAsString(), o.get("item").getAsString(), o.get("count").getAsInt());
                } else keep.add(o); }
            data.add("listings", keep); });
    }

    // ====== COFFRES en attente ======
    private static void creditSeller(String seller,long gain){ JsonStore.update(PENDING, o -> o.addProperty(seller, (o.has(seller)?o.get(seller).getAsLong():0L)+gain)); }
    private static void creditItem(String seller,String item,int count){
        JsonStore.update("auction_returns.json", o -> { JsonArray a = o.has(seller)? o.getAsJsonArray(seller) : new JsonArray(); JsonObject it=new JsonObject(); it.addProperty("item",item); it.addProperty("count",count); a.add(it); o.add(seller,a); });
    }
    /**
     * Does nothing without "pokeData". It stores a deep copy of that data plus the name, appended
     * to the seller's array.
     */
    private static void creditPoke(String seller,JsonObject listing){
        if(seller==null||listing==null||!listing.has("pokeData")) return;
        JsonStore.update(POKE_RETURNS, o -> { JsonArray a=o.has(seller)?o.getAsJsonArray(seller):new JsonArray(); JsonObject it=new JsonObject(); it.add("pokeData", listing.get("pokeData").deepCopy()); if(listing.has("name")) it.addProperty("name", listing.get("name").getAsString()); a.add(it); o.add(seller,a); });
    }
    /**
     * Gives the listing back to an online player, falling back to POKE_RETURNS when the Pokémon
     * cannot be placed.
     */
    private static void returnListing(class_3222 p, JsonObject listing){
        if(isPoke(listing)){ if(!givePokemon(p, listing)) creditPoke(p.method_5667().toString(), listing); }
        else giveItem(p, listing.get("item").getAsString(), listing.get("count").getAsInt());
    }

    /** Donne le Pokémon au joueur (équipe si place, sinon PC). true si ok. */
    private static boolean givePokemon(class_3222 p, JsonObject listing){
        if(p==null||listing==null||!listing.has("pokeData")) return false;
        try {
            Object reg=AuctionPokemon.registry(p); Object pk=AuctionPokemon.loadJson(listing.getAsJsonObject("pokeData"), reg);
            Object party=AuctionPokemon.party(p);
            if(AuctionPokemon.add(party, pk)){ AuctionPokemon.sendStore(party, p); return true; }
            Object pc=AuctionPokemon.pc(p); if(AuctionPokemon.add(pc, pk)){ AuctionPokemon.sendStore(pc, p); return true; }
            return false;
        } catch(Throwable t){ System.err.println("[telsavel-menu] HDV givePokemon: "+t); return false; }
    }

    /** Au join : ventes en attente + rendus files + Pokémon en retour. */
    public static void payoutOnJoin(class_3222 p){
        UUID me=p.method_5667();
        JsonObject pend=JsonStore.read(PENDING);
        // The money entry is removed only when the amount is positive, so a zero or negative entry
        // stays in the file.
        if(pend.has(me.toString())){ long amt=pend.get(me.toString()).getAsLong(); if(amt>0){ Economy.giveDollars(p,amt);
            JsonStore.update(PENDING, o -> o.remove(me.toString()));
            NotifyBridge.send(p,"PURCHASE","HDV","+"+amt+" ₽ (ventes)."); } }
        JsonObject ret=JsonStore.read("auction_returns.json");
        if(ret.has(me.toString())){ for(JsonElement el:ret.getAsJsonArray(me.toString())){ JsonObject it=el.getAsJsonObject(); giveItem(p,it.get("item").getAsString(),it.get("count").getAsInt()); }
            // The whole item list is removed after the give commands run, whatever their outcome.
            JsonStore.update("auction_returns.json", o -> o.remove(me.toString())); }
        JsonObject pokeRet=JsonStore.read(POKE_RETURNS);
        if(pokeRet.has(me.toString())){
            JsonArray keep=new JsonArray(); int n=0;
            // n counts successful deliveries. Pokémon that still do not fit are kept for the next
            // join, and the entry is deleted once none remain.
            for(JsonElement el:pokeRet.getAsJsonArray(me.toString())){ JsonObject it=el.getAsJsonObject(); if(givePokemon(p,it)) n++; else keep.add(it); }
            JsonStore.update(POKE_RETURNS, o -> { if(keep.size()==0) o.remove(me.toString()); else o.add(me.toString(),keep); });
            if(n>0) NotifyBridge.send(p,"SUCCESS","HDV", n+" Pokémon rendu(s).");
        }
    }
    private static void giveItem(class_3222 p,String item,int count){ PendingTp.runCmd(p, "give @s "+item+" "+count); }

    // ====== LECTURE ======
    public static JsonArray market(String search,String sort){
        expireOld(); List<JsonObject> all=new ArrayList<>();
        for(JsonElement el:root().getAsJsonArray("listings")){ JsonObject o=el.getAsJsonObject();
            if(search!=null&&!search.isEmpty()){ String s=search.toLowerCase();
                String nm=o.has("name")?o.get("name").getAsString().toLowerCase():"";
                String sd=o.has("sellerName")?o.get("sellerName").getAsString().toLowerCase():"";
                String sp=o.has("species")?o.get("species").getAsString().toLowerCase():"";
                if(!nm.contains(s)&&!sd.contains(s)&&!sp.contains(s)) continue; }
            all.add(o); }
        // "price" sorts cheapest first; any other sort value, null included, sorts newest first by
        // "created".
        if("price".equals(sort)) all.sort(Comparator.comparingLong(x->x.get("price").getAsLong()));
        else all.sort((a,b)->Long.compare(b.get("created").getAsLong(), a.get("created").getAsLong()));
        JsonArray out=new JsonArray(); for(JsonObject o:all) out.add(o); return publicCopy(out);
    }
    /**
     * mine matches listings on seller only; history also matches entries where the given UUID is
     * the buyer.
     */
    public static JsonArray mine(UUID p){ JsonArray out=new JsonArray(); for(JsonElement el:root().getAsJsonArray("listings")){ JsonObject o=el.getAsJsonObject(); if(p.toString().equals(o.get("seller").getAsString())) out.add(o);} return publicCopy(out); }
    public static JsonArray history(UUID p){ JsonArray out=new JsonArray(); for(JsonElement el:root().getAsJsonArray("history")){ JsonObject o=el.getAsJsonObject(); String a=o.get("seller").getAsString(), b=o.has("buyer")?o.get("buyer").getAsString():""; if(p.toString().equals(a)||p.toString().equals(b)) out.add(o);} return publicCopy(out); }
}
