// Stand-in for Minecraft's SystemToast, for the stand-in host: a title and a text.
package net.minecraft;

public class class_370 implements class_368 {
    private final class_2561 title;
    private final class_2561 body;

    private class_370(class_2561 title, class_2561 body) {
        this.title = title;
        this.body = body;
    }

    /**
     * Client and type are dropped here; the game's toast keeps the type, which sets its display
     * time.
     */
    public static class_370 method_29047(class_310 client, class_9037 type, class_2561 title, class_2561 body) {
        return new class_370(title, body);
    }

    @Override
    public String toString() { return title.getString() + ": " + body.getString(); }

    public static class class_9037 {
        public static final class_9037 field_47588 = new class_9037();
    }
}
