/*
 * Static helpers for device and process facts: a persistent device id, kernel version, process
 * name and main-process check, screen size, reserved event keys and a service lookup. The device
 * id is cached in a static field, backed by SharedPreferences with a checksum, and generated from
 * phone and Android ids when neither holds a valid value. Other cached values also live in static
 * fields for the life of the process.
 */
package com.zennora.analytics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo {
    /**
     * Guards id generation so concurrent first calls share one id.
     */
    private static Object lock = new Object();

    /**
     * 设备id
     */
    private static String dhid = null;

    /**
     * 进程状态，是否主进程
     */
    private static int mainProcessState = -1;

    /**
     * cache screen size info
     */
    private static String screenSize = null;

    /**
     * The stored form is the 32-character body followed by md5 of that body; anything not 64
     * characters long, or whose tail differs from md5 of the head, is rejected.
     */
    private static boolean isValidDhid(String target) {
        if (TextUtils.isEmpty(target) || target.length() != 64) {
            return false;
        }
        String head = getDhidBody(target);
        String checksum = target.substring(32);
        return HashUtil.md5(head).equals(checksum);
    }

    private static String getDhidBody(String target) {
        return target.substring(0, 32);
    }

    public static void logDhid(final Context context) {
        // Runs on the pool because getDhid may read preferences and generate an id.
        TaskExecutor2.execute(new Task() {
            @Override
            public void run() {
                AgentLogger.debug("current DHID = [%s]",  getDhid(context));
            }
        });
    }

    /**
     * 获取设备唯一标识Id
     */
    public static String getDhid(final Context context) {
        // Lock-free fast path once an id is known.
        if (!TextUtils.isEmpty(dhid)) {
            return dhid;
        }

        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("__wk_agent_dhid", Context.MODE_PRIVATE);
            String content = sp.getString("dhid", "");
            // A valid stored value yields only its first 32 characters.
            if (isValidDhid(content)) {
                dhid = getDhidBody(content);
                return dhid;
            }

            synchronized (lock) {
                // Rechecked under the lock so a thread that waited uses the id created by the
                // first.
                if (!TextUtils.isEmpty(dhid)) {
                    return dhid;
                }
                // The id is assigned and returned before it is stored; the new-device report and
                // the commit run later on a background task.
                dhid = generateDhid(context);
                if (!TextUtils.isEmpty(dhid)) {
                    TaskExecutor2.execute(new Task() {
                        @Override
                        public void run() {
                            ReportManager.getInstance(context).reportNewDevice();
                            sp.edit().putString("dhid", dhid + HashUtil.md5(dhid)).commit();
                        }
                    });
                    return dhid;
                }
            }
        }

        // Null when the context is null and no id is cached yet.
        return null;
    }

    /**
     * 生成设备id
     *
     * @return 哈希后的字符串
     */
    private static String generateDhid(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = "";
        // The TelephonyManager device id is read only with phone-state permission; a failure
        // leaves it empty.
        if (DeviceUtils.canReadPhoneState(context)) {
            try {
                deviceId = manager.getDeviceId();
            } catch (Exception e) {
                AgentLogger.log(e);
            }
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String content = "";
        // Combined as deviceId-androidId, e.g. "123" and "abc" give "123-abc"; with one present
        // the result is "123-" or "-abc".
        if (deviceId != null && deviceId.length() > 0) {
            content += deviceId;
            content += "-";
        }

        if (androidId != null && androidId.length() > 0) {
            if (TextUtils.isEmpty(content)) {
                content += "-";
            }

            content += androidId;
        }

        if (content.length() > 0) {
            return HashUtil.md5(content);
        } else {
            // With neither id, a random UUID is hashed, so each generation differs and only the
            // stored value keeps it stable.
            return HashUtil.md5(UUID.randomUUID().toString());
        }
    }

    /**
     * Reads the first line from the specified file.
     */
    private static String readFirstLine(String filename) throws IOException {

        // The reader is closed even if readLine throws; an empty file gives null.
        BufferedReader reader = new BufferedReader(new FileReader(filename), 256);

        String line;
        try {
            line = reader.readLine();
        } finally {
            reader.close();
        }

        return line;
    }

    /**
     * 获取内核版本信息
     * Format:
     * <ul>
     * <li>version</li>
     * <li>builder and build number</li>
     * <li>date and time</li>
     * </ul>
     *
     * @return the kernel version
     */
    public static String getKernelVersion() {
        // get the info from the file /proc/version (requires a try/catch as the
        // file may not exist)
        String kernel;

        try {
            // Read errors yield "Unavailable".
            kernel = readFirstLine("/proc/version");

            // parse the information
            return parseKernelVersion(kernel);
        } catch (IOException e) {
            AgentLogger.log("IO Exception when getting kernel version for Device Info screen", e);
        }

        return "Unavailable";
    }

    public static String parseKernelVersion(String rawKernelVersion) {
        // Compiled on every call; the gcc section must end with a space before its closing
        // parenthesis, and the weekday is captured as a fifth group inside group 4.
        Pattern PROC_VERSION_REGEX = Pattern.compile("Linux version (\\S+) " + /* group 1: kernel version */
                "\\((\\S+?)\\) " + /* group 2: kernel builder */
                "(?:\\(gcc.+? \\)) " + /* ignore: GCC version information */
                "(#\\d+) " + /* group 3: build number */
                "(?:.*?)?" + /* ignore: optional SMP, PREEMPT, and any CONFIG_FLAGS */
                "((Sun|Mon|Tue|Wed|Thu|Fri|Sat).+)"); /* group 4: build date */

        Matcher m = PROC_VERSION_REGEX.matcher(rawKernelVersion);
        if (!m.matches()) {
            AgentLogger.logMessage("Regex did not match on /proc/version: " + rawKernelVersion);

            return "Unavailable";
        } else if (m.groupCount() < 4) {
            AgentLogger.logMessage("Regex match on /proc/version only returned " + m.groupCount() + " groups");

            return "Unavailable";
        }

        // Three lines: version, then builder and build number joined by a space, then everything
        // from the weekday on.
        return (m.group(1) + "\n" + // version
                m.group(2) + " " + m.group(3) + "\n" + // builder and build number
                m.group(4)); // build date
    }

    /**
     * get current process Name
     * 获取进程名
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Null when no running process has this pid.
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                processName = appProcess.processName;
                return processName;
            }
        }
        return processName;
    }

    /**
     * 判断是否是主进程
     */
    public static boolean isMainProcess(Context appCxt) {
        // -1 means unknown and 1 means main; a negative result is never stored, so non-main
        // processes query the system on every call.
        if (mainProcessState != -1) {
            return mainProcessState == 1;
        }
        int pid = android.os.Process.myPid();
        String mainProcess = appCxt.getPackageName();
        ActivityManager activityManager = (ActivityManager) appCxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null or empty process list gives false without caching.
        if (appProcesses == null || appProcesses.size() == 0) {
            return false;
        }

        boolean isMainProcess = false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            isMainProcess = (appProcess.pid == pid);
            // Both the pid and a process name equal to the package name must match.
            isMainProcess = isMainProcess && mainProcess.equals(appProcess.processName);
            if (isMainProcess) {
                mainProcessState = 1;
                break;
            }
        }

        return isMainProcess;
    }

    public static String getScreenSize(Context context) {
        if (!TextUtils.isEmpty(screenSize)) {
            return screenSize;
        }
        try {
            DisplayMetrics display = context.getResources().getDisplayMetrics();
            int width = display.widthPixels;
            int height = display.heightPixels;
            // Larger dimension first regardless of orientation, e.g. a 1080x1920 portrait screen
            // gives "1920*1080".
            if (width > height) {
                screenSize = Integer.toString(width) + "*" + Integer.toString(height);
            } else {
                screenSize = Integer.toString(height) + "*" + Integer.toString(width);
            }
            return screenSize;
        } catch (Exception e) {
        }
        // On failure nothing is cached, so the next call retries.
        return "";
    }

    public static String escapeKeyName(String key) {
        // e.g. "pages" becomes "c_pages" and "$id" becomes "c_$id".
        return isReservedKey(key) ? ("c_" + key) : key;
    }

    /**
     * 属性保留字段
     * <p/>以$开头的也属于保留字段
     */
    public static boolean isReservedKey(String key) {
        // key must be non-null: the equals checks tolerate null but startsWith does not.
        return "sessions".equals(key)
                || "pages".equals(key)
                || "pagee".equals(key)
                || "sessione".equals(key)
                || key.startsWith("$");
    }


    public static boolean hasMultiProcessService(Context context) {
        // True when at least one service resolves for the explicit intent to
        // WkMultiProcessAgentService.
        return context.getPackageManager()
                .queryIntentServices(new Intent(context, WkMultiProcessAgentService.class),
                        PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }
}
