/*
 * TriggerManager checks canTrigger first, then calls trigger with the matched policy.
 */
package com.zennora.analytics;

public interface Triggerable {
    void trigger(TriggerManager.TriggerPolicy policy);
    boolean canTrigger();
}
