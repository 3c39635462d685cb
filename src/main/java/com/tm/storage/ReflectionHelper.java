/*
 * Wraps an object and the class to search. getMethod walks from that class up the superclass chain
 * and returns the first declared match, made accessible; invoke uses it to call a no-argument
 * method.
 */
package com.tm.storage;

import java.lang.reflect.Method;

/**
 * Looks up methods, hidden ones included, on a class and its superclasses.
 */
public class ReflectionHelper {
    public final Object target;
    public final Class<?> cls;

    public ReflectionHelper(Object target, Class<?> cls) {
        this.target = target;
        this.cls = cls;
    }

    public Object getTarget() {
        return target;
    }

    /**
     * The accessible method, or null when no class in the hierarchy declares it.
     */
    public Method getMethod(String name, Class[] parameterTypes) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                // getDeclaredMethod sees private methods but only those of that exact class, hence
                // the walk upward. A subclass declaration wins over a superclass one.
                final Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // declared further up, if at all
            }
        }
        return null;
    }

    /**
     * Calls the named no-argument method on the receiver; null when there is no such method.
     */
    public Object invoke(String methodName, Object receiver) throws Exception {
        final Method method = getMethod(methodName, new Class[0]);
        // The call goes to the receiver argument, not to target; an exception thrown inside the
        // method arrives wrapped in InvocationTargetException.
        return method != null ? method.invoke(receiver) : null;
    }
}
