/*
 * Answers monitoring queries: the "LogQueueSize" metric, matched in any case, reports the current
 * size of LogDataQueue, and any other metric name yields "-1"; the args map is ignored.
 */
package cn.com.talvonia.foundation.logcenter.monitor;

import cn.com.jdls.foundation.monitor.IMonitor;
import cn.com.talvonia.foundation.logcenter.LogDataQueue;

import java.util.HashMap;

/**
 * 日志中心监控接口
 */
public class MonitorLogCenter implements IMonitor {

	private static final long serialVersionUID = -7213734185967858626L;

	public MonitorLogCenter() {
		super();
	}

	public String getMonitorValue(String jkzb, HashMap args) {
		if ("LogQueueSize".equalsIgnoreCase(jkzb)) {
			return String.valueOf(LogDataQueue.size());
		}
		// 如果没有这个指标，返回“-1”。
		return "-1";
	}

}
