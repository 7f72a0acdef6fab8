/*
 * Tests every CompressType through JUnit's EnumSource: folder and single-file round trips through
 * files and streams, decompressor detection from headers, pause and start, and interrupt on a
 * worker thread. It also covers rejection of entries pointing outside the target, exact error
 * messages for missing inputs, and entry-name normalization. Each test builds its data in a fresh
 * temporary folder, and most compare unpacked trees as maps from slash-separated relative path to
 * text.
 */
package com.quameria.compress;

import com.quameria.java.bean.ActionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.*;

class CompressTest {

    /**
     * JUnit injects a new temporary folder for each test and deletes it afterwards.
     */
    @TempDir
    Path temp;

    /** A folder d whose files all sit in subfolders, two of them with one name; b's entry name passes tar's 100 bytes and its data needs several chunks. */
    private Path sourceFolder() throws IOException {
        Path d = temp.resolve("src/d");
        Files.createDirectories(d.resolve("sub1"));
        Files.createDirectories(d.resolve("sub2/deep"));
        Files.writeString(d.resolve("sub1/a.txt"), "alpha");
        Files.writeString(d.resolve("sub2/a.txt"), "other alpha");
        // The file name has 104 characters, so the entry d/sub2/deep/bbb…txt passes 100 bytes; its
        // 30000 bytes of data span several chunks.
        Files.writeString(d.resolve("sub2/deep/" + "b".repeat(100) + ".txt"), "0123456789".repeat(3000));
        return d;
    }

    /**
     * Keys are paths relative to root with backslashes turned into slashes, so trees built on any
     * platform compare equal. TreeMap makes equality independent of walk order.
     */
    private static Map<String, String> tree(Path root) throws IOException {
        Map<String, String> tree = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.filter(Files::isRegularFile).toList()) {
                tree.put(root.relativize(path).toString().replace('\\', '/'), Files.readString(path));
            }
        }
        return tree;
    }

    private static void assertProgress(List<Double> progress) {
        // Progress must be non-empty, never decrease, and end at exactly 1.0.
        assertFalse(progress.isEmpty());
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i - 1) <= progress.get(i), progress.toString());
        assertEquals(1.0, progress.getLast());
    }

    @ParameterizedTest
    @EnumSource(CompressType.class)
    void packsAFolderToFileAndUnpacksItThroughTheHeader(CompressType type) throws Exception {
        Path source = sourceFolder();
        // Thread-safe lists collect the callback values.
        List<File> packed = new CopyOnWriteArrayList<>();
        List<Double> packProgress = new CopyOnWriteArrayList<>();
        // The extension names no format, so detection must rely on the header.
        String archive = temp.resolve("archives/d.archive").toString();
        // Given as d/., the source still puts its own name d at the archive's top.
        type.compressFrom(source.resolve(".").toString()).fileCallback(packed::add).progressCallback(packProgress::add).toFile(archive);
        // One callback per regular file: two a.txt files and the long-named one.
        assertEquals(3, packed.size());
        assertProgress(packProgress);

        List<File> unpacked = new CopyOnWriteArrayList<>();
        List<Double> unpackProgress = new CopyOnWriteArrayList<>();
        Decompressor<?> decompressor = CompressType.from(new File(archive));
        // Detection must yield the decompressor class paired with the type that packed the
        // archive.
        assertEquals(type.decompressorType, decompressor.getClass());
        decompressor.fileCallback(unpacked::add).progressCallback(unpackProgress::add).toPath(temp.resolve("out").toString());
        assertEquals(3, unpacked.size());
        assertProgress(unpackProgress);
        // The archive's top is the folder's own name, and files of one name in two subfolders stay apart.
        assertEquals(tree(source.getParent()), tree(temp.resolve("out")));
    }

    /** An output stream that records whether it was closed. */
    private static class TrackedOutputStream extends ByteArrayOutputStream {
        /**
         * Set by close, which keeps the buffer readable because it does not call super.
         */
        boolean closed;

        @Override
        public void close() {
            closed = true;
        }
    }

    @ParameterizedTest
    @EnumSource(CompressType.class)
    void packsAFileToAStreamAndUnpacksFromAStreamLeavingBothOpen(CompressType type) throws Exception {
        Path source = Files.writeString(temp.resolve("one.txt"), "one file");
        TrackedOutputStream outputStream = new TrackedOutputStream();
        // Packing to a caller's stream must leave that stream open.
        type.compressFrom(source.toFile()).toStream(outputStream);
        assertFalse(outputStream.closed);

        boolean[] inputClosed = {false};
        // Overriding close records the call without closing the underlying byte stream.
        InputStream inputStream = new FilterInputStream(new ByteArrayInputStream(outputStream.toByteArray())) {
            @Override
            public void close() {
                inputClosed[0] = true;
            }
        };
        type.decompressedFrom(inputStream).toPath(temp.resolve("out").toString());
        assertFalse(inputClosed[0]);
        // A single file is stored under its own name at the archive's top.
        assertEquals(Map.of("one.txt", "one file"), tree(temp.resolve("out")));
        // A folder with no files packs into an empty archive.
        type.compressFrom(Files.createDirectory(temp.resolve("empty")).toFile()).toStream(new ByteArrayOutputStream());
    }

    @Test
    void formatClassesAreUsableDirectly() throws Exception {
        Path source = sourceFolder();
        File archive = temp.resolve("d.zip").toFile();
        // Each format class can be used through its static from methods, taking a File or a String
        // path, without going through CompressType.
        ZipCompressor.from(source.toFile()).toFile(archive);
        ZipDecompressor.from(archive.getPath()).toPath(temp.resolve("out").toString());
        assertEquals(tree(source.getParent()), tree(temp.resolve("out")));
    }

    /** Runs the task on a worker thread and returns once the worker waits in its pause. */
    private static void startAndAwaitPause(FutureTask<Object> task) throws InterruptedException {
        // Polls every 5 ms until the worker is WAITING. It fails if the worker ends first or 10
        // seconds pass, so a worker that never pauses cannot hang the test.
        Thread worker = new Thread(task);
        worker.start();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (worker.getState() != Thread.State.WAITING) {
            assertTrue(worker.isAlive() && System.nanoTime() < deadline, "worker never paused");
            Thread.sleep(5);
        }
    }

    @ParameterizedTest
    @EnumSource(CompressType.class)
    void pauseHoldsTheWorkerUntilStart(CompressType type) throws Exception {
        Path source = sourceFolder();
        File archive = temp.resolve("d.archive").toFile();
        type.compressFrom(source.toFile()).toFile(archive);

        Decompressor<?> decompressor = type.decompressedFrom(archive);
        List<Double> progress = new CopyOnWriteArrayList<>();
        // Only the first progress value triggers pause, so a second value appearing before start
        // would show the pause did not hold.
        decompressor.progressCallback(value -> {
            // Pausing from the first progress call holds the worker at its very next chunk.
            if (progress.isEmpty()) decompressor.pause();
            progress.add(value);
        });
        // FutureTask carries the worker's result or exception back to get.
        FutureTask<Object> task = new FutureTask<>(() -> decompressor.toPath(temp.resolve("out").toString()));
        startAndAwaitPause(task);
        // While paused, the worker has delivered exactly the one progress value.
        assertEquals(1, progress.size());

        decompressor.start();
        // get rethrows any failure wrapped in ExecutionException; the timeout keeps a worker that
        // stays paused from hanging the test.
        task.get(10, TimeUnit.SECONDS);
        assertProgress(progress);
        assertEquals(tree(source.getParent()), tree(temp.resolve("out")));
    }

    @ParameterizedTest
    @EnumSource(CompressType.class)
    void interruptFailsThePackingAndDeletesTheTarget(CompressType type) throws Exception {
        Compressor<?> compressor = type.compressFrom(sourceFolder().toFile());
        // Interrupting from the first progress call stops the job while the archive is only partly
        // written.
        compressor.progressCallback(value -> compressor.interrupt());
        File archive = temp.resolve("d.archive").toFile();
        assertThrows(IOException.class, () -> compressor.toFile(archive));
        // The failed job must leave no archive file behind.
        assertFalse(archive.exists());
    }

    @Test
    void interruptEndsAPausedJob() throws Exception {
        Compressor<?> compressor = CompressType.ZIP.compressFrom(sourceFolder().toFile());
        // Every progress call pauses, so without the interrupt below the worker would wait
        // forever.
        compressor.progressCallback(value -> compressor.pause());
        File archive = temp.resolve("d.zip").toFile();
        FutureTask<Object> task = new FutureTask<>(() -> compressor.toFile(archive));
        startAndAwaitPause(task);
        compressor.interrupt();
        ExecutionException failure = assertThrows(ExecutionException.class, () -> task.get(10, TimeUnit.SECONDS));
        // Interrupting a paused job must wake the worker and fail it with an IOException.
        assertInstanceOf(IOException.class, failure.getCause());
        assertFalse(archive.exists());
    }

    /** Writes an archive holding one entry of the given name, as another tool could. */
    private static void writeArchive(CompressType type, File archive, String name) throws IOException {
        byte[] data = "outside".getBytes();
        // Builds the archive with library writers rather than the compressors under test, so the
        // hostile entry name is written as given; the last branch covers TAR and gzip-wrapped TAR.
        if (type == CompressType.Z7) {
            try (SevenZOutputFile outputFile = new SevenZOutputFile(archive)) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(name);
                outputFile.putArchiveEntry(entry);
                outputFile.write(data);
                outputFile.closeArchiveEntry();
            }
        } else if (type == CompressType.ZIP) {
            // Closing the zip stream closes the open entry and writes the central directory.
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(archive))) {
                zipOutputStream.putNextEntry(new ZipEntry(name));
                zipOutputStream.write(data);
            }
        } else {
            OutputStream outputStream = new FileOutputStream(archive);
            if (type == CompressType.GZIP) outputStream = new GzipCompressorOutputStream(outputStream);
            // Closing the tar stream also closes the gzip layer and the file beneath it, which
            // finishes the gzip trailer.
            try (TarArchiveOutputStream tarOutputStream = new TarArchiveOutputStream(outputStream)) {
                TarArchiveEntry entry = new TarArchiveEntry(name);
                // A tar entry's size goes in its header, so it must be set before the data is
                // written.
                entry.setSize(data.length);
                tarOutputStream.putArchiveEntry(entry);
                tarOutputStream.write(data);
                tarOutputStream.closeArchiveEntry();
            }
        }
    }

    @ParameterizedTest
    @EnumSource(CompressType.class)
    void anEntryLeadingOutsideTheTargetStopsUnpacking(CompressType type) throws Exception {
        File archive = temp.resolve("evil.archive").toFile();
        // The entry name climbs one level above whatever folder it is unpacked into.
        writeArchive(type, archive, "../x.txt");
        Decompressor<?> decompressor = CompressType.from(archive);
        // The target exists, so out/../x.txt could be written if the check were missing.
        String out = Files.createDirectory(temp.resolve("out")).toString();
        assertThrows(IOException.class, () -> decompressor.toPath(out));
        // Unpacking must fail before writing anything beside the target folder.
        assertFalse(Files.exists(temp.resolve("x.txt")));
    }

    @Test
    void fromRejectsEmptyAndUnknownFiles() throws Exception {
        File empty = Files.createFile(temp.resolve("empty")).toFile();
        // A zero-byte file and a file with no known header fail with distinct messages.
        assertEquals("empty file", assertThrows(UnsupportedOperationException.class, () -> CompressType.from(empty)).getMessage());
        File text = Files.writeString(temp.resolve("text"), "plain text, no archive").toFile();
        assertEquals("not support file", assertThrows(UnsupportedOperationException.class, () -> CompressType.from(text)).getMessage());
    }

    @Test
    void callerMistakesFail() throws Exception {
        // Each missing input is reported by name, whether it is a path, a file or a stream.
        assertEquals("not found fromPath", assertThrows(ActionException.class, () -> ZipCompressor.from((String) null)).getMessage());
        assertEquals("not found fromFile", assertThrows(ActionException.class, () -> CompressType.TAR.compressFrom((File) null)).getMessage());
        assertEquals("not found fromStream", assertThrows(ActionException.class, () -> GZipDecompressor.from((InputStream) null)).getMessage());
        // A compressor created with no source fails once output is requested.
        assertEquals("not found source", assertThrows(ActionException.class, () -> new Z7Compressor().toStream(new ByteArrayOutputStream())).getMessage());
        Decompressor<?> decompressor = CompressType.ZIP.getDecompressor();
        // A decompressor obtained without a source fails at toPath with IllegalStateException
        // rather than ActionException.
        assertEquals("not found source", assertThrows(IllegalStateException.class, () -> decompressor.toPath(temp.toString())).getMessage());
    }

    @Test
    void entryNamesAreNormalized() {
        ZipCompressor compressor = new ZipCompressor();
        // Backslashes become slashes and leading slashes are dropped; a name that is empty or made
        // only of slashes is rejected.
        assertEquals("a/b", compressor.normalizeEntryName("\\a\\b"));
        assertEquals("a/b", compressor.normalizeEntryName("//a/b"));
        assertThrows(ActionException.class, () -> compressor.normalizeEntryName("///"));
        assertThrows(ActionException.class, () -> compressor.normalizeEntryName(""));
    }
}
