// Stand-in for Minecraft's PacketCodecs, for the stand-in host: a string is its UTF-8 length as a
// VarInt, then its bytes; a string longer than the codec's limit isn't encoded.
package net.minecraft;

import java.nio.charset.StandardCharsets;

public final class class_9135 {
    public static final class_9139<class_2540, String> field_48554 = method_56378(32767);

    /** A string codec of at most maxLength characters. */
    public static class_9139<class_2540, String> method_56378(int maxLength) {
        return new class_9139<>() {
            @Override public String decode(class_2540 buf) {
                int len = 0, shift = 0, b;
                do { b = buf.readByte(); len |= (b & 0x7F) << shift; shift += 7; } while ((b & 0x80) != 0);
                byte[] bytes = new byte[len];
                buf.readBytes(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            }

            @Override public void encode(class_2540 buf, String value) {
                if (value.length() > maxLength)
                    throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                int len = bytes.length;
                while ((len & ~0x7F) != 0) { buf.writeByte((len & 0x7F) | 0x80); len >>>= 7; }
                buf.writeByte(len);
                buf.writeBytes(bytes);
            }
        };
    }

    private class_9135() {}
}
