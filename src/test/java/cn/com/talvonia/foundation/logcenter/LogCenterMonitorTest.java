/*
 * Puts two entries in LogDataQueue and renders the monitor page template with the monitor's data,
 * expecting a queue-size row of 2. MonitorLogCenter must give "2" for LogQueueSize and "-1" for
 * SendSize.
 */
package cn.com.talvonia.foundation.logcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talvonia.foundation.logcenter.monitor.MonitorLogCenter;

import java.io.StringWriter;

import org.junit.Test;

import freemarker.template.Configuration;

public class LogCenterMonitorTest {

	@Test
	public void monitorPageAndValueShowTheQueueSize() throws Exception {
		LogDataQueue.putLogData("one");
		LogDataQueue.putLogData("two");
		Configuration cfg = new Configuration(Configuration.VERSION_2_3_32);
		// Templates are loaded relative to the classpath root, so the path below is looked up from
		// the test resources.
		cfg.setClassForTemplateLoading(getClass(), "/");
		cfg.setDefaultEncoding("UTF-8");
		StringWriter page = new StringWriter();
		cfg.getTemplate("ftl/log/logcenter.ftl").process(new LogCenterMonitor().getMonitorDatas(null), page);
		assertTrue(page.toString(), page.toString().contains("<tr><td>日志队列大小</td><td>2</td></tr>"));
		assertEquals("2", new MonitorLogCenter().getMonitorValue("LogQueueSize", null));
		assertEquals("-1", new MonitorLogCenter().getMonitorValue("SendSize", null));
	}
}
