// Stand-in for Simple Voice Chat's ClientManager: the voice connection, up while the local player
// is in a world (there is no microphone here, so nobody talks), and the player's voice state.
package de.maxhenkel.voicechat.voice.client;

import de.maxhenkel.voicechat.VoicechatClient;
import net.minecraft.class_310;

public final class ClientManager {
    private static final Client CLIENT = new Client();
    private static final PlayerStateManager STATE = new PlayerStateManager();

    private ClientManager() {}

    /** The voice connection; null outside a world. */
    public static Client getClient() { return class_310.method_1551().field_1724 == null ? null : CLIENT; }

    public static PlayerStateManager getPlayerStateManager() { return STATE; }

    public static final class Client {
        private final MicThread mic = new MicThread();

        public MicThread getMicThread() { return mic; }
    }

    public static final class MicThread {
        public boolean isTalking() { return false; }

        public boolean isWhispering() { return false; }
    }

    public static final class PlayerStateManager {
        private boolean muted = VoicechatClient.CLIENT_CONFIG.muted.get();
        private boolean disabled;

        public boolean isMuted() { return muted; }

        public void setMuted(boolean muted) { this.muted = muted; }

        public boolean isDisabled() { return disabled; }

        public void setDisabled(boolean disabled) { this.disabled = disabled; }

        public boolean isDisconnected() { return getClient() == null; }
    }
}
