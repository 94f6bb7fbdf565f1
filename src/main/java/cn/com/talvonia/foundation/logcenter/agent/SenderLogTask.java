/*
 * Drains LogDataQueue in batches on its own thread and sends each batch to the log-center server
 * through SctpClient. When LogCenterConfig marks the server unhealthy, or a send returns an error,
 * the entries are written to the "monitorlog" logger instead. A failed send clears the shared
 * health flag, which LogServerHeartThread sets again after a good heartbeat. The loop ends on
 * setIscontinue(false), on an interrupt, or when the AppEnv running flag is no longer "true".
 */
package cn.com.talvonia.foundation.logcenter.agent;

import cn.com.jdls.foundation.architectures.soa.agent.BaseServiceVO;
import cn.com.jdls.foundation.service.sctp.CommandHandleResult;
import cn.com.jdls.foundation.startup.AppEnv;
import cn.com.jdls.foundation.util.SysUtil;
import cn.com.talvonia.foundation.logcenter.LogDataQueue;
import cn.com.talvonia.foundation.logcenter.MonitorData;
import cn.com.talvonia.foundation.logcenter.common.LogCenterConfig;
import cn.com.talvonia.foundation.logcenter.sctp.SctpClient;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 发送器线程
 */
public class SenderLogTask extends Thread {
	/**
	 * 线程，每次执行取日志的个数
	 */
	private static final int SEND_DATA_LENGTH = -1;

	private Log logdebug = LogFactory.getLog("local_logcenter");
	private static Log log = LogFactory.getLog("monitorlog");

	/**
	 * Volatile so that a setIscontinue call from another thread is seen by the loop test in run.
	 */
	private volatile boolean iscontinue = true;

	private static final long serialVersionUID = 1L;

	@Override
	public void run() {
		final String key = "_app_is_running_key";
		HashMap map = (HashMap) AppEnv.getObject(key);
		// The map is fetched once, but its entry is read again on every pass. If AppEnv has no
		// map, only iscontinue or an interrupt stops the loop.
		while (iscontinue && (map == null || "true".equals(map.get(key)))) {
			MonitorData.setSendDataTime(new Date());
			List lobjLogs = null;
			try {
				// 得到线程中当前执行次数需要发送的日志的个数
				lobjLogs = LogDataQueue.getLogData(getSendDataLength());
				// 发送日志
				if (lobjLogs.size() > 0) {
					MonitorData.setSendSize(lobjLogs.size());
					MonitorData.setLastGetDateTime(new Date());

					if (LogCenterConfig.isHealthLogServer()) {
						HashMap lobj = new HashMap();
						lobj.put("logdata", lobjLogs);
						lobj.put("appid", LogCenterConfig.getAppId());
						
						CommandHandleResult hresult = SctpClient.execute(LogCenterConfig.getServerIP(),
								LogCenterConfig.getServerPort(), "","AcceptLogInfoHanlder", SysUtil.objectToByte(lobj));
						String error = hresult.getError();
						// On failure the batch is written locally so it is kept. Sending then
						// stays off until a heartbeat marks the server healthy again.
						if (!BaseServiceVO.isSuccess(error)) {
							logdebug.error(new StringBuffer().append("向日志中心的服务端发送日志数据时，出现错误，错误信息为：").append(error).toString());
							for (int i = 0; i < lobjLogs.size(); i++)
								log.debug(lobjLogs.get(i));
							LogCenterConfig.setLogServerHealthStatus(false);
							MonitorData.setIsSuncessSendCenter(Boolean.FALSE);
						} else {
							lobjLogs = null;
							MonitorData.setIsSuncessSendCenter(Boolean.TRUE);
						}
					} else {
						for (int i = 0; i < lobjLogs.size(); i++)
							log.debug(lobjLogs.get(i));
					}

				} else {
					// Waits 2 ms when the queue is empty so the loop does not spin.
					sleep(2);
				}
			} catch (InterruptedException exp) {
				logdebug.error("外部线程终止了数据发送线程，", exp);
				break;
			} catch (Exception exp) {
				logdebug.error("在发送线程中出现错误，错误信息", exp);
			}
		}
		logdebug.debug(new StringBuffer().append(this.getName()).append("发送数据的线程退出").toString());
	}

	/**
	 * 一次发送数据的长度
	 * 
	 * @return
	 */
	private int getSendDataLength() {
		// 如果只有一个发送线程，就不分段来发送，一起将队列中的内容发送出去
		if (LogCenterConfig.getSendLogThreadNum() <= 1) {
			return SEND_DATA_LENGTH;
		}

		// With more than one sender thread, each takes the configured batch length if it is
		// positive. Otherwise -1 is returned, as in the single-thread case.
		if (LogCenterConfig.getEachSendLogLength() > 0)
			return LogCenterConfig.getEachSendLogLength();
		return SEND_DATA_LENGTH;
	}

	/**
	 * 停止发送线程
	 * 
	 * @param iscontinue
	 *            是否继续运行
	 */
	public void setIscontinue(boolean iscontinue) {
		logdebug.debug("结束这个日志发送线程");
		this.iscontinue = iscontinue;
	}
}
