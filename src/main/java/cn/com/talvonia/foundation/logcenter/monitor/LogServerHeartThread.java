/*
 * Sends a heartbeat to the server's "heartHanlder" about once a second, carrying the current
 * LogDataQueue size and the app id. Each result sets the shared LogCenterConfig health flag, which
 * decides whether SenderLogTask sends or logs locally. The loop runs while the AppEnv running flag
 * is absent or "true".
 */
package cn.com.talvonia.foundation.logcenter.monitor;

import cn.com.jdls.foundation.service.sctp.CommandHandleResult;
import cn.com.jdls.foundation.startup.AppEnv;
import cn.com.jdls.foundation.util.SysUtil;
import cn.com.talvonia.foundation.logcenter.LogDataQueue;
import cn.com.talvonia.foundation.logcenter.MonitorData;
import cn.com.talvonia.foundation.logcenter.common.LogCenterConfig;
import cn.com.talvonia.foundation.logcenter.sctp.SctpClient;

import java.util.Date;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 日志中心心跳线程，定时向日志中心服务端报告状态并更新服务端健康状态。
 */
public class LogServerHeartThread extends Thread {
	private static Log debuglog = LogFactory.getLog("local_logcenter");

	@Override
	public void run() {
		final String key = "_app_is_running_key";
		HashMap map = (HashMap) AppEnv.getObject(key);
		while (map == null || "true".equals(map.get(key))) {
			try {
				MonitorData.setHertTime(new Date());
				doHeart();
				sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt is only logged, so the loop keeps running.
				debuglog.error(e);
			}
		}
		debuglog.debug(new StringBuffer().append(this.getName()).append("日志中心心跳线程退出").toString());
	}

	private void doHeart() {
		String ip = LogCenterConfig.getServerIP();

		int port = LogCenterConfig.getServerPort();

		HashMap request = new HashMap();

		// 日志队列大小
		request.put("mem_quene_size", new Integer(LogDataQueue.size()));

		request.put("appid", LogCenterConfig.getAppId());
		debuglog.debug(new StringBuffer().append("mem_quene_size is ").append(LogDataQueue.size()).toString());
		byte[] requestData = null;
		try {
			requestData = SysUtil.objectToByte(request);
		} catch (Exception ex1) {
			// If serialization fails, requestData stays null and the call below still goes out
			// with it.
			debuglog.error(ex1);
		}
		CommandHandleResult chr = SctpClient.execute(ip, port, "", "heartHanlder", requestData);
		// The flag is written on every beat, in both directions. So after SenderLogTask marks the
		// server unhealthy, the next successful beat turns sending back on.
		if (chr.isSuccess()) {
			LogCenterConfig.setLogServerHealthStatus(true);
		} else {
			LogCenterConfig.setLogServerHealthStatus(false);
			debuglog.error(new StringBuffer().append("LogServer[ip:").append(ip).append(",port:").append(port)
					.append("]:").append(port).append("]连不通,请检查!错误为:").append(chr.getError()).toString());

		}
	}
}
