/*
 * Stores one source path, which may be a file or a directory. The public toFile and toStream check
 * that a source was set and pass it to protected overloads. toFile opens the target, hands it to
 * the abstract toStream that each format implements, and deletes the target when the run was
 * interrupted.
 */
package com.quameria.compress;

import com.quameria.io.IO;
import com.quameria.java.bean.ActionException;

import java.io.File;
import java.io.OutputStream;

/**
 * 压缩工具基类。
 * <p>
 * 定义压缩目录到不同目标的公共入口，例如文件或流。
 */
public abstract class Compressor<T extends Compressor<T>> extends AbstractRunner<T> {

    /** 压缩来源路径 */
    private String fromPath;

    /**
     * 指定压缩来源，可以是文件，也可以是目录。
     */
    protected T of(String fromPath) {
        ActionException.required(fromPath, "not found fromPath");
        this.fromPath = fromPath;
        return self();
    }

    /**
     * 指定压缩来源，可以是文件，也可以是目录。
     */
    protected T of(File fromFile) {
        ActionException.required(fromFile, "not found fromFile");
        // The absolute path is stored, so subclasses relativize against an absolute parent.
        return of(fromFile.getAbsolutePath());
    }

    /**
     * 将当前来源压缩到指定文件。
     */
    public T toFile(File toFile) throws Exception {
        // requireFromPath stops here if of was never called.
        toFile(requireFromPath(), toFile);
        return self();
    }

    /**
     * 将当前来源压缩到指定路径。
     */
    public T toFile(String toPath) throws Exception {
        return toFile(IO.file(toPath));
    }

    /**
     * 将当前来源压缩到外部传入的输出流，不在工具类内部关闭该流。
     */
    public T toStream(OutputStream toStream) throws Exception {
        toStream(requireFromPath(), toStream);
        return self();
    }

    /**
     * 获取当前压缩来源，不存在时直接抛出异常。
     */
    protected String requireFromPath() {
        ActionException.required(fromPath, "not found source");
        return fromPath;
    }

    /**
     * 使用指定输出文件执行压缩。
     */
    protected void toFile(String fromPath, File toFile) throws Exception {
        // The try closes the target before either deletion, so the file is no longer open when it
        // is removed; only an interrupted run deletes it.
        try (OutputStream outputStream = IO.getOutputStream(toFile)) {
            toStream(fromPath, outputStream);
            outputStream.flush();
        } catch (Exception exception) {
            // 如果是中断导致的异常，则尝试删除未完成的目标文件
            if (isInterrupt) IO.destroy(toFile);
            // The original exception is rethrown after the cleanup.
            throw exception;
        }
        // 如果是中断导致的关闭，则删除未完成的目标文件
        if (isInterrupt) IO.destroy(toFile);
    }

    /**
     * 使用指定输出流执行压缩。
     */
    protected abstract void toStream(String fromPath, OutputStream toStream) throws Exception;
}
