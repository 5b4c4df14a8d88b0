// Stand-in for the guild mod's GuildVault: opens a guild's shared chest to a player.
package fr.telsavel.guild;

import net.minecraft.class_3222;

public final class GuildVault {
    private GuildVault() {}

    public static void open(class_3222 player, Guild guild) {
        player.record("screen guild vault #" + guild.id + " " + guild.name);
    }
}
