/*
 * Stand-in for GlassFish (the host server, not rebuilt): the OSGi service through which the security bundles
 * reach the server's services.
 */
package org.glassfish.embeddable;

import org.glassfish.internal.api.ClassLoaderHierarchy;

public class GlassFish {

    /**
     * @return the server's service of that type; the stand-in has only {@link ClassLoaderHierarchy}
     */
    public <T> T getService(Class<T> serviceType) {
        return serviceType.cast(new ClassLoaderHierarchy());
    }
}
