// Stand-in for Minecraft's World, for the stand-in host: a map of placed blocks, air elsewhere.
package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class class_1937 {
    public static final class_5321<class_1937> field_25179 = class_5321.of("minecraft:dimension", "minecraft:overworld");
    public static final class_5321<class_1937> field_25180 = class_5321.of("minecraft:dimension", "minecraft:the_nether");
    public static final class_5321<class_1937> field_25181 = class_5321.of("minecraft:dimension", "minecraft:the_end");

    private final class_5321<class_1937> key;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    /** The biome everywhere in this world; the host may change it. */
    public String biome = "minecraft:plains";
    /** The tags of that biome (ids such as "cobblemon:is_desert"); the host may change them. */
    public final Set<String> biomeTags = new HashSet<>();

    public class_1937(class_5321<class_1937> key) { this.key = key; }

    public class_5321<class_1937> method_27983() { return key; }
    public boolean method_8608() { return false; }
    public class_2680 method_8320(class_2338 pos) { return blocks.getOrDefault(pos, class_2248.of("minecraft:air").method_9564()); }
    public boolean method_8650(class_2338 pos, boolean move) { return blocks.remove(pos) != null; }

    /** Host hook: places a block. */
    public void setBlock(class_2338 pos, class_2680 state) { blocks.put(pos, state); }

    /** Walks the ray one tenth of a block at a time and answers the first block that is not air. */
    public class_3965 method_17742(class_3959 ctx) {
        class_243 d = ctx.end.method_1019(ctx.start.method_1021(-1));
        double len = Math.sqrt(d.x() * d.x() + d.y() * d.y() + d.z() * d.z());
        for (double t = 0; len > 0 && t <= len; t += 0.1) {
            class_243 at = ctx.start.method_1019(d.method_1021(t / len));
            class_2338 pos = new class_2338((int) Math.floor(at.x()), (int) Math.floor(at.y()), (int) Math.floor(at.z()));
            if (!method_8320(pos).method_26215()) return new class_3965(class_239.class_240.field_1332, pos);
        }
        return new class_3965(class_239.class_240.field_1333, null);
    }

    /** The biome entry at a position: every position has this world's biome, with its tags. */
    public Biome method_23753(class_2338 pos) { return new Biome(class_5321.of("minecraft:worldgen/biome", biome), Set.copyOf(biomeTags)); }

    public record Biome(class_5321<?> key, Set<String> tags) implements class_6880<Object> {
        public boolean method_40220(class_6862<?> tag) { return tags.contains(tag.id().toString()); }
        public Optional<class_5321<?>> method_40230() { return Optional.of(key); }
    }
}
