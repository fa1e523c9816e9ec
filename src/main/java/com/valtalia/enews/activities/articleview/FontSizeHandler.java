/*
 * Keeps the reader's text size as a percentage inside a small CSS file, as the value of
 * -webkit-text-size-adjust on html. The file is created at 100% if absent. currentFontSize reads
 * the value back through fontSizeFromCss, and the increase and decrease methods read the current
 * value, step it by 10 and rewrite the whole file.
 */
package com.valtalia.enews.activities.articleview;

import android.util.Log;

import com.valtalia.enews.protocol.files.FileBatchIO;
import com.valtalia.enews.protocol.files.FileManager;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FontSizeHandler {

    private static final String TAG = "FontSizeHandler";
    private static final String cssName = "fontsizes.css";

    /**
     * Every method that touches the file locks the class, so an increase or decrease finishes its
     * read, adjust and rewrite before another such call runs.
     */
    public synchronized static void createFontSizesCssIfNotExists() {
        File cssFile = FileManager.getFile(cssName);
        if (!cssFile.exists()) {
            String css = "html {\n" +
                    "    -webkit-text-size-adjust:100%;\n" +
                    "}";
            FileBatchIO.write(css, cssFile);
        }
    }

    public synchronized static int currentFontSize() {
        return fontSizeFromCss(FileBatchIO.readText(cssName));
    }

    public synchronized static void decreaseFontSize() {
        Log.i(TAG, "Decreasing font size");
        writeNewFontSizes(currentFontSize() - 10);
    }

    public synchronized static void increaseFontSize() {
        Log.i(TAG, "Increasing font size");
        writeNewFontSizes(currentFontSize() + 10);
    }

    private static void writeNewFontSizes(int fontSizePercentage) {
        // Clamps the result to 30..200. From 200 an increase gives 210, stored as 200; from 35 a
        // decrease gives 25, stored as 30.
        fontSizePercentage = Math.max(30, Math.min(200, fontSizePercentage));
        Log.i(TAG, "Updating font size: '" + fontSizePercentage + "'");
        final String css = "html {\n" +
                "    -webkit-text-size-adjust:" + fontSizePercentage + "%;\n" +
                "}";
        FileBatchIO.write(css, cssName);
    }

    public static int fontSizeFromCss(String css) {
        int fontSizePercent = 100;
        Pattern fontSizePattern = Pattern.compile(".*adjust:([\\d]+)%;.*");
        // Newlines are removed first because . does not match them. "html {\n
        // -webkit-text-size-adjust:120%;\n}" then matches and yields 120. Text that does not
        // match, or digits too large for an int, leave the default 100.
        Matcher matcher = fontSizePattern.matcher(css.replace("\n", ""));
        if (matcher.matches()) {
            try {
                fontSizePercent = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                Log.e(TAG, "Could not parse current font size from '" + css + "'");
            }
        } else {
            Log.e(TAG, "Could not parse current font size from '" + css + "'");
        }

        return fontSizePercent;
    }

}
