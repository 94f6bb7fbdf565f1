/*
 * With the maximum queue size set to 3 and five records queued, the monitor thread must move the
 * oldest two, in order, to the monitorlog logger. It must leave records 3 to 5 in the queue, with
 * record 3 first.
 */
package cn.com.talvonia.foundation.logcenter.monitor;

import static org.junit.Assert.assertEquals;

import cn.com.talvonia.foundation.logcenter.LogDataQueue;
import cn.com.talvonia.foundation.logcenter.TestSupport;
import cn.com.talvonia.foundation.logcenter.common.LogCenterConfig;

import java.io.StringWriter;

import org.junit.Test;

public class MonitorQueneThreadTest {

	@Test
	public void entriesPastTheMaximumGoToTheMonitorLog() throws Exception {
		StringWriter monitorLog = TestSupport.capture("monitorlog");
		LogCenterConfig.setMaxLogQueneSize(3);
		for (int i = 1; i <= 5; i++) {
			LogDataQueue.putLogData("record " + i);
		}
		MonitorQueneThread thread = new MonitorQueneThread();
		thread.start();
		// Polls every 20 ms, up to 100 times (2 seconds), until the queue is down to the maximum.
		for (int i = 0; i < 100 && LogDataQueue.size() > 3; i++) {
			Thread.sleep(20);
		}
		// Clearing the flag ends the thread's loop; the join waits at most 5 seconds.
		thread.setIscontinue(false);
		thread.join(5000);

		assertEquals(3, LogDataQueue.size());
		assertEquals("record 1\nrecord 2\n", monitorLog.toString());
		assertEquals("record 3", LogDataQueue.getLogData());
	}
}
