/*
 * Keeps a single source, either a file or a stream; each of call clears the other, so the last one
 * wins. toPath picks whichever is set and hands it to the matching overload. The file overload
 * opens a stream and delegates to the abstract stream overload that each format implements.
 * Subclasses override the file overload to set a progress total first.
 */
package com.quameria.compress;

import com.quameria.io.IO;
import com.quameria.java.bean.ActionException;

import java.io.File;
import java.io.InputStream;

/**
 * 解压缩工具基类。
 * <p>
 * 定义解压缩的公共入口，例如解压到目录或者使用外部提供的流。
 */
public abstract class Decompressor<T extends Decompressor<T>> extends AbstractRunner<T> {

    /** 解压缩来源文件 */
    private File fromFile;
    /** 解压缩来源流 */
    private InputStream fromStream;

    /**
     * 指定压缩来源文件。
     */
    protected T of(File fromFile) {
        ActionException.required(fromFile, "not found fromFile");
        this.fromFile = fromFile;
        // Clearing the stream keeps toPath from choosing a stale source.
        this.fromStream = null;
        return self();
    }

    /**
     * 指定压缩来源文件。
     */
    protected T of(String fromPath) {
        ActionException.required(fromPath, "not found fromPath");
        return of(new File(fromPath));
    }

    /**
     * 指定压缩来源流。
     */
    public T of(InputStream fromStream) {
        ActionException.required(fromStream, "not found fromStream");
        this.fromStream = fromStream;
        this.fromFile = null;
        return self();
    }

    /**
     * 将当前来源解压到目录中。
     */
    public T toPath(String toPath) throws Exception {
        if (fromFile != null) {
            toPath(fromFile, toPath);
        } else if (fromStream != null) {
            toPath(fromStream, toPath);
        } else {
            // Neither of was called.
            throw new IllegalStateException("not found source");
        }
        return self();
    }

    /**
     * 使用指定来源文件执行解压缩。
     */
    protected void toPath(File fromFile, String toPath) throws Exception {
        // This stream is closed here; a stream given to of is left for its caller to close.
        try (InputStream inputStream = IO.getInputStream(fromFile)) {
            toPath(inputStream, toPath);
        }
    }

    /**
     * 使用指定来源流执行解压缩。
     */
    protected abstract void toPath(InputStream fromStream, String toPath) throws Exception;
}
