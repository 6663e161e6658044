/*
 * A process-wide singleton that maps each registered Triggerable to a set of policies and calls it
 * when a matching event happens. Events come from the public on* methods, from a receiver for
 * screen and connectivity broadcasts, and from a handler that raises MAX_DELAY every flush
 * interval once init has run. Every event becomes a task on one single-thread executor, which
 * scans all registrations and queues the trigger calls on that same executor, so triggers run one
 * at a time in arrival order. The receiver and timer exist only after init, which onProcessStart
 * calls.
 */
package com.zennora.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TriggerManager {

    public enum TriggerPolicy {
        /**
         * 切换到后台时触发
         */
        GOTO_BACKGROUND,
        /**
         * 进程启动
         */
        PROCESS_START,
        /**
         * 第一次Activity启动时触发
         */
        FIRST_ACTIVITY_START,
        /**
         * 第一次Activity启动时，延迟3秒触发
         */
        START_DELAY_3_SECONDS,
        /**
         * 亮屏3秒触发
         */
        SCREEN_ON_3_SECONDS,
        /**
         * 每次灭屏时触发
         */
        SCREEN_OFF,
        /**
         * 每次亮屏时触发
         */
        SCREEN_ON,
        /**
         * Wi-Fi连上时
         */
        WIFI_CONNECT,
        /**
         * 各种网络连上时(Wi-Fi也会调用)
         */
        NETWORK_CONNECT,
        /**
         * 结束App时触发
         */
        APP_TERMINAL,
        /**
         * App发生异常时
         */
        APP_CRASH,
        /**
         * 最大延迟触发(policy MAX_DELAY必须是DelayableTriggerable)
         */
        MAX_DELAY,
        /**
         * 每次计数满足一定数量时触发(policy MAX_COUNT必须是CountableTriggerable)
         */
        MAX_COUNT,
        /**
         * Activity onDestroy时
         */
        ACTIVITY_DESTROY;

        /**
         * Returns each constant's own name; START_DELAY_3_SECONDS has no case, but the default
         * gives the same text.
         */
        @Override
        public String toString() {
            switch (this) {
                case GOTO_BACKGROUND:
                    return "GOTO_BACKGROUND";
                case PROCESS_START:
                    return "PROCESS_START";
                case FIRST_ACTIVITY_START:
                    return "FIRST_ACTIVITY_START";
                case SCREEN_OFF:
                    return "SCREEN_OFF";
                case SCREEN_ON:
                    return "SCREEN_ON";
                case WIFI_CONNECT:
                    return "WIFI_CONNECT";
                case NETWORK_CONNECT:
                    return "NETWORK_CONNECT";
                case APP_TERMINAL:
                    return "APP_TERMINAL";
                case APP_CRASH:
                    return "APP_CRASH";
                case MAX_DELAY:
                    return "MAX_DELAY";
                case MAX_COUNT:
                    return "MAX_COUNT";
                case ACTIVITY_DESTROY:
                    return "ACTIVITY_DESTROY";
                case SCREEN_ON_3_SECONDS:
                    return "SCREEN_ON_3_SECONDS";
                default:
                    return super.toString();
            }
        }
    }

    private final static TriggerManager INSTANCE = new TriggerManager();

    private TriggerManager() {
    }

    public static TriggerManager getInstance() {
        return INSTANCE;
    }

    /**
     * A thread-safe map, since addTrigger may run while the executor iterates it; each triggerable
     * has one policy set, and a later addTrigger replaces the earlier one.
     */
    private final Map<Triggerable, EnumSet<TriggerPolicy>> triggerPolicies = new ConcurrentHashMap<Triggerable, EnumSet<TriggerPolicy>>();
    /**
     * One worker thread, so event scans and trigger calls never overlap and keep their submission
     * order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private HandlerThread handlerThread = new HandlerThread("com.zennora.analytics.trigger");
    /**
     * Guards init, since a HandlerThread throws if it is started twice.
     */
    private boolean started = false;
    private Handler handler;
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    fireEvents(EnumSet.of(TriggerPolicy.SCREEN_OFF));
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    fireEvents(EnumSet.of(TriggerPolicy.SCREEN_ON));
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetworkInfo = connectionManager.getActiveNetworkInfo();
                    // Only a connected Wi-Fi or mobile network fires anything; other network types
                    // and disconnects are ignored.
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            // Both policies go into one event; fireEvents stops for each
                            // triggerable at the first policy that fires, and WIFI_CONNECT comes
                            // first in enum order, so a triggerable registered for both gets only
                            // WIFI_CONNECT.
                            fireEvents(EnumSet.of(TriggerPolicy.WIFI_CONNECT, TriggerPolicy.NETWORK_CONNECT));
                        } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            fireEvents(EnumSet.of(TriggerPolicy.NETWORK_CONNECT));
                        }
                    }
                }
            } catch (Throwable th) {
                AgentLogger.logThrowable(th);
            }
        }
    };

    public void init(Context context) {
        if (started) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(screenReceiver, filter);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    TriggerManager.getInstance().fireEvents(EnumSet.of(TriggerPolicy.MAX_DELAY));
                    // Rearms itself, so MAX_DELAY is raised every flush interval from then on;
                    // each DelayableTriggerable then decides by its own interval whether to fire.
                    sendEmptyMessageDelayed(1, AgentConfig.getFlushInterval());
                } catch (Throwable th) {
                    AgentLogger.logThrowable(th);
                }
            }
        };
        handler.sendEmptyMessageDelayed(1, AgentConfig.getFlushInterval());
        started = true;
    }

    public void addTrigger(Triggerable triggerable, EnumSet<TriggerPolicy> policies) {
        // MAX_DELAY and MAX_COUNT need the extra timing or count methods, so a mismatched
        // registration is logged and dropped.
        if (policies.contains(TriggerPolicy.MAX_DELAY) && !(triggerable instanceof DelayableTriggerable)) {
            Log.e("WkAnalyticsAgent", "MAX_DELAY must be DelayableTriggerable");
            return;
        }
        if (policies.contains(TriggerPolicy.MAX_COUNT) && !(triggerable instanceof CountableTriggerable)) {
            Log.e("WkAnalyticsAgent", "MAX_COUNT must be CountableTriggerable");
            return;
        }
        triggerPolicies.put(triggerable, policies);
    }

    /**
     * Returns true when a trigger call was queued, which tells fireEvents to stop trying this
     * triggerable's other policies. The call runs later on the same executor, after the current
     * scan finishes.
     */
    private boolean fireTrigger(final Triggerable triggerable, final TriggerPolicy policy) {
        if ((policy == TriggerPolicy.MAX_DELAY) && (triggerable instanceof DelayableTriggerable)) {
            final DelayableTriggerable t = (DelayableTriggerable) triggerable;
            long lastTriggerSpan = System.currentTimeMillis() - t.getLastTriggerTime();
            // Skips while less than the interval has passed: with an interval of 60000 ms, a last
            // trigger 20000 ms ago skips and one 70000 ms ago fires. A negative span, from a last
            // time in the future, always fires.
            if (t.getTriggerInterval() > lastTriggerSpan && lastTriggerSpan >= 0) {
                return false;
            } else {
                AgentLogger.log("#trigger# [%s] policy[%s]", triggerable.getClass().getSimpleName(), policy.toString());
                executor.execute(new Task() {
                    @Override
                    public void run() {
                        triggerable.trigger(policy);
                    }
                });
                return true;
            }
        } else if ((policy == TriggerPolicy.MAX_COUNT) && (triggerable instanceof CountableTriggerable)) {
            final CountableTriggerable t = (CountableTriggerable) triggerable;
            // A max count of zero or less disables this policy; otherwise it fires once the count
            // reaches the max, so a max of 50 fires at count 50 but not at 49.
            if (t.getMaxCount() <= 0) {
                return false;
            } else if (t.getCount() < t.getMaxCount()) {
                return false;
            } else {
                AgentLogger.log("#trigger# [%s] policy[%s]", triggerable.getClass().getSimpleName(), policy.toString());
                executor.execute(new Task() {
                    @Override
                    public void run() {
                        triggerable.trigger(policy);
                    }
                });
                return true;
            }
        } else if (policy == TriggerPolicy.START_DELAY_3_SECONDS || policy == TriggerPolicy.SCREEN_ON_3_SECONDS) {
            AgentLogger.log("#trigger# [%s] policy[%s]", triggerable.getClass().getSimpleName(), policy.toString());
            executor.execute(new Task() {
                @Override
                public void run() {
                    try {
                        // The sleep runs on the single executor thread, so every other queued task
                        // also waits these 3 seconds; an interrupt skips the trigger.
                        Thread.sleep(3000);
                        triggerable.trigger(policy);
                    } catch (InterruptedException e) {
                    }
                }
            });
            return true;
        } else {
            AgentLogger.log("#trigger# [%s] policy[%s]", triggerable.getClass().getSimpleName(), policy.toString());
            executor.execute(new Task() {
                @Override
                public void run() {
                    triggerable.trigger(policy);
                }
            });
            return true;
        }
    }

    private void fireEvents(final EnumSet<TriggerPolicy> policies) {
        executor.execute(new Task() {
            @Override
            public void run() {
                // For each triggerable, policies are tried in enum order, and canTrigger is asked
                // before each matching candidate.
                for (Map.Entry<Triggerable, EnumSet<TriggerPolicy>> entry : TriggerManager.this.triggerPolicies.entrySet()) {
                    Triggerable triggerable = entry.getKey();
                    EnumSet<TriggerPolicy> set = entry.getValue();
                    for (TriggerPolicy policy : policies) {
                        if (set.contains(policy)) {
                            if (triggerable.canTrigger()) {
                                if (fireTrigger(triggerable, policy)) {
                                    // At most one trigger per triggerable per event.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    public void onProcessStart(Context context) {
        // Sets up the receiver and timer on the first call before raising PROCESS_START; later
        // calls only raise it.
        init(context);
        fireEvents(EnumSet.of(TriggerPolicy.PROCESS_START));
    }

    public void onFirstActivityStart(Context context) {
        // FIRST_ACTIVITY_START comes before START_DELAY_3_SECONDS in enum order and always queues
        // when canTrigger allows it, so a triggerable with both policies then gets only the
        // immediate one.
        fireEvents(EnumSet.of(TriggerPolicy.START_DELAY_3_SECONDS, TriggerPolicy.FIRST_ACTIVITY_START));
    }

    public void onMaxCount() {
        // Each CountableTriggerable registered for MAX_COUNT checks its own count against its own
        // max.
        fireEvents(EnumSet.of(TriggerPolicy.MAX_COUNT));
    }

    public void onAppCrash() {
        fireEvents(EnumSet.of(TriggerPolicy.APP_CRASH));
    }

    public void onAppTerminal() {
        fireEvents(EnumSet.of(TriggerPolicy.APP_TERMINAL));
    }

    public void onGotoBackground() {
        fireEvents(EnumSet.of(TriggerPolicy.GOTO_BACKGROUND));
    }

    public void onActivityDestroy() {
        fireEvents(EnumSet.of(TriggerPolicy.ACTIVITY_DESTROY));
    }
}
