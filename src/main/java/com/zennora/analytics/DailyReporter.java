/*
 * Sends one "dcdau" event per calendar day when TriggerManager calls trigger. The time of the last
 * successful report is kept as a decimal string in a file under the app's files directory, and
 * every read or write of it goes through a FileLocker on that path. trigger checks that file to
 * skip a second report on the same day and holds the lock while the upload runs. It writes the new
 * time only when the upload callback reports success. init must run first, because every path uses
 * the stored context.
 */
package com.zennora.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

public final class DailyReporter implements DelayableTriggerable {

    private static final DailyReporter INSTANCE = new DailyReporter();

    private Context context;
    private boolean initialized = false;

    private long lastReportTime = -1;

    private DailyReporter() {
    }

    public static DailyReporter getInstance() {
        return INSTANCE;
    }

    /**
     * Only the first call stores a context; later calls are ignored, even when they pass a
     * different context.
     */
    public void init(Context context) {
        if (!initialized) {
            this.context = context;
            this.initialized = true;
        }
    }

    @Override
    public synchronized void trigger(TriggerManager.TriggerPolicy policy) {
        AgentLogger.log("DailyRecorder trigger: policy = %s", policy);

        // daily report only once a day
        if (isReportedToday()) {
            AgentLogger.log("DailyRecorder already report dcdau today");
            return;
        }

        // lock the daily record file until the upload finishes
        final FileLocker fileLock = getFileLock();
        fileLock.lock();

        EventRecord2 record = buildDailyRecord();

        // update last report time first (cached in memory)
        lastReportTime = System.currentTimeMillis();

        EventUploadExecutor.uploadWithCallback(record,
                context,
                new EventUploadExecutor.UploadResultCallback() {
            @Override
            public void onResult(boolean success) {
                // Only success writes the file. After a failure, isReportedToday still returns
                // false and the next trigger retries, while the in-memory time already spaces that
                // retry by the report interval.
                if (success) {
                    saveLastReportTime(System.currentTimeMillis());
                }
                fileLock.release();
            }
        });
    }

    /**
     * Builds the event with sequence 0 and no session id. "rt" is "1", and "rb" holds the hex form
     * of the device's network flags.
     */
    private EventRecord2 buildDailyRecord() {
        HashMap<String, String> dailyMap = new HashMap<String, String>();
        dailyMap.put("netmode", NetworkUtils.getNetworkType(context));
        dailyMap.put("rt", "1");
        dailyMap.put("rb", DeviceFlags.getNetworkFlags(context).toHexString());
        long timeStamp = System.currentTimeMillis();
        return new EventRecord2(context, "dcdau", dailyMap, timeStamp, 0, null);
    }

    /**
     * Reads only the persisted time, so an attempt whose upload failed does not count. In hours 0
     * and 23 it always returns false; at other hours it compares year and day of year. Example:
     * with the last report at 10:00 and now 15:00 on the same date, it returns true; at 23:30 on
     * that date, it returns false.
     */
    private boolean isReportedToday() {
        long lastTime = readLastReportTime();
        if (lastTime == -1) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.HOUR_OF_DAY) == 0 || now.get(Calendar.HOUR_OF_DAY) == 23) {
            return false;
        }
        Calendar lastReportedCalendar = Calendar.getInstance();
        lastReportedCalendar.setTimeInMillis(lastTime);
        return now.get(Calendar.YEAR) == lastReportedCalendar.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == lastReportedCalendar.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public boolean canTrigger() {
        return true;
    }

    /**
     * Prefers the in-memory time from this process and falls back to the file. The file read
     * returns -1 when nothing has been saved or the content does not parse.
     */
    @Override
    public synchronized long getLastTriggerTime() {
        if (lastReportTime != -1) {
            return lastReportTime;
        }
        else {
            return readLastReportTime();
        }
    }

    @Override
    public synchronized long getTriggerInterval() {
        return AgentConfig.getReportInterval();
    }

    private FileLocker getFileLock() {
        String dcdauPath = context.getFilesDir() + java.io.File.separator + "__wk_agent_dcdau";
        return new FileLocker(dcdauPath);
    }

    /**
     * Returns -1 for an empty value and whenever reading or parsing throws; the exception is
     * logged, not propagated.
     */
    public synchronized long readLastReportTime() {
        String dcdauPath = context.getFilesDir() + File.separator + "__wk_agent_dcdau";
        FileLocker fileLock = new FileLocker(dcdauPath);
        fileLock.lock();

        long time = -1;
        try {
            String historyTime = FileUtils.readFile(dcdauPath);
            if (!TextUtils.isEmpty(historyTime)) {
                time = Long.parseLong(historyTime);
            }
        } catch (Throwable t) {
            AgentLogger.logException(t);
        } finally {
            fileLock.release();
        }

        return time;
    }

    /**
     * Overwrites the file with the milliseconds value; a failure is only logged.
     */
    public synchronized void saveLastReportTime(long lastReportTime) {
        String dcdauPath = context.getFilesDir() + File.separator + "__wk_agent_dcdau";
        FileLocker fileLock = new FileLocker(dcdauPath);
        fileLock.lock();

        try {
            FileUtils.writeFile(dcdauPath, String.valueOf(lastReportTime));
        } catch (Throwable t) {
            AgentLogger.logException(t);
        } finally {
            fileLock.release();
        }
    }
}
