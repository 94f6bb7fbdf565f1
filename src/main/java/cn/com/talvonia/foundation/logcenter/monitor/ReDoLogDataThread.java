/*
 * Background thread that resends locally stored log data to the log server during configured daily
 * time windows, then deletes what it has sent. run() wakes every 10 seconds for as long as
 * iscontinue is true and the AppEnv running flag is absent or "true". When isSendDataTime accepts
 * the current time and LogCenterConfig reports the server healthy, it walks every yyyyMMdd-named
 * directory under the local storage path. Each matching file in those directories goes to
 * redoLogDataSend, which posts its log4j records through SctpClient in batches of up to 500 and
 * deletes the file on success. Empty day directories older than a day are then removed, and
 * MonitorData records the last run and whether the thread is inside a send window.
 */
package cn.com.talvonia.foundation.logcenter.monitor;

import cn.com.jdls.foundation.architectures.soa.agent.BaseServiceVO;
import cn.com.jdls.foundation.service.sctp.CommandHandleResult;
import cn.com.jdls.foundation.startup.AppEnv;
import cn.com.jdls.foundation.util.FileUtil;
import cn.com.jdls.foundation.util.SysUtil;
import cn.com.jdls.foundation.util.XmlUtil;
import cn.com.jdls.foundation.xml.XmlNode;
import cn.com.talvonia.foundation.logcenter.MonitorData;
import cn.com.talvonia.foundation.logcenter.common.LogCenterConfig;
import cn.com.talvonia.foundation.logcenter.sctp.SctpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//重发日志线程
public class ReDoLogDataThread extends Thread {
	private static Log debuglog = LogFactory.getLog("local_logcenter");

	/**
	 * Shared formatter used only by getAllReDoFilePaths to accept directory names that parse as
	 * yyyyMMdd.
	 */
	private static SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
	/**
	 * 线程是否继续
	 */
	private volatile boolean iscontinue = true;

	/**
	 * 线程上次工作时间
	 */
	private Date lastWorking = new Date();
	/**
	 * 重发多少个小时以内的日志文件
	 */
	private int logFileHours = 72;

	/**
	 * 每天什么时间段发送日志数据
	 */
	private int[][] sendTimeSpans = { { 22, 0, 23, 59 }, { 0, 0, 2, 0 } };

	public void run() {
		String key = "_app_is_running_key";
		HashMap map = (HashMap) AppEnv.getObject(key);
		// A missing map means no running flag has been published, so the loop keeps going; once
		// the flag is anything other than "true", the loop ends after the current pass.
		while (iscontinue && (map == null || "true".equals(map.get(key)))) {
			try {
				// 开始发送数据
				// 获得当前服务器的日期
				Date now = new Date();
				// 确认当前是否是发送时间
				if (isSendDataTime(now) && LogCenterConfig.isHealthLogServer()) {
					// 处理目录
					String[] allLogpath = getAllReDoFilePaths();

					// File.list returns null when the storage path does not exist or is not a
					// directory, so that case is treated as having nothing to resend.
					if (allLogpath != null && allLogpath.length > 0) {
						String logFilepath;
						// 依次处理目录下文件的日志数据
						for (int i = 0; i < allLogpath.length; i++) {
							// 获得目录的全路径
							logFilepath = LogCenterConfig.getlogDataLocalStoragePath() + "/" + allLogpath[i];
							// 获得所有需要重发的文件列表
							String[] logfiles = getAllLogFile(logFilepath);
							debuglog.debug("处理的目录:" + logFilepath + "文件数为：" + (logfiles == null ? 0 : logfiles.length));

							// 依次处理文件
							if (logfiles != null && logfiles.length > 0) {
								for (int j = 0; j < logfiles.length; j++) {
									// A failed file stays on disk for a later pass, and the extra
									// 1 second pause slows retries while the server is failing;
									// the loop still moves on to the next file.
									if (!redoLogDataSend(logFilepath + "/" + logfiles[j])) {
										// 如果前期发送失败后，休眠1秒钟
										Thread.sleep(1000);
									}
									// A short 30 ms pause between files spaces out the requests to
									// the server.
									Thread.sleep(30);
								}
							}
							// 如果该目录下没有文件了，则删除该日期配置的目录
							delEmptyDir(logFilepath);
						}
					}

					// Records a completed pass only when the thread was inside a send window.
					MonitorData.setLastRunRedoThread(new Date());
					MonitorData.setIsReSendTime(Boolean.TRUE);
				} else {
					MonitorData.setIsReSendTime(Boolean.FALSE);
				}
				// 休眠一段时间
				sleep(10 * 1000);
			} catch (InterruptedException exp) {
				// An interrupt, for example during a sleep, stops the thread for good rather than
				// retrying.
				debuglog.error("外部线程终止了内存监控线程，",exp);
				break;
			} catch (Exception e) {
				// Any other failure is logged and the loop continues with the next 10-second
				// cycle.
				debuglog.error("在重新发送日志数据的线程中出现问题，错误信息",
						e);
			} finally {
				lastWorking = new Date();
			}
		}
		debuglog.debug(this.getName() + "日志中心日志重新发送线程退出");
	}

	// 如果该目录下没有文件了，则删除该目录
	private void delEmptyDir(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		// list() returns null for a non-directory, which is treated the same as an empty
		// directory.
		if (file.list() == null || file.list().length == 0) {
			Date now = new Date();
			// 24 * 3600 * 1000 = 86,400,000 ms still fits in an int; the check spares a fresh,
			// still-empty directory such as today's.
			if (now.getTime() - file.lastModified() > 24 * 3600 * 1000) { // 如果目录的修改日期距今超过1天
				debuglog.debug("删除目录:" + path);
				FileUtil.deleteFile(path);
			}
		}
	}

	/**
	 * Returns true when the file was fully sent or was too old. In both cases the finally block
	 * deletes it. On false the file is kept for another attempt.
	 */
	private boolean redoLogDataSend(String logfile) {
		BufferedReader reader = null;
		boolean sendsuncess = true;
		try {
			debuglog.debug("重新处理文件：" + logfile);
			File file = new File(logfile);
			// The 3600L keeps the product in long arithmetic. With the default of 72 hours the
			// limit is 259,200,000 ms. A logFileHours of 0 disables the age check, and any file
			// older than the limit is dropped without being sent.
			if (logFileHours > 0
					&& (new Date().getTime() - file.lastModified()) > logFileHours * 3600L * 1000) {
				debuglog.debug("准备删除文件：" + logfile);
				return true;
			}

			reader = new BufferedReader(new FileReader(file));
			String line = null;
			StringBuffer content = new StringBuffer();
			int recd = 0;
			while ((line = reader.readLine()) != null) {
				content.append(line);
				content.append("\r\n");
				// One record ends at a line that is exactly </log4j>, compared without regard to
				// case; lines are kept with CRLF so the batch still parses as XML.
				if ("</log4j>".equalsIgnoreCase(line)) {
					recd++;
				}
				// A batch is sent once 500 records have accumulated; the rest of the file is sent
				// after the loop.
				if (recd < 500) {
					continue;
				}
				// The first failed batch stops reading, and the file is not deleted. Batches that
				// were already sent will be sent again on the next attempt.
				if (!sendLogDataToServer(content.toString())) {
					sendsuncess = false;
					break;
				} else {
					content.setLength(0);
					recd = 0;
				}

			}

			// Sends the trailing records that did not reach a full batch of 500; whitespace-only
			// leftovers are skipped.
			if (content.toString().trim().length() > 0) {
				if (!sendLogDataToServer(content.toString())) {
					sendsuncess = false;
				}
			}

			return sendsuncess;
		} catch (Exception exp) {
			debuglog.error("重发日志数据到服务端时出现错误，错误信息是", exp);
			sendsuncess = false;
			return false;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					debuglog.error("关闭文件:" + logfile + "时出现错误", e);
				}
			}
			// Deletion happens only on success, including the expired-file early return, because
			// sendsuncess starts as true.
			if (sendsuncess) {
				if (!FileUtil.deleteFile(logfile)) {
					debuglog.error("删除文件:" + logfile + "失败！！！");
				}
			}
		}
	}

	/**
	 * Extracts every log4j element from the text and sends their strings as the "logdata" list,
	 * together with the app id, to the server command "AcceptLogInfoHanlder". Text with no such
	 * elements counts as success, so its file is deleted.
	 */
	private boolean sendLogDataToServer(String content) throws NullPointerException, IOException {
		XmlNode[] nodes = XmlUtil.getElementNodeList(content, "log4j");
		if (nodes != null && nodes.length > 0) {
			// 将已经解析出的日志数据依次放入列表，包装参数
			List list = new ArrayList();
			for (int i = 0; i < nodes.length; i++) {
				list.add(nodes[i].getNodeStr());
			}

			// 依次发送给远程服务端处理
			HashMap input = new HashMap();
			input.put("logdata", list);
			input.put("appid", LogCenterConfig.getAppId());
			CommandHandleResult hresult = SctpClient.execute(LogCenterConfig.getServerIP(), LogCenterConfig.getServerPort(), "",
					"AcceptLogInfoHanlder", SysUtil.objectToByte(input));
			String error = hresult.getError();
			// Failure is decided by BaseServiceVO.isSuccess on the returned error string, which is
			// logged before returning false.
			if (!BaseServiceVO.isSuccess(error)) {
				debuglog.error(error);
				return false;
			}

		}
		return true;
	}

	/**
	 * Keeps only names whose text after the last dot is "log" followed by digit groups of
	 * 4-2-2-2-2 separated by dashes; pos > 0 rejects names whose only dot is the first character.
	 */
	private String[] getAllLogFile(String path) {
		File file = new File(path);
		return file.list(new FilenameFilter() {
			// 只保留扩展名符合日志文件格式的文件
			public boolean accept(File dir, String name) {
				int pos = name.lastIndexOf(".");
				if (pos > 0) {
					String extname = name.substring(pos + 1);
					return Pattern.matches("log\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}", extname);
				}
				return false;
			}
		});
	}

	private String[] getAllReDoFilePaths() {
		String path = LogCenterConfig.getlogDataLocalStoragePath();
		File file = new File(path);
		return file.list(new FilenameFilter() {

			public boolean accept(File dir, String name) {
				// The path is rebuilt from the configured storage path rather than from dir, then
				// only directories whose names parse with yyyyMMdd are accepted.
				File file = new File(LogCenterConfig.getlogDataLocalStoragePath() + "/" + name);
				if (file.isDirectory()) {
					try {
						df.parse(name);
					} catch (ParseException e) {
						return false;
					}
					return true;
				}
				return false;
			}
		});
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

	/**
	 * Manual check: with a window of 00:00-23:59, prints a time one hour ahead and whether
	 * isSendDataTime accepts it.
	 */
	public static void main(String[] args) throws InterruptedException {
		ReDoLogDataThread t = new ReDoLogDataThread();
		Date dd = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		t.setSendTimeSpans("00:00-23:59");
		dd.setTime(dd.getTime() + 3600 * 1000);

		System.out.println(df.format(dd));
		System.out.println(t.isSendDataTime(dd));
	}

	/**
	 * 设置LOG文件的保留天数
	 * 
	 * @param days
	 */
	public void setLogFileHours(String days) {
		// Accepts a non-negative number of days with an optional fraction: "1.5" gives (int) (1.5
		// * 24) = 36 hours, and "0" gives 0, which turns off the age limit.
		Pattern pattern = Pattern.compile("^\\d+(\\.\\d+){0,1}$");
		Matcher matcher = pattern.matcher(days);
		if (matcher.matches()) {
			logFileHours = (int) (Double.parseDouble(days) * 24);
		} else {
			debuglog.error("配置log_file_days的值无效，系统将采用默认值3");
			logFileHours = 72;
		}
	}

	/**
	 * 参数必须是这样的格式：hh:mm-hh:mm
	 * 
	 * @param sendTimeSpans
	 */
	public void setSendTimeSpans(String sendTimeSpans) {

		// Each field accepts one or two digits, so "9:5-22:0" is valid.
		Pattern pattern = Pattern.compile("(\\d{1,2}):(\\d{1,2})-(\\d{1,2}):(\\d{1,2})");
		Matcher matcher = pattern.matcher(sendTimeSpans);
		if (matcher.matches()) {
			int startHours = Integer.parseInt(matcher.group(1));
			int startMinute = Integer.parseInt(matcher.group(2));
			int endHours = Integer.parseInt(matcher.group(3));
			int endMinute = Integer.parseInt(matcher.group(4));
			// On an out-of-range value, sendTimeSpans keeps whatever it held before this call.
			if (startHours < 0 || startHours > 23 || startMinute < 0 || startMinute > 59 || endHours < 0
					|| endHours > 23 || endMinute < 0 || endMinute > 59) {
				debuglog.error("配置send_log_data_time_span的值无效，系统将采用默认值从22:00点到第二天的凌晨2：00发送数据");
			} else {
				// A window that crosses midnight is split in two. For example, "22:30-01:15"
				// becomes {22,30,23,59} and {0,0,1,15}.
				if (startHours > endHours) {
					this.sendTimeSpans = new int[2][4];
					this.sendTimeSpans[0][0] = startHours;
					this.sendTimeSpans[0][1] = startMinute;

					this.sendTimeSpans[0][2] = 23;
					this.sendTimeSpans[0][3] = 59;

					this.sendTimeSpans[1][0] = 0;
					this.sendTimeSpans[1][1] = 0;
					this.sendTimeSpans[1][2] = endHours;
					this.sendTimeSpans[1][3] = endMinute;
				} else {
					this.sendTimeSpans = new int[1][4];
					this.sendTimeSpans[0][0] = startHours;
					this.sendTimeSpans[0][1] = startMinute;
					this.sendTimeSpans[0][2] = endHours;
					this.sendTimeSpans[0][3] = endMinute;
				}

			}
		} else {
			debuglog.error("配置send_log_data_time_span的值无效，系统将采用默认值从22:00点到第二天的凌晨2：00发送数据");
		}
	}

	/**
	 * 确认当前时间是否是发送时间
	 * 
	 * @param date
	 *            当前日期
	 * @return
	 */
	private boolean isSendDataTime(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		// Converts the time to minutes since midnight: 22:30 gives 22 * 60 + 30 = 1350.
		minute = hours * 60 + minute;
		boolean result = false;
		debuglog.debug("sendTimeSpans:is " + sendTimeSpans);
		for (int i = 0; i < sendTimeSpans.length; i++) {
			debuglog.debug("当前时间(分钟）is " + minute);
			debuglog.debug("配置内容:" + sendTimeSpans[i][0] + ":" + sendTimeSpans[i][1] + ":" + sendTimeSpans[i][2]
					+ ":" + sendTimeSpans[i][3]);

			debuglog.debug("sendTimeSpans[i][0] * 60 + sendTimeSpans[i][1]="
					+ (sendTimeSpans[i][0] * 60 + sendTimeSpans[i][1]));
			debuglog.debug("sendTimeSpans[i][2] * 60 + sendTimeSpans[i][3]="
					+ (sendTimeSpans[i][2] * 60 + sendTimeSpans[i][3]));
			// Both ends are inclusive, so with the default spans both 23:59 and 02:00 fall inside
			// the window.
			if ((sendTimeSpans[i][0] * 60 + sendTimeSpans[i][1]) <= minute
					&& (sendTimeSpans[i][2] * 60 + sendTimeSpans[i][3]) >= minute) {
				result = true;
				break;
			}
		}
		return result;
	}
}
