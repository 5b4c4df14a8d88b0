// Stand-in for the guild mod's Guild: its texts, members with their ranks and rights, and claimed chunks.
package fr.telsavel.guild;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Guild {
    public int id;
    public String name = "", description = "", motd = "";
    public long created;
    public List<Member> members = new ArrayList<>();
    public List<Claim> claims = new ArrayList<>();
    public int[] rolePerms;

    public Member member(UUID uuid) {
        for (Member m : members) if (m.uuid.equals(uuid)) return m;
        return null;
    }

    public Member memberByName(String name) {
        for (Member m : members) if (m.name.equalsIgnoreCase(name)) return m;
        return null;
    }

    public static class Member {
        public UUID uuid;
        public String name = "";
        public Rank rank = Rank.RECRUE;
        @SerializedName("access") public boolean canAccess = true;
        @SerializedName("invite") public boolean canInvite;
        public long joined;
    }

    /** A claimed chunk: its world, dimension and chunk coordinates. */
    public static class Claim {
        public String world = "", dim = "overworld";
        public int x, z;
    }
}
