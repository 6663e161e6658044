/*
 * Small text-file helpers: read a file into one string, write or append a string after creating
 * its parent directories, and derive a parent path from the last separator. I/O errors from
 * reading or writing are rethrown wrapped in a new IOException, while errors on close are ignored.
 */
package com.zennora.analytics;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils {

    public static String readFile(String filePath) throws IOException {
        return readFile(filePath, "UTF-8");
    }

    public static String readFile(String filePath, String encoding) throws IOException {
        File file = new File(filePath);
        String fileContent = null;
        // A missing path or a directory returns null instead of throwing.
        if (file.isFile()) {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
                String line;
                boolean firstLine = true;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with a single LF, so line endings are normalised and a
                    // trailing newline is dropped: a file holding a, CRLF, b, LF reads back as a,
                    // LF, b.
                    if (!firstLine) {
                        sb.append("\n");
                    }
                    firstLine = false;
                    sb.append(line);
                }
                fileContent = sb.toString();
            } catch (IOException e) {
                throw new IOException(e);
            } finally {
                closeQuietly(reader);
            }
        }
        return fileContent;
    }

    public static boolean writeFile(String filePath, String content) throws IOException {
        return writeFileWithMode(filePath, content, false);
    }

    public static boolean writeFileWithMode(String filePath, String content, boolean append) throws IOException {
        // Null or empty content returns false and leaves any existing file untouched.
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        FileWriter fileWriter = null;
        try {
            // The result is ignored; if the directory cannot be made, the FileWriter constructor
            // fails instead.
            ensureParentDir(filePath);
            fileWriter = new FileWriter(filePath, append);
            fileWriter.write(content);
        } catch (IOException e) {
            throw new IOException(e);
        } finally {
            closeQuietly(fileWriter);
        }
        return true;
    }

    public static boolean ensureParentDir(String path) {
        String dirPath = getParentPath(path);
        if (TextUtils.isEmpty(dirPath)) {
            return false;
        }
        File file = new File(dirPath);
        return (file.exists() && file.isDirectory()) || file.mkdirs();
    }

    public static String getParentPath(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            int lastIndex = filePath.lastIndexOf(File.separator);
            // Cuts at the last separator: "/a/b/c.txt" gives "/a/b", "c.txt" gives "", and
            // "/c.txt" also gives "", which ensureParentDir treats as having no directory.
            filePath = lastIndex == -1 ? "" : filePath.substring(0, lastIndex);
        }
        return filePath;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

}
