/*
 * Keeps the in-memory log queue bounded. Every 30 ms it removes the entries above the configured
 * maximum and writes them to the "monitorlog" logger, so they are not sent. When the queue is
 * within the limit, it checks the monitor log file instead. lastWorkTime is refreshed after every
 * pass, even a failed one, so getLastWorkTime shows outside code whether the loop is still
 * cycling.
 */
package cn.com.talvonia.foundation.logcenter.monitor;

import cn.com.jdls.foundation.startup.AppMgr;
import cn.com.talvonia.foundation.logcenter.LogDataQueue;
import cn.com.talvonia.foundation.logcenter.common.LogCenterConfig;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 日志内存队列监控线程。
 * 
 * 
 */
public class MonitorQueneThread extends Thread {
	private static Log log = LogFactory.getLog("monitorlog");

	private static Log debuglog = LogFactory.getLog("local_logcenter");

	private boolean iscontinue = true;

	private Date lastWorkTime = new Date();

	public void run() {
		System.out.println("MonitorQueneThread is running");
		while (iscontinue) {
			try {
				// 超出队列上限的日志条数
				int lobjLenth = getExtQueneDataSize();
				// For example, with a queue size of 1200 and a maximum of 1000, 200 entries are
				// taken and logged locally. A zero or negative result goes to the file check.
				if (lobjLenth > 0) {
					List lobjlog = LogDataQueue.getLogData(lobjLenth);
					if (lobjlog != null && lobjlog.size() > 0) {
						for (int i = 0; i < lobjlog.size(); i++) {
							log.debug(lobjlog.get(i));
						}
					}
				} else {
					renamelogFile();
				}
				Thread.sleep(30);
			} catch (InterruptedException exp) {
				debuglog.error("外部线程终止了内存监控线程，", exp);
				break;
			} catch (Exception e) {
				debuglog.error("监控线程出现问题，错误内容如下：", e);
			} finally {
				lastWorkTime = new Date();
			}
		}
	}

	/**
	 * 获取队列中超出队列上限的日志数量
	 * 
	 * @return int: DataQueue.size() - maxQueueSize
	 */
	private int getExtQueneDataSize() {
		return LogDataQueue.size() - LogCenterConfig.getMaxLogQueneSize();
	}

	/**
	 * 在输出监控日志时，检查监控日志文件
	 */
	private void renamelogFile() {
		File file = new File(new StringBuffer().append(LogCenterConfig.getLogdataDumpPath())
				.append("/monitor_logcenter.log").toString());
		// 如果存在，并且在十秒内没有写过数据
		if (file.exists() && file.length() > 150 && (new Date().getTime() - file.lastModified()) > 10000) {
			log.debug("");
		}
	}

	public Date getLastWorkTime() {
		return lastWorkTime;
	}

	public boolean isIscontinue() {
		return iscontinue;
	}

	public void setIscontinue(boolean iscontinue) {
		this.iscontinue = iscontinue;
	}

	/**
	 * Only initializes the application environment from the given path; no thread is started.
	 */
	public static void main(String[] args) {
		AppMgr.initialization("client/src/test/java");
	}
}
