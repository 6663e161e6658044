/*
 * Process-wide uncaught exception handler that stores current wall-clock and elapsed times in the
 * session store on a crash, then passes the exception to whichever default handler it replaced.
 */
package com.zennora.analytics;

import android.content.Context;
import android.os.SystemClock;

class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();

    private boolean installed = false;

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    static CrashHandler getInstance() {
        return instance;
    }

    private CrashHandler() {
    }

    void install(Context context) {
        if (this.installed) {
            return;
        }

        // 避免多重安装
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            return;
        }

        this.context = context;
        // The replaced default is kept so crashes still reach it after the times are saved.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        installed = true;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // 崩溃时，安全的保存时间戳
        SpTimeStore.getInstance(context).saveTimes(System.currentTimeMillis(), SystemClock.elapsedRealtime());

        // With no previous handler the method returns after saving and the exception goes no
        // further.
        if (defaultHandler == null || defaultHandler == Thread.getDefaultUncaughtExceptionHandler()) {
            // 无系统默认处理器或者多重安装则跳出
            return;
        }

        defaultHandler.uncaughtException(thread, ex);
    }
}
