package example;

import cn.com.jdls.foundation.startup.AppEnv;
import cn.com.jdls.foundation.startup.AppMgr;
import cn.com.talvonia.foundation.logcenter.LogCenterLoader;
import cn.com.talvonia.foundation.logcenter.LogDataQueue;
import cn.com.talvonia.foundation.logcenter.ServyLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Does the host's part: starts the application, loads the plug-in with the parameters in
 * <conf>/logcenter.properties, and logs each line typed on standard input under a transaction flow number.
 */
public class LogCenterExample {

	public static void main(String[] args) throws Exception {
		String conf = args.length > 0 ? args[0] : "example/conf";
		AppMgr.initialization(conf);
		Properties params = new Properties();
		InputStream in = new FileInputStream(new File(conf, "logcenter.properties"));
		try {
			params.load(in);
		} finally {
			in.close();
		}
		if (!new LogCenterLoader().load(new HashMap(params))) {
			System.out.println("the log center plug-in did not load");
			System.exit(1);
		}
		System.out.println("log center plug-in loaded; each line typed is logged, end of input stops");
		Log log = LogFactory.getLog(LogCenterExample.class);
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = reader.readLine()) != null) {
			ServyLogger.setCurTransFlowNum();
			log.info(line);
			ServyLogger.removeTransFlow();
		}
		for (int i = 0; i < 100 && LogDataQueue.size() > 0; i++) {
			Thread.sleep(100);
		}
		// the last records taken from the queue may still be on their way
		Thread.sleep(1000);
		((HashMap) AppEnv.getObject(AppMgr.APP_IS_RUNNING_KEY)).put(AppMgr.APP_IS_RUNNING_KEY, "false");
		System.exit(0);
	}
}
