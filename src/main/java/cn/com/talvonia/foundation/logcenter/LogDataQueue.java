/*
 * Static holder of a single SafeQueue that appenders fill and readers drain, trimmed back to about
 * 5000 entries on each put.
 */
package cn.com.talvonia.foundation.logcenter;

import cn.com.talvonia.foundation.logcenter.common.SafeQueue;

import java.util.ArrayList;

public class LogDataQueue {
	private static SafeQueue queue = new SafeQueue();
	private static final int MAX_QUEUE_SIZE = 5000;

	private static void init() {
		if (queue == null) {
			queue = new SafeQueue();
		}
	}

	public static void putLogData(Object data) {
		init();
		// With 5003 queued, this requests 3 entries and throws them away, so at most 5001 remain
		// once the new item is added.
		while (queue.size() > MAX_QUEUE_SIZE) {
			queue.get(queue.size() - MAX_QUEUE_SIZE);
		}
		queue.put(data);
	}

	public static String getLogData() {
		init();
		return queue.get();
	}

	public static int size() {
		init();
		return queue.size();
	}

	public static ArrayList getLogData(int size) {
		init();
		return queue.get(size);
	}
}
