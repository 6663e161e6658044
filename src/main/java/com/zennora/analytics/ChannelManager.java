/*
 * Resolves the app's distribution channel once and persists it. On a background task, initChannel
 * prefers a DC_CHANNEL manifest meta-data value, then the caller's value, then "Unknown", and sets
 * a saved flag so later calls keep the first choice. getChannel reads the saved value and caches
 * it in a static field.
 */
package com.zennora.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

public class ChannelManager {
    private static String channel;

    public static String getChannel(Context context) {
        // Because the default "Unknown" is non-empty, a read made before initChannel's save lands
        // caches "Unknown" for the rest of the process.
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }
        channel = context.getSharedPreferences("__wk_agent_sdk_33", Context.MODE_PRIVATE).getString("ch", "Unknown");

        return channel;
    }

    public static void initChannel(final String channel, final Context context) {
        TaskExecutor2.execute(new Task() {
            @Override
            public void run() {
                // Once the "chs" flag is set, later arguments and manifest changes are ignored.
                if (isChannelSaved(context)) {
                    return;
                }

                Bundle bundle = AppMetaData.getMetaData(context);
                if (bundle != null) {
                    String channelFromManifest = bundle.getString("DC_CHANNEL");
                    if (!TextUtils.isEmpty(channelFromManifest)) {
                        //提取到manifest里的渠道号
                        saveChannel(channelFromManifest, context);
                        return;
                    }
                }

                //使用用户传入的渠道号
                if (!TextUtils.isEmpty(channel)) {
                    saveChannel(channel, context);
                    return;
                }

                //落盘Unknown
                saveChannel("Unknown", context);
            }
        });
    }

    private static boolean isChannelSaved(Context context) {
        return context.getSharedPreferences("__wk_agent_sdk_33", Context.MODE_PRIVATE).getBoolean("chs", false);
    }

    private static void saveChannel(String userChannel, final Context context) {
        final String channel = TextUtils.isEmpty(userChannel) ? "Unknown" : userChannel;
        TaskExecutor2.execute(new Task() {
            @Override
            public void run() {
                // The channel and the saved flag go in one commit, so the flag is never stored
                // without the channel.
                SharedPreferences.Editor editor = context.getSharedPreferences("__wk_agent_sdk_33", Context.MODE_PRIVATE).edit();
                editor.putString("ch", channel);
                editor.putBoolean("chs", true);
                editor.commit();
            }
        });
    }
}
