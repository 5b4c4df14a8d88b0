/*
 * Carries one raw UTF-8 string as a custom payload on the telsavel:schat channel. The codec writes
 * the bytes with no length prefix and reads back every remaining readable byte.
 */
package fr.telsavel.menu;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Payload transportant une chaîne UTF-8 brute sur le canal telsavel:schat. */
public final class SChatPayload implements class_8710 {

    public static final class_2960 CHAN = class_2960.method_60654("telsavel:schat");
    public static final class_8710.class_9154<SChatPayload> ID = new class_8710.class_9154<>(CHAN);
    public static final class_9139<class_9129, SChatPayload> CODEC = class_9139.method_56437(
            SChatPayload::encode, SChatPayload::decode);

    public final String data;

    /**
     * A null argument becomes "", so encode never sees a null string.
     */
    public SChatPayload(String data) { this.data = data == null ? "" : data; }

    private static void encode(class_9129 buf, SChatPayload p) {
        buf.writeBytes(p.data.getBytes(StandardCharsets.UTF_8));
    }
    private static SChatPayload decode(class_9129 buf) {
        // Takes all bytes left in the buffer, so the payload must fill it alone.
        byte[] b = new byte[buf.readableBytes()];
        buf.readBytes(b);
        return new SChatPayload(new String(b, StandardCharsets.UTF_8));
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
