package com.bririvio.zhichen.gongzuo.lib;

public class ToolUtil {
	private static long lastClick;

	/** True when at least a second has passed since the last click it let through, so repeated taps send once. */
	public static synchronized boolean clickLimit() {
		long now = System.currentTimeMillis();
		if (now - lastClick < 1000) {
			return false;
		}
		lastClick = now;
		return true;
	}
}
