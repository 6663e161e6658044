/*
 * Public static entry point of the agent. Each call checks its arguments, reads the timestamp on
 * the caller's thread and hands the work to agentCore through TaskExecutor2, so events keep the
 * time they happened rather than the time they are processed. Built-in events such as register,
 * login, payment, reward and item use go out as non-user events with fixed "$" names. They carry
 * the signed-in user id from currentUserId when one is set. Payment calls share pendingPayExtras:
 * onPayStart stores its parameters by order id, and the success, cancel or error call for that id
 * merges them in and removes the entry.
 */
package com.zennora.analytics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class WkAnalyticsAgent {

    /**
     * Shared core that receives every call; WkMultiProcessAgentService also reaches it through
     * getAgentCore.
     */
    private static AnalyticsAgent2 agentCore = new AnalyticsAgent2();

    /**
     * Set by onProfileSignIn and cleared by onProfileSignOff. When it is null or empty, no $uid is
     * added.
     */
    private static String currentUserId;
    /**
     * Parameters of started payments keyed by order id, kept until a matching success, cancel or
     * error call. An order that never finishes stays in the map.
     */
    private static Map<String,Map<String,String>> pendingPayExtras = new HashMap<String,Map<String,String>>();

    public final static class PaySource {
        public static final int GooglePlay = 1;
        public static final int Alipay = 2;
        public static final int Unipay = 3;
        public static final int Tenpay = 4;
        public static final int ChinaMobile = 5;
        public static final int ChinaUnicom = 6;
        public static final int ChinaTelecom = 7;
        public static final int Paypal = 8;
        public static final int Shengpay = 9;
    }

    /**
     * Always switches to release mode before initializing the core, so a debug mode set earlier
     * through setDebugMode is replaced.
     */
    public static synchronized void startWithConfigure(WkAnalyticsConfig config) {
        if (config == null) {
            Log.e("WkAnalyticsAgent", "config is null");
            return;
        }
        AgentConfig.setMode(AgentConfig.MODE_RELEASE);
        agentCore.init(config);
    }

    @Deprecated
    public static void onResume(Activity activity) {
    }

    @Deprecated
    public static void onPause(Activity activity) {
    }

    public static void onPageStart(String page) {
        if (TextUtils.isEmpty(page)) {
            Log.w("WkAnalyticsAgent", "onPageStart page is null");
            return;
        }
        // The time is read here, not in the task, so queuing delay does not shift the page time.
        final long startTime = System.currentTimeMillis();
        TaskExecutor2.execute(new Task() {
            @Override
            public void run() {
                agentCore.onPageStart(page, startTime);
            }
        });
    }

    public static void onPageEnd(String page) {
        if (TextUtils.isEmpty(page)) {
            Log.w("WkAnalyticsAgent", "onPageEnd page is null");
            return;
        }
        final long endTime = System.currentTimeMillis();
        TaskExecutor2.execute(new Task() {
            @Override
            public void run() {
                agentCore.onPageEnd(page, endTime);
            }
        });
    }

    public static void onKillProcess(Context ctx) {
        try {
            agentCore.onKillProcess(ctx);
        } catch (Throwable t) {
            AgentLogger.logThrowable(t);
        }
    }

    /**
     * A duration of -1 is passed when the caller gives none.
     */
    public static void onEvent(String funId) {
        onEvent(funId, null, -1);
    }

    public static void onEvent(String funId, Map<String, String> paramMap) {
        onEvent(funId, paramMap, -1);
    }

    public static void onEvent(final String funId, final Map<String, String> paramMap, final long duration) {
        recordEvent(true, funId, paramMap, duration);
    }

    /**
     * userEvent is true for onEvent calls and false for the built-in events from
     * recordSystemEvent. An empty funId is logged and dropped.
     */
    private static void recordEvent(final boolean userEvent, final String funId, final Map<String, String> paramMap, final long duration){
        if (TextUtils.isEmpty(funId)) {
            Log.w("WkAnalyticsAgent", "onEvent funId is null");
            return;
        }
        final long timestamp = System.currentTimeMillis();
        TaskExecutor2.execute(new Task() {
            @Override
            public void run() {
                agentCore.onEvent(userEvent, funId, paramMap, timestamp, duration);
            }
        });
    }

    private static void recordSystemEvent(String funId, Map<String, String> paramMap) {
        recordEvent(false, funId, paramMap, -1);
    }

    public static void onRegister(String vendor, String userId) {
        if (TextUtils.isEmpty(userId)) {
            Log.w("WkAnalyticsAgent", "onRegisterUser userId is empty");
            return;
        }
        // The provider key is added only for a non-empty vendor, so the event may carry just $uid.
        Map<String, String> paramMap = new HashMap<String, String>(2);
        if (!TextUtils.isEmpty(vendor))
            paramMap.put("provider", vendor);
        paramMap.put("$uid", userId);
        recordSystemEvent("$register", paramMap);
    }

    public static void onProfileSignIn(String vendor, String userId) {
        if (TextUtils.isEmpty(userId)) {
            Log.w("WkAnalyticsAgent", "onProfileSignIn userId is empty");
            return;
        }
        // Stored before sending, so later pay, charge, reward, purchase and use events include
        // this user id.
        currentUserId = userId;

        Map<String, String> paramMap = new HashMap<String, String>(2);
        if (!TextUtils.isEmpty(vendor))
            paramMap.put("provider", vendor);
        paramMap.put("$uid", userId);
        recordSystemEvent("$login", paramMap);
    }

    /**
     * The $uid value is the id at the time of the call, which is null when nobody is signed in.
     * currentUserId is cleared only after the event is queued.
     */
    public static void onProfileSignOff() {
        Map<String, String> paramMap =  new HashMap<String, String>(1);
        paramMap.put("$uid", currentUserId);
        recordSystemEvent("$logout", paramMap);
        currentUserId = null;
    }

    public static void onPayStart(String orderId, double paymentAmount, String payee, int currencyAmount, int currencyType) {
        // Negative amounts and empty order ids are dropped. Starting an order id again replaces
        // the parameters stored for it.
        if(paymentAmount < 0.00 || TextUtils.isEmpty(orderId)) {
            return;
        }
        Map<String, String> paramMap = new HashMap<String, String>(6);
        paramMap.put("cash", Double.toString(paymentAmount));
        paramMap.put("item", payee);
        paramMap.put("number", "" + currencyAmount);
        paramMap.put("source", "" + currencyType);
        paramMap.put("orderId",orderId);
        if(!TextUtils.isEmpty(currentUserId)){
            paramMap.put("$uid",currentUserId);
        }
        // The same map is both stored and sent, so its entries are reused when the order finishes.
        pendingPayExtras.put(orderId,paramMap);
        recordSystemEvent("$paystart", paramMap);
    }

    public static void onPaySuccess(String orderId) {
        if(TextUtils.isEmpty(orderId)){
            return;
        }
        Map<String, String> paramMap = new HashMap<String, String>(2);
        paramMap.put("orderId",orderId);
        if(!TextUtils.isEmpty(currentUserId)){
            paramMap.put("$uid",currentUserId);
        }
        // Example: after onPayStart("A1", 9.99, "gem", 100, 2), onPaySuccess("A1") sends
        // orderId=A1 plus cash=9.99, item=gem, number=100 and source=2, then removes the entry. A
        // second onPaySuccess("A1") sends only orderId and any $uid. Stored values overwrite
        // same-named keys, so a $uid saved at start replaces the current one.
        if(pendingPayExtras.containsKey(orderId)){
            if(pendingPayExtras.get(orderId)!=null){
                paramMap.putAll(pendingPayExtras.get(orderId));
            }
            pendingPayExtras.remove(orderId);
        }
        recordSystemEvent("$paysuccess", paramMap);
    }

    public static void onPayCancel(String orderId) {
        if(TextUtils.isEmpty(orderId)){
            return;
        }
        Map<String, String> paramMap =  new HashMap<String, String>(2);
        paramMap.put("orderId",orderId);
        if(!TextUtils.isEmpty(currentUserId)){
            paramMap.put("$uid",currentUserId);
        }
        if(pendingPayExtras.containsKey(orderId)){
            if(pendingPayExtras.get(orderId)!=null){
                paramMap.putAll(pendingPayExtras.get(orderId));
            }
            pendingPayExtras.remove(orderId);
        }
        recordSystemEvent("$paycancel", paramMap);
    }

    public static void onPayError(String orderId, String errorCode) {
        if(TextUtils.isEmpty(orderId)){
            return;
        }
        Map<String, String> paramMap =  new HashMap<String, String>(3);
        paramMap.put("orderId",orderId);
        paramMap.put("label", errorCode);
        if(!TextUtils.isEmpty(currentUserId)){
            paramMap.put("$uid",currentUserId);
        }
        // The stored start parameters hold no "label" key, so the error code survives the merge.
        if(pendingPayExtras.containsKey(orderId)){
            if(pendingPayExtras.get(orderId)!=null){
                paramMap.putAll(pendingPayExtras.get(orderId));
            }
            pendingPayExtras.remove(orderId);
        }
        recordSystemEvent("$payerror", paramMap);
    }

    /**
     * Negative amounts are ignored; zero is still sent.
     */
    public static void onCharge(double paymentAmount) {
        if(paymentAmount < 0.00)
            return;

        Map<String, String> paramMap =  new HashMap<String, String>(2);
        paramMap.put("amount", Double.toString(paymentAmount));
        if(!TextUtils.isEmpty(currentUserId)){
            paramMap.put("$uid",currentUserId);
        }
        recordSystemEvent("$charge", paramMap);
    }

    public static void onReward(double currencyAmount, String reason) {
        if(currencyAmount < 0.00) {
            return;
        }
        Map<String,String> paramMap =  new HashMap<String, String>(3);
        paramMap.put("reason", reason);
        paramMap.put("amount", Double.toString(currencyAmount));
        if(!TextUtils.isEmpty(currentUserId)){
            paramMap.put("$uid",currentUserId);
        }
        recordSystemEvent("$reward", paramMap);
    }

    /**
     * An empty item or negative price drops the call, while number is sent as given, including
     * zero or negative values.
     */
    public static void onPurchase(String item, int number, double price) {
        if(TextUtils.isEmpty(item) || price < 0.00) {
            return;
        }
        Map<String, String> paramMap =  new HashMap<String, String>(4);
        paramMap.put("item", item);
        paramMap.put("number", "" + number);
        paramMap.put("amount", Double.toString(price));
        if(!TextUtils.isEmpty(currentUserId)){
            paramMap.put("$uid",currentUserId);
        }
        recordSystemEvent("$purchase", paramMap);
    }

    public static void onUse(String item, int number) {
        if(TextUtils.isEmpty(item)) {
            return;
        }
        Map<String, String> paramMap =  new HashMap<String, String>(3);
        paramMap.put("item", item);
        paramMap.put("number", "" + number);
        if(!TextUtils.isEmpty(currentUserId)){
            paramMap.put("$uid",currentUserId);
        }
        recordSystemEvent("$use", paramMap);
    }

    /**
     * Negative values are ignored, so the -1 "no override" state cannot be restored from here.
     */
    public static void setSessionContinueMillis(long milliseconds) {
        if(milliseconds >= 0) {
            AgentConfig.setSessionContinueMillis(milliseconds);
        }
    }

    @Deprecated
    public static void openActivityDurationTrack(boolean isOpen) {
    }

    /**
     * Each switch goes through AgentConfig.setMode, which also replaces the logger trees. Asking
     * for the current mode again changes nothing.
     */
    public static void setDebugMode(boolean debugEnable) {
        if (debugEnable) {
            AgentConfig.setMode(AgentConfig.MODE_REALTIME_DEBUG);
        }
        else {
            AgentConfig.setMode(AgentConfig.MODE_RELEASE);
        }
    }

    /**
     * True only when the last applied mode is realtime debug. setRealtimeDebug changes the flag
     * without changing this result.
     */
    static boolean isDebugEnable() {
        return AgentConfig.mode == AgentConfig.MODE_REALTIME_DEBUG;
    }

    /**
     * Writes the flag directly, without the other settings that setMode changes along with it.
     */
    static void setRealtimeDebug(boolean realtimeDebug) {
        AgentConfig.realtimeDebug = realtimeDebug;
    }

    static boolean isInDbFailureMock() {
        return AgentConfig.dbFailureMock;
    }

    static void setDbFailureMock(boolean dbFailureMock) {
        AgentConfig.dbFailureMock = dbFailureMock;
    }

    static boolean isRealtimeDebugEnable() {
        return AgentConfig.realtimeDebug;
    }

    /**
     * The exception is raised and caught inside this method, so AgentLogger.reportException
     * receives a real stack trace tagged TriggerSelfError.
     */
    static void triggerError() {
        // Array of length 3, accessing index 4 raises ArrayIndexOutOfBoundsException
        try {
            int[] err = new int[3];
            int outOfRange = err[4];
        } catch (Throwable t) {
            AgentLogger.reportException(t, "TriggerSelfError");
        }
    }

    public static void setCatchUncaughtExceptions(boolean catchException) {
        AgentConfig.catchUncaughtExceptions = catchException;
    }

    public static boolean isCrashEnable() {
        return AgentConfig.catchUncaughtExceptions;
    }

    public static String sdkVersion() {
        return "2.1.3";
    }

    /**
     * Returns null for a null context; otherwise the value comes from DeviceInfo.getDhid.
     */
    public static String getSDKDeviceId(Context context) {
        if (context == null) {
            Log.e("WkAnalyticsAgent", "getSDKDeviceId context is null");
            return null;
        }
        return DeviceInfo.getDhid(context);
    }

    /**
     * Null or empty clears the id; otherwise the id is trimmed. An id of only whitespace leaves
     * the previous value in place.
     */
    public static void setAppDeviceId(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            AgentConfig.appDeviceId = null;
        }
        else if (!TextUtils.isEmpty(deviceId)) {
            deviceId = deviceId.trim();
            if (!TextUtils.isEmpty(deviceId)) {
                AgentConfig.appDeviceId = deviceId;
            }
        }
    }

    static AnalyticsAgent2 getAgentCore() {
        return agentCore;
    }
}
