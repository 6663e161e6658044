package com.zennora.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Agent for a process that is not the main one. It binds WkMultiProcessAgentService and forwards
 * lifecycle and event calls through RemoteAgentInterface to the main process's agent core. Calls
 * made before the service connects, or while it is disconnected, wait in a queue and are sent in
 * order once it connects.
 */
public final class WkMultiProcessAgent {
    private static boolean bound = false;
    private static RemoteAgentInterface remote;
    private static final List<Call> pending = new ArrayList<Call>();

    private interface Call {
        void send(RemoteAgentInterface agent) throws RemoteException;
    }

    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (WkMultiProcessAgent.class) {
                remote = RemoteAgentInterface.RemoteAgentStub.asInterface(service);
                for (Call call : pending) {
                    send(call);
                }
                pending.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays, so the system connects again when the service restarts.
            synchronized (WkMultiProcessAgent.class) {
                remote = null;
            }
        }
    };

    private WkMultiProcessAgent() {
    }

    /**
     * Binds the service once; later calls are ignored.
     */
    public static synchronized void startWithContext(Context context, WkAnalyticsConfig config) {
        if (bound) {
            return;
        }
        if (context == null || config == null || !config.isValid()) {
            Log.e("WkAnalyticsAgent", "WkMultiProcessAgent start error: context or config invalid");
            return;
        }
        Context appContext = context.getApplicationContext();
        bound = appContext.bindService(new Intent(appContext, WkMultiProcessAgentService.class),
                connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            Log.w("WkAnalyticsAgent", "bind WkMultiProcessAgentService failed");
        }
    }

    public static void onResume(final String activityName, final long timeStamp) {
        forward(new Call() {
            @Override
            public void send(RemoteAgentInterface agent) throws RemoteException {
                agent.onResume(activityName, timeStamp);
            }
        });
    }

    public static void onPause(final String activityName, final long timeStamp) {
        forward(new Call() {
            @Override
            public void send(RemoteAgentInterface agent) throws RemoteException {
                agent.onPause(activityName, timeStamp);
            }
        });
    }

    public static void onEvent(final boolean escape, final String eventId, Map<String, String> attributes,
                               final long timeStamp, final long duration) {
        // Copied now, so later changes by the caller do not reach a queued call.
        final HashMap<String, String> copy = attributes == null ? null : new HashMap<String, String>(attributes);
        forward(new Call() {
            @Override
            public void send(RemoteAgentInterface agent) throws RemoteException {
                agent.onEvent(escape, eventId, copy, timeStamp, duration);
            }
        });
    }

    private static synchronized void forward(Call call) {
        if (!bound) {
            Log.w("WkAnalyticsAgent", "WkMultiProcessAgent not started, call dropped");
        } else if (remote == null) {
            pending.add(call);
        } else {
            send(call);
        }
    }

    private static void send(Call call) {
        try {
            call.send(remote);
        } catch (Throwable t) {
            AgentLogger.e(t);
        }
    }
}
