package com.valtalia.enews.protocol.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * I/O operations on files for bunches of data
 */
public class FileBatchIO {
    /**
     * Write a string to a file
     *
     * @param content the string to write
     * @param file the file to write
     */
    public static void write(String content, File file) {
        // On Android the default charset is UTF-8, matching the decoding in readText.
        byte[]  data = content.getBytes();
        write(data, data.length, file);
    }

    /**
     * Write a buffer to a file
     *
     * @param data the buffer to write
     * @param bufferSize the amount of bytes to write
     * @param file the file to write to
     */
    public static void write(byte[] data, int bufferSize, File file) {
        doWrite(data, bufferSize, file.getPath());
    }

    /**
     * Write a string to a file
     *
     * @param content the string to write
     * @param relativePath the relative path of the file to write
     */
    public static void write(String content, String relativePath) {
        byte[] data = content.getBytes();
        write(data, relativePath);
    }

    /**
     * Write a buffer to a file
     *
     * @param data the buffer to write
     * @param relativePath the relative path of the file to write
     */
    public static void write(byte[] data, String relativePath) {
        doWrite(data, data.length, FileManager.getPath(relativePath));
    }

    /**
     * Write a buffer to a file
     *
     * @param data the buffer to write
     * @param bufferSize the amount of bytes to write
     * @param relativePath the relative path of the file to write to
     */
    public static void write(byte[] data, int bufferSize, String relativePath) {
        doWrite(data, bufferSize, FileManager.getPath(relativePath));
    }

    /**
     * Common write method
     *
     * @param data the buffer to write
     * @param bufferSize the amount of bytes to write
     * @param path the path of the file to write
     */
    private static void doWrite(byte[] data, int bufferSize, String path) {
        // FileOutputStream truncates an existing file, so the content is replaced. A missing
        // parent directory raises an IOException, rethrown unchecked.
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(data, 0, bufferSize);
        } catch (IOException e) {
            throw new RuntimeException("Could not write to '" + path + "'", e);
        }
    }

    /**
     * Read the content of a file as a string
     *
     * @param relativePath the relative path of the file to read
     * @return the content of the file
     */
    public static String readText(String relativePath) {
        return readText(FileManager.getFile(relativePath));
    }

    /**
     * Read the content of a file as a UTF-8 string
     *
     * @param file the file to read
     * @return the content of the file
     */
    public static String readText(File file) {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            // One spare byte past the file length keeps the requested length above zero after the
            // last byte, so read() returns -1 instead of 0 and the loop ends.
            byte[] data = new byte[(int) file.length() + 1];
            int total = 0;
            while (true) {
                // Reads may be partial, so each call continues at the current offset.
                int result = fileInputStream.read(data, total, data.length - total);
                if (result <= -1)
                    break;
                total += result;
            }

            // The spare byte is dropped: a 10-byte file decodes data[0..9].
            return new String(data, 0, data.length - 1, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("Could not read from '" + file.getPath() + "'", e);
        }
    }
}
