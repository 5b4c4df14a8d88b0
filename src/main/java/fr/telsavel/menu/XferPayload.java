/*
 * Carries a server-switch request on the telsavel:xfer channel. The body is the bare UTF-8 bytes
 * of the server name, with no length prefix; CODEC links encode and decode, and method_56479
 * returns ID to identify the type.
 */
package fr.telsavel.menu;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Demande de changement de serveur (canal {@code telsavel:xfer}) : nom du serveur en UTF-8 brut. */
public final class XferPayload implements class_8710 {
    public static final class_2960 CHAN = class_2960.method_60654("telsavel:xfer");
    public static final class_8710.class_9154<XferPayload> ID = new class_8710.class_9154<>(CHAN);
    public static final class_9139<class_9129, XferPayload> CODEC = class_9139.method_56437(
        (buf, v) -> encode(buf, v),
        buf -> decode(buf)
    );
    public final String server;

    public XferPayload(String server) {
        // Null becomes "", so encode never sees a null name.
        this.server = server == null ? "" : server;
    }

    private static void encode(class_9129 buf, XferPayload v) {
        buf.writeBytes(v.server.getBytes(StandardCharsets.UTF_8));
    }

    private static XferPayload decode(class_9129 buf) {
        // Decoding takes every readable byte, relying on the name being the only content of the
        // buffer.
        byte[] b = new byte[buf.readableBytes()]; buf.readBytes(b);
        return new XferPayload(new String(b, StandardCharsets.UTF_8));
    }

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
