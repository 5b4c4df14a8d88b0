// Stand-in for Minecraft's Scoreboard (teams only), for the stand-in host.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the game's scoreboard, no objectives or scores are kept, and a team does not track its
 * own members.
 */
public class class_269 {
    private final Map<String, class_268> teams = new HashMap<>();
    private final Map<String, class_268> memberTeam = new HashMap<>();

    public class_268 method_1153(String name) { return teams.get(name); }

    public class_268 method_1171(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team " + name + " exists");
        class_268 t = new class_268(name);
        teams.put(name, t);
        return t;
    }

    public void method_1157(String holder, class_268 team) {
        if (memberTeam.get(holder) != team) throw new IllegalStateException(holder + " is not in " + team.method_1197());
        memberTeam.remove(holder);
    }

    public boolean method_1172(String holder, class_268 team) {
        memberTeam.put(holder, team);
        return true;
    }

    public class_268 teamOf(String holder) { return memberTeam.get(holder); }
}
