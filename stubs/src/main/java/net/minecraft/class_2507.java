// Stand-in for Minecraft's NbtIo, for the stand-in host: reads the gzip'd binary NBT format.
package net.minecraft;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

public final class class_2507 {
    private class_2507() {}

    /**
     * The tracker is ignored, so no size limit is checked, whereas the game's reader throws once
     * the tracker's limit is passed.
     */
    public static class_2487 method_30613(Path file, class_2505 tracker) throws IOException {
        try (InputStream raw = Files.newInputStream(file);
             DataInputStream in = new DataInputStream(new GZIPInputStream(raw))) {
            byte type = in.readByte();
            if (type != 10) throw new IOException("Root tag must be a compound");
            in.readUTF();
            return (class_2487) read(in, type);
        }
    }

    private static class_2520 read(DataInputStream in, byte type) throws IOException {
        switch (type) {
            case 1: return new class_2487.Value(type, in.readByte());
            case 2: return new class_2487.Value(type, in.readShort());
            case 3: return new class_2487.Value(type, in.readInt());
            case 4: return new class_2487.Value(type, in.readLong());
            case 5: return new class_2487.Value(type, in.readFloat());
            case 6: return new class_2487.Value(type, in.readDouble());
            case 8: return new class_2487.Value(type, in.readUTF());
            // Arrays keep only their length here; the game keeps their contents.
            case 7: case 11: case 12: {
                int n = in.readInt(), size = type == 7 ? 1 : type == 11 ? 4 : 8;
                in.skipNBytes((long) n * size);
                return new class_2487.Value(type, n);
            }
            case 9: {
                byte inner = in.readByte();
                int n = in.readInt();
                class_2499 list = new class_2499();
                for (int i = 0; i < n; i++) list.add(read(in, inner));
                return list;
            }
            case 10: {
                class_2487 c = new class_2487();
                for (byte t = in.readByte(); t != 0; t = in.readByte()) c.put(in.readUTF(), read(in, t));
                return c;
            }
            default: throw new IOException("Unknown NBT tag " + type);
        }
    }
}
