// Stand-in for Fabric Loader's class loader: defines game, Fabric API and mod classes itself (child
// first), passing their bytes through the Mixin transformer; everything else comes from the parent.
package net.fabricmc.loader.launch;

import java.io.IOException;
import java.io.InputStream;

final class TransformingClassLoader extends ClassLoader {
    /**
     * Own classes are picked only by these name prefixes, whereas Fabric Loader's class loader
     * picks by the jar or folder a class comes from.
     */
    private static final String[] OWN_PACKAGES = {"net.minecraft.", "net.fabricmc.fabric.", "com.example."};

    TransformingClassLoader(ClassLoader parent) {
        super(parent);
    }

    static boolean isOwn(String name) {
        for (String prefix : OWN_PACKAGES) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isOwn(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes = readClassBytes(getParent(), name);
                bytes = MixinServiceStandIn.transformer().transformClassBytes(name, name, bytes);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    static byte[] readClassBytes(ClassLoader source, String name) throws ClassNotFoundException {
        try (InputStream stream = source.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (stream == null) throw new ClassNotFoundException(name);
            return stream.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
