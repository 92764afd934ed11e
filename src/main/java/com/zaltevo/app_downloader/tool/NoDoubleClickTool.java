/*
 * Debounces taps app-wide: returns true within 500 ms of the last accepted call, without resetting
 * the timer.
 */
package com.zaltevo.app_downloader.tool;

public class NoDoubleClickTool {
	private static long lastClickTime;

	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (timeD < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

}
