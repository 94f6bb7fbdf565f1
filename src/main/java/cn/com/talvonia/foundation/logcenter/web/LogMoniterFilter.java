/*
 * Servlet filter that tags each request with a transaction flow number, runs the rest of the
 * chain, then logs how long it took. Whether or not the chain throws, it takes this thread's entry
 * out of a map shared through AppEnv and writes two debug lines: the URI with the elapsed time,
 * then an end marker. When the filter is destroyed, it releases every pooled SCTP connection.
 */
package cn.com.talvonia.foundation.logcenter.web;

import cn.com.jdls.foundation.startup.AppEnv;
import cn.com.talvonia.foundation.logcenter.ServyLogger;
import cn.com.talvonia.foundation.logcenter.common.LogCenterConfig;
import cn.com.talvonia.foundation.logcenter.sctp.SctpConnectionPool;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogMoniterFilter implements Filter {

	private static Log log = LogFactory.getLog("log_center_uid");

	@Override
	public void destroy() {
		log.debug("LogMoniterFilter destroy");
		SctpConnectionPool pool = SctpConnectionPool.getInstance();
		pool.releaseAllConnection();

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		 
		ServyLogger.setCurTransFlowNum();
		// The timer starts after the flow number is set, so the elapsed time measures only the
		// downstream chain.
		long start = System.currentTimeMillis();
		try {
			chain.doFilter(request, res);
		} catch (IOException ex) {
			throw ex;
		} catch (ServletException ex) {
			throw ex;
		} finally{
			HashMap logMap = (HashMap) AppEnv.getObject(LogCenterConfig.LOG_CENTER_KEY);
			// The map is shared by all request threads and keyed by thread name, so each thread
			// locks it. If the map is null, nothing is logged.
			if(logMap != null )
			synchronized (logMap) {
				// transaction flow number registered for this thread
				String value = (String) logMap.remove(Thread.currentThread().getName());
				// For value "T1", URI "/a" and 15 ms, the two lines are "T1$/a#15" and "T1$end#0".
				// A missing entry prints "null" in place of the value.
				StringBuffer logbuf = new StringBuffer();
				logbuf.append(value);
				logbuf.append("$");
				// This cast throws for a request that is not an HttpServletRequest.
				logbuf.append(((HttpServletRequest)request).getRequestURI());
				logbuf.append("#");
				logbuf.append((System.currentTimeMillis()-start));
				log.debug(logbuf.toString());
				log.debug(new StringBuffer().append(value).append("$").append("end#").append(0).toString());
			}
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

}
