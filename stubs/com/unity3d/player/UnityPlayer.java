package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's player view. On screen it is an empty view where the game would
 * draw. UnitySendMessage logs each message (tag "Unity") and keeps it in {@link #messages} as
 * "gameObject.method(message)", so a run or a test can read what the game would receive.
 */
public class UnityPlayer extends FrameLayout
{
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	public UnityPlayer(Context context)
	{
		super(context);
	}

	/**
	 * Only logs and records the line; Unity delivers it to the named game object's method.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		String line = gameObject + "." + method + "(" + message + ")";
		Log.i("Unity", line);
		messages.add(line);
	}
}
