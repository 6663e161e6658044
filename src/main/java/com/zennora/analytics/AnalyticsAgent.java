/*
 * Process-wide facade that keeps the context from the first init call and forwards each recorded
 * event to the EventRecorder singleton built from that context.
 */
package com.zennora.analytics;

import android.content.Context;

import java.util.Map;

public final class AnalyticsAgent {
    private static final AnalyticsAgent INSTANCE = new AnalyticsAgent();
    private boolean initialized = false;
    private Context mContext;

    private AnalyticsAgent() {
    }

    public static AnalyticsAgent getInstance() {
        return INSTANCE;
    }

    /**
     * Only the first call takes effect, and later contexts are ignored.
     */
    public void init(Context context) {
        if (!initialized) {
            mContext = context;
            AgentLogger.verbose("initWithContext =%s", context);
            initialized = true;
        }
    }

    /**
     * init must run first, because the stored context is handed to EventRecorder.getInstance, and
     * whichever context builds that singleton first is kept for good.
     */
    public void recordEvent(String eventId, Map<String, String> params, String sessionId, long ts) {
        EventRecorder.getInstance(mContext).recordEvent(eventId, params, sessionId, ts);
    }
}
