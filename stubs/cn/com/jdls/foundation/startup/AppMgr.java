/*
 * Stand-in for the host framework's AppMgr (cn.com.jdls.foundation), which can't be had:
 * the host's start, as this plug-in needs it.
 */
package cn.com.jdls.foundation.startup;

import cn.com.jdls.foundation.util.FileUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

public class AppMgr {

	public static final String APP_IS_RUNNING_KEY = "_app_is_running_key";

	/**
	 * Sets the config folder, loads the host's settings from app.properties in it when there is one,
	 * and marks the application as running.
	 */
	public static void initialization(String configPath) {
		AppEnv.configFilePath = FileUtil.formatFilePath(configPath);
		Properties settings = new Properties();
		String file = new StringBuffer().append(AppEnv.configFilePath).append("app.properties").toString();
		if (FileUtil.exists(file)) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					settings.load(in);
				} finally {
					in.close();
				}
			} catch (IOException exp) {
				throw new IllegalStateException(new StringBuffer().append("cannot read ").append(file).toString(), exp);
			}
		}
		AppEnv.parameters = settings;
		HashMap running = new HashMap();
		running.put(APP_IS_RUNNING_KEY, "true");
		AppEnv.setObject(APP_IS_RUNNING_KEY, running);
	}
}
