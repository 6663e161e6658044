/*
 * Checks that AppListUploader records the app list on its first trigger and skips a later one in
 * the same process. After each trigger the test drains the uploader's private executor, so the
 * last trigger time is read only once the queued work is done.
 */
package com.zennora.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app list is recorded once per process. */
@RunWith(RobolectricTestRunner.class)
public class TrackersRecordOnceTest {
    @Test
    public void secondTriggerDoesNotRecordAgain() throws Exception {
        AppListUploader uploader = AppListUploader.getInstance();
        uploader.trigger(TriggerManager.TriggerPolicy.MAX_DELAY);
        finishQueuedWork(uploader);
        // Positive only if the first trigger recorded, after which canTrigger must be false.
        long recorded = uploader.getLastTriggerTime();
        assertTrue(recorded > 0);
        assertFalse(uploader.canTrigger());

        // A second later, a new recording would store a different trigger time, so the equality
        // below shows the second trigger was skipped.
        SystemClock.sleep(1000);
        uploader.trigger(TriggerManager.TriggerPolicy.MAX_DELAY);
        finishQueuedWork(uploader);
        assertEquals(recorded, uploader.getLastTriggerTime());
    }

    /** Waits for the recording and the upload it queues on the uploader's thread. */
    private static void finishQueuedWork(AppListUploader uploader) throws Exception {
        Field field = AppListUploader.class.getDeclaredField("executor");
        field.setAccessible(true);
        ExecutorService executor = (ExecutorService) field.get(uploader);
        // The uploader's thread runs tasks in order, so each empty task ends after the work queued
        // before it. The second round also covers the upload that the recording queued while the
        // first round waited.
        executor.submit(() -> { }).get();
        executor.submit(() -> { }).get();
    }
}
