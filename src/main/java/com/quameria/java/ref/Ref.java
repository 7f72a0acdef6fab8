/*
 * Creates objects by reflection through their no-argument constructor.
 */
package com.quameria.java.ref;

/**
 * 反射工具。
 */
public final class Ref {

    private Ref() {
    }

    /**
     * 调用无参构造方法创建实例。
     */
    public static <T> T newInstance(Class<T> type) throws ReflectiveOperationException {
        return type.getDeclaredConstructor().newInstance();
    }
}
