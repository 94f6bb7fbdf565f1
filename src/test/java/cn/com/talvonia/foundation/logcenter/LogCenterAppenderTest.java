/*
 * Checks that one log4j event turns into one XML record in LogDataQueue. The test attaches a
 * LogCenterAppender to a logger, switches it on, sets the thread's flow number and clears the
 * queue. It then logs and parses the record. Next it turns on location info and logs an error with
 * a throwable. Last, it sets the use_talvonia_logcenter switch in AppEnv to "false" and expects
 * nothing more to be queued.
 */
package cn.com.talvonia.foundation.logcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.jdls.foundation.startup.AppEnv;
import cn.com.jdls.foundation.util.XmlUtil;
import cn.com.jdls.foundation.xml.XmlNode;
import cn.com.talvonia.foundation.logcenter.common.LogCenterConfig;

import org.apache.log4j.Logger;
import org.junit.Test;

public class LogCenterAppenderTest {

	@Test
	public void eventBecomesOneRecordInTheQueue() {
		Logger logger = Logger.getLogger("appender_test");
		logger.addAppender(new LogCenterAppender());
		LogCenterAppender.setStart(true);
		ServyLogger.setCurTransFlowNum("flow-42");
		// Called before logging; the size check below expects the queue to hold only this one
		// event afterwards.
		LogDataQueue.getLogData(-1);

		logger.info("a < b & c");

		assertEquals(1, LogDataQueue.size());
		String record = LogDataQueue.getLogData();
		// Splitting on an optional carriage return lets either line ending pass; the first and
		// last lines must be the wrapping tags.
		String[] lines = record.split("\r?\n");
		assertEquals("<log4j>", lines[0]);
		assertEquals("</log4j>", lines[lines.length - 1]);
		XmlNode[] nodes = XmlUtil.getElementNodeList(record, "log4j");
		assertEquals(1, nodes.length);
		String parsed = nodes[0].getNodeStr();
		// The message text is XML-escaped: "<" becomes &lt; and "&" becomes &amp;.
		assertTrue(parsed, parsed.contains("<message>a &lt; b &amp; c</message>"));
		assertTrue(parsed, parsed.contains("<transflow>flow-42</transflow>"));
		assertTrue(parsed, parsed.contains("<logger>appender_test</logger>"));
		assertTrue(parsed, parsed.contains("<level>INFO</level>"));
		// Location info is still off here, so the record has no class element.
		assertFalse(parsed, parsed.contains("<class>"));

		// location info only when configured; the throwable's text when there is one
		LogCenterConfig.setLocationInfo(true);
		logger.error("failed", new IllegalStateException("boom"));
		record = LogDataQueue.getLogData();
		assertTrue(record, record.contains("<class>" + getClass().getName() + "</class>"));
		assertTrue(record, record.contains("<method>eventBecomesOneRecordInTheQueue</method>"));
		assertTrue(record, record.contains("<throwable>java.lang.IllegalStateException: boom"));

		// The earlier getLogData took the one error record, so a size of 0 shows that this event
		// was skipped.
		AppEnv.setObject("use_talvonia_logcenter", "false");
		logger.info("not queued");
		assertEquals(0, LogDataQueue.size());
	}
}
