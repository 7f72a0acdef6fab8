/*
 * Extracts 7z archives, which SevenZFile reads with random access from a File. Every extraction
 * goes through the stream overload, so even a file source is first copied into a temporary file.
 * Before that copy, readTotalSize reads the original file to sum entry sizes for progress. Entries
 * are then read in order: directories are created, and files are copied in bounded chunks with
 * pause, interrupt and progress checks. Each resolved path must stay inside the target, and the
 * temporary file is deleted afterwards.
 */
package com.quameria.compress;

import com.quameria.io.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * 7z 解压缩工具。
 *
 * <p>7z 需要随机访问，会先把来源流复制到临时 7z 文件，再按条目解压到目标目录。
 */
public class Z7Decompressor extends Decompressor<Z7Decompressor> {

    public static Z7Decompressor from(File fromFile) {
        return new Z7Decompressor().of(fromFile);
    }

    public static Z7Decompressor from(String fromPath) {
        return new Z7Decompressor().of(fromPath);
    }

    public static Z7Decompressor from(InputStream fromStream) {
        return new Z7Decompressor().of(fromStream);
    }

    @Override
    protected void toPath(File fromFile, String toPath) throws Exception {
        // The original file is opened once here for sizes; super.toPath then opens it again and
        // copies it to a temporary file.
        initByteProgress(readTotalSize(fromFile));
        try {
            super.toPath(fromFile, toPath);
        } finally {
            resetProgress();
        }
    }

    @Override
    protected void toPath(InputStream fromStream, String toPath) throws Exception {
        // Created before the try; writeTempFile deletes the file itself if the copy fails.
        Path tempFile = writeTempFile(fromStream);
        // getNextEntry moves the archive's read position to that entry, so the read in
        // copySevenZEntry returns its data.
        try (SevenZFile file = SevenZFile.builder().setFile(tempFile.toFile()).get()) {
            SevenZArchiveEntry entry;
            boolean processed = false;
            while ((entry = file.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    // Directory paths pass the same containment check as file paths.
                    IO.dir(resolveEntryPath(toPath, entry.getName()));
                    continue;
                }
                File toFile = IO.file(resolveEntryPath(toPath, entry.getName()));
                try (OutputStream outputStream = IO.getOutputStream(toFile)) {
                    copySevenZEntry(file, entry, outputStream);
                    outputStream.flush();
                }
                handleFile(toFile);
                processed = true;
            }
            // Directory-only or empty archives end without a final report.
            if (processed) finishProgress();
        } finally {
            // Deleted on success and on failure.
            Files.deleteIfExists(tempFile);
        }
    }

    private String resolveEntryPath(String toPath, String entryName) throws IOException {
        String path = IO.fitPath(toPath) + entryName;
        Path base = Paths.get(toPath).toAbsolutePath().normalize();
        // Normalized and compared by whole name elements, so an entry like ../x, or a sibling such
        // as /out2 under target /out, is rejected.
        if (!Paths.get(path).toAbsolutePath().normalize().startsWith(base)) {
            throw new IOException("entry is outside of target dir: " + entryName);
        }
        return path;
    }

    private Path writeTempFile(InputStream fromStream) throws Exception {
        Path tempFile = Files.createTempFile("timi-compress-", ".7z");
        try (OutputStream outputStream = Files.newOutputStream(tempFile)) {
            // The copy to disk is not extraction, so it adds nothing to the progress count.
            transfer(fromStream, outputStream, false);
            outputStream.flush();
        } catch (Exception exception) {
            // The caller's finally never gets this path, so a copy that fails is removed here.
            Files.deleteIfExists(tempFile);
            throw exception;
        }
        return tempFile;
    }

    private void copySevenZEntry(SevenZFile file, SevenZArchiveEntry entry, OutputStream toStream) throws Exception {
        byte[] buffer = new byte[8192];
        // The header size bounds the copy; each read asks for at most the remainder, e.g. a
        // 10000-byte entry is read as 8192 then 1808 bytes.
        long remain = entry.getSize();
        while (0 < remain) {
            awaitIfPaused();
            ensureRunning();
            int length = file.read(buffer, 0, (int) Math.min(buffer.length, remain));
            // A negative result ends the loop early without error, leaving fewer bytes written.
            if (length < 0) break;
            toStream.write(buffer, 0, length);
            remain -= length;
            handleTransferred(length);
        }
    }

    private long readTotalSize(File fromFile) throws Exception {
        long totalSize = 0;
        // Reads the original file directly; no temporary copy is needed to sum sizes.
        try (SevenZFile file = SevenZFile.builder().setFile(fromFile).get()) {
            SevenZArchiveEntry entry;
            while ((entry = file.getNextEntry()) != null) {
                if (!entry.isDirectory()) totalSize += entry.getSize();
            }
        }
        return totalSize;
    }
}
