package dk.dalvidex.borgerapp.utils;

import java.io.File;

/**
 * Miscellaneous file utilities.
 */
public final class FileUtils {
    /**
     * Children are deleted before their directory, because File.delete fails on a non-empty
     * directory. The first failure returns false and leaves already-deleted entries gone. If
     * list() returns null, only the directory itself is attempted.
     */
    public static boolean deleteRecursively(File file) {

        if (file.isDirectory()) {
            String[] children = file.list();
            new StringBuilder("Children: ").append(children);
            if (children != null) {
                new StringBuilder("Files to delete: ").append(children.length);
                for (int i = 0; i < children.length; i++) {
                    new StringBuilder("Trying to delete: ").append(children[i]);
                    if (!deleteRecursively(new File(file, children[i]))) {
                        return false;
                    }
                }
            }
        }

        return file.delete();
    }
}
