/*
 * Decides whether an activity's lifecycle events should be skipped, either by class name alone or,
 * when window checks are on, by window size and content. Activities found to be one-pixel or empty
 * are remembered in a weak map keyed by instance, so later calls return early and entries drop out
 * once the activity is collected.
 */
package com.zennora.analytics;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

public class ActivityIgnoreFilter {
    /**
     * When false, only ignoredActivityNames is consulted; when true, the name set is not consulted
     * at all.
     */
    public static boolean useWindowCheck = true;
    public static Set<String> ignoredActivityNames = new HashSet<String>();
    /**
     * Weak keys keep remembered activities from staying reachable; only key presence is read,
     * never the Boolean value.
     */
    private static WeakHashMap<Activity, Boolean> ignoredActivities = new WeakHashMap<Activity, Boolean>();

    public static boolean shouldIgnoreActivity(Activity activity) {
        if (activity == null) {
            return false;
        }

        if (!useWindowCheck) {
            return ignoredActivityNames.contains(activity.getClass().getCanonicalName());
        }

        WindowManager.LayoutParams winLayoutParams = activity.getWindow().getAttributes();
        AgentLogger.trace("#lifecycle# check is ignore activity[%s] info[%sx%s]",
                activity.toString(), winLayoutParams.height, winLayoutParams.width);

        // 缓存忽略的Activity
        if (ignoredActivities.containsKey(activity)) {
            AgentLogger.verbose("#lifecycle# ignore cached ignore activity[%s]", activity);
            return true;
        }

        // 忽略 one pix activity
        if (winLayoutParams.height == 1 && winLayoutParams.width == 1) {
            // Caching this result lets later calls for the same instance stop at the containsKey
            // check.
            AgentLogger.verbose("#lifecycle# ignore one pixel activity[%s]", activity);
            ignoredActivities.put(activity, true);
            return true;
        }

        // 忽略空白的Activity
        View contentView = null;
        try {
            contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        } catch (Throwable t) {
            // ignored call getDecorView() error
            AgentLogger.debug(t, "#lifecycle# get contentView error");
        }

        // Only a ViewGroup with zero children counts as empty; a null content view from a failed
        // lookup, or a view that is not a group, falls through.
        if (contentView != null
                && contentView instanceof ViewGroup
                && ((ViewGroup) contentView).getChildCount() == 0) {
            AgentLogger.verbose("#lifecycle# ignore contentView empty activity[%s]", activity);
            ignoredActivities.put(activity, true);
            return true;
        }

        // 忽略小于 20x20 pixel 的Activity
        if ((winLayoutParams.height > 0 && winLayoutParams.height < 20)
                || (winLayoutParams.width > 0 && winLayoutParams.width < 20)) {
            // Only strictly positive sizes below 20 qualify, so MATCH_PARENT (-1) or WRAP_CONTENT
            // (-2) never match; e.g. 10x500 is ignored, while -1x-1 is not. This result is not
            // cached and is recomputed on every call.
            AgentLogger.verbose("#lifecycle# ignore small pixel activity[%s]", activity);
            return true;
        }

        return false;
    }
}
