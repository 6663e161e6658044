/*
 * Plain holder for an event's id, timestamp and session id.
 */
package com.zennora.analytics;

public class EventRecord {
    public String eventId;
    public long timestamp;
    public String sessionId;
}
