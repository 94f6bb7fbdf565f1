package cn.com.talvonia.foundation.logcenter;

import static org.junit.Assert.assertFalse;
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

	/**
	 * Polls until the file under the folder holds the text, for at most 15 seconds.
	 */
	static boolean waitForText(File file, String text) throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			String content = FileUtil.readFile(file.getPath());
			if (content != null && content.contains(text)) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void recordsReachTheServerAndFallBackToTheMonitorLogWhenItIsDown() throws Exception {
		File dir = new File("target/loader-test");
		FileUtil.deleteFile(dir.getPath());
		LogCenterServer server = new LogCenterServer(0, new File(dir, "server").getPath());
		server.start();
		AppMgr.initialization("example/conf");
		Properties params = new Properties();
		InputStream in = new FileInputStream("example/conf/logcenter.properties");
		params.load(in);
		in.close();
		params.put("log_center_port", String.valueOf(server.getPort()));
		params.put("log_data_dump_path", new File(dir, "dump").getPath());
		assertTrue(new LogCenterLoader().load(new HashMap(params)));

		Log log = LogFactory.getLog("app");
		ServyLogger.setCurTransFlowNum("flow-7");
		log.info("first line");
		log.info("second line");
		ServyLogger.removeTransFlow();
		File stored = new File(dir, "server/example.log");
		assertTrue(waitForText(stored, "<message>second line</message>"));
		String content = FileUtil.readFile(stored.getPath());
		assertTrue(content, content.contains("<transflow>flow-7</transflow>\n<message>first line</message>"));
		assertTrue(content, content.contains("<transflow>flow-7</transflow>\n<message>second line</message>"));

		server.close();
		for (int i = 0; i < 100 && LogCenterConfig.isHealthLogServer(); i++) {
			Thread.sleep(100);
		}
		assertFalse(LogCenterConfig.isHealthLogServer());
		log.info("while the server is down");
		assertTrue(waitForText(new File(dir, "dump/monitor_logcenter.log"), "<message>while the server is down</message>"));
	}
}
