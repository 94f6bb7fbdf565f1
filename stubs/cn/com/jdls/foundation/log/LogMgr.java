/*
 * Stand-in for the host framework's LogMgr (cn.com.jdls.foundation), which can't be had.
 */
package cn.com.jdls.foundation.log;

import org.apache.commons.logging.LogFactory;

public class LogMgr {

	public static void error(Class clazz, String message, Exception exp) {
		LogFactory.getLog(clazz).error(message, exp);
	}
}
