/*
 * Wraps one record file on disk and exposes its lines as a lazy iterator, plus deletion and
 * path-based equality. readLines opens the file once and streams it through a read-ahead iterator.
 * A missing file or an open failure yields an iterator with no elements instead of throwing.
 */
package com.zennora.analytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

public class RecordFile {
    private final File file;

    public RecordFile(File file) {
        this.file = file;
    }

    /**
     * Fallback for missing or unreadable files; hasNext is false from the start, so a loop guarded
     * by hasNext never calls next.
     */
    private Iterator<String> emptyLines() {
        return new Iterator<String>() {
            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public String next() {
                return null;
            }
        };
    }

    public Iterator<String> readLines() {
        if (this.file == null || !this.file.exists()) {
            return emptyLines();
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.file)));
            final BufferedReader bufferedReader = reader;
            // hasNext() reads ahead one line; the reader is closed at the end or on error
            return new Iterator<String>() {
                private String line;

                @Override
                public boolean hasNext() {
                    // Each call consumes one line, so callers must alternate hasNext and next;
                    // calling hasNext twice in a row skips a line.
                    boolean hasLine = true;
                    try {
                        this.line = bufferedReader.readLine();
                        if (this.line == null) {
                            closeReader();
                            hasLine = false;
                        }
                    } catch (Throwable e) {
                        // A read error ends iteration the same way end of file does, after logging
                        // and closing the reader.
                        this.line = null;
                        AgentLogger.error(e);
                        closeReader();
                        hasLine = false;
                    }
                    return hasLine;
                }

                private void closeReader() {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (Throwable t) {
                            // ignored
                        }
                    }
                }

                @Override
                public String next() {
                    // Returns the line fetched by the last hasNext, or null if hasNext has not run
                    // or returned false.
                    return this.line;
                }
            };
        } catch (Throwable ex) {
            AgentLogger.error(ex);
            return emptyLines();
        }
    }

    public boolean delete() {
        return this.file.delete();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RecordFile)) {
            return false;
        }
        RecordFile o1 = (RecordFile) o;
        // Two wrappers with null files are equal; otherwise files are compared by absolute path,
        // which hashCode mirrors.
        if (o1.file == null && this.file == null) {
            return true;
        }
        return o1.file.getAbsolutePath().equals(this.file.getAbsolutePath());
    }

    @Override
    public int hashCode() {
        return this.file == null ? 0 : this.file.getAbsolutePath().hashCode();
    }
}
