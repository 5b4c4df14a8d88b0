// Stand-in for Minecraft's PackScreen, for the stand-in host: closing hands the pack manager to the callback.
package net.minecraft;

import java.nio.file.Path;
import java.util.function.Consumer;

public class class_5375 extends class_437 {
    private final class_3283 packs;
    private final Consumer<class_3283> apply;

    public class_5375(class_3283 packs, Consumer<class_3283> apply, Path dir, class_2561 title) {
        super(title);
        this.packs = packs;
        this.apply = apply;
    }

    @Override
    public void method_25419() { apply.accept(packs); }
}
