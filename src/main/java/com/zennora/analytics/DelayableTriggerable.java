package com.zennora.analytics;

/**
 * Needed for MAX_DELAY: TriggerManager fires once getTriggerInterval() has passed since
 * getLastTriggerTime().
 */
public interface DelayableTriggerable extends Triggerable {
    long getLastTriggerTime();

    long getTriggerInterval();
}
