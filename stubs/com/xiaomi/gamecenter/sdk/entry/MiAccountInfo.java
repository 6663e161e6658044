package com.xiaomi.gamecenter.sdk.entry;

/**
 * Stand-in for the Xiaomi account SDK's account of a finished login; the project reads nothing
 * from it.
 */
public class MiAccountInfo
{
}
