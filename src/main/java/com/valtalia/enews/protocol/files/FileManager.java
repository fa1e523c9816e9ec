package com.valtalia.enews.protocol.files;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Utility class to generate file paths and initialize the external storage
 */
public class FileManager {
    private static final String TAG = "FileManager";

    /**
     * Base path with a trailing slash. It stays null until initialize() succeeds, and until then
     * getPath() prefixes the text null.
     */
    private static String appDir = null;

    /**
     * Initialize the file manager
     *
     * Define the base path for files. This method must be invoked before any invocation to FileManager
     *
     * @param context the application context
     * @return true if the external storage is mounted, false otherwise
     */
    public static boolean initialize(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The trailing slash lets getPath() join names by plain concatenation.
            appDir = context.getExternalFilesDir(null).getAbsolutePath() + "/";

            return true;
        } else {
            Log.e(TAG, "Missing SD-CARD");

            return false;
        }
    }

    /**
     * Get the absolute path for a given file (includes the base path)
     *
     * @param filename the file to work with
     * @return the absolute path
     */
    public static String getPath(String filename) {
        // With base /base/, the name a/b.json gives /base/a/b.json.
        return appDir + filename;
    }

    /**
     * Get a File object based on a file (with internal path)
     *
     * @param filename the file to work with
     * @return a File object of the internal file
     */
    public static File getFile(String filename) {
        return new File(getPath(filename));
    }

    /**
     * Get the absolute path of its temporary counterpart for a given file (includes the base path)
     *
     * @param filename the file to get its temporary path from
     * @return the absolute temporary path
     */
    public static String getTempPath(String filename) {
        // Temporary files mirror the relative layout under temp/, so a/b.json maps to
        // temp/a/b.json under the base path.
        return getPath("temp/" + filename);
    }

    /**
     * Get the temporary counterpart of a file located under the base path
     *
     * @param temporaryFile the file object to get the temporary counterpart of
     * @return the resulting temporary file
     */
    public static File getTempFile(File temporaryFile) {
        // Strips the base path by its length, so the file must lie under appDir. Otherwise the
        // result is wrong or substring throws.
        return new File(getTempPath(temporaryFile.getPath().substring(appDir.length())));
    }

    /**
     * Delete a file or directory based on a file (with internal path)
     *
     * Removes the original file as well as the temporary file (if any)
     *
     * @param filename the file to look for
     */
    public static void delete(String filename) {
        // Removes both the file and its temporary counterpart.
        delete(getFile(filename));
        deleteTemp(filename);
    }

    /**
     * Delete a file or directory
     *
     * Removes the original file (no temporary file support)
     *
     * @param file the original file to look for
     */
    public static void delete(File file) {
        // Contents go first because File.delete() fails on a non-empty directory.
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                delete(f);
            }
        }

        // Failures are ignored; File.delete() only reports them through its return value.
        file.delete();
    }

    /**
     * Delete the temporary file or directory (if any) of the given file
     *
     * @param filename the original filename to look for
     */
    public static void deleteTemp(String filename) {
        delete(new File(getTempPath(filename)));
    }
}
