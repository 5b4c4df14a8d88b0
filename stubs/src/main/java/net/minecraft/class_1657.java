// Stand-in for Minecraft's PlayerEntity, for the stand-in host: profile and name, inventory, abilities,
// experience, and the tick.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_1309 {
    public int field_7520;
    public float field_7510;
    public int field_7495;
    protected final class_1661 inventory = new class_1661();
    protected final class_1656 abilities = new class_1656();
    private final class_1730 enderChest = new class_1730();
    private final class_1702 hunger = new class_1702();
    protected final GameProfile profile;

    public class_1657(class_1937 world, GameProfile profile) {
        super(profile.getId(), world);
        this.profile = profile;
    }

    public class_2561 method_5477() { return class_2561.method_43470(profile.getName()); }
    public GameProfile method_7334() { return profile; }
    public boolean method_7325() { return false; }

    /**
     * The tick, as the game's: a spectator goes through blocks (noClip), then the entity's tick. The
     * write names the entity class as the field's owner, as the noclip mixin's target does.
     */
    public void method_5773() {
        ((class_1297) this).field_5960 = method_7325();
        super.method_5773();
    }

    public class_1661 method_31548() { return inventory; }
    public class_1656 method_31549() { return abilities; }
    public class_1799 method_6047() { return inventory.method_5438(inventory.field_7545); }
    public class_1799 method_5998(class_1268 hand) { return hand == class_1268.field_5808 ? method_6047() : class_1799.field_8037; }
    public class_1730 method_7274() { return enderChest; }
    public class_1702 method_7344() { return hunger; }
}
