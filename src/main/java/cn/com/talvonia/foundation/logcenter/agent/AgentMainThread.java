/*
 * Starts and stops the pool of SenderLogTask threads that send log data. The array length is read
 * from LogCenterConfig once, when this class loads, so the thread count must be configured before
 * first use. Stopping only clears each task's continue flag and drops the reference; the threads
 * are neither interrupted nor joined.
 */
package cn.com.talvonia.foundation.logcenter.agent;

import cn.com.talvonia.foundation.logcenter.common.LogCenterConfig;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgentMainThread {
	private static Log log = LogFactory.getLog("local_logcenter");
	// 任务数组
	private static SenderLogTask[] tasks = new SenderLogTask[LogCenterConfig.getSendLogThreadNum()];

	/**
	 * 启动线程，发送日志
	 */
	public synchronized static void starLogSend() {
		for (int i = 0; i < LogCenterConfig.getSendLogThreadNum(); i++) {
			tasks[i] = new SenderLogTask();
			tasks[i].setName(new StringBuffer().append("SenderLogTask").append(new Date().getTime()).toString());
			tasks[i].start();
		}
	}

	/**
	 * 终止线程，停止发送日志
	 */
	public synchronized static void stopLogSend() {
		for (int i = 0; i < tasks.length; i++) {
			if (tasks[i] == null)
				continue;
			// Clearing the flag leaves the running thread to notice it; nulling the slot makes a
			// repeated stop call skip it.
			tasks[i].setIscontinue(false);
			tasks[i] = null;
		}
	}
}
