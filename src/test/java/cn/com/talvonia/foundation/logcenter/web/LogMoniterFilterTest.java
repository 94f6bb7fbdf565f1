/*
 * Tests LogMoniterFilter from three sides. A request is traced under a new flow number: begin, the
 * request path with a number, then end, after which the thread's entry is gone from the shared log
 * map. An exception from the chain reaches the caller unchanged even if the chain has nulled the
 * log map. destroy() invalidates pooled connections and replaces the pool singleton.
 */
package cn.com.talvonia.foundation.logcenter.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.jdls.foundation.startup.AppEnv;
import cn.com.talvonia.foundation.logcenter.TestSupport;
import cn.com.talvonia.foundation.logcenter.common.LogCenterConfig;
import cn.com.talvonia.foundation.logcenter.sctp.ConnectSession;
import cn.com.talvonia.foundation.logcenter.sctp.SctpConnectionPool;
import cn.com.talvonia.logcenter.server.LogCenterServer;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class LogMoniterFilterTest {

	@Test
	public void requestIsTracedUnderItsFlowNumber() throws Exception {
		StringWriter uid = TestSupport.capture("log_center_uid");
		// A proxy request that answers every method with "/orders/list", so whatever the filter
		// asks for it gets that path.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, method, args) -> "/orders/list");
		String thread = Thread.currentThread().getName();
		HashMap seen = new HashMap();

		// The chain copies the log map while the request is in progress, because the filter
		// removes the thread's entry afterwards.
		new LogMoniterFilter().doFilter(request, null, (req, res) -> seen.putAll((HashMap) AppEnv.getObject(LogCenterConfig.LOG_CENTER_KEY)));

		String flow = (String) seen.get(thread);
		String[] lines = uid.toString().split("\n");
		assertEquals(flow + "$begin#0", lines[0]);
		// The middle line is the flow number, "$", the path, "#" and a run of digits.
		assertTrue(lines[1], lines[1].matches(Pattern.quote(flow + "$/orders/list#") + "\\d+"));
		assertEquals(flow + "$end#0", lines[2]);
		assertNull(((HashMap) AppEnv.getObject(LogCenterConfig.LOG_CENTER_KEY)).get(thread));
	}

	@Test
	public void anErrorOfTheChainReachesTheCallerWithNoLogMap() throws Exception {
		try {
			new LogMoniterFilter().doFilter(null, null, (req, res) -> {
				// The map is set to null before the exception, so the filter's own cleanup runs
				// without a log map.
				AppEnv.setObject(LogCenterConfig.LOG_CENTER_KEY, null);
				throw new ServletException("chain failed");
			});
			fail("the chain's error was lost");
		} catch (ServletException exp) {
			assertEquals("chain failed", exp.getMessage());
		}
	}

	@Test
	public void destroyReleasesTheConnectionPool() throws Exception {
		LogCenterServer server = new LogCenterServer(0, "target/filter-test");
		server.start();
		SctpConnectionPool pool = SctpConnectionPool.getInstance();
		ConnectSession conn = pool.getConnectSession("127.0.0.1", server.getPort());
		pool.returnConnectSession("127.0.0.1", server.getPort(), conn);
		assertTrue(conn.isValid());

		// After destroy the borrowed connection is no longer valid, and getInstance gives a new
		// pool.
		new LogMoniterFilter().destroy();

		assertFalse(conn.isValid());
		assertNotSame(pool, SctpConnectionPool.getInstance());
		server.close();
	}
}
