/*
 * Runs a supplier with the thread's context class loader switched to the application server's
 * common class loader, then puts the previous loader back. The common loader is looked up again on
 * every call through OSGi and reflection. The GlassFish service object is fetched through this
 * bundle's context, its getService method is called with the ClassLoaderHierarchy type, and
 * getCommonClassLoader is invoked on the result. wrapThrowing and wrap differ only in whether the
 * supplier may throw checked exceptions.
 */
package eu.fenrirel.iuclid.auth.idm;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

class ClassLoaderHelper {

    /**
     * Any Throwable from the supplier propagates unchanged once the original loader has been
     * restored.
     */
    static <T> T wrapThrowing(ThrowingSupplier<T> supplier) throws Throwable {
        ClassLoader originalContextClassLoader = Thread.currentThread().getContextClassLoader();

        try {
            // this trick makes sure that user services will have access to Java EE API
            ClassLoader apiClassLoader = getCommonClassLoader();
            Thread.currentThread().setContextClassLoader(apiClassLoader);
            return supplier.get();
        } finally {
            // Restoring in finally means the thread never keeps the swapped loader, even when the
            // supplier throws.
            Thread.currentThread().setContextClassLoader(originalContextClassLoader);
        }
    }

    static <T> T wrap(Supplier<T> supplier) {
        ClassLoader originalContextClassLoader = Thread.currentThread().getContextClassLoader();

        try {
            // this trick makes sure that user services will have access to Java EE API
            ClassLoader apiClassLoader = getCommonClassLoader();
            Thread.currentThread().setContextClassLoader(apiClassLoader);
            return supplier.get();
        } finally {
            Thread.currentThread().setContextClassLoader(originalContextClassLoader);
        }
    }

    /**
     * Any exception raised during the lookup is rethrown as a RuntimeException, so callers of wrap
     * get an unchecked failure before the supplier runs.
     */
    private static ClassLoader getCommonClassLoader() {
        try {
            BundleContext bctx = FrameworkUtil.getBundle(ClassLoaderHelper.class).getBundleContext();
            Object gf = bctx.getService(bctx.getServiceReference("org.glassfish.embeddable.GlassFish"));

            // The ClassLoaderHierarchy class is loaded through the GlassFish object's own class
            // loader, so the Class passed to getService is the one that loader defines.
            Method getService = gf.getClass().getMethod("getService", Class.class);
            Object clh = getService.invoke(
                    gf,
                    gf.getClass()
                            .getClassLoader()
                            .loadClass("org.glassfish.internal.api.ClassLoaderHierarchy")
            );

            Method getCommonClassLoader = clh.getClass().getMethod("getCommonClassLoader");
            return (ClassLoader) getCommonClassLoader.invoke(clh);
        } catch (Exception e) {
            throw new RuntimeException("Couldn't get common ClassLoader", e);
        }
    }

    /**
     * Lets wrapThrowing run lambdas that rethrow any Throwable, such as the cause unwrapped from
     * an InvocationTargetException.
     */
    @FunctionalInterface
    interface ThrowingSupplier<T> {

        T get() throws Throwable;
    }
}
