/*
 * Turns a log4j logging event into one log center record: a <log4j> element with one child element
 * per line and the closing </log4j> as the last line, with no line separator after it. The
 * elements always come in the same order. The transaction flow number comes from the shared map
 * that the application environment stores under the log center key, looked up by the event's
 * thread name. Location elements are added only when the log center configuration enables them.
 */
package cn.com.talvonia.foundation.logcenter;

import cn.com.jdls.foundation.startup.AppEnv;
import cn.com.talvonia.foundation.logcenter.common.LogCenterConfig;

import java.util.HashMap;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 把日志事件格式化为一条日志中心的记录：一个<log4j>元素，最后一行只有</log4j>
 */
public class LogCenterXMLLayout {

	public String format(LoggingEvent event) {
		StringBuffer buf = new StringBuffer();
		buf.append("<log4j>").append(Layout.LINE_SEP);
		appendElement(buf, "logger", event.getLoggerName());
		appendElement(buf, "level", event.getLevel());
		appendElement(buf, "time", String.valueOf(event.getTimeStamp()));
		appendElement(buf, "thread", event.getThreadName());
		// 当前线程绑定的交易流水号
		HashMap logMap = (HashMap) AppEnv.getObject(LogCenterConfig.LOG_CENTER_KEY);
		if (logMap != null) {
			Object tranflow;
			// Reading under the map's own lock orders this lookup with other code that locks the
			// same map.
			synchronized (logMap) {
				tranflow = logMap.get(event.getThreadName());
			}
			if (tranflow != null) {
				appendElement(buf, "transflow", tranflow);
			}
		}
		appendElement(buf, "message", event.getRenderedMessage());
		String[] throwable = event.getThrowableStrRep();
		if (throwable != null) {
			// Each stack trace line gets its own separator, so a trace of "a" and "b" becomes "a",
			// separator, "b", separator inside one throwable element.
			StringBuffer trace = new StringBuffer();
			for (int i = 0; i < throwable.length; i++) {
				trace.append(throwable[i]).append(Layout.LINE_SEP);
			}
			appendElement(buf, "throwable", trace);
		}
		if (LogCenterConfig.getLocationInfo()) {
			LocationInfo location = event.getLocationInformation();
			appendElement(buf, "class", location.getClassName());
			appendElement(buf, "method", location.getMethodName());
			appendElement(buf, "file", location.getFileName());
			appendElement(buf, "line", location.getLineNumber());
		}
		buf.append("</log4j>");
		return buf.toString();
	}

	private void appendElement(StringBuffer buf, String name, Object value) {
		// Every value, including the level and line number objects, goes through
		// ServyLogger.escapeXml before it is placed between the tags.
		buf.append("<").append(name).append(">").append(ServyLogger.escapeXml(value)).append("</").append(name).append(">")
				.append(Layout.LINE_SEP);
	}
}
