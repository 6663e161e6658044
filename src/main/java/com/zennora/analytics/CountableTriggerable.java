package com.zennora.analytics;

/**
 * Needed for MAX_COUNT: TriggerManager fires once getCount() reaches getMaxCount().
 */
public interface CountableTriggerable extends Triggerable {
    int getCount();

    int getMaxCount();
}
