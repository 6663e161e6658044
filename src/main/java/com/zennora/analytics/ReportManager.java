/*
 * Runs uploads on one background thread with only one batch in flight; a batch offered while
 * another runs is dropped. saveRecord sends a session record for the first record after the
 * instance is created, for each record until a session upload has succeeded, and for the first
 * record of a new calendar day. onResume and onPause resend the last record after a day change. A
 * record sent at once is tagged rt=1, and a stored one resent by trigger is tagged rt=2.
 * lastSessionRecord, set only after a successful session upload, supplies the day that later
 * records are compared with.
 */
package com.zennora.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sends session and new-device records right away and keeps a persisted copy in RecordStorage
 * until an upload succeeds. trigger retries whatever is still stored.
 */
public class ReportManager implements CountableTriggerable,
        DelayableTriggerable {

    /**
     * Holds the one instance. The Context from the first getInstance call is kept for its
     * lifetime.
     */
    private static volatile ReportManager instance;

    private Context context;
    private RecordStorage recordStorage;
    private DataStore dataStore;

    /**
     * True while an upload task is queued or running; uploadRecords drops new batches while it is
     * set.
     */
    private AtomicBoolean uploading = new AtomicBoolean(false);

    private AtomicBoolean firstReport = new AtomicBoolean(true);

    private ExecutorService executor;

    private AtomicReference<EventRecord2> lastRecord = new AtomicReference<EventRecord2>();

    /**
     * The last session record whose upload succeeded. Its cts is the day that isSameDay compares
     * with now.
     */
    private AtomicReference<EventRecord2> lastSessionRecord = new AtomicReference<EventRecord2>();

    /**
     * Time of the last finished upload attempt, or 0 before any; TriggerManager reads it through
     * getLastTriggerTime.
     */
    private long lastUploadTime = 0;

    private ReportManager(Context context) {
        this.context = context;
        this.recordStorage = new RecordStorage(context);
        this.dataStore = DataStore.getInstance(context);
        // At most one thread, with no idle core thread, which ends after 60 idle seconds. The
        // queue is unbounded, so a full queue never causes a rejection.
        this.executor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public static ReportManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    instance = new ReportManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Example: the first record after start-up is sent as a session record because firstReport is
     * true. Once that upload succeeds, later records on the same day go only to DataStore. The
     * first record after midnight falls on a different day from lastSessionRecord and is sent as a
     * new session record.
     */
    public synchronized void saveRecord(EventRecord2 record) {
        if (record == null) {
            return;
        }

        dataStore.saveEvent(record);
        lastRecord.set(record);

        // no session record has been uploaded yet
        boolean isNewSession = (lastSessionRecord.get() == null);
        if (firstReport.get() || isNewSession || !isSameDay()) {
            if (firstReport.get()) {
                firstReport.set(false);
            }
            // The record is persisted before the upload starts, so a failed or skipped upload can
            // be resent by trigger.
            recordStorage.saveSessionRecord(record);
            reportRecord(record);
        }
    }

    public synchronized void onResume() {
        reportResume();
    }

    public synchronized  void onPause() {
        reportResume();
    }

    /**
     * If getPackageInfo throws, the record is still saved and sent with an empty payload; only a
     * null PackageInfo stops it.
     */
    public synchronized void reportNewDevice() {
        long seq = EventSequence.getInstance().nextSeq();
        long timestamp = System.currentTimeMillis();
        String sessionId = SessionManager.getInstance().getSessionId();

        HashMap<String, String> payloadMap = new HashMap<String, String>();
        try {
            PackageManager pkgManager = context.getPackageManager();
            PackageInfo pInfo = pkgManager.getPackageInfo(context.getPackageName(), 0);
            if (pInfo == null) {
                return;
            }

            payloadMap.put("fiTs", String.valueOf(pInfo.firstInstallTime));
            payloadMap.put("luTs", String.valueOf(pInfo.lastUpdateTime));
        } catch (Throwable t) {
        }

        EventRecord2 record = new EventRecord2(context, "$new_deviceid", payloadMap, timestamp, seq, sessionId);
        // Stored before sending, so trigger can resend it if this upload fails or is dropped.
        recordStorage.saveNewDeviceRecord(record);
        dataStore.saveEvent(record);

        reportRecord(record);
    }

    private synchronized void reportResume() {
        if (lastRecord.get() != null && lastSessionRecord.get() != null && !isSameDay()) {
            // After a day change, resuming or pausing resends the last record as a session record
            // tagged newday=1, stamped with the new day's time.
            lastRecord.get().putExtra("newday", "1");
            // The record is changed in place, so lastRecord keeps the newday extra and the new
            // time for later calls.
            lastRecord.get().cts = System.currentTimeMillis();
            recordStorage.saveSessionRecord(lastRecord.get());
            reportRecord(lastRecord.get());
        }
    }

    /**
     * Compares the year and day of year of the last uploaded session record with now. It returns
     * false when either reference is missing, which callers treat as a new day.
     */
    private boolean isSameDay() {
        if (lastSessionRecord.get() == null || lastRecord.get() == null) {
            return false; // no session yet
        }

        Calendar sessionCalendar = Calendar.getInstance();
        sessionCalendar.setTimeInMillis(lastSessionRecord.get().cts);
        Calendar eventCalendar = Calendar.getInstance();
        eventCalendar.setTimeInMillis(System.currentTimeMillis());
        return (sessionCalendar.get(Calendar.YEAR) == eventCalendar.get(Calendar.YEAR))
                && (sessionCalendar.get(Calendar.DAY_OF_YEAR) == eventCalendar.get(Calendar.DAY_OF_YEAR));
    }

    private void uploadRecords(final List<EventRecord2> records) {

        if (records == null || records.isEmpty()) {
            return;
        }

        // Only one upload runs at a time. A record arriving meanwhile is not queued here, but it
        // is still in RecordStorage for trigger.
        if (uploading.get()) {
            return;
        }
        uploading.set(true);

        try {
            executor.execute(new Task() {
                @Override
                public void run() {
                    try {
                        boolean result = EventUploader2.uploadEvents(records, context);
                        // This time is set even when the upload fails, so the getTriggerInterval
                        // spacing also counts failed attempts.
                        lastUploadTime = System.currentTimeMillis();
                        // On success, each record clears its own stored kind. A session record
                        // also becomes lastSessionRecord, so later records on that day stop being
                        // sent as sessions.
                        if (result) {
                            for (EventRecord2 rec : records) {
                                if (rec.isSessionEvent()) {
                                    lastSessionRecord.set(rec);
                                    recordStorage.removeSessionRecord();
                                } else if (rec.isNewDeviceEvent()) {
                                    recordStorage.removeNewDeviceRecord();
                                }
                            }
                        }
                    } finally {
                        // Cleared in finally, so an exception in the upload does not block every
                        // later upload.
                        uploading.set(false);
                    }
                }
            });
        } catch (Throwable t) {
            // If execute throws, no task will ever clear the flag, so it is reset here.
            uploading.set(false);
        }
    }

    private void reportRecord(EventRecord2 record) {
        if (record == null) {
            return;
        }

        // Sends a copy, so the rt extra stays off the caller's record and off lastRecord.
        EventRecord2 copy = record.copy();
        copy.putExtra("rt", "1");
        List<EventRecord2> records = new ArrayList<EventRecord2>();
        records.add(copy);
        uploadRecords(records);
    }

    @Override
    public synchronized int getCount() {
        // Returns 1 when anything is stored and 0 otherwise, matching getMaxCount of 1.
        return recordStorage.hasPendingRecords() ? 1 : 0;
    }

    @Override
    public synchronized int getMaxCount() {
        return 1;
    }

    @Override
    public synchronized void trigger(TriggerManager.TriggerPolicy policy) {
        // Resends the session record first, then the new-device record. Both are re-read from
        // storage, and the batch is dropped if an upload is already running.
        if (recordStorage.hasPendingRecords()) {
            List<EventRecord2> records = new ArrayList<EventRecord2>();
            EventRecord2 sessionRecord = recordStorage.getSessionRecord();
            if (sessionRecord != null) {
                sessionRecord.putExtra("rt", "2");
                records.add(sessionRecord);
            }
            EventRecord2 newDeviceRecord = recordStorage.getNewDeviceRecord();
            if (newDeviceRecord != null) {
                newDeviceRecord.putExtra("rt", "2");
                records.add(newDeviceRecord);
            }
            uploadRecords(records);
        }
    }

    @Override
    public boolean canTrigger() {
        return true;
    }

    @Override
    public synchronized long getLastTriggerTime() {
        return lastUploadTime;
    }

    @Override
    public synchronized long getTriggerInterval() {
        // Fixed at 60000 ms, whatever the AgentConfig mode.
        return 60 * 1000;
    }
}
