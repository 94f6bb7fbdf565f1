/*
 * Runs the plug-in end to end against a real LogCenterServer. The server listens on a free port
 * and stores under target/loader-test/server. The plug-in loads the example properties, with the
 * port and dump path pointed at this test. Two lines logged under flow-7 must reach the server's
 * file, each with its transflow element just before its message. After the server is closed and
 * the config reports it unhealthy, a new line must land in the monitor log under the dump folder
 * instead.
 */
package cn.com.talvonia.foundation.logcenter;

import static org.junit.Assert.assertTrue;

import cn.com.jdls.foundation.startup.AppMgr;
import cn.com.jdls.foundation.util.FileUtil;
import cn.com.talvonia.foundation.logcenter.common.LogCenterConfig;
import cn.com.talvonia.logcenter.server.LogCenterServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Test;

public class LogCenterLoaderTest {

	@Test
	public void recordsReachTheServerAndFallBackToTheMonitorLogWhenItIsDown() throws Exception {
		File dir = new File("target/loader-test");
		// Clearing the folder first keeps files from an earlier run from satisfying the
		// fileContains checks.
		FileUtil.deleteFile(dir.getPath());
		LogCenterServer server = new LogCenterServer(0, new File(dir, "server").getPath());
		server.start();
		AppMgr.initialization("example/conf");
		Properties params = new Properties();
		InputStream in = new FileInputStream("example/conf/logcenter.properties");
		params.load(in);
		in.close();
		// The server was created with port 0, so the port it actually bound is read back and
		// passed to the plug-in.
		params.put("log_center_port", String.valueOf(server.getPort()));
		params.put("log_data_dump_path", new File(dir, "dump").getPath());
		assertTrue(new LogCenterLoader().load(new HashMap(params)));

		Log log = LogFactory.getLog("app");
		ServyLogger.setCurTransFlowNum("flow-7");
		log.info("first line");
		log.info("second line");
		ServyLogger.removeTransFlow();
		File stored = new File(dir, "server/example.log");
		assertTrue(TestSupport.waitUntil(() -> TestSupport.fileContains(stored.getPath(), "<message>second line</message>")));
		String content = FileUtil.readFile(stored.getPath());
		assertTrue(content, content.contains("<transflow>flow-7</transflow>\n<message>first line</message>"));
		assertTrue(content, content.contains("<transflow>flow-7</transflow>\n<message>second line</message>"));

		server.close();
		// Waiting for the health flag to drop before logging makes the next record take the
		// fallback path.
		assertTrue(TestSupport.waitUntil(() -> !LogCenterConfig.isHealthLogServer()));
		log.info("while the server is down");
		String monitorLog = new File(dir, "dump/monitor_logcenter.log").getPath();
		assertTrue(TestSupport.waitUntil(() -> TestSupport.fileContains(monitorLog, "<message>while the server is down</message>")));
	}
}
