// Stand-in for Minecraft's PlayerManager, for the stand-in host: the online players and the operators.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> operators = new HashSet<>();

    public List<class_3222> method_14571() { return players; }

    public class_3222 method_14602(UUID uuid) {
        for (class_3222 p : players) if (p.method_5667().equals(uuid)) return p;
        return null;
    }

    public class_3222 byName(String name) {
        for (class_3222 p : players) if (p.method_5820().equalsIgnoreCase(name)) return p;
        return null;
    }

    public boolean method_14569(GameProfile profile) { return operators.contains(profile.getId()); }
    public void method_14582(GameProfile profile) { operators.add(profile.getId()); }
    public void method_14604(GameProfile profile) { operators.remove(profile.getId()); }
    /**
     * The body is empty in this stub; the game's version sends the player their command tree.
     */
    public void method_14576(class_3222 player) {}
}
