/*
 * Static helpers for opening file streams, creating files and folders, normalizing folder paths,
 * listing a tree's regular files and summing their sizes. The listing helper decides what a folder
 * contributes: nested regular files only, never the folders themselves. Size totals are computed
 * from that same list.
 */
package com.quameria.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * 文件读写工具。
 */
public final class IO {

    private IO() {
    }

    /**
     * 打开文件的输入流。
     */
    public static InputStream getInputStream(File file) throws IOException {
        // Buffering suits callers that read headers and archive data in small pieces.
        return new BufferedInputStream(Files.newInputStream(file.toPath()));
    }

    /**
     * 打开文件的输出流，已存在时覆盖。
     */
    public static OutputStream getOutputStream(File file) throws IOException {
        // Not buffered: the compressors buffer their own output and the decompressors write whole chunks.
        return Files.newOutputStream(file.toPath());
    }

    /**
     * 获取路径对应的文件，并创建缺少的父目录。
     */
    public static File file(String path) {
        File file = new File(path);
        // Resolving to an absolute path first means a bare name such as "a.zip" gets the working
        // directory as its parent instead of null.
        File parent = file.getAbsoluteFile().getParentFile();
        // mkdirs also creates missing ancestors; its return value is ignored, so an existing
        // folder is fine.
        if (parent != null) parent.mkdirs();
        return file;
    }

    /**
     * 创建目录。
     */
    public static void dir(String path) {
        new File(path).mkdirs();
    }

    /**
     * 返回以一个分隔符结尾的路径。
     */
    public static String fitPath(String path) {
        // Either separator counts as already ending the path. "out" becomes "out/" on Unix, while
        // "out/" is left as is on any platform.
        return path.endsWith(File.separator) || path.endsWith("/") ? path : path + File.separator;
    }

    /**
     * 列出文件：文件返回自身，目录返回其下所有层级的普通文件。
     */
    public static List<File> listFile(File file) throws IOException {
        // Anything that is not a directory, including a path that does not exist, is returned as a
        // one-element list.
        if (!file.isDirectory()) return List.of(file);
        // try-with-resources closes the directory handles that Files.walk holds open.
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            // Folders and special files are dropped, so an empty folder yields an empty,
            // unmodifiable list.
            return paths.filter(Files::isRegularFile).map(Path::toFile).toList();
        }
    }

    /**
     * 计算 listFile 所列文件的总字节数。
     */
    public static long calcSize(File file) throws IOException {
        long size = 0;
        // A file that does not exist reports length 0 and adds nothing.
        for (File item : listFile(file)) size += item.length();
        return size;
    }

    /**
     * 删除文件。
     */
    public static void destroy(File file) throws IOException {
        // Deleting a file that is already gone is not an error.
        Files.deleteIfExists(file.toPath());
    }
}
