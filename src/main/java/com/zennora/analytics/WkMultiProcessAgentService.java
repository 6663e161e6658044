/*
 * Bound service that lets other processes of the app send lifecycle, page and event calls over a
 * binder into this process's WkAnalyticsAgent core. Each binder method queues a task on
 * TaskExecutor2 and returns at once. The task passes the caller's arguments on unchanged,
 * including the timestamp taken in the calling process.
 */
package com.zennora.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;

public class WkMultiProcessAgentService extends Service {
    public WkMultiProcessAgentService() {
    }

    /**
     * Created once per service instance, so every client that binds here gets the same binder.
     */
    private final IBinder binder = new RemoteAgentInterface.RemoteAgentStub() {
        @Override
        public void onResume(final String activityName, final long timeStamp) {
            TaskExecutor2.execute(new Task() {
                @Override
                public void run() {
                    WkAnalyticsAgent.getAgentCore().onResume(activityName, timeStamp);
                }
            });
        }

        @Override
        public void onPause(final String activityName, final long timeStamp) {
            TaskExecutor2.execute(new Task() {
                @Override
                public void run() {
                    WkAnalyticsAgent.getAgentCore().onPause(activityName, timeStamp);
                }
            });
        }

        @Override
        public void onPageStart(final String page, final long timeStamp) {
            TaskExecutor2.execute(new Task() {
                @Override
                public void run() {
                    WkAnalyticsAgent.getAgentCore().onPageStart(page,timeStamp);
                }
            });
        }

        @Override
        public void onPageEnd(final String page, final long timeStamp) {
            TaskExecutor2.execute(new Task() {
                @Override
                public void run() {
                    WkAnalyticsAgent.getAgentCore().onPageEnd(page,timeStamp);
                }
            });
        }

        // paramMap arrives from the binder as a raw Map and is passed straight to the core's
        // onEvent.
        @Override
        public void onEvent(final boolean userEvent, final String funId, final Map paramMap, final long timeStamp, final long duration) {
            TaskExecutor2.execute(new Task() {
                @Override
                public void run() {
                    WkAnalyticsAgent.getAgentCore().onEvent(userEvent, funId, paramMap, timeStamp, duration);
                }
            });
        }
    };

    /**
     * Returns the same stub whatever the Intent contains.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
