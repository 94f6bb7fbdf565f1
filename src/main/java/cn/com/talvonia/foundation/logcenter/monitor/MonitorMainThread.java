/*
 * Manages the local resend thread and file-removal thread as static fields. Each start method
 * replaces its field with a fresh thread named with the current millisecond and starts it; each
 * stop method clears that thread's continue flag and nulls the field, returning early if already
 * null. Call stop before starting again, since start overwrites the field and the earlier thread
 * can then no longer be stopped here.
 */
package cn.com.talvonia.foundation.logcenter.monitor;

import cn.com.talvonia.foundation.logcenter.common.LogCenterConfig;

import java.io.File;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 本地的监控线程。 负责本地监控和日志重发
 */
public class MonitorMainThread {
	private static Log debuglog = LogFactory.getLog("local_logcenter");
	// 日志文件重发线程
	private static ReDoLogDataThread redoThread = new ReDoLogDataThread();
	// 日志文件的删除线程
	private static RemoveFileThread remove = new RemoveFileThread();

	/**
	 * 初始化方法
	 */
	public static void init() {
		// getLogdataDumpPath already creates the directory, so this check leaves an existing
		// directory untouched.
		File file = new File(LogCenterConfig.getLogdataDumpPath());
		if (!file.exists())
			file.mkdirs();
	}

	/**
	 * 
	 * 开始重发
	 * 
	 * @param logDataTimeSpan
	 * @param logDays
	 */
	public synchronized static void startRedoLogData(String logDataTimeSpan, String logDays) {
		redoThread = new ReDoLogDataThread();
		redoThread.setName(new StringBuffer().append("ReDoLogDataThread").append(new Date().getTime()).toString());
		// Both settings are given as strings and set before start so the thread has them from its
		// first run: logDays goes to setLogFileHours, logDataTimeSpan to setSendTimeSpans.
		redoThread.setLogFileHours(logDays);
		redoThread.setSendTimeSpans(logDataTimeSpan);
		debuglog.debug("重发线程启动");
		redoThread.start();
	}

	/**
	 * 停止重发
	 */
	public synchronized static void stopRedoLogData() {
		if (redoThread == null)
			return;
		redoThread.setIscontinue(false);
		redoThread = null;
	}

	/**
	 * 开始自动删除日志文件
	 */
	public synchronized static void startFileRemoveMonitor() {
		// Ensures the dump directory exists before the removal thread begins.
		init();
		remove = new RemoveFileThread();
		remove.setName(new StringBuffer().append("RemoveFileThread").append(new Date().getTime()).toString());
		remove.start();
	}

	/**
	 * 停止自动删除文件
	 */
	public synchronized static void stopFileRemoveMonitor() {
		if (remove == null)
			return;
		remove.setIscontinue(false);
		remove = null;
	}
}
