/*
 * Extracts zip archives into a target directory, reading either from a file or from a stream, and
 * reports byte progress through the inherited progress hooks. For a file, the total uncompressed
 * size is first read from the archive's entry table, then the parent's file handling runs, and
 * progress is reset afterwards even on failure. The stream path walks the entries in order,
 * rejects any entry that would land outside the target, creates directories and copies file
 * contents.
 */
package com.quameria.compress;

import com.quameria.io.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Zip 解压器
 */
public class ZipDecompressor extends Decompressor<ZipDecompressor> {

    /**
     * 构造 Zip 解压器
     *
     * @param fromFile 源文件
     * @return Zip 解压器
     */
    public static ZipDecompressor from(File fromFile) {
        return new ZipDecompressor().of(fromFile);
    }

    /**
     * 构造 Zip 解压器
     *
     * @param fromPath 源文件路径
     * @return Zip 解压器
     */
    public static ZipDecompressor from(String fromPath) {
        return new ZipDecompressor().of(fromPath);
    }

    /**
     * 构造 Zip 解压器
     *
     * @param fromStream 源文件流（不关闭）
     * @return Zip 解压器
     */
    public static ZipDecompressor from(InputStream fromStream) {
        return new ZipDecompressor().of(fromStream);
    }

    @Override
    protected void toPath(File fromFile, String toPath) throws Exception {
        // 预读 zip 元信息累计未压缩字节数，作为进度总量
        initByteProgress(readTotalSize(fromFile));
        // Progress is initialised before the parent call, so the total is already known while
        // entries are copied; if any entry size is unknown, that total is -1.
        try {
            super.toPath(fromFile, toPath);
        } finally {
            resetProgress();
        }
    }

    @Override
    protected void toPath(InputStream fromStream, String toPath) throws Exception {
        try (ZipInputStream zipInputStream = new ZipInputStream(nonClosing(fromStream))) {
            boolean processed = false;
            ZipEntry entry;
            // Every entry name is appended to the same fitted target string, so a name such as
            // "../x" normalizes to a path outside basePath and fails the check below.
            Path basePath = Paths.get(IO.fitPath(toPath)).toAbsolutePath().normalize();
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String path = IO.fitPath(toPath) + entry.getName();
                // 拒绝解压到目标目录之外的条目
                if (!Paths.get(path).toAbsolutePath().normalize().startsWith(basePath)) {
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    IO.dir(path);
                } else {
                    File toFile = IO.file(path);
                    try (OutputStream outputStream = IO.getOutputStream(toFile)) {
                        transfer(zipInputStream, outputStream);
                        outputStream.flush();
                    }
                    handleFile(toFile);
                    // Only file entries set this, so an archive holding only directories, or no
                    // entries at all, never calls finishProgress.
                    processed = true;
                }
                zipInputStream.closeEntry();
            }
            if (processed) finishProgress();
        }
    }

    /**
     * 预读 zip 条目累计未压缩字节数
     */
    private long readTotalSize(File fromFile) throws Exception {
        long totalSize = 0;
        try (ZipFile zipFile = new ZipFile(fromFile)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                long size = entry.getSize();
                // getSize gives -1 when a size is unrecorded, and one such entry makes the whole
                // total -1 rather than an undercount.
                if (size < 0) return -1;
                totalSize += size;
            }
        }
        return totalSize;
    }
}
