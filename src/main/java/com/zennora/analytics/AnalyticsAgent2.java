/*
 * Runs the analytics agent for one process. init links shared singletons together and registers
 * each collector or uploader with TriggerManager under a set of trigger policies. The activity,
 * page, event and process-exit entry points then add records and notify the trigger manager.
 * Recording only logs an error until init has succeeded. In a non-main process, calls go to
 * WkMultiProcessAgent if its service is declared; in the main process they go through
 * SessionManager and EventRecorder. Activity callbacks come in through the inner AppStateListener,
 * which moves the work onto TaskExecutor and calls back into the synchronized onResume and
 * onPause.
 */
package com.zennora.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zennora.analytics.TriggerManager.TriggerPolicy;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class AnalyticsAgent2 {

    /**
     * 应用上下文环境
     */
    private Context appContext;

    /**
     * 是否已经进行初始化
     */
    private boolean initialized = false;

    /**
     * 应用程序事件操作记录
     */
    private AnalyticsAgent analyticsAgent = AnalyticsAgent.getInstance();

    /**
     * 触发管理
     */
    private TriggerManager triggerManager = TriggerManager.getInstance();

    /**
     * 应用程序列表上传
     */
    private AppListUploader appListUploader = AppListUploader.getInstance();

    /**
     * 应用程序网络链接状态跟踪
     */
    private NetworkMonitor networkTracker = NetworkMonitor.getInstance();

    /**
     * 应用程序生命周期跟踪
     */
    private LifecycleTracker lifecycleTracker = LifecycleTracker.getInstance();

    /**
     * 报告管理
     */
    private ReportManager reportManager;

    /**
     * 会话管理者
     */
    private SessionManager sessionManager = SessionManager.getInstance();


    /**
     * 事件记录
     */
    private EventRecorder eventRecorder;

    /**
     * 设备时间收集分析
     */
    private EventSequence eventSequence= EventSequence.getInstance();

    /**
     * 当前页面Id
     */
    private AtomicReference<String> currentPage = new AtomicReference<String>("");
    /**
     * Timestamp of the moment currentPage started. It begins at 0 and is reset to -1 when the
     * current page ends, so it only means something while currentPage is non-empty.
     */
    private AtomicLong pageStartTime = new AtomicLong();
    /**
     * app 生命周期监听
     */
    private SessionListener appStateListener = new AppStateListener();

    /**
     * app第一个launch的activity
     */
    private AtomicBoolean firstLaunch = new AtomicBoolean(true);

    /**
     * 初始化
     */
    synchronized void init(WkAnalyticsConfig config){
        //多次初始化避免
        if (initialized){
            // Repeat calls are ignored once initialized is true, so the singletons below are wired
            // and the triggers registered only once.
            Log.w("WkAnalyticsAgent", "already initialized");
            return;
        }
        //分析参数
        if (config==null){
            // The null and invalid-config exits leave initialized false, so a later call with a
            // good config can still complete init.
            Log.e("WkAnalyticsAgent", "Initialize error config is null");
            return;
        }
        if (!config.isValid()){
            return;
        }


        // Everything below stores this application context rather than the caller's context.
        appContext = config.application.getApplicationContext();

        // In a secondary process none of the main-process wiring below runs. The agent is marked
        // initialized only when the multi-process service exists; without it, every later call
        // logs the not-initialized error.
        if(!DeviceInfo.isMainProcess(appContext)){
            //非主进程
            if (DeviceInfo.hasMultiProcessService(appContext)) {
                WkMultiProcessAgent.startWithContext(appContext, config);
                initialized = true;
                return;
            }else{
                //多进程Service没有注册
                warnNoMultiProcessService();
                return;
            }
        }else if (DeviceInfo.isMainProcess(appContext)){
            // Only the main process reaches this branch and the wiring that follows.
            DeviceInfo.logDhid(appContext);
        }

        //设置日志级别
        AgentLogger.setLevel(AgentConfig.logLevel);

        // The helpers are initialized in this order before any trigger is registered, so
        // components woken by later triggers find their dependencies ready.
        eventSequence.init(appContext);

        //参数核心工具类事例化-信息存储
        AnalyticsParams.getInstance().init(appContext,config);

        //设置渠道号
        ChannelManager.initChannel(config.mChannelId,appContext);

        // 开始分析数据的接收
        analyticsAgent.init(appContext);

        // 数据报告的报告
        reportManager = ReportManager.getInstance(appContext);

        // ReportManager is created here with the context and then registered under nine policies,
        // including process start and network connect.
        triggerManager.addTrigger(reportManager,
                EnumSet.of(TriggerPolicy.MAX_COUNT, TriggerPolicy.SCREEN_OFF, TriggerPolicy.SCREEN_ON,
                        TriggerPolicy.PROCESS_START, TriggerPolicy.START_DELAY_3_SECONDS, TriggerPolicy
                                .SCREEN_ON_3_SECONDS, TriggerPolicy.GOTO_BACKGROUND, TriggerPolicy.NETWORK_CONNECT,
                        TriggerPolicy.ACTIVITY_DESTROY));

        // eventRecorder is assigned only here. recordEvent returns before using it in a non-main
        // process, where this line never runs.
        eventRecorder = EventRecorder.getInstance(appContext);

        // Trigger
        triggerManager.addTrigger(eventRecorder,
                EnumSet.of(TriggerPolicy.MAX_DELAY, TriggerPolicy.MAX_COUNT, TriggerPolicy.SCREEN_OFF,
                        TriggerPolicy.START_DELAY_3_SECONDS, TriggerPolicy.SCREEN_ON_3_SECONDS, TriggerPolicy
                                .GOTO_BACKGROUND, TriggerPolicy.NETWORK_CONNECT, TriggerPolicy.ACTIVITY_DESTROY));
        // A new uploader is created on each successful init, unlike the other components, which
        // are singletons.
        CachedEventUploader cachedEventUploader = new CachedEventUploader(appContext);
        triggerManager.addTrigger(cachedEventUploader, EnumSet.of(TriggerPolicy.MAX_DELAY, TriggerPolicy.MAX_COUNT, TriggerPolicy.SCREEN_OFF,
                TriggerPolicy.START_DELAY_3_SECONDS, TriggerPolicy.SCREEN_ON_3_SECONDS, TriggerPolicy
                .GOTO_BACKGROUND, TriggerPolicy.NETWORK_CONNECT, TriggerPolicy.ACTIVITY_DESTROY));

        // SessionManager must be ready before onResume, onPause and recordEvent ask it for session
        // state.
        sessionManager.init(appContext);

        // 是否允许上传
        if (AgentConfig.uploadEnabled) {
        	// The four blocks below register extra components only when their AgentConfig flag is
        	// set. With a flag off, that component gets neither init nor triggers.
        	appListUploader.init(appContext);

        	// Trigger
        	
        	  triggerManager.addTrigger(appListUploader,
              		EnumSet.of(TriggerPolicy.MAX_DELAY));

        	  // The upload task is registered on its own for MAX_COUNT, separately from the
        	  // uploader's MAX_DELAY registration.
        	  triggerManager.addTrigger(appListUploader.getUploadTask(),
              		EnumSet.of(TriggerPolicy.MAX_COUNT));
        }

        // （数据上报）总的开关
        if (AgentConfig.sendEnabled) {
            // The network monitor is registered only for MAX_DELAY.
            networkTracker.init(appContext);
            // Trigger
            triggerManager.addTrigger(networkTracker,
                    EnumSet.of(TriggerPolicy.MAX_DELAY));
        }

        // （数据更新）是否允许更新
        if (AgentConfig.storeEnabled) {
            // The lifecycle tracker is woken three seconds after start and on activity destroy.
            lifecycleTracker.init(appContext);
            // Trigger
            triggerManager.addTrigger(lifecycleTracker,
                    EnumSet.of(TriggerPolicy.START_DELAY_3_SECONDS, TriggerPolicy.ACTIVITY_DESTROY));
        }
        
        // （数据获取之后的报告）总的开关
        if (AgentConfig.reportEnabled) {
            // DailyReporter is initialized before it is registered, like the other components.
            DailyReporter dailyReporter = DailyReporter.getInstance();
            dailyReporter.init(appContext);
            // Trigger
            triggerManager.addTrigger(dailyReporter,
                    EnumSet.of(TriggerPolicy.PROCESS_START, TriggerPolicy.MAX_DELAY, TriggerPolicy.NETWORK_CONNECT,
                            TriggerPolicy.SCREEN_ON, TriggerPolicy.SCREEN_OFF, TriggerPolicy.GOTO_BACKGROUND,
                            TriggerPolicy.ACTIVITY_DESTROY));
        }
        
        //收集版本发生变化
        triggerManager.addTrigger(new AppVersionTracker(appContext), EnumSet.of(TriggerPolicy.PROCESS_START));
        
        // initialized is set before the listener is attached and onProcessStart fires, so
        // callbacks caused by those steps pass the initialized checks.
        Analytics.initialize(config.application);
        //更新初始化执行
        initialized = true;
        Analytics.getInstance().addListener(appStateListener);
        //启动应用触发事件

        triggerManager.onProcessStart(appContext);

    }

    /**
     * 进行主进程检查
     */
    private void checkInitialized() {
        // This only logs. Each caller decides for itself whether to return.
        if (!initialized) {
            Log.e("WkAnalyticsAgent", "WkAnalyticsAgent or WkMultiProcessAgent has not initialized!!！\n Main process should initialize with WkAnalyticsAgent.startWithConfigure, non-main process should initialize with WkMultiProcessAgent.startWithContext. ");
        }
    }


    /**
     * 多进程异常提醒处理
     */
    private void warnNoMultiProcessService(){
        // Logged whenever a non-main process forwards a call while no multi-process service is
        // declared.
        Log.w("WkAnalyticsAgent","WkMultiProcessAgentService not config in manifest for non-main process!!!");
    }

    /**
     * 每个activity Reusme触发的事件
     */
    synchronized void onResume(String activityName, long timeStamp) {
        // Any Throwable is caught and passed to AgentLogger, so a failure never reaches the
        // activity callback thread.
        try {
            // A null or empty activity name is dropped before the initialized check, so not even
            // the warning is logged.
            if(TextUtils.isEmpty(activityName)){
                return;
            }
            if (!initialized) {
                checkInitialized();
            }else {
                if (!DeviceInfo.isMainProcess(appContext)) {
                    if (DeviceInfo.hasMultiProcessService(appContext)) {
                        WkMultiProcessAgent.onResume(activityName, timeStamp);
                    } else {
                        warnNoMultiProcessService();
                    }
                } else {
                    // firstLaunch is checked and cleared inside this synchronized method, so
                    // onFirstActivityStart fires at most once for this agent instance.
                    if (firstLaunch.get()) {
                        triggerManager.onFirstActivityStart(appContext);
                        firstLaunch.set(false);
                    }
                    // 跟踪启动的场景
                    sessionManager.onResume(activityName);

                    // Each resume notifies the trigger manager through onMaxCount.
                    triggerManager.onMaxCount();
                }
            }

        } catch (Throwable trd) {
            AgentLogger.d(trd);
        }
    }

    /**
     * 每个activityPause触发的事件
     */
    synchronized void onPause(String activityName,long timeStamp) {

        // Unlike onResume, the activity name is not checked here and is only used when forwarding
        // to WkMultiProcessAgent.
        try {
            if (!initialized) {
                checkInitialized();
                return;
            }
            if (!DeviceInfo.isMainProcess(appContext)) {
                if (DeviceInfo.hasMultiProcessService(appContext)) {
                    WkMultiProcessAgent.onPause(activityName, timeStamp);
                } else {
                    warnNoMultiProcessService();
                }
            } else {
                // 统计 session 活跃
                sessionManager.onPause();
                triggerManager.onMaxCount();
            }
        } catch (Throwable trd) {
            AgentLogger.d(trd);
        }
    }

    /**
     * 页面事件起始开始
     */
    void onPageStart(String pageId,long timeStamp) {
        // There is no initialized check here: currentPage and pageStartTime are updated even when
        // the onEvent call below only logs and returns.
        if(!TextUtils.isEmpty(pageId)){
            String trimmedPageId = pageId.trim();
            if(!TextUtils.isEmpty(trimmedPageId)){
                HashMap<String,String> map = new HashMap<String, String>(2);
                map.put("page",trimmedPageId);

                // "pre" holds the previous page. For example, starting "home" and then "detail"
                // records page=detail, pre=home. The first page after a start or a matching end
                // has no "pre".
                if(!TextUtils.isEmpty(this.currentPage.get())){
                   map.put("pre",currentPage.get());
                }
                currentPage.set(trimmedPageId);
                pageStartTime.set(timeStamp);
                // A duration of -1 stops recordEvent from adding its own "dur".
                onEvent(false, "pages", map, timeStamp, -1);
                //处理触发前置条件
                triggerManager.onMaxCount();
            }
        }


    }

    /**
     * 页面事件起始结束
     */
    void onPageEnd(String pageId,long timeStamp) {
        // Null, empty or all-blank ids are ignored. Surrounding spaces are trimmed before
        // comparing with currentPage.
        if(TextUtils.isEmpty(pageId)){
            return;
        }

        String trimmedPageId = pageId.trim();
        if(TextUtils.isEmpty(trimmedPageId)){
            return;
        }

        HashMap<String,String> map = new HashMap<String, String>(2);
        map.put("page",trimmedPageId);

        //结束的是当前页面时计算停留时长
        boolean needCalDuration = trimmedPageId.equals(currentPage.get());
        // The duration is only computed when the ended page is the current one. For example, start
        // "home" at 1000 and end "home" at 4500 gives dur=3500. Ending any other page sends
        // "pagee" with no "dur" and leaves the current page as it is.
        if(needCalDuration){
            map.put("dur",""+(timeStamp-pageStartTime.get()));
            currentPage.set("");
            pageStartTime.set(-1);
        }
        // The -1 duration keeps the "dur" already in the map and stops recordEvent from adding
        // another.
        onEvent(false, "pagee", map, timeStamp, -1);
        sessionManager.updateLastActive();
        triggerManager.onMaxCount();

    }

    /**
     * 处理事件记录信息
     * @param escape 是否需要转义事件ID
     * @param eventId 事件ID
     * @param attributes 数据传递的数据map
     * @param timeStamp 记录时间
     * @param duration 耗时长度
     */
    private void recordEvent(boolean escape, String eventId, Map<String, String> attributes,long timeStamp, long duration){
        // 判断是否已经进行了初始化
        if (!initialized) {
            // onEvent checks these same conditions before calling here, so this method rejects
            // input the same way if it is ever called directly.
            checkInitialized();
            return ;
        }
        // 根据事件ID进行相关的判断
        if (TextUtils.isEmpty(eventId)) {
            Log.w("WkAnalyticsAgent", "onEvent funId is empty");
            return ;
        }
        // Ids are trimmed, so " login " and "login" are recorded as the same event.
        String trimmedId = eventId.trim();
        if (TextUtils.isEmpty(trimmedId)) {
            Log.w("WkAnalyticsAgent", "onEvent funId is empty");
            return ;
        }
        // 判断是否是主进程
        if (!DeviceInfo.isMainProcess(appContext)) {
            // The non-main-process exit comes before eventRecorder is used, because eventRecorder
            // is never set in such a process.
            return;
        }
        // 转义事件ID
        if (escape) {
            trimmedId = DeviceInfo.escapeKeyName(trimmedId);
        }
        // Attributes are copied into a new map, so the caller's map is not changed and a null map
        // becomes an empty one.
        HashMap<String, String> eventContentMap = new HashMap<String, String>();
        if (attributes != null && attributes.size() > 0) {
            eventContentMap.putAll(attributes);
        }
        // Only a positive duration is written, and it replaces any "dur" the caller passed. For
        // example, duration 250 gives dur=250, while 0 or -1 keeps the caller's value.
        if (duration > 0) {
            eventContentMap.put("dur", duration + "");
        }
        // The current session id from SessionManager is stored with the event.
        String lastSessionId = sessionManager.getSessionId();
        // 记录本次事件的信息
        eventRecorder.recordEvent(trimmedId,eventContentMap,lastSessionId,timeStamp);
        // 事件集合容量的限制的判断
        triggerManager.onMaxCount();
    }

    /**
     * 提供给外部调用的返回
     */
    void onEvent(boolean escape, String eventId, Map<String, String> attributes,long timeStamp, long duration) {
        // 判断是否已经进行了初始化
        if (!initialized) {
            // Not-initialized and non-main checks decide the route: forward to the multi-process
            // agent, or record locally through recordEvent.
            checkInitialized();
            return ;
        }
        if (!DeviceInfo.isMainProcess(appContext)) {
            if (DeviceInfo.hasMultiProcessService(appContext)) {
                WkMultiProcessAgent.onEvent(escape, eventId, attributes, timeStamp, duration);
            } else {
                warnNoMultiProcessService();
            }
        } else {
            recordEvent(escape, eventId, attributes, timeStamp, duration);
        }
    }

    /**
     * Receives app and activity state changes from Analytics once init has added it as a listener.
     */
    class AppStateListener implements SessionListener {

        /**
         * Private constructor; the instance is created by the appStateListener field initializer.
         */
        private AppStateListener() {
        }

        /**
         * Foreground changes are not recorded.
         */
        @Override
        public void onForeground(long startTime, boolean isBoot) {
            // pass this method
        }

        /**
         * Records "$app_dur" using endTime minus startTime rather than appDur. For example, start
         * 1000 and end 61000 give dur=60000. The event goes straight to AnalyticsAgent, bypassing
         * recordEvent's checks.
         */
        @Override
        public void onBackground(final long startTime, final long endTime, final long appDur) {
            // 记录应用使用时长
            TaskExecutor.execute(new Task() {
                @Override
                public void run() {

                    Map<String, String> attributes = new HashMap<String, String>(4);
                    attributes.put("dur", (endTime - startTime) + "");
                    attributes.put("start", startTime + "");
                    attributes.put("end", endTime + "");
                    String sessionId = SessionManager.getInstance().getLastSessionId();
                    long recordTime = System.currentTimeMillis();
                    // The "$app_dur" event is recorded first; the background trigger below fires
                    // after it, on the same TaskExecutor task.
                    AnalyticsAgent.getInstance().recordEvent("$app_dur",attributes,sessionId,recordTime);

                    //处理数据条目的触发
                    triggerManager.onGotoBackground();
                }
            });
        }

        /**
         * Same record as onBackground, with is_abnormal=1 added. The background trigger is not
         * fired here.
         */
        @Override
        public void onAbnormalBackground(final long startTime, final long endTime, final long appDur) {
            TaskExecutor.execute(new Task() {
                @Override
                public void run() {
                    Map<String, String> attributes = new HashMap<String, String>(4);
                    attributes.put("dur", (endTime - startTime) + "");
                    attributes.put("start", startTime + "");
                    attributes.put("end", endTime + "");
                    attributes.put("is_abnormal", "1");
                    String sessionId = sessionManager.getLastSessionId();
                    long recordTime = System.currentTimeMillis();
                    AnalyticsAgent.getInstance().recordEvent("$app_dur",attributes,sessionId,recordTime);
                }
            });
        }

        /**
         * The work runs on TaskExecutor. The synchronized onResume keeps concurrent resume and
         * pause tasks from interleaving.
         */
        @Override
        public void onResumed(final String activityName, int orderIndex, final long resumeTime) {
            TaskExecutor.execute(new Task() {
                @Override
                public void run() {
                    onResume(activityName, resumeTime);
                }
            });
        }

        /**
         * Calls onPause and then onEvent on the same task, so they run in that order.
         */
        @Override
        public void onPaused(final String activityName, int orderIndex, final long resumeTime, final long pauseTime, final long dur) {
            TaskExecutor.execute(new Task() {
                @Override
                public void run() {

                    // resumeTime, not pauseTime, is passed as the pause timestamp.
                    onPause(activityName, resumeTime);

                    // The map and the duration argument both carry dur. If dur is positive,
                    // recordEvent rewrites it with the same value; otherwise the map's value
                    // stays.
                    HashMap<String,String> eventContentMap = new HashMap<String, String>(3);
                    eventContentMap.put("page",activityName);
                    eventContentMap.put("dur",""+dur);
                    eventContentMap.put("start",""+resumeTime);
                    //耗时要加上
                    onEvent(false,"$auto_page_e",eventContentMap,pauseTime,dur);
                }
            });


        }

        /**
         * Unlike the other callbacks, this one calls the trigger manager directly on the calling
         * thread.
         */
        @Override
        public void onDestroyed(String activityName, int orderIndex) {
            triggerManager.onActivityDestroy();
        }
    }

    /**
     * 进程退出时的处理
     */
    void onKillProcess(Context ctx){
        // The session is not ended in a non-main process.
        if (!initialized) {
            checkInitialized();
            return;
        }
        if (!DeviceInfo.isMainProcess(appContext)) {
            return;
        }

        // The order is: report the leave, end the session, then tell the trigger manager the app
        // is terminating.
        Analytics.getInstance().reportAppLeave();
        sessionManager.endSession();
        triggerManager.onAppTerminal();
    }


}
