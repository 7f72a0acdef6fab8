/*
 * Writes the source file or directory tree as a tar archive to a caller's stream, one entry for
 * each file listed by IO.listFile. Entries are named relative to the source's parent. Contents go
 * through transfer, so byte progress, pause and interrupt apply to each chunk.
 */
package com.quameria.compress;

import com.quameria.io.IO;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Tar 压缩工具。
 */
public class TarCompressor extends Compressor<TarCompressor> {

    public static TarCompressor from(String fromPath) {
        return new TarCompressor().of(fromPath);
    }

    public static TarCompressor from(File fromFile) {
        return new TarCompressor().of(fromFile);
    }

    @Override
    protected void toStream(String fromPath, OutputStream toStream) throws Exception {
        File fromFile = new File(fromPath);
        List<File> files = IO.listFile(fromFile);
        // Using the parent keeps the source's own name, e.g. source /x/d and file /x/d/a.txt give
        // d/a.txt.
        Path basePath = fromFile.toPath().toAbsolutePath().normalize().getParent();
        // The total comes from IO.calcSize on the source.
        initByteProgress(IO.calcSize(fromFile));
        // The buffered, non-closing wrapper lets try-with-resources close the tar stream while the
        // caller's stream stays open.
        try (TarArchiveOutputStream tarOutputStream = new TarArchiveOutputStream(new BufferedOutputStream(nonClosing(toStream)))) {
            // POSIX headers keep entry names over 100 bytes and files of 8 GiB or more, which the
            // default modes reject.
            tarOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            tarOutputStream.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            for (File sourceFile : files) {
                String name = basePath.relativize(sourceFile.toPath().toAbsolutePath().normalize()).toString();
                // Size, time and the directory flag come from the file when the entry is built.
                TarArchiveEntry tarEntry = new TarArchiveEntry(sourceFile, normalizeEntryName(name));
                tarOutputStream.putArchiveEntry(tarEntry);
                try (InputStream inputStream = IO.getInputStream(sourceFile)) {
                    transfer(inputStream, tarOutputStream);
                }
                tarOutputStream.closeArchiveEntry();
                // Reported only after the entry is closed.
                handleFile(sourceFile);
            }
            // finish writes the end-of-archive blocks before progress is reported complete.
            tarOutputStream.finish();
            finishProgress();
        } finally {
            // Runs after a failure as well, so the next run starts with no total.
            resetProgress();
        }
    }
}
