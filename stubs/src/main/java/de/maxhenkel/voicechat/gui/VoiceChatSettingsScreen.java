// Stand-in for Simple Voice Chat's settings screen: a screen that returns to its parent.
package de.maxhenkel.voicechat.gui;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

public class VoiceChatSettingsScreen extends class_437 {
    private final class_437 parent;

    public VoiceChatSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("Voice Chat Settings"));
        this.parent = parent;
    }

    @Override
    public void method_25419() { class_310.method_1551().method_1507(parent); }
}
