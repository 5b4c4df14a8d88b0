// Stand-in for EssentialCommands' PlayerData: each player's nickname, kept while the server runs.
package com.fibermc.essentialcommands.playerdata;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class PlayerData {
    private static final Map<UUID, PlayerData> ALL = new ConcurrentHashMap<>();
    private class_2561 nickname;

    /** The player's data, made empty on first use. */
    public static PlayerData access(class_3222 player) { return ALL.computeIfAbsent(player.method_5667(), u -> new PlayerData()); }

    public Optional<class_2561> getNickname() { return Optional.ofNullable(nickname); }

    /** Sets the nickname (null clears it); 1 once done. */
    public int setNickname(class_2561 nick) {
        nickname = nick;
        return 1;
    }
}
