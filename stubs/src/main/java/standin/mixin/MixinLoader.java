// Stand-in for Fabric Loader's Knot class loader: loads the build's own classes (the mod, the
// stand-ins, the tests) itself, each through Mixin's transformer, and the rest (the JDK, Mixin, ASM,
// the served libraries) from its parent. Tests get it as the system class loader (surefire's
// argLine); Host.main re-launches itself through one.
package standin.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinLoader extends ClassLoader {
    /** The loader Mixin works for (one per JVM). */
    static MixinLoader active;
    private IMixinTransformer transformer;
    private final List<String> hidden = new ArrayList<>();

    public MixinLoader(ClassLoader parent) { super(parent); }

    /** Hides the classes under these package prefixes, as a game without their mod (call before they load). */
    public void hide(String... prefixes) { hidden.addAll(List.of(prefixes)); }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) return c;
            for (String p : hidden) if (name.startsWith(p)) throw new ClassNotFoundException(name);
            byte[] b = own(name) ? bytes(name) : null;
            if (b == null) return super.loadClass(name, resolve);
            b = transformer().transformClassBytes(name, name, b);
            return defineClass(name, b, 0, b.length);
        }
    }

    /** A class of the build itself: its bytes are in a folder of the class path, not in a jar; this package aside. */
    private boolean own(String name) {
        URL u = getParent().getResource(name.replace('.', '/') + ".class");
        return u != null && u.getProtocol().equals("file") && !name.startsWith(MixinLoader.class.getPackageName() + ".");
    }

    byte[] bytes(String name) throws ClassNotFoundException {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    /**
     * At the first own class, as Fabric does before the game's classes load: Mixin's bootstrap, the
     * client side (the host always plays the integrated client), the configs of each
     * fabric.mod.json's "mixins", then the default phase.
     */
    private IMixinTransformer transformer() {
        if (transformer != null) return transformer;
        if (active != null) throw new IllegalStateException("Mixin already works for another loader");
        active = this;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        try {
            for (Enumeration<URL> e = getResources("fabric.mod.json"); e.hasMoreElements(); ) {
                try (var r = new InputStreamReader(e.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    var mod = JsonParser.parseReader(r).getAsJsonObject();
                    if (mod.has("mixins")) for (JsonElement m : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(m.getAsString());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        transformer = ((HostMixinService) MixinService.getService()).startDefaultPhase();
        return transformer;
    }
}
