/*
 * Lists, deletes and measures directory trees by recursion over java.io.File.
 */
package unnamed;

import java.io.File;

public class FileUtils {
    /** The files of a directory; none when it is missing. */
    public static File[] listFiles(String dir) {
        File[] files = new File(dir).listFiles();
        return files == null ? new File[0] : files;
    }

    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        // Children are deleted first, so the directory is empty before its own delete. A path that
        // no longer exists also counts as success.
        return dir.delete() || !dir.exists();
    }

    public static boolean deleteDir(String dir) {
        return deleteDir(new File(dir));
    }

    public static long getDirSize(File dir) {
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        // A missing or unreadable directory lists as empty and so adds 0 bytes.
        for (File child : listFiles(dir.getPath())) {
            size += getDirSize(child);
        }
        return size;
    }
}
