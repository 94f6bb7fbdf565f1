/*
 * Loads the plug-in and checks that its sender, resend and file-move threads are alive. It then
 * calls the three stop methods and waits until no thread with any of those name prefixes is alive.
 */
package cn.com.talvonia.foundation.logcenter;

import static org.junit.Assert.assertTrue;

import cn.com.jdls.foundation.startup.AppMgr;
import cn.com.talvonia.foundation.logcenter.agent.AgentMainThread;
import cn.com.talvonia.foundation.logcenter.monitor.MonitorMainThread;

import java.util.HashMap;

import org.junit.Test;

public class LogCenterLoaderStopTest {

	@Test
	public void stopCallsEndTheSenderResendAndFileMoveThreads() throws Exception {
		AppMgr.initialization("example/conf");
		HashMap params = new HashMap();
		params.put("LogConfigFileName", "log4j.properties");
		params.put("log_data_dump_path", "target/stop-test");
		assertTrue(new LogCenterLoader().load(params));
		assertTrue(running("SenderLogTask") && running("ReDoLogDataThread") && running("RemoveFileThread"));

		AgentMainThread.stopLogSend();
		MonitorMainThread.stopRedoLogData();
		MonitorMainThread.stopFileRemoveMonitor();
		// waitUntil polls every 100 ms for at most 150 tries, so the threads get up to 15 seconds
		// to finish their current round and exit.
		assertTrue(TestSupport.waitUntil(() -> !running("SenderLogTask") && !running("ReDoLogDataThread")
				&& !running("RemoveFileThread")));
	}

	/**
	 * Matches by prefix, so a thread named, say, "SenderLogTask-1" counts; the thread must also be
	 * alive.
	 */
	private static boolean running(String name) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith(name) && thread.isAlive()) {
				return true;
			}
		}
		return false;
	}
}
