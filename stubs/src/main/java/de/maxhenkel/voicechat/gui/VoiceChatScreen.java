// Stand-in for Simple Voice Chat's voice chat screen: a screen that closes.
package de.maxhenkel.voicechat.gui;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public class VoiceChatScreen extends class_437 {
    public VoiceChatScreen() { super(class_2561.method_43470("Voice Chat")); }
}
