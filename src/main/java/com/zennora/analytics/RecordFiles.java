/*
 * Names, counts and converts the on-disk record files. A file being written is named
 * "<timestamp>-cache.tr", and markReadOnly renames it to "<timestamp>-<line count>.tr". The record
 * pattern matches the second form but not the first, and the cache pattern matches only the first,
 * so the two sets do not overlap. parseTimestamp reads the leading digits back for ordering and
 * age checks. getDataPath builds the directory under the app's files dir.
 */
package com.zennora.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecordFiles {
    private static final Pattern CACHE_NAME_PATTERN = Pattern.compile("^\\d{0,15}-cache\\.tr$");
    private static final Pattern COUNT_PATTERN = Pattern.compile("^\\d{0,15}-(\\d*)\\.tr$");
    private static final Pattern RECORD_NAME_PATTERN = Pattern.compile("^\\d{0,15}-\\d*\\.tr$");
    /**
     * Allows at most fifteen digits, so the value stays within long range. An empty group, as in
     * "-cache.tr", makes Long.valueOf throw, and parseTimestamp then returns -1.
     */
    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("^(\\d{0,15})-.*\\.tr$");

    public static String escapeNewlines(String content) {
        if (TextUtils.isEmpty(content)) {
            return content;
        }
        // Turns each newline into the two characters backslash and n, so a multi-line record stays
        // on one line of the file and the line count equals the record count.
        return content.replaceAll("\\n", "\\\\n");
    }

    public static String getDataPath(Context context, CacheConfig config) {
        // Empty names are replaced in the config object itself, so later users of the same config
        // see the defaults.
        if (TextUtils.isEmpty(config.dataDirName)) {
            config.dataDirName = "data";
        }
        if (TextUtils.isEmpty(config.recorderDirName)) {
            config.recorderDirName = "text_recorder";
        }
        return context.getFilesDir() + File.separator + config.dataDirName + File.separator + config.recorderDirName;
    }

    /** Renames a "timestamp-cache.tr" file to "timestamp-lineCount.tr". */
    public static boolean markReadOnly(File src) {
        if (src == null || !src.exists() || !isCacheFile(src)) {
            return false;
        }
        long timestamp = parseTimestamp(src.getName());
        if (timestamp == -1) {
            return false;
        }
        // The line count becomes part of the new name, so a 3-line file "42-cache.tr" becomes
        // "42-3.tr".
        long count = countLines(src);
        if (count == -1) {
            return false;
        }
        try {
            // renameTo reports an ordinary failure by returning false; the catch only covers
            // errors that are thrown.
            return src.renameTo(new File(src.getParent(), timestamp + "-" + count + ".tr"));
        } catch (Throwable e) {
            AgentLogger.warn(e, "rename to readonly failure");
            return false;
        }
    }

    public static boolean isRecordFile(File path) {
        return matchesName(path, RECORD_NAME_PATTERN);
    }

    public static boolean isCacheFile(File path) {
        return matchesName(path, CACHE_NAME_PATTERN);
    }

    private static boolean matchesName(File path, Pattern pattern) {
        if (path == null) {
            return false;
        }
        String fileName = path.getName();
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        // Because the patterns are anchored with ^ and $, find here acts as a match on the full
        // file name.
        return pattern.matcher(fileName).find();
    }

    public static long countLines(File file) {
        if (file == null) {
            return -1;
        }
        try {
            InputStream stream = new BufferedInputStream(new FileInputStream(file));
            boolean empty = true;
            int lines = 0;
            try {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    for (int i = 0; i < read; i++) {
                        // Counts newline bytes; every record written by RecordWriter ends in one,
                        // so the count equals the number of records.
                        if (buffer[i] == 10) {
                            lines++;
                        }
                    }
                    empty = false;
                }
            } catch (Throwable t) {
                stream.close();
                throw t;
            }
            // a non-empty file without any line break counts as one line
            long count = lines == 0 && !empty ? 1L : lines;
            stream.close();
            return count;
        } catch (Throwable e) {
            AgentLogger.warn(e, "get text file line count error");
            return -1;
        }
    }

    public static long parseTimestamp(String filename) {
        long result = -1;
        if (!TextUtils.isEmpty(filename)) {
            Matcher matcher = TIMESTAMP_PATTERN.matcher(filename);
            if (matcher.find()) {
                try {
                    result = Long.valueOf(matcher.group(1));
                } catch (Exception ign) {
                    // not a number, keep -1
                }
            }
        }
        return result;
    }
}
