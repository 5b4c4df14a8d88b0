// Stand-in for Minecraft's PacketByteBuf, for the stand-in host: a growable byte buffer.
package net.minecraft;

import java.io.ByteArrayOutputStream;

public class class_2540 {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] data;
    private int reader;

    public class_2540() {}
    public class_2540(byte[] data) { this.data = data; }

    private byte[] bytes() { if (data == null) data = written.toByteArray(); return data; }

    public class_2540 writeBytes(byte[] b) { written.write(b, 0, b.length); data = null; return this; }
    public int readableBytes() { return bytes().length - reader; }
    public class_2540 readBytes(byte[] b) { System.arraycopy(bytes(), reader, b, 0, b.length); reader += b.length; return this; }
    /**
     * Reading past the end throws ArrayIndexOutOfBoundsException here, where Netty throws
     * IndexOutOfBoundsException.
     */
    public byte readByte() { return bytes()[reader++]; }
    public void writeByte(int b) { written.write(b); data = null; }

    /** Everything written so far. */
    public byte[] toArray() { return bytes().clone(); }
}
