// Stand-in for Simple Voice Chat (the voice chat mod the modpack ships), client side: its client
// settings, saved to config/voicechat/voicechat-client.properties in the game folder.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.voice.client.MicrophoneActivationType;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.loader.api.FabricLoader;

public final class VoicechatClient {
    public static final Config CLIENT_CONFIG = new Config();

    private VoicechatClient() {}

    /** The client settings. */
    public static final class Config {
        private final List<Entry<?>> entries = new ArrayList<>();
        public final Entry<MicrophoneActivationType> microphoneActivationType = new Entry<>(this, "microphone_activation_type", MicrophoneActivationType.PTT);
        public final Entry<Boolean> muted = new Entry<>(this, "muted", false);
        public final Entry<Boolean> showHudIcons = new Entry<>(this, "show_hud_icons", true);

        /** Writes every setting as a key=value line. */
        void save() {
            List<String> lines = new ArrayList<>();
            for (Entry<?> e : entries) lines.add(e.key + "=" + e.value);
            try {
                Path file = FabricLoader.getInstance().getGameDir().resolve("config").resolve("voicechat").resolve("voicechat-client.properties");
                Files.createDirectories(file.getParent());
                Files.write(file, lines);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** One setting. */
    public static final class Entry<T> {
        private final Config config;
        private final String key;
        private T value;

        Entry(Config config, String key, T value) {
            this.config = config;
            this.key = key;
            this.value = value;
            config.entries.add(this);
        }

        public T get() { return value; }

        public Entry<T> set(T value) {
            this.value = value;
            return this;
        }

        public Entry<T> save() {
            config.save();
            return this;
        }
    }
}
