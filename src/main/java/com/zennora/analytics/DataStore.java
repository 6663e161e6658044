/*
 * Stores analytics events in a SQLite table and falls back to a size-limited file store when
 * inserts fail. saveEvent stamps the record on the caller's thread and then passes the write to
 * one background thread; loadEvents, getEventCount and deleteEvents run on the caller's thread.
 * failCount is shared between queued writes. Once it reaches three, the database is no longer
 * tried for saves, so only a successful insert before that point resets it.
 */
package com.zennora.analytics;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * DataStore. {@link RecordStore} is a file store, {@link DbTemplate} is a db store.
 * DataStore are thread safe.
 */
public final class DataStore {
    /**
     * The instance of DataStore
     */
    private static volatile DataStore instance;

    /**
     * The counter of DB failure(Insert).
     */
    private AtomicInteger failCount = new AtomicInteger(0);

    /**
     * The custom record store which is a file store
     */
    private volatile RecordStore eventStore;

    /**
     * The context to init the sqlite instance
     */
    private Context context;

    /**
     * The custom record database which is a sqlite instance
     */
    private volatile DbTemplate eventDb;

    /**
     * Shared by every DataStore; it is rebuilt when missing or shut down, and it runs queued saves
     * one at a time in submission order.
     */
    private static volatile ExecutorService executor;

    /**
     * Job process for data storage
     */
    private static void submitTask(Task task) {
        // A failure to schedule the task, such as a rejected execution, is logged and that event
        // is dropped.
        try {
            if (executor == null || executor.isShutdown()) {
                // 同步进行执行器的设置
                synchronized (DataStore.class) {
                    if (executor == null || executor.isShutdown()) {
                        executor = Executors.newSingleThreadExecutor();
                    }
                }
            }
            executor.execute(task);
        } catch (Throwable e) {
            AgentLogger.logError(e);
        }
    }

    private DataStore(Context context) {
        this.context = context;
        new EventRecord2();
    }

    /**
     * Get the single instance of the DataStore class.
     *
     * @param context to init the sqlite instance
     * @return DataStore
     */
    public static DataStore getInstance(Context context) {
        // Only the context from the first call is kept; the context passed on later calls is
        // ignored.
        if (instance == null) {
            synchronized (DataStore.class) {
                if (instance == null) {
                    instance = new DataStore(context);
                }
            }
        }
        return instance;
    }

    /**
     * Lazily creates the file based {@link RecordStore}. If it is already
     * initialized, just return it.
     *
     * @return the record store
     */
    public RecordStore getEventStore() {
        if (eventStore == null) {
            synchronized (this) {
                if (eventStore == null) {
                    // These caps are applied by RecordStore; they are set once, when the store is
                    // first needed.
                    CacheConfig sizeLimit = new CacheConfig();
                    sizeLimit.maxFileSize = 32768L;
                    sizeLimit.maxAgeMillis = 60000L;
                    sizeLimit.maxRecordCount = 20;
                    sizeLimit.dataDirName = "tr007";
                    sizeLimit.recorderDirName = "wk.data";
                    eventStore = new RecordStore(context, sizeLimit);
                }
            }
        }
        return eventStore;
    }

    /**
     * Get the database for store custom data.Based on {@link com.zennora.analytics.EventRecord2}, create the database table
     *
     * @return DbTemplate
     * @see DbTemplate
     */
    private DbTemplate getEventDb() {
        if (eventDb == null) {
            // Locks on DataStore.class, while getEventStore locks on the instance. ensureTable
            // runs once, before the first query, and its result is only logged.
            synchronized (DataStore.class) {
                if (eventDb == null) {
                    eventDb = new DbTemplate(context, "wkagent_ce.db");
                    boolean update = eventDb.ensureTable(EventRecord2.class);
                    AgentLogger.logFormatted("customEventUpdateResult[%s]", update);
                }
            }
        }
        return eventDb;
    }

    /**
     * Save custom event to database. For failure of database, consider the counter and
     * mock setting and save custom record to file.
     *
     * @param record the event to save
     * @see EventRecord2
     */
    public void saveEvent(final EventRecord2 record) {
        // Stamped before queuing, so the flags reflect the moment of saving; a record from the
        // no-argument constructor ignores this, because putExtra refuses it.
        record.putExtra("rb", DeviceFlags.getNetworkFlags(context).toHexString());
        submitTask(new Task() {
            @Override
            public void run() {
                // After 3 failed inserts, events go to the file store instead.
                boolean useTestRecorder = failCount.get() >= 3;
                AgentLogger.logFormatted("save custom event[%s], useTestRecorder = %s", record, useTestRecorder);
                // The dbFailureMock flag forces the file path whatever the counter says.
                if (AgentConfig.dbFailureMock || useTestRecorder) {
                    getEventStore().write(record.toString());
                } else {
                    int resultInsert = -1;
                    try {
                        resultInsert = getEventDb().insert(record);
                        // -1 gets exactly one retry. A thrown error also counts as -1, only a
                        // positive result resets the counter, and 0 neither resets nor raises it.
                        if (resultInsert == -1) {
                            resultInsert = getEventDb().insert(record);
                        }
                        if (resultInsert > 0 && failCount.get() > 0) {
                            failCount.set(0);
                        }
                    } catch (Throwable e) {
                        AgentLogger.logError(e);
                        resultInsert = -1;
                    }
                    // The record goes to the file store so it is not lost; the counter rises once
                    // per failed save, not once per attempt.
                    if (resultInsert == -1) {
                        failCount.incrementAndGet();
                        getEventStore().write(record.toString());
                    }
                }
            }
        });
    }

    /**
     * Load custom events from database
     *
     * @return the list of EventRecord2
     */
    public List<EventRecord2> loadEvents() {
        // The condition "1" matches every row; "_d" is the column EventRecord2 maps seq to, and 20
        // is passed as the row count.
        String condition = "1";
        return getEventDb().queryList(EventRecord2.class, condition,
                ("_" + "d"), 20);
    }

    /**
     * Get the size of database
     *
     * @return count of custom events
     */
    public int getEventCount() {
        return getEventDb().countByClass(EventRecord2.class);
    }

    /**
     * Delete data of database
     *
     * @param data the events to delete
     * @see EventRecord2
     */
    public void deleteEvents(List<EventRecord2> data) {
        if (data == null || data.size() == 0) {
            return;
        }
        // For seqs 5 and 6 this builds "_d in ('5','6')" and deletes from table "_a", the table
        // EventRecord2 is mapped to, so rows are matched by seq.
        StringBuilder selection = new StringBuilder();
        selection.append("_" + "d").append(" in (");
        String prefix = ""; // delete events with data seq
        for (EventRecord2 record : data) {
            selection.append(prefix);
            prefix = ",";
            selection.append("'").append(record.seq + "").append("'");
        }
        selection.append(")");
        int ret = getEventDb().delete(("_" + "a"), selection.toString(), null);
        // Retried once; a second -1 is only logged, and the rows stay in the table for the next
        // load.
        if (ret == -1) {
            ret = getEventDb().delete(("_" + "a"), selection.toString(), null);
            if (ret == -1) {
                AgentLogger.logErrorMessage("delete events error!");
            }
        }
    }
}
