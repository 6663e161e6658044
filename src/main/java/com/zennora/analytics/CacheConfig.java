/*
 * Holds record-file rollover limits and directory names; defaults seal a file after 10 lines,
 * 600000 ms or 32768 bytes.
 */
package com.zennora.analytics;

public class CacheConfig {
    public String dataDirName;
    public long maxAgeMillis;
    public long maxFileSize;
    public int maxRecordCount;
    public String recorderDirName;

    public CacheConfig() {
        this.maxRecordCount = 10;
        this.maxAgeMillis = 600000;
        this.maxFileSize = 32768;
        this.dataDirName = "data";
        this.recorderDirName = "text_recorder";
    }
}
