/*
 * Dynamic proxy handler that forwards each interface call to a delegate inside
 * ClassLoaderHelper.wrapThrowing, so the call runs under the common class loader. When the
 * predicate accepts the returned value, that value is itself put behind a new proxy for the
 * method's declared return type. That nested handler uses the one-argument constructor, so it
 * never wraps any further.
 */
package eu.fenrirel.iuclid.auth.idm;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Predicate;

class ClassLoaderWrappingInvocationHandler implements InvocationHandler {

    private final Object delegate;
    private final Predicate<Object> shouldWrapReturnObject;

    public ClassLoaderWrappingInvocationHandler(Object delegate) {
        this(delegate, o -> false);
    }

    ClassLoaderWrappingInvocationHandler(Object delegate, Predicate<Object> shouldWrapReturnObject) {
        this.delegate = delegate;
        this.shouldWrapReturnObject = shouldWrapReturnObject;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object o = ClassLoaderHelper.wrapThrowing(() -> {
            try {
                return method.invoke(delegate, args);
            } catch (InvocationTargetException e) {
                // Unwrapping the cause makes the proxy throw the delegate's own exception rather
                // than the reflective wrapper.
                throw e.getCause();
            }
        });
        if (shouldWrapReturnObject.test(o)) {
            // The proxy is created for the declared return type alone, so that type must be an
            // interface for this call to succeed.
            return Proxy.newProxyInstance(
                    method.getReturnType().getClassLoader(),
                    new Class[]{method.getReturnType()},
                    new ClassLoaderWrappingInvocationHandler(o)
            );
        } else {
            return o;
        }
    }
}
