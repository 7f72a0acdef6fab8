/*
 * Packs a source file or folder into an archive of the format named on the command line, then
 * unpacks that archive into the output folder with a decompressor chosen from the archive's
 * header, not from the argument. Both steps print each file handled and the integer percentage
 * reached.
 */
import com.quameria.compress.CompressType;
import com.quameria.java.bean.CallbackArg;

import java.io.File;
import java.util.stream.Stream;

/**
 * 示例：打包一个文件或目录，再按文件头选择解压工具解压，并打印每个文件和进度。
 * <p>
 * 用法：java -cp "target/classes:target/dependency/*" example/CompressExample.java Z7|ZIP|GZIP|TAR 来源 压缩包 输出目录
 */
public class CompressExample {

    public static void main(String[] args) throws Exception {
        // Exactly four arguments are required, and the first must match an enum constant name
        // exactly (case-sensitive); otherwise the program exits with status 2.
        if (args.length != 4 || Stream.of(CompressType.values()).noneMatch(type -> type.name().equals(args[0]))) {
            System.err.println("usage: CompressExample Z7|ZIP|GZIP|TAR <source> <archive> <outputFolder>");
            System.exit(2);
        }
        System.out.println("packing " + args[1] + " into " + args[2]);
        CompressType.valueOf(args[0]).compressFrom(args[1])
                .fileCallback(file -> System.out.println("  packed " + file))
                .progressCallback(printProgress())
                .toFile(args[2]);
        System.out.println("unpacking " + args[2] + " into " + args[3]);
        // The archive's own header picks the decompressor, so a mislabeled archive still unpacks
        // with the right tool.
        CompressType.from(new File(args[2]))
                .fileCallback(file -> System.out.println("  unpacked " + file))
                .progressCallback(printProgress())
                .toPath(args[3]);
    }

    /**
     * 只在整数百分比变化时打印进度，避免每个数据块打印一行。
     */
    private static CallbackArg<Double> printProgress() {
        // A one-element array lets the lambda update the last printed percentage. Starting at -1
        // makes the first 0% print, and each call to printProgress gets its own counter.
        int[] last = {-1};
        return progress -> {
            // Truncates rather than rounds: 0.999 gives 99, so 100 prints only when progress
            // reaches exactly 1.0.
            int percent = (int) (progress * 100);
            if (percent != last[0]) System.out.println("  " + (last[0] = percent) + "%");
        };
    }
}
