/*
 * Reports free space on the data partition and the size of cached event data, combining the
 * database file with files in the event store directory.
 */
package com.zennora.analytics;

import android.content.Context;
import android.os.Environment;
import android.text.format.Formatter;

import java.io.File;

public class StorageUtils {
	public static long getDataFreeSpace() {
		File path = Environment.getDataDirectory();
		return path.getFreeSpace();
	}
	
	public static boolean isDataLowSpace() {
		// Threshold is 50 MiB, 52428800 bytes; exactly that much free counts as low.
		return getDataFreeSpace() <= 50 * 1024 * 1024;
	}
	
	public static String formatFileSize(Context context, long fileSize) {
		return Formatter.formatFileSize(context, fileSize);
	}

    /**
     * 获取缓存的大小，包括数据库文件和缓存目录下的文件
     */
	public static long getCacheSize(Context context) {
		long cacheSize = 0;
		
		File db = context.getDatabasePath("wkagent_ce.db");
		if (db != null && db.exists()) {
			cacheSize += db.length();
			AgentLogger.verbose("dbFile = %s, length = %s", db.getAbsolutePath(), db.length());
		}
		
		File recordDir = DataStore.getInstance(context).getEventStore().getDir();
		if (recordDir.exists() && recordDir.isDirectory()) {
			// Only direct children are summed; a subdirectory adds its own length, not its
			// contents.
			for (File f : recordDir.listFiles()) {
				cacheSize += f.length();
			}
		}

		return cacheSize;
	}

}
