/*
 * Appends text records, one per line, to a cache file and seals it as a read-only record file once
 * a line, age or size limit from CacheConfig is reached. currentFile, fileWriter and lineCount
 * together hold the open-file state. The constructor or append sets this state, and flushFile
 * closes the writer, renames the file through RecordFiles.markReadOnly and clears it. The next
 * append then starts a new file. At construction, a cache file left over from before is reopened
 * in append mode and its lines are counted.
 */
package com.zennora.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

public class RecordWriter {
    private static final FileFilter CACHE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File path) {
            return RecordFiles.isCacheFile(path);
        }
    };
    private CacheConfig config;
    /**
     * Null while no cache file is open; append creates one on demand.
     */
    volatile File currentFile;
    private final File dir;
    private FileWriter fileWriter;
    /**
     * -1 until a file is opened; it is reset to 0 for each newly created file.
     */
    private long lineCount = -1;
    private long lastCreated;

    public RecordWriter(Context context, CacheConfig config) {
        this.config = config;
        this.dir = new File(RecordFiles.getDataPath(context, config));
        // A newly created directory holds no cache files, so the reopen step only runs when the
        // directory already existed.
        if (!this.dir.exists()) {
            if (!this.dir.mkdirs()) {
                AgentLogger.fatal("create folder[%s] error", this.dir.getAbsolutePath());
            }
        } else {
            this.currentFile = findWritableFile();
            if (this.currentFile != null) {
                this.lineCount = RecordFiles.countLines(this.currentFile);
                try {
                    // Append mode keeps the lines already in the reopened file.
                    this.fileWriter = new FileWriter(this.currentFile, true);
                } catch (IOException e) {
                    AgentLogger.error(e, "create FileWriter[%s] error", this.currentFile);
                    this.currentFile = null;
                }
            }
        }
    }

    /** Keeps the newest cache file writable and turns the other cache files into read-only records. */
    private File findWritableFile() {
        File[] files = this.dir.listFiles(CACHE_FILTER);
        if (files == null || files.length == 0) {
            return null;
        }
        if (files.length == 1) {
            return files[0];
        }
        AgentLogger.info("many writable files[%s] exist", Arrays.toString(files));
        File newest = files[0];
        for (File f : files) {
            // Picks the newest file by modification time, and ties keep the earlier entry in
            // listFiles order.
            if (f.lastModified() > newest.lastModified()) {
                newest = f;
            }
        }
        for (File f2 : files) {
            if (!f2.equals(newest)) {
                RecordFiles.markReadOnly(f2);
            }
        }
        return newest;
    }

    private File createFile() {
        // The creation time in the name is the start point for maxAgeMillis, read back through
        // getCurrentTimestamp. Each file takes a later time than the one before: two files of the
        // same millisecond and line count would be renamed to one record file, the later replacing
        // the earlier.
        this.lastCreated = Math.max(System.currentTimeMillis(), this.lastCreated + 1);
        return new File(this.dir, this.lastCreated + "-cache.tr");
    }

    public synchronized boolean append(String line) {
        boolean appended;
        if (TextUtils.isEmpty(line)) {
            appended = false;
        } else {
            // Trimming runs before escaping, so a line of only whitespace is rejected and leading
            // or trailing newlines never become escaped text.
            String currentLine = RecordFiles.escapeNewlines(line.trim());
            if (TextUtils.isEmpty(currentLine)) {
                appended = false;
            } else {
                if (this.currentFile == null) {
                    this.currentFile = createFile();
                    // lineCount restarts at zero for the new file, and the timestamp in its name
                    // starts the age limit.
                    this.lineCount = 0;
                    try {
                        this.fileWriter = new FileWriter(this.currentFile, true);
                    } catch (IOException e) {
                        AgentLogger.error(e, "create FileWriter[%s] error", this.currentFile);
                        this.currentFile = null;
                    }
                }
                try {
                    AgentLogger.debug("txt: %s", currentLine);
                    this.fileWriter.append(currentLine);
                    this.fileWriter.append("\n");
                    this.lineCount++;
                    // Any one enabled limit seals the file. With the defaults, the tenth line
                    // triggers a flush, as does any line appended 600000 ms or more after the
                    // name's timestamp, or once the file reaches 32768 bytes. A limit of zero or
                    // less is skipped. Age is only checked when a line is appended, so an idle
                    // file stays open.
                    if ((this.lineCount >= this.config.maxRecordCount && this.config.maxRecordCount > 0) || ((System.currentTimeMillis() >= getCurrentTimestamp() + this.config.maxAgeMillis && this.config.maxAgeMillis > 0) || (this.currentFile.length() >= this.config.maxFileSize && this.config.maxFileSize > 0))) {
                        flushFile();
                    }
                    appended = true;
                } catch (Throwable e2) {
                    AgentLogger.error(e2, "append record fail");
                    appended = false;
                }
            }
        }
        return appended;
    }

    public synchronized boolean flushFile() {
        if (this.currentFile == null) {
            return false;
        }
        try {
            // The writer is flushed and closed before the rename, so the buffered lines are on
            // disk when markReadOnly counts them.
            this.fileWriter.flush();
            this.fileWriter.close();
            this.fileWriter = null;
            RecordFiles.markReadOnly(this.currentFile);
            return true;
        } catch (Throwable e) {
            AgentLogger.error(e, "flush error");
            return false;
        } finally {
            // The state is cleared even when closing or renaming fails, so the next append starts
            // a new file rather than reusing the old writer.
            this.fileWriter = null;
            this.currentFile = null;
        }
    }

    public synchronized long getCurrentTimestamp() {
        // Reads the creation time from the file name, giving -1 when no file is open.
        return this.currentFile == null ? -1 : RecordFiles.parseTimestamp(this.currentFile.getName());
    }
}
