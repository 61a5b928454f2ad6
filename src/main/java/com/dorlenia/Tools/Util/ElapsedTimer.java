package com.dorlenia.Tools.Util;

/**
 * Made when a download or a VPN permission request starts; nothing reads it yet.
 */
public class ElapsedTimer {
}
