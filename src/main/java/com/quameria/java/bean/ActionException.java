/*
 * Unchecked exception for caller mistakes, with a helper that rejects missing values.
 */
package com.quameria.java.bean;

/**
 * 操作异常，调用方传入的参数不满足要求时抛出。
 */
public class ActionException extends RuntimeException {

    public ActionException(String message) {
        super(message);
    }

    /**
     * 校验必需的值，为 null 或空字符串时抛出异常。
     */
    public static void required(Object value, String message) {
        // Only an empty String counts as empty; " " passes.
        if (value == null || "".equals(value)) throw new ActionException(message);
    }
}
