package com.android.dxtop.launcher.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Basic file utility methods.
 */
public final class FileUtil {
    /**
     * Do not instantiate.
     */
    private FileUtil() {
        // utility class
    }

    /**
     * Copies the given file.
     *
     * @param source the original file
     * @param destination the destination file
     */
    public static void copyFile(File source, File destination) throws IOException {
        // The input is opened outside the try, so a failure opening the output still closes it in
        // the finally block.
        FileChannel inChannel =
                new FileInputStream(source).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel =
                    new FileOutputStream(destination).getChannel();
            // This copies from offset 0 for the source's full size. The destination is created or
            // truncated when its stream opens.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }
}
