/*
 * Carries one string to the client as raw UTF-8 bytes with no length prefix, so the decoder takes
 * every remaining byte of the buffer as the text. GlobalChat fills it with fields joined by a
 * unit-separator character.
 */
package fr.telsavel.menu;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Paquet du tchat mondial envoyé au client : texte brut en UTF-8. */
public final class GChatPayload implements class_8710 {
    public static final class_2960 CHAN = class_2960.method_60654("telsavel:gchat");
    public static final class_8710.class_9154<GChatPayload> ID = new class_8710.class_9154<>(CHAN);
    public static final class_9139<class_9129, GChatPayload> CODEC = class_9139.method_56437(
            (b, p) -> b.writeBytes(p.data.getBytes(StandardCharsets.UTF_8)),
            b -> {
                // With no length prefix, everything still readable belongs to this payload. An
                // empty buffer yields an empty string.
                byte[] bytes = new byte[b.readableBytes()];
                b.readBytes(bytes);
                return new GChatPayload(new String(bytes, StandardCharsets.UTF_8));
            });

    public final String data;

    /**
     * A null argument is stored as an empty string, so the encoder never calls getBytes on null.
     */
    public GChatPayload(String data) { this.data = data == null ? "" : data; }

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
