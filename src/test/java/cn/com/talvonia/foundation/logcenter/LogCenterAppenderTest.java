package cn.com.talvonia.foundation.logcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.jdls.foundation.startup.AppEnv;
import cn.com.jdls.foundation.util.XmlUtil;
import cn.com.jdls.foundation.xml.XmlNode;

import org.apache.log4j.Logger;
import org.junit.Test;

public class LogCenterAppenderTest {

	@Test
	public void eventBecomesOneRecordInTheQueue() {
		Logger logger = Logger.getLogger("appender_test");
		logger.addAppender(new LogCenterAppender());
		LogCenterAppender.setStart(true);
		ServyLogger.setCurTransFlowNum("flow-42");
		LogDataQueue.getLogData(-1);

		logger.info("a < b & c");

		assertEquals(1, LogDataQueue.size());
		String record = LogDataQueue.getLogData();
		String[] lines = record.split("\r?\n");
		assertEquals("<log4j>", lines[0]);
		assertEquals("</log4j>", lines[lines.length - 1]);
		XmlNode[] nodes = XmlUtil.getElementNodeList(record, "log4j");
		assertEquals(1, nodes.length);
		String parsed = nodes[0].getNodeStr();
		assertTrue(parsed, parsed.contains("<message>a &lt; b &amp; c</message>"));
		assertTrue(parsed, parsed.contains("<transflow>flow-42</transflow>"));
		assertTrue(parsed, parsed.contains("<logger>appender_test</logger>"));
		assertTrue(parsed, parsed.contains("<level>INFO</level>"));

		AppEnv.setObject("use_talvonia_logcenter", "false");
		logger.info("not queued");
		assertEquals(0, LogDataQueue.size());
	}
}
