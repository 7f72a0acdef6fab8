package com.quameria.compress;

import com.quameria.io.IO;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip 压缩器
 */
public class ZipCompressor extends Compressor<ZipCompressor> {

    /**
     * 构造 Zip 压缩器
     *
     * @param fromPath 压缩源路径
     * @return Zip 压缩器
     */
    public static ZipCompressor from(String fromPath) {
        return new ZipCompressor().of(fromPath);
    }

    /**
     * 构造 Zip 压缩器
     *
     * @param fromFile 压缩源文件
     * @return Zip 压缩器
     */
    public static ZipCompressor from(File fromFile) {
        return new ZipCompressor().of(fromFile);
    }

    @Override
    protected void toStream(String fromPath, OutputStream toStream) throws Exception {
        File fromFile = new File(fromPath);
        List<File> files = IO.listFile(fromFile);
        // Entry names are taken relative to the source's parent, so the source file or folder name
        // itself becomes the top level inside the archive; normalizing first keeps a source such as
        // "d/." named d.
        Path basePath = fromFile.toPath().toAbsolutePath().normalize().getParent();
        // 以源文件总大小作为进度总量
        initByteProgress(IO.calcSize(fromFile));
        // The caller's stream is wrapped so closing the zip stream flushes and writes the archive
        // but leaves the caller's stream open.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(nonClosing(toStream)))) {
            for (File sourceFile : files) {
                // Relativizing never leaves a leading separator, even when the base is the root.
                String name = basePath.relativize(sourceFile.toPath().toAbsolutePath().normalize()).toString();
                zipOutputStream.putNextEntry(new ZipEntry(normalizeEntryName(name)));
                try (InputStream inputStream = IO.getInputStream(sourceFile)) {
                    transfer(inputStream, zipOutputStream);
                }
                zipOutputStream.closeEntry();
                handleFile(sourceFile);
            }
            // The central directory must be written before progress is marked complete.
            zipOutputStream.finish();
            finishProgress();
        } finally {
            // Progress is reset even when a file fails to read, so the next run starts from a
            // clean state.
            resetProgress();
        }
    }
}
