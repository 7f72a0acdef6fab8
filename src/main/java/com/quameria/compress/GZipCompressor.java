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
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * GZip 压缩工具。
 *
 * <p>GZip 标准单流不会保留多个压缩包条目结构，因此这里使用 tar.gz 容器保存目录或多文件。
 */
public class GZipCompressor extends Compressor<GZipCompressor> {

    public static GZipCompressor from(String fromPath) {
        return new GZipCompressor().of(fromPath);
    }

    public static GZipCompressor from(File fromFile) {
        return new GZipCompressor().of(fromFile);
    }

    @Override
    protected void toStream(String fromPath, OutputStream toStream) throws Exception {
        File fromFile = new File(fromPath);
        List<File> files = IO.listFile(fromFile);
        // Entry names are relative to the source's parent, so the source folder's own name is kept
        // in the archive.
        Path basePath = fromFile.toPath().toAbsolutePath().normalize().getParent();
        initByteProgress(IO.calcSize(fromFile));
        // The caller's stream is wrapped so closing the gzip layer only flushes it, leaving the
        // stream open.
        GzipCompressorOutputStream gzipOutputStream = new GzipCompressorOutputStream(new BufferedOutputStream(nonClosing(toStream)));
        TarArchiveOutputStream tarOutputStream = null;
        try {
            tarOutputStream = new TarArchiveOutputStream(gzipOutputStream);
            // POSIX headers keep entry names over 100 bytes and files of 8 GiB or more, which the
            // default modes reject.
            tarOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            tarOutputStream.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            for (File sourceFile : files) {
                // Relative to the base, e.g. base "/x" and file "/x/d/a.txt" give "d/a.txt".
                String name = basePath.relativize(sourceFile.toPath().toAbsolutePath().normalize()).toString();
                TarArchiveEntry tarEntry = new TarArchiveEntry(sourceFile, normalizeEntryName(name));
                tarOutputStream.putArchiveEntry(tarEntry);
                try (InputStream inputStream = IO.getInputStream(sourceFile)) {
                    transfer(inputStream, tarOutputStream);
                }
                tarOutputStream.closeArchiveEntry();
                handleFile(sourceFile);
            }
            tarOutputStream.finish();
            finishProgress();
        } finally {
            // 由最外层关闭会级联刷新并关闭内层流，避免重复 close
            if (tarOutputStream != null) {
                tarOutputStream.close();
            } else {
                gzipOutputStream.close();
            }
            resetProgress();
        }
    }
}
