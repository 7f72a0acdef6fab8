/*
 * Holds marker types; FileSystem declares no members.
 */
package com.quameria.utils;

/**
 * 系统相关的类型标识。
 */
public final class OS {

    private OS() {
    }

    /**
     * 操作文件系统的工具标识。
     */
    public interface FileSystem {
    }
}
