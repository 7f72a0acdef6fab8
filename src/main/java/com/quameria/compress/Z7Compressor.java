/*
 * Builds 7z archives with SevenZOutputFile, which writes to a File rather than a stream. toFile
 * walks the source and writes each file as an entry named relative to the source's parent.
 * writeSevenZEntry counts bytes and honours pause and interrupt for each chunk. toStream builds
 * the archive in a temporary file through that same path, then copies it to the caller's stream
 * without counting progress again.
 */
package com.quameria.compress;

import com.quameria.io.IO;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

/**
 * 7z 压缩工具。
 *
 * <p>7z 的写入需要随机访问输出文件，因此会先写入临时 7z 文件，再把压缩结果拷贝到外部流。
 */
public class Z7Compressor extends Compressor<Z7Compressor> {

    public static Z7Compressor from(String fromPath) {
        return new Z7Compressor().of(fromPath);
    }

    public static Z7Compressor from(File fromFile) {
        return new Z7Compressor().of(fromFile);
    }

    @Override
    protected void toStream(String fromPath, OutputStream toStream) throws Exception {
        Path tempFile = Files.createTempFile("timi-compress-", ".7z");
        try {
            // Re-enters the public toFile, which lands in the override below; of re-binds the same
            // source path.
            of(fromPath).toFile(tempFile.toFile());
            try (InputStream inputStream = Files.newInputStream(tempFile)) {
                // The bytes were already counted while the archive was built.
                transfer(inputStream, toStream, false);
                toStream.flush();
            }
        } finally {
            // The temporary file is removed whether the build succeeded or not.
            Files.deleteIfExists(tempFile);
        }
    }

    @Override
    protected void toFile(String fromPath, File toFile) throws Exception {
        // Replaces the base toFile, so the archive is written straight to the target file rather
        // than through toStream.
        File fromFile = new File(fromPath);
        List<File> files = IO.listFile(fromFile);
        Path basePath = fromFile.toPath().toAbsolutePath().normalize().getParent();
        initByteProgress(IO.calcSize(fromFile));
        try (SevenZOutputFile outputFile = new SevenZOutputFile(toFile)) {
            for (File sourceFile : files) {
                String name = basePath.relativize(sourceFile.toPath().toAbsolutePath().normalize()).toString();
                // The entry takes its attributes from the source file; the name uses the same
                // parent-relative rule as the tar writers.
                SevenZArchiveEntry entry = outputFile.createArchiveEntry(sourceFile, normalizeEntryName(name));
                outputFile.putArchiveEntry(entry);
                writeSevenZEntry(outputFile, sourceFile);
                outputFile.closeArchiveEntry();
                handleFile(sourceFile);
            }
            outputFile.finish();
            finishProgress();
        } catch (Exception exception) {
            // As in the base class, an interrupted run removes the target.
            if (isInterrupt) IO.destroy(toFile);
            throw exception;
        } finally {
            resetProgress();
        }
        // Also deletes the target when the interrupt arrived after the last chunk and no exception
        // was thrown.
        if (isInterrupt) IO.destroy(toFile);
    }

    /**
     * Follows the same loop as transfer but writes into the SevenZOutputFile, which is not an
     * OutputStream.
     */
    private void writeSevenZEntry(SevenZOutputFile outputFile, File sourceFile) throws Exception {
        byte[] buffer = new byte[8192];
        int length;
        try (InputStream inputStream = IO.getInputStream(sourceFile)) {
            while ((length = inputStream.read(buffer)) != -1) {
                awaitIfPaused();
                ensureRunning();
                outputFile.write(buffer, 0, length);
                handleTransferred(length);
            }
        }
    }
}
