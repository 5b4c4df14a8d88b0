// Stand-in for Fabric Loader's Mixin service and global property service: Mixin finds both through
// META-INF/services and reads the classes of the host's MixinLoader through them.
package standin.mixin;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/**
 * Serves Mixin as both its platform service and its global property service from one object,
 * reading classes, resources and class bytes through MixinLoader.active, so that field must be set
 * before Mixin asks for any of them. wire must run before startDefaultPhase, because it keeps the
 * phase callback that startDefaultPhase uses to move Mixin to the default phase before building
 * the transformer. Properties are kept by name in one static map that every instance shares.
 */
public class HostMixinService extends MixinServiceAbstract
        implements IClassProvider, IClassBytecodeProvider, IMixinAuditTrail, IGlobalPropertyService {
    private static final Map<String, Object> PROPERTIES = new ConcurrentHashMap<>();
    private IConsumer<Phase> gotoPhase;

    record Key(String name) implements IPropertyKey {}

    @Override public String getName() { return "stand-in host"; }
    @Override public boolean isValid() { return true; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return this; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public InputStream getResourceAsStream(String name) { return MixinLoader.active.getResourceAsStream(name); }

    @Override
    public void wire(Phase phase, IConsumer<Phase> gotoPhase) {
        super.wire(phase, gotoPhase);
        this.gotoPhase = gotoPhase;
    }

    /** Moves Mixin to the default phase, where the mods' configs apply, and gives its transformer. */
    IMixinTransformer startDefaultPhase() {
        gotoPhase.accept(Phase.DEFAULT);
        return getInternal(IMixinTransformerFactory.class).createTransformer();
    }

    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }
    @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, MixinLoader.active); }
    @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return findClass(name, init); }

    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException { return getClassNode(name, true); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException { return getClassNode(name, runTransformers, 0); }
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws ClassNotFoundException {
        ClassNode node = new ClassNode();
        new ClassReader(MixinLoader.active.bytes(name.replace('/', '.'))).accept(node, flags);
        return node;
    }

    /** Each mixin applied, on the error stream, so that one whose target is missing shows by its absence. */
    @Override public void onApply(String className, String mixinName) { System.err.println("mixin " + mixinName + " applied to " + className); }
    @Override public void onPostProcess(String className) { }
    @Override public void onGenerate(String className, String generatorName) { }

    @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
    @SuppressWarnings("unchecked")
    @Override public <T> T getProperty(IPropertyKey key) { return (T) PROPERTIES.get(((Key) key).name()); }
    @Override public void setProperty(IPropertyKey key, Object value) { PROPERTIES.put(((Key) key).name(), value); }
    @Override public <T> T getProperty(IPropertyKey key, T defaultValue) { T v = getProperty(key); return v != null ? v : defaultValue; }
    @Override public String getPropertyString(IPropertyKey key, String defaultValue) { Object v = PROPERTIES.get(((Key) key).name()); return v != null ? v.toString() : defaultValue; }
}
