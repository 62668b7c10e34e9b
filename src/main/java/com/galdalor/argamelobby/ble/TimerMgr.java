/*
 * Keeps a static map from string ids to java.util.Timer objects, so a task started under an id can
 * later be cancelled by the same id.
 */
package com.galdalor.argamelobby.ble;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TimerMgr {
	private static Map<String, Timer> taskMapper = new HashMap<String, Timer>();

	public static int getTimerSize() {
		return taskMapper.size();
	}

	/**
	 * Each call creates a timer thread named after the id. A looping task runs at once and then
	 * every delay ms; any other task runs once after delay ms.
	 */
	public static void start(String id, long delay, boolean loop, TimerTask task) {
		Timer timer = new Timer(id);
		if (loop) {
			timer.schedule(task, 0, delay);
			taskMapper.put(id, timer);
		} else {
			timer.schedule(task, delay);
			taskMapper.put(id, timer);
		}
	}

	/**
	 * An unknown id gives a null timer, and the resulting exception is caught and logged.
	 */
	public static void cancel(String id) {
		try {
			Timer timer = taskMapper.get(id);
			timer.cancel();
			taskMapper.remove(id);
		} catch (Exception e) {
			SGLog.msg("cancel timer error." + e.getMessage());
		}
	}
}
