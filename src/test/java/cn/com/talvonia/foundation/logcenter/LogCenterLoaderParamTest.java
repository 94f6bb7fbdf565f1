/*
 * Loads the plug-in with send_log_thread_num, log_center_port and each_send_log_length set to
 * "two", "99a" and "-5". It checks that the load still succeeds and that the three settings come
 * out as 1, 0 and 20.
 */
package cn.com.talvonia.foundation.logcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.jdls.foundation.startup.AppMgr;
import cn.com.talvonia.foundation.logcenter.common.LogCenterConfig;

import java.util.HashMap;

import org.junit.Test;

public class LogCenterLoaderParamTest {

	@Test
	public void nonNumericSettingsAreIgnored() {
		AppMgr.initialization("example/conf");
		HashMap params = new HashMap();
		params.put("LogConfigFileName", "log4j.properties");
		params.put("log_data_dump_path", "target/param-test");
		params.put("send_log_thread_num", "two");
		params.put("log_center_port", "99a");
		params.put("each_send_log_length", "-5");
		assertTrue(new LogCenterLoader().load(params));

		assertEquals(1, LogCenterConfig.getSendLogThreadNum());
		assertEquals(0, LogCenterConfig.getServerPort());
		// "-5" parses as a number, yet the length still comes out as 20, so a negative value is
		// not taken either.
		assertEquals(20, LogCenterConfig.getEachSendLogLength());
	}
}
