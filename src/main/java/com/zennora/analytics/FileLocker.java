/*
 * Wraps a java.nio exclusive file lock on a named file, so callers can hold the lock across
 * processes between lock() and release(). The file is created when absent and kept open while
 * locked; release() closes it.
 */
package com.zennora.analytics;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class FileLocker {

    private final File file;
    private RandomAccessFile lockFile;
    private FileChannel fileChannel;
    private FileLock fileLock;

    public FileLocker(String fileName) {
        file = new File(fileName);
    }

    public synchronized void lock() {
        // An overlapping lock already held inside this JVM is swallowed silently; other failures
        // are logged, and any file already opened is left for release() to close.
        try {
            // If the file neither exists nor can be created, a warning is logged and no lock is
            // taken.
            if ((!file.exists() && !file.createNewFile())) {
                AgentLogger.logWarning("create new lock file failed");
            } else {
                lockFile = new RandomAccessFile(file, "rw");
                fileChannel = lockFile.getChannel();
                // Blocks until no other process holds a lock on the file.
                fileLock = fileChannel.lock();
            }
        } catch (OverlappingFileLockException e) {
        } catch (Throwable th) {
            AgentLogger.logError(th);
        }
    }

    /**
     * Does nothing unless a lock is held or a file was opened for one. All fields end up null, so
     * calling it twice does no harm.
     */
    public synchronized void release() {
        if (fileLock != null || lockFile != null) {
            try {
                if (fileLock != null) {
                    fileLock.release();
                }
            } catch (Throwable th) {
                AgentLogger.logError(th, "release lock error");
            } finally {
                try {
                    if (lockFile != null) {
                        // Closing the RandomAccessFile also closes its channel, so the later
                        // channel close is a no-op.
                        lockFile.close();
                        lockFile = null;
                    }
                    if (fileChannel != null) {
                        fileChannel.close();
                        fileChannel = null;
                    }
                } catch (Throwable th) {
                    AgentLogger.logError(th);
                }
                fileLock = null;
            }
        }
    }
}
