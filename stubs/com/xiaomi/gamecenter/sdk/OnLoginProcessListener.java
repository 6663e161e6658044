package com.xiaomi.gamecenter.sdk;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

/**
 * Stand-in for the Xiaomi account SDK's login result listener.
 */
public interface OnLoginProcessListener
{
	void finishLoginProcess(int code, MiAccountInfo accountInfo);
}
