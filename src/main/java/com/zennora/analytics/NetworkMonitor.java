package com.zennora.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Network link state tracking: on each due MAX_DELAY trigger it reads the network type and records
 * a "$net_change" event when the type differs from the last one it saw in this process.
 */
public final class NetworkMonitor implements DelayableTriggerable {
    private static final NetworkMonitor INSTANCE = new NetworkMonitor();

    private Context context;
    private String lastType;
    private long lastTriggerTime = -1;

    private NetworkMonitor() {
    }

    public static NetworkMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * The first context is kept; its network type at this moment is the first one seen.
     */
    public synchronized void init(Context context) {
        if (this.context == null) {
            this.context = context;
            this.lastType = NetworkUtils.getNetworkType(context);
        }
    }

    @Override
    public synchronized void trigger(TriggerManager.TriggerPolicy policy) {
        lastTriggerTime = System.currentTimeMillis();
        String type = NetworkUtils.getNetworkType(context);
        if (type.equals(lastType)) {
            return;
        }
        Map<String, String> attributes = new HashMap<String, String>(2);
        attributes.put("netmode", type);
        attributes.put("pre", lastType);
        lastType = type;
        AgentLogger.d("network changed to %s", type);
        AnalyticsAgent.getInstance().recordEvent("$net_change", attributes,
                SessionManager.getInstance().getLastSessionId(), lastTriggerTime);
    }

    @Override
    public synchronized boolean canTrigger() {
        return context != null;
    }

    @Override
    public synchronized long getLastTriggerTime() {
        return lastTriggerTime;
    }

    @Override
    public long getTriggerInterval() {
        return AgentConfig.getFlushInterval();
    }
}
