package com.quameria.java.bean;

/**
 * 带一个参数的回调。
 */
@FunctionalInterface
public interface CallbackArg<T> {

    /**
     * 处理回调参数。
     */
    void handler(T t);
}
