/*
 * Extracts plain tar archives into a target directory. Directory entries are created, and file
 * entries are written after checking that each resolved path stays inside the target. A file
 * source is read twice: first by readTotalSize, to sum entry sizes for progress, then for
 * extraction. A stream source has no total, so only the final 1.0 is reported.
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

/**
 * Tar 解压缩工具。
 */
public class TarDecompressor extends Decompressor<TarDecompressor> {

    public static TarDecompressor from(File fromFile) {
        return new TarDecompressor().of(fromFile);
    }

    public static TarDecompressor from(String fromPath) {
        return new TarDecompressor().of(fromPath);
    }

    public static TarDecompressor from(InputStream fromStream) {
        return new TarDecompressor().of(fromStream);
    }

    @Override
    protected void toPath(File fromFile, String toPath) throws Exception {
        // The total must be set before super.toPath opens the file and calls the stream overload,
        // which reports against it.
        initByteProgress(readTotalSize(fromFile));
        try {
            super.toPath(fromFile, toPath);
        } finally {
            // Runs even after a failure, so the next run does not inherit this total.
            resetProgress();
        }
    }

    @Override
    protected void toPath(InputStream fromStream, String toPath) throws Exception {
        // Closing the tar stream leaves the source open because of nonClosing.
        try (TarArchiveInputStream tarInputStream = new TarArchiveInputStream(nonClosing(fromStream))) {
            TarArchiveEntry entry;
            boolean processed = false;
            while ((entry = tarInputStream.getNextEntry()) != null) {
                String path = resolveEntryPath(toPath, entry.getName());
                if (entry.isDirectory()) {
                    // Directory entries only create the directory and do not count as a processed
                    // file.
                    IO.dir(path);
                    continue;
                }
                File toFile = IO.file(path);
                try (OutputStream outputStream = IO.getOutputStream(toFile)) {
                    // Reads stop at the end of the current entry, so one file is copied per entry.
                    transfer(tarInputStream, outputStream);
                    outputStream.flush();
                }
                handleFile(toFile);
                processed = true;
            }
            // No report when nothing but directories, or nothing at all, was extracted.
            if (processed) finishProgress();
        }
    }

    private String resolveEntryPath(String toPath, String entryName) throws IOException {
        String path = IO.fitPath(toPath) + entryName;
        Path base = Paths.get(toPath).toAbsolutePath().normalize();
        // Compared as whole path elements after normalizing, so ../ segments that climb out of the
        // target fail.
        if (!Paths.get(path).toAbsolutePath().normalize().startsWith(base)) {
            throw new IOException("entry is outside of target dir: " + entryName);
        }
        return path;
    }

    private long readTotalSize(File fromFile) throws Exception {
        long totalSize = 0;
        try (InputStream inputStream = IO.getInputStream(fromFile);
             TarArchiveInputStream tarInputStream = new TarArchiveInputStream(inputStream)) {
            TarArchiveEntry entry;
            while ((entry = tarInputStream.getNextEntry()) != null) {
                // Only file entries count, by their header size.
                if (!entry.isDirectory()) totalSize += entry.getSize();
            }
        }
        return totalSize;
    }
}
