/*
 * Stand-in for GlassFish's class loader hierarchy (the host server, not rebuilt).
 */
package org.glassfish.internal.api;

public class ClassLoaderHierarchy {

    /**
     * @return the stubs bundle's own class loader, which sees every exported package (DynamicImport-Package: *)
     *         as GlassFish's common class loader sees the Java EE API
     */
    public ClassLoader getCommonClassLoader() {
        return getClass().getClassLoader();
    }
}
