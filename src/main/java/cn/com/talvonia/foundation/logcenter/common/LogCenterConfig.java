/*
 * Holds the log center's settings as static fields shared by the whole process: server address,
 * local dump directory, queue size, sender thread count, batch length, app id and a server health
 * flag. Some getters fill in defaults lazily: an empty dump path falls back to a directory under
 * the application path and is created on disk, and a zero queue size becomes 200. Only the health
 * flag accessors are synchronized; the other fields are plain statics with no locking.
 */
package cn.com.talvonia.foundation.logcenter.common;

import cn.com.jdls.foundation.startup.AppEnv;
import cn.com.jdls.foundation.util.StringUtil;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 日志中心启动配置项
 */
public class LogCenterConfig {

	private static Log debuglog = LogFactory.getLog("local_logcenter");

	// 日志中心的服务器IP
	private static String serverIP = "";
	// 日志中心的服务器端口号
	private static int serverPort = 0;

	// 本机的日志导出和重发的目录
	private static String logdataDumpPath = "";
	// 日志的存放子目录
	public static final String STRORAGE_PATH = "/monitorTarget";
	// 日志上传的子目录的格式
	public static final String STRORAGE_DIR_FORMATE = "yyyyMMdd";

	// 日志内存队列的大小
	private static int maxLogQueneSize = 0;

	/**
	 * No default, so getAppId returns null until setAppId is called.
	 */
	private static String appId;

	// 是否显示应用的输出位置
	private static boolean locationInfo = false;

	public static final String LOG_CENTER_SOA_SERVICE = "cn.com.talvonia.logcenter.soa.AcceptLogInfoSOA";

	// 日志中心服务端是否运行正常，不正常时日志写入本地日志文件
	private static boolean isHealthLogServer = true;

	// 发送日志的线程数和每次发送的日志条数
	private static int sendLogThreadNum = 1;
	private static int eachSendLogLength = 20;

	public static String LOG_CENTER_KEY = "_soa_log_center_key_seq";

	public LogCenterConfig() {
		super();
	}

	public static String getServerIP() {
		return serverIP;
	}

	public static void setServerIP(String serverIP) {
		LogCenterConfig.serverIP = serverIP;
	}

	public static int getServerPort() {
		return serverPort;
	}

	public static void setServerPort(int serverPort) {
		LogCenterConfig.serverPort = serverPort;
	}

	/**
	 * Synchronized together with isHealthLogServer so a change made by one thread is visible to
	 * threads reading the flag.
	 */
	public synchronized static void setLogServerHealthStatus(boolean b) {
		isHealthLogServer = b;
	}

	public synchronized static boolean isHealthLogServer() {
		return isHealthLogServer;
	}

	/**
	 * Each call re-resolves the directory; for example, if AppEnv.getAppFilePath() returns
	 * "/app/", the path becomes "/app/logcenter_monitor/", the directory is created if missing,
	 * and "/app/logcenter_monitor/" is returned.
	 */
	public static String getLogdataDumpPath() {
		// 若没有设置日志存放的目录，系统自动将日志存放在应用路径下的logcenter_monitor目录
		if (StringUtil.isNullString(logdataDumpPath)) {
			debuglog.debug("系统没有为监控线程设置日志目录，系统自动将Monitor产生的日志写在monitor目录下");
			logdataDumpPath = new StringBuffer().append(AppEnv.getAppFilePath()).append("logcenter_monitor/").toString();
		}
		File file = new File(logdataDumpPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		// The absolute form is stored without a trailing slash, so later calls skip the default
		// branch, and the slash is added back only in the returned value.
		logdataDumpPath = file.getAbsolutePath();
		return new StringBuffer().append(logdataDumpPath).append("/").toString();
	}

	public static void setLogdataDumpPath(String logdataDumpPath) {
		LogCenterConfig.logdataDumpPath = logdataDumpPath;
	}

	/**
	 * Zero means unset; the default 200 is written back so later calls return it directly, while a
	 * negative value is returned unchanged.
	 */
	public static int getMaxLogQueneSize() {
		if (maxLogQueneSize == 0) {
			debuglog.debug("系统没有为日志队列数据设置队列的长度，默认为日志队列的长度为200");
			maxLogQueneSize = 200;
		}
		return maxLogQueneSize;
	}

	public static void setMaxLogQueneSize(int maxLogQueneSize) {
		LogCenterConfig.maxLogQueneSize = maxLogQueneSize;
	}

	/**
	 * The dump path already ends in "/" and STRORAGE_PATH starts with one, giving e.g.
	 * "/app/logcenter_monitor//monitorTarget".
	 */
	public static String getlogDataLocalStoragePath() {
		return new StringBuffer().append(getLogdataDumpPath()).append(STRORAGE_PATH).toString();
	}

	/**
	 * Declared as Object although the field is a String, so callers get the stored value or null.
	 */
	public static Object getAppId() {
		return appId;
	}

	public static void setAppId(String appId) {
		LogCenterConfig.appId = appId;
	}

	public static boolean getLocationInfo() {
		return LogCenterConfig.locationInfo;
	}

	public static void setLocationInfo(boolean locationInfo) {
		LogCenterConfig.locationInfo = locationInfo;
	}

	public static int getSendLogThreadNum() {
		return sendLogThreadNum;
	}

	/**
	 * Values above 1 are accepted and only logged, because several sender threads may deliver logs
	 * out of order; AgentMainThread sizes its task array from this value when it loads.
	 */
	public static void setSendLogThreadNum(int sendLogThreadNum) {
		if (sendLogThreadNum > 1) {
			debuglog.debug("配置的发送数据的线程大于1，可能会造成日志中心的日志文件的排序出现问题。");
		}
		LogCenterConfig.sendLogThreadNum = sendLogThreadNum;
	}

	public static int getEachSendLogLength() {
		return eachSendLogLength;
	}

	public static void setEachSendLogLength(int eachSendLogLength) {
		LogCenterConfig.eachSendLogLength = eachSendLogLength;
	}

}
