/*
 * Background thread that, every 10 seconds, moves rolled log files out of the dump path into a
 * subdirectory of the local storage path named after today's date in yyyyMMdd form, where
 * ReDoLogDataThread later finds them. Each pass first calls renamelogFile, which may write an
 * empty entry to the "monitorlog" logger so the logging framework rolls the active file. It runs
 * while iscontinue is true and the AppEnv running flag is absent or "true".
 */
package cn.com.talvonia.foundation.logcenter.monitor;

import cn.com.jdls.foundation.startup.AppEnv;
import cn.com.jdls.foundation.util.FileUtil;
import cn.com.talvonia.foundation.logcenter.MonitorData;
import cn.com.talvonia.foundation.logcenter.common.LogCenterConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//转移日志文件，为日志重发做准备的线程类
public class RemoveFileThread extends Thread {
	private static Log debuglog = LogFactory.getLog("local_logcenter");

	private static Log log = LogFactory.getLog("monitorlog");

	private volatile boolean iscontinue = true;

	private Date lastWorking = new Date();

	public void run() {
		// A local formatter, so this thread does not share a SimpleDateFormat with other threads.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		String key = "_app_is_running_key";
		HashMap map = (HashMap) AppEnv.getObject(key);

		while (iscontinue && (map == null || "true".equals(map.get(key)))) {
			try {
				// 判断是否需要更名
				renamelogFile();
				String monitorPath = LogCenterConfig.getlogDataLocalStoragePath();
				// A file moved just after midnight lands in the new day's directory.
				monitorPath = monitorPath + "/" + df.format(new Date());

				File file = new File(monitorPath);
				if (!file.exists()) {
					file.mkdirs();
				}
				File logFile = new File(LogCenterConfig.getLogdataDumpPath());
				// Uses the same extension pattern as ReDoLogDataThread.getAllLogFile, so only
				// rolled files are moved and the active monitor_logcenter.log stays.
				String[] filenames = logFile.list(new FilenameFilter() {

					public boolean accept(File dir, String name) {
						int pos = name.lastIndexOf(".");
						if (pos > 0) {
							String extname = name.substring(pos + 1);
							return Pattern.matches("log\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}", extname);
						}
						return false;
					}
				});
				if (filenames != null && filenames.length > 0) {
					for (int i = 0; i < filenames.length; i++) {
						// Copy then delete moves the file into the dated directory.
						FileUtil.copyFile(LogCenterConfig.getLogdataDumpPath() + "/" + filenames[i], monitorPath);
						FileUtil.deleteFile(LogCenterConfig.getLogdataDumpPath() + "/" + filenames[i]);
					}
				}
				MonitorData.setLastRemoveFile(new Date());

				sleep(10 * 1000);//休眠一段时间
			} catch (InterruptedException exp) {
				debuglog.error("外部线程终止了内存监控线程，",exp);
				break;
			} catch (Exception exp) {
				// Failures are logged at debug level only, and the loop retries on the next cycle.
				debuglog.debug("执行文件转移的线程出错，错误信息为", exp);
			} finally {
				lastWorking = new Date();
			}
		}
		debuglog.debug(this.getName() + "日志中心转移日志文件，为日志重发做准备的线程退出");
	}

	/**
	 * 文件大小超过150字节且10秒内未更新时，写一条空日志以触发滚动生成新的日志文件
	 */
	private void renamelogFile() {
		File file = new File(LogCenterConfig.getLogdataDumpPath() + "/monitor_logcenter.log");
		// Acts only when the active file holds more than 150 bytes and has not changed for more
		// than 10 seconds.
		if (file.exists() && file.length() > 150
				&& (new Date().getTime() - file.lastModified() > 10 * 1000)) {// 如果文件大小大于150Bytes且超过10秒后文件不再更新
			log.debug("");// 该处不打印任何信息，只是为了触发loging框架生成新的日志文件。
		}
	}

	/**
	 * Prints false, because the extension "log" lacks the digit groups the pattern requires.
	 */
	public static void main(String[] args) {
		String name = "monitor_logcenter.log";
		int pos = name.lastIndexOf(".");
		if (pos > 0) {
			String extname = name.substring(pos + 1);
			System.out.println(Pattern.matches("log\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}", extname));
		}
	}

	//
	// 下面为getters setters
	//
	public boolean isIscontinue() {
		return iscontinue;
	}

	public void setIscontinue(boolean iscontinue) {
		this.iscontinue = iscontinue;
	}

	public Date getLastWorking() {
		return lastWorking;
	}

	public void setLastWorking(Date lastWorking) {
		this.lastWorking = lastWorking;
	}

}
