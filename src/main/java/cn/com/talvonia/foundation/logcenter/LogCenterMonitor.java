/*
 * Supplies the log center monitor page with a flat map of strings read from the static MonitorData
 * getters. Timestamps are formatted with one shared pattern, counts become decimal strings, and
 * two flags become fixed display labels.
 */
package cn.com.talvonia.foundation.logcenter;

import cn.com.jdls.foundation.monitor.AbstractMonitor;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class LogCenterMonitor extends AbstractMonitor{

    private static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	public LogCenterMonitor() {
		super();
	}

	/**
	 * Every value is converted to a String; the pattern puts a colon, not a dot, before the
	 * milliseconds.
	 */
	public Map getMonitorDatas(Map ignoreMap) {
         
		Map mapData = new HashMap();
		mapData.put("senddatatime",df.format(MonitorData.getSendDataTime()));
		mapData.put("logqueuesize",String.valueOf(MonitorData.getLogqueueSize()));
		mapData.put("isresendtime",MonitorData.getIsReSendTime().booleanValue()?"是的":"不是");
		mapData.put("lastrunredothread",df.format(MonitorData.getLastRunRedoThread()));
		mapData.put("lastremovefile",df.format(MonitorData.getLastRemoveFile()));
		mapData.put("herttime",df.format(MonitorData.getHertTime()));
		mapData.put("issuncesssendcenter",MonitorData.getIsSuncessSendCenter().booleanValue()?"成功":"失败");
		mapData.put("sendsize",String.valueOf(MonitorData.getSendSize()));
		mapData.put("lastgetdatetime",df.format(MonitorData.getLastGetDateTime()));
		return mapData;
	}

}
