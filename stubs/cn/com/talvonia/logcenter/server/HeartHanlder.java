/*
 * Part of the log center server stand-in: answers the client's heartbeat ("heartHanlder").
 */
package cn.com.talvonia.logcenter.server;

import cn.com.jdls.foundation.service.sctp.CommandHandleResult;
import cn.com.talvonia.foundation.logcenter.sctp.AbstractCommandHandler;

import java.util.HashMap;

public class HeartHanlder extends AbstractCommandHandler {

	public CommandHandleResult handle(String commandType, byte[] requestData) {
		HashMap request = LogCenterServer.request(requestData);
		System.out.println(new StringBuffer().append("heartbeat from appid ").append(request.get("appid"))
				.append(", mem_quene_size ").append(request.get("mem_quene_size")).toString());
		return LogCenterServer.success();
	}
}
