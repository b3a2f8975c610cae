/*
 * Builds a java.lang.reflect.Proxy for one interface and routes every call through invoke, which
 * looks up the matching method on the target by reflection on each call, with no caching. Methods
 * declared by Object are answered by the proxy itself, and any missing method falls back to
 * defaultValue.
 */
package me.torrenor.mobilecg.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Makes an object usable as an interface it does not declare: each call on the proxy goes to the
 * target's public method of the same name and parameter types. When the target is null or has
 * no such method, the call does nothing and returns null, false or 0.
 */
public class ReflectInterfaceProxy implements InvocationHandler {

    private final Object target;

    private ReflectInterfaceProxy(Object target) {
        this.target = target;
    }

    public static Object newInstance(Class<?> iface, Object target) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface},
                new ReflectInterfaceProxy(target));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // equals, hashCode and toString never reach the target: equality and hash go by proxy
        // identity, so two proxies over one target are not equal.
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return "ReflectInterfaceProxy(" + target + ")";
            }
        }
        if (target != null) {
            Method targetMethod = null;
            try {
                // getMethod sees only public methods, inherited ones included, and the parameter
                // types must match exactly, not just be assignable.
                targetMethod = target.getClass().getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                Utils.debugFormat("ReflectInterfaceProxy %s has no %s", target.getClass().getSimpleName(), method.getName());
            }
            if (targetMethod != null) {
                try {
                    targetMethod.setAccessible(true);
                    return targetMethod.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Unwrapping lets the caller see the exception the target threw rather than
                    // the reflection wrapper.
                    throw e.getCause();
                }
            }
        }
        return defaultValue(method.getReturnType());
    }

    private static Object defaultValue(Class<?> type) {
        // A primitive return can't take null, since the proxy would fail unboxing it, so each
        // primitive type gets its own zero; a missing boolean method yields false.
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return (char) 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        return 0;
    }
}
