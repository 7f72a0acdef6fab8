/*
 * Maps each supported archive format to its compressor and decompressor classes. It creates a
 * fresh instance of either through Ref.newInstance, and can bind a source in the same call. The
 * static from method reads the first bytes of a file and asks the Commons Compress signature
 * matchers in turn. It returns the decompressor of the first format that matches, already bound to
 * that file.
 */
package com.quameria.compress;

import com.quameria.io.IO;
import com.quameria.java.ref.Ref;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * 不同类型的压缩和解压缩统一入口。
 */
public enum CompressType {

    /**
     * Each constant pairs the compressor and decompressor class used for that format.
     */
    Z7(Z7Compressor.class, Z7Decompressor.class),
    ZIP(ZipCompressor.class, ZipDecompressor.class),
    GZIP(GZipCompressor.class, GZipDecompressor.class),
    TAR(TarCompressor.class, TarDecompressor.class);

    final Class<? extends Compressor<?>> compressorType;
    final Class<? extends Decompressor<?>> decompressorType;

    CompressType(Class<? extends Compressor<?>> compressorType, Class<? extends Decompressor<?>> decompressorType) {
        this.compressorType = compressorType;
        this.decompressorType = decompressorType;
    }

    /**
     * 获取对应压缩格式的压缩工具。
     */
    public Compressor<?> getCompressor() throws Exception {
        // Each call yields a new instance, so callbacks and pause state are not shared between
        // runs.
        return Ref.newInstance(compressorType);
    }

    /**
     * 直接指定压缩来源并获取对应压缩格式的压缩工具。
     */
    public Compressor<?> compressFrom(String fromPath) throws Exception {
        // The protected of is reachable because this enum sits in the same package.
        return getCompressor().of(fromPath);
    }

    /**
     * 直接指定压缩来源并获取对应压缩格式的压缩工具。
     */
    public Compressor<?> compressFrom(File fromFile) throws Exception {
        return getCompressor().of(fromFile);
    }

    /**
     * 获取对应压缩格式的解压缩工具。
     */
    public Decompressor<?> getDecompressor() throws Exception {
        return Ref.newInstance(decompressorType);
    }

    /**
     * 直接指定来源并获取对应压缩格式的解压缩工具。
     */
    public Decompressor<?> decompressedFrom(File fromFile) throws Exception {
        return getDecompressor().of(fromFile);
    }

    /**
     * 直接指定来源并获取对应压缩格式的解压缩工具。
     */
    public Decompressor<?> decompressedFrom(InputStream fromStream) throws Exception {
        return getDecompressor().of(fromStream);
    }

    /**
     * 根据文件头直接获取对应的解压缩工具。
     */
    public static Decompressor<?> from(File file) throws Exception {
        // This stream only probes the header and is closed before the returned decompressor reads
        // the file again.
        try (InputStream inputStream = IO.getInputStream(file)) {
            byte[] head = new byte[512];
            // A single read; the matchers are given the actual count, so files shorter than 512
            // bytes can still be recognized.
            int length = inputStream.read(head);
            if (length == -1) throw new UnsupportedOperationException("empty file");

            // Formats are tried in the order 7z, zip, gzip, tar, and the first match wins; tar
            // comes last because its marker lies inside the 512-byte header rather than at its
            // start.
            if (SevenZFile.matches(head, length)) {
                return Z7.decompressedFrom(file);
            }

            if (ZipArchiveInputStream.matches(head, length)) {
                return ZIP.decompressedFrom(file);
            }

            if (GzipCompressorInputStream.matches(head, length)) {
                return GZIP.decompressedFrom(file);
            }

            if (TarArchiveInputStream.matches(head, length)) {
                return TAR.decompressedFrom(file);
            }
        }
        // Reached when no matcher accepts the header.
        throw new UnsupportedOperationException("not support file");
    }
}
