/*
 * Deletes a file or a whole directory tree depth-first, since a directory can only be deleted once
 * empty; it returns false at the first failure, leaving the remaining entries in place.
 */
package dk.dalvidex.borgerapp.utils;

import java.io.File;

/**
 * Miscellaneous file utilities.
 */
public final class FileUtils {
    public static boolean deleteRecursively(File file) {

        if (file.isDirectory()) {
            String[] children = file.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (!deleteRecursively(new File(file, children[i]))) {
                        return false;
                    }
                }
            }
        }

        return file.delete();
    }
}
