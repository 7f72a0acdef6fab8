/*
 * Holds the state that every compressor and decompressor shares: the file and progress callbacks,
 * volatile pause and interrupt flags, and a byte counter measured against a preset total. Worker
 * code copies data through transfer. Between chunks it blocks in awaitIfPaused while paused, and
 * it throws from ensureRunning once interrupted. Other threads flip those flags with pause, start
 * and interrupt. A run calls initByteProgress, then handleTransferred for each chunk, then
 * finishProgress at the end and resetProgress afterwards. The self-typed parameter T lets each
 * setter return the concrete subclass, so calls can be chained.
 */
package com.quameria.compress;

import com.quameria.java.bean.ActionException;
import com.quameria.java.bean.CallbackArg;
import com.quameria.utils.OS;

import java.io.File;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 压缩和解压缩工具的公共运行状态。
 */
public abstract class AbstractRunner<T extends AbstractRunner<T>> implements OS.FileSystem {

    /** 处理好的文件回调 */
    protected CallbackArg<File> fileCallback;
    /** 进度回调 */
    protected CallbackArg<Double> progressCallback;
    /** 中断标识 */
    protected volatile boolean isInterrupt = false;
    /** 暂停标识 */
    protected volatile boolean isPause = false;
    /** 暂停等待锁 */
    protected final Object pauseLock = new Object();
    /** 总需要操作的字节数，-1 表示不统计进度 */
    private long progressTotalBytes = -1;
    /** 已操作的字节数 */
    private long progressBytes = 0;

    /**
     * Returns self() so calls chain on the concrete type; the callback is called from handleFile
     * once for each finished file.
     */
    public T setFileCallback(CallbackArg<File> fileCallback) {
        this.fileCallback = fileCallback;
        return self();
    }

    public T fileCallback(CallbackArg<File> fileCallback) {
        return setFileCallback(fileCallback);
    }

    /**
     * The callback receives fractions from 0.0 to 1.0 computed in handleProgress, plus 1.0 from
     * finishProgress.
     */
    public T setProgressCallback(CallbackArg<Double> progressCallback) {
        this.progressCallback = progressCallback;
        return self();
    }

    public T progressCallback(CallbackArg<Double> progressCallback) {
        return setProgressCallback(progressCallback);
    }

    /**
     * 暂停压缩或者解压缩。
     */
    public void pause() {
        // Only raises the flag; the worker sees it at its next chunk, so the chunk already being
        // written completes first.
        isPause = true;
    }

    /**
     * 继续压缩或者解压缩，唤醒暂停中的线程。
     */
    public void start() {
        // The flag is cleared before notifying so that woken waiters re-test the loop in
        // awaitIfPaused and leave it.
        isPause = false;
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    /**
     * 中断压缩或者解压缩，在下一次写入数据前判断
     */
    public void interrupt() {
        // The flag is read by ensureRunning before each chunk is written.
        isInterrupt = true;
        // A paused worker is woken so it fails now instead of waiting for start().
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    /**
     * The cast is unchecked but holds when each subclass names itself as T, as in TarCompressor
     * extends Compressor<TarCompressor>.
     */
    @SuppressWarnings("unchecked")
    protected final T self() {
        return (T) this;
    }

    /**
     * 初始化字节进度统计。
     */
    protected void initByteProgress(long totalBytes) {
        // Counting restarts at zero so a reused instance does not carry bytes over from an earlier
        // run.
        progressBytes = 0;
        progressTotalBytes = totalBytes;
    }

    /**
     * 重置进度统计，供下一次操作复用。
     */
    protected void resetProgress() {
        // A total of -1 makes handleProgress skip every report until initByteProgress is called
        // again.
        progressBytes = 0;
        progressTotalBytes = -1;
    }

    /**
     * 暂停状态下等待继续，调用线程被挂起直到 isPause 变为 false 或被中断。
     */
    protected void awaitIfPaused() throws InterruptedException {
        // Unpaused calls return without taking the lock.
        if (!isPause) return;
        // The loop re-checks after each wake-up and also exits on interrupt, so the following
        // ensureRunning can throw; an InterruptedException from wait propagates to the caller.
        synchronized (pauseLock) {
            while (isPause && !isInterrupt) pauseLock.wait();
        }
    }

    /**
     * 确认当前压缩或者解压缩未被中断。
     */
    protected void ensureRunning() throws IOException {
        if (isInterrupt) throw new IOException("操作已中断");
    }

    /**
     * 通知一个已处理完成的文件。
     */
    protected void handleFile(File file) {
        if (fileCallback != null) fileCallback.handler(file);
    }

    /**
     * 按字节通知处理进度，总字节数小于 1 时不通知。
     * <br>
     * 总字节数需要通过 {@link #initByteProgress(long)} 提前设置。
     */
    protected void handleProgress(long currentBytes, long totalBytes) {
        // A missing callback, an unset total of -1 or a zero total gives no report. The ratio is
        // capped at 1.0, e.g. 2048 of 8192 bytes reports 0.25, and 5000 of 4000 reports 1.0.
        if (progressCallback == null || totalBytes < 1) return;
        double progress = Math.min(1.0, currentBytes * 1.0 / totalBytes);
        progressCallback.handler(progress);
    }

    /**
     * 累计已处理的字节数并通知进度。
     */
    protected void handleTransferred(long bytes) {
        // Zero and negative counts change nothing.
        if (bytes < 1) return;
        progressBytes += bytes;
        handleProgress(progressBytes, progressTotalBytes);
    }

    /**
     * 通知处理完成。
     */
    protected void finishProgress() {
        // Sent however many bytes were counted, so a run with an unset total still ends with one
        // report.
        if (progressCallback != null) progressCallback.handler(1.0d);
    }

    /**
     * 复制流数据并统计字节进度。
     */
    protected long transfer(InputStream fromStream, OutputStream toStream) throws Exception {
        return transfer(fromStream, toStream, true);
    }

    /**
     * 复制流数据，是否统计字节进度由调用方决定。
     */
    protected long transfer(InputStream fromStream, OutputStream toStream, boolean countProgress) throws Exception {
        // Pause and interrupt are checked after each read of up to 8192 bytes and before that
        // chunk is written, so an interrupt drops the chunk. Neither stream is closed; the count
        // of copied bytes is returned.
        byte[] buffer = new byte[8192];
        long total = 0;
        int length;
        while ((length = fromStream.read(buffer)) != -1) {
            // 暂停状态下等待继续
            awaitIfPaused();
            // 已中断时抛出异常
            ensureRunning();
            toStream.write(buffer, 0, length);
            total += length;
            // Callers pass false for copies to or from temporary 7z files, whose bytes are not
            // part of the progress total.
            if (countProgress) handleTransferred(length);
        }
        return total;
    }

    /**
     * 返回不会被内部 try-with-resources 关闭的输入流。
     * <p>
     * 避免 Tar/GZip 等内部流关闭时把外部传入的 InputStream 关闭。
     */
    protected InputStream nonClosing(InputStream inputStream) {
        // Reads pass through unchanged; only close is suppressed.
        return new FilterInputStream(inputStream) {
            @Override
            public void close() {
                // 外部调用方拥有输入流生命周期，这里不关闭
            }
        };
    }

    /**
     * 返回不会被内部 try-with-resources 关闭的输出流。
     * <p>
     * 避免 Tar/GZip 等内部流关闭时把外部传入的 OutputStream 关闭。
     */
    protected OutputStream nonClosing(OutputStream outputStream) {
        // Closing flushes buffered data down to the caller's stream but leaves it open.
        return new FilterOutputStream(outputStream) {
            @Override
            public void close() throws IOException {
                // 内部流只需要刷新当前数据，外部流由调用方关闭
                flush();
            }
        };
    }

    /**
     * 规范化压缩包条目名，避免生成 /a/b 这种头部斜杠。
     */
    protected String normalizeEntryName(String entryName) {
        ActionException.required(entryName, "not found entryName");
        // Backslashes become slashes before leading slashes are stripped, e.g. \d\a.txt becomes
        // d/a.txt; a name made only of slashes ends up empty and is checked again below.
        String normalized = entryName.replace('\\', '/');
        while (normalized.startsWith("/")) normalized = normalized.substring(1);
        ActionException.required(normalized, "not found normalized entryName");
        return normalized;
    }
}
