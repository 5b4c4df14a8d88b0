// Stand-in for Minecraft's ServerPlayerEntity, for the stand-in host: a connected player whose
// received chat, action-bar texts and payloads are recorded and shown by the host.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final MinecraftServer field_13995;
    public final class_3225 field_13974 = new class_3225(this);
    public final class_3244 field_13987 = new class_3244(this);
    /** Every chat line ("chat ..."), action-bar text ("actionbar ...") and payload ("payload CHANNEL DATA") received. */
    public final List<String> received = new ArrayList<>();
    public String language = "fr_fr";
    public String ip = "127.0.0.1";
    public boolean sprinting;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
        this.field_13995 = server;
    }

    public String method_5820() { return profile.getName(); }
    public MinecraftServer method_5682() { return field_13995; }
    public class_3218 method_51469() { return (class_3218) world; }

    public void method_14251(class_3218 target, double x, double y, double z, float yaw, float pitch) {
        setPos(target, x, y, z, yaw, pitch);
    }

    /** The vanilla permission level: 4 for an operator, else 0. */
    public int method_5691() { return field_13995.method_3760().method_14569(profile) ? 4 : 0; }
    public boolean method_5687(int level) { return method_5691() >= level; }

    public class_2168 method_5671() { return new class_2168(field_13995, this, method_5691(), false); }

    public void method_7353(class_2561 text, boolean actionBar) {
        record((actionBar ? "actionbar " : "chat ") + text.getString());
        if (!actionBar) field_13995.onGameMessage.accept(this, text);
    }

    /** Records what this player received and hands it to the host's output. */
    public void record(String line) {
        received.add(line);
        field_13995.out.accept(profile.getName() + " <- " + line);
    }

    public void method_7355() {}
    public boolean method_5624() { return sprinting; }
    public boolean method_7325() { return field_13974.method_14257() == class_1934.field_9219; }
    public class_8791 method_53823() { return new class_8791(language); }
    public String method_14209() { return ip; }
    public double method_55754() { return 4.5; }
    public class_268 method_5781() { return method_51469().method_8428().teamOf(profile.getName()); }
}
