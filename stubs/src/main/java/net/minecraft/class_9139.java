// Stand-in for Minecraft's PacketCodec, for the stand-in host.
package net.minecraft;

import java.util.function.Function;

public interface class_9139<B, V> extends class_9141<B, V>, class_9142<B, V> {
    static <O, T> class_9139<O, T> method_56437(class_9142<O, T> encoder, class_9141<O, T> decoder) {
        return new class_9139<>() {
            @Override public T decode(O buf) { return decoder.decode(buf); }
            @Override public void encode(O buf, T value) { encoder.encode(buf, value); }
        };
    }

    static <B, C, T1> class_9139<B, C> method_56434(class_9139<? super B, T1> codec, Function<C, T1> get, Function<T1, C> make) {
        return new class_9139<>() {
            @Override public C decode(B buf) { return make.apply(codec.decode(buf)); }
            @Override public void encode(B buf, C value) { codec.encode(buf, get.apply(value)); }
        };
    }
}
