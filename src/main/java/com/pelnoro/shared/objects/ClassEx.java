package com.pelnoro.shared.objects;

import java.lang.reflect.Method;

/**
 * Helpers for reflection on classes.
 */
public final class ClassEx {

    private ClassEx() {}

    /**
     * Returns the public method of the class whose name equals the given one, case ignored, or
     * null if there is none.
     */
    public static Method getMethodIgnoreCase(Class<?> clazz, String name) {
        for(Method method : clazz.getMethods()) {
            if(method.getName().equalsIgnoreCase(name)) {
                return method;
            }
        }

        return null;
    }
}
