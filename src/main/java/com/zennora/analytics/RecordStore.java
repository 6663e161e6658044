/*
 * Gives callers one synchronized entry point over a record directory. Writes and flushes go to a
 * RecordWriter, and listRecordFiles returns the sealed record files sorted oldest first by the
 * timestamp in their names. The store and the writer derive the same directory from the config, so
 * files the writer seals show up in the listing.
 */
package com.zennora.analytics;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecordStore {
    private static final FileFilter recordFilter = new FileFilter() {
        @Override
        public boolean accept(File path) {
            return RecordFiles.isRecordFile(path);
        }
    };
    /**
     * Orders files by leading timestamp, and a name without digits parses as -1 and sorts first.
     * Equal timestamps compare as 0, and since the object sort is stable they keep the order
     * listFiles gave them.
     */
    private Comparator fileComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            return compareFiles(lhs, rhs);
        }

        public int compareFiles(File lhs, File rhs) {
            long left = RecordFiles.parseTimestamp(lhs.getName());
            long right = RecordFiles.parseTimestamp(rhs.getName());
            if (left < right) {
                return -1;
            }
            return left == right ? 0 : 1;
        }
    };
    private File dir;
    private RecordWriter writer;

    public RecordStore(Context context, CacheConfig config) {
        this.dir = new File(RecordFiles.getDataPath(context, config));
        this.writer = new RecordWriter(context, config);
    }

    public synchronized boolean write(String line) {
        return this.writer.append(line);
    }

    public synchronized void flush() {
        this.writer.flushFile();
    }

    public synchronized List<RecordFile> listRecordFiles() {
        // Only sealed record files are listed; the cache file still open for writing does not
        // match the filter.
        File[] listFiles = this.dir.listFiles(recordFilter);
        List<RecordFile> recordFiles;
        if (listFiles == null || listFiles.length == 0) {
            // The empty case returns an immutable list, so callers must not add to the result.
            recordFiles = Collections.emptyList();
        } else {
            if (listFiles != null && listFiles.length > 1) {
                Arrays.sort(listFiles, this.fileComparator);
            }
            recordFiles = new ArrayList<>();
            for (File f : listFiles) {
                recordFiles.add(new RecordFile(f));
            }
        }
        return recordFiles;
    }

    public File getDir() {
        return this.dir;
    }
}
