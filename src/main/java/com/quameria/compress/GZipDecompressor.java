/*
 * Extracts tar.gz data: the gzip layer is decoded and the tar entries inside are walked.
 * Directories are created, and files are written under the target after a containment check. With
 * a file source, a first pass over the whole archive sums the file sizes for byte progress. With a
 * stream source no total is set, so the only report is the final 1.0.
 */
package com.quameria.compress;

import com.quameria.io.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * GZip 解压缩工具。
 *
 * <p>按 tar.gz 格式解压，失败时直接抛出异常。
 */
public class GZipDecompressor extends Decompressor<GZipDecompressor> {

    public static GZipDecompressor from(File fromFile) {
        return new GZipDecompressor().of(fromFile);
    }

    public static GZipDecompressor from(String fromPath) {
        return new GZipDecompressor().of(fromPath);
    }

    public static GZipDecompressor from(InputStream fromStream) {
        return new GZipDecompressor().of(fromStream);
    }

    @Override
    protected void toPath(File fromFile, String toPath) throws Exception {
        // The archive is decompressed twice, once here to sum sizes and once to extract; the total
        // is cleared in finally so a reused instance starts unset.
        initByteProgress(readTotalSize(fromFile));
        try {
            super.toPath(fromFile, toPath);
        } finally {
            resetProgress();
        }
    }

    @Override
    protected void toPath(InputStream fromStream, String toPath) throws Exception {
        // nonClosing lets both wrappers close while the stream passed in stays open.
        try (GzipCompressorInputStream gzipInputStream = new GzipCompressorInputStream(nonClosing(fromStream)); TarArchiveInputStream tarInputStream = new TarArchiveInputStream(gzipInputStream)) {
            TarArchiveEntry entry;
            boolean processed = false;
            while ((entry = tarInputStream.getNextEntry()) != null) {
                // Resolved before the directory test, so directory entries are checked too.
                String path = resolveEntryPath(toPath, entry.getName());
                if (entry.isDirectory()) {
                    IO.dir(path);
                    continue;
                }
                File toFile = IO.file(path);
                try (OutputStream outputStream = IO.getOutputStream(toFile)) {
                    // The tar stream reports end of data at the end of the current entry, so this
                    // copies exactly one file.
                    transfer(tarInputStream, outputStream);
                    outputStream.flush();
                }
                handleFile(toFile);
                processed = true;
            }
            // Empty archives and those holding only directories end without a report.
            if (processed) finishProgress();
        }
    }

    private String resolveEntryPath(String toPath, String entryName) throws IOException {
        String path = IO.fitPath(toPath) + entryName;
        // Path.startsWith compares whole name elements, so a target /out does not accept /out2/x;
        // an entry such as ../x normalizes above the target and is rejected.
        Path base = Paths.get(toPath).toAbsolutePath().normalize();
        if (!Paths.get(path).toAbsolutePath().normalize().startsWith(base)) {
            throw new IOException("entry is outside of target dir: " + entryName);
        }
        return path;
    }

    private long readTotalSize(File fromFile) throws Exception {
        long totalSize = 0;
        try (InputStream inputStream = IO.getInputStream(fromFile);
             GzipCompressorInputStream gzipInputStream = new GzipCompressorInputStream(inputStream);
             TarArchiveInputStream tarInputStream = new TarArchiveInputStream(gzipInputStream)) {
            TarArchiveEntry entry;
            while ((entry = tarInputStream.getNextEntry()) != null) {
                // Sizes come from the entry headers; directories add nothing.
                if (!entry.isDirectory()) totalSize += entry.getSize();
            }
        }
        return totalSize;
    }
}
