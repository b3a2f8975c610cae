/*
 * newInstance builds a dynamic proxy over every interface the target's class chain implements, and
 * routes each call through invoke. invoke passes Object methods straight through. For the rest it
 * loops: each attempt calls the target by reflection and returns at once on a non-null result or
 * for a void method; otherwise it waits and tries again. The loop ends after MAX_RETRY + 1
 * attempts, or once the thread is interrupted.
 */
package me.torrenor.mobilecg.net;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import me.torrenor.mobilecg.util.Utils;

/**
 * Wraps a network handler (NetHandler) so that a failed call is tried again. NetHandler reports
 * a failure by returning null (or by throwing), so a call that throws or returns null for a
 * non-void method is retried up to MAX_RETRY more times, RETRY_DELAY_MS apart. The last result
 * or exception goes back to the caller unchanged.
 */
public class NetHandlerRetryInvocationHandler implements InvocationHandler {

    /**
     * Counts the extra attempts after the first, so there are at most 3 calls. For example, three
     * null results return null after two 500 ms waits, about 1 s in all.
     */
    static final int MAX_RETRY = 2;
    static final long RETRY_DELAY_MS = 500L;

    private final Object target;

    private NetHandlerRetryInvocationHandler(Object target) {
        this.target = target;
    }

    /**
     * A proxy with every interface of target (callers cast it to INetHandler).
     */
    public static Object newInstance(Object target) {
        return Proxy.newProxyInstance(target.getClass().getClassLoader(),
                allInterfaces(target.getClass()), new NetHandlerRetryInvocationHandler(target));
    }

    private static Class<?>[] allInterfaces(Class<?> cls) {
        java.util.LinkedHashSet<Class<?>> set = new java.util.LinkedHashSet<>();
        // Walks the superclasses too, since getInterfaces lists only the ones a class declares
        // directly. The LinkedHashSet drops repeats, which Proxy would reject.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            java.util.Collections.addAll(set, c.getInterfaces());
        }
        return set.toArray(new Class<?>[0]);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // equals, hashCode and toString go to the target once, with no retry.
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(target, args);
        }
        // A void method counts as a success whenever it returns normally, since null is all it can
        // give.
        boolean hasResult = method.getReturnType() != void.class;
        for (int attempt = 0; ; attempt++) {
            Throwable error = null;
            Object result = null;
            try {
                result = method.invoke(target, args);
                if (result != null || !hasResult) {
                    return result;
                }
            } catch (InvocationTargetException e) {
                // Unwraps the exception the target threw. IllegalAccessException and other
                // reflection failures are not caught and end the call at once.
                error = e.getCause();
            }
            // Once the thread is interrupted, it stops retrying and gives back the last outcome
            // instead of waiting again.
            if (attempt >= MAX_RETRY || Thread.currentThread().isInterrupted()) {
                if (error != null) {
                    throw error;
                }
                // Reached for a non-void method whose last attempt returned null, so the caller
                // gets null.
                return result;
            }
            Utils.debugFormat("NetHandlerRetry %s failed (%s), retry %d", method.getName(), error, attempt + 1);
            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag, so the next pass makes one more attempt and then
                // the check above stops the loop.
                Thread.currentThread().interrupt();
            }
        }
    }
}
