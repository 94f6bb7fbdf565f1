/*
 * Stand-in for the host framework's AppEnv (cn.com.jdls.foundation), which can't be had:
 * only the members this plug-in calls, holding the application's shared state.
 */
package cn.com.jdls.foundation.startup;

import cn.com.jdls.foundation.monitor.IMonitorable;
import cn.com.jdls.foundation.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class AppEnv {

	private static HashMap objects = new HashMap();
	// the host's settings, loaded by AppMgr
	static Properties parameters = new Properties();
	// the config folder, set by AppMgr
	static String configFilePath;
	private static String appFilePath = FileUtil.formatFilePath(System.getProperty("user.dir"));
	private static List monitors = new ArrayList();

	public static Object getObject(String key) {
		synchronized (objects) {
			return objects.get(key);
		}
	}

	public static void setObject(String key, Object value) {
		synchronized (objects) {
			objects.put(key, value);
		}
	}

	public static String getParameter(String name) {
		return parameters.getProperty(name);
	}

	public static String getConfigFilePath() {
		return configFilePath;
	}

	public static String getAppFilePath() {
		return appFilePath;
	}

	public static void registerIMonitor(IMonitorable monitor) {
		synchronized (monitors) {
			monitors.add(monitor);
		}
	}
}
