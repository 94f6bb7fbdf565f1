/*
 * Covers three behaviours. Setting and removing a flow number writes a begin line and an end line
 * to the log_center_uid logger and clears the thread's entry in the shared log map. Flow numbers
 * drawn at the same time on four threads never repeat. Business and operation logs escape their
 * values and tag themselves with logtype 2 and 1.
 */
package cn.com.talvonia.foundation.logcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.jdls.foundation.startup.AppEnv;
import cn.com.talvonia.foundation.logcenter.common.LogCenterConfig;

import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ServyLoggerTest {

	@Test
	public void flowNumberBeginsAndEndsOnTheThread() {
		// From here on, every message of the log_center_uid logger is collected, one to a line.
		StringWriter uid = TestSupport.capture("log_center_uid");
		ServyLogger.setCurTransFlowNum();
		HashMap logMap = (HashMap) AppEnv.getObject(LogCenterConfig.LOG_CENTER_KEY);
		// The shared map in AppEnv keys each flow number by the name of its thread.
		String flow = (String) logMap.get(Thread.currentThread().getName());
		ServyLogger.removeTransFlow();

		// Both lines carry the same flow number, with "$begin#0" and "$end#0" appended.
		assertEquals(flow + "$begin#0\n" + flow + "$end#0\n", uid.toString());
		assertNull(logMap.get(Thread.currentThread().getName()));
		// Each call gives a new number, so two calls in a row differ.
		assertFalse(ServyLogger.getTranFlowNum().equals(ServyLogger.getTranFlowNum()));
	}

	@Test
	public void concurrentFlowNumbersAreDistinct() throws Exception {
		// A synchronized set, because the four threads add to it at the same time.
		final Set numbers = Collections.synchronizedSet(new HashSet());
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				for (int j = 0; j < 50000; j++) {
					numbers.add(ServyLogger.getTranFlowNum());
				}
			});
			threads[i].start();
		}
		for (int i = 0; i < threads.length; i++) {
			threads[i].join();
		}
		// The set removes repeats, so 4 × 50000 = 200000 entries means every number drawn was
		// distinct.
		assertEquals(4 * 50000, numbers.size());
	}

	@Test
	public void businessAndOperationLogsEscapeTheirValues() {
		StringWriter operator = TestSupport.capture("operator");
		HashMap ext = new HashMap();
		ext.put("Query", "a<b");
		// The ext key "Query" comes out as the element <query>; "op&1" and "Li <Lei>" are escaped
		// in the output.
		ServyLogger.logBus("op&1", "u1", "Li <Lei>", "order", "ok", ext);
		ServyLogger.logOpt("op2", "u2", "x", "order", "failed", null);

		String[] lines = operator.toString().split("\n");
		assertEquals("<userid>u1</userid><username>Li &lt;Lei&gt;</username><operatorID>op&amp;1</operatorID>"
				+ "<bussinesType>order</bussinesType><result>ok</result><logtype>2</logtype>"
				+ "<extmessage><query>a&lt;b</query></extmessage>", lines[0]);
		// A null ext map still gives an empty extmessage element.
		assertTrue(lines[1], lines[1].contains("<logtype>1</logtype><extmessage></extmessage>"));
	}
}
