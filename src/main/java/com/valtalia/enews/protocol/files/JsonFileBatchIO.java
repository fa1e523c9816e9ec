package com.valtalia.enews.protocol.files;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * I/O operations on files for JSON objects
 *
 * @see FileBatchIO
 */
public class JsonFileBatchIO {
    /**
     * Read a JSON object from a file
     *
     * @param file the file to read the JSON object from
     * @return the JSON object
     *
     * @throws JSONException if the file does not contain a valid JSON
     */
    public static JSONObject read(File file) throws JSONException {
        // I/O failures come from FileBatchIO as RuntimeException; only malformed content raises
        // JSONException.
        return new JSONObject(FileBatchIO.readText(file));
    }

    /**
     * Read a JSON object from a file
     *
     * @param relativePath the relative path of the file to read
     * @return the JSON object
     *
     * @throws JSONException if the file does not contain a valid JSON
     */
    public static JSONObject read(String relativePath) throws JSONException {
        return new JSONObject(FileBatchIO.readText(relativePath));
    }

    /**
     * Write a JSON object to a file
     *
     * @param jsonObject the JSON object to write
     * @param file the file to write
     */
    public static void write(JSONObject jsonObject, File file) {
        // Writes compact toString() output and replaces the whole file rather than merging.
        FileBatchIO.write(jsonObject.toString(), file);
    }

    /**
     * Write a JSON object to a file
     *
     * @param jsonObject the JSON object to write
     * @param relativePath the relative path of the file to write
     */
    public static void write(JSONObject jsonObject, String relativePath) {
        FileBatchIO.write(jsonObject.toString(), relativePath);
    }
}
