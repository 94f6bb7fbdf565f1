/*
 * Sends a request and reads its reply over a ConnectSession for protocol version 1, with
 * CommunityHandlerFactory building and parsing the headers. The timeouts are static, so each new
 * instance re-reads the settings for every instance.
 */
package cn.com.talvonia.foundation.logcenter.sctp;

import cn.com.jdls.foundation.startup.AppEnv;
import cn.com.jdls.foundation.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommuniteHandlerV1 implements ICommuniteHandler
{
	private Log log;
	private static int recAckTimeout = 300 * 1000;

	private static int recDataTimeout = 30 * 60 * 1000;
	
	/**
	 * Settings are in seconds and stored as milliseconds, e.g. 60 gives 60000; an empty or absent
	 * setting keeps the current value, 300 s or 30 min by default.
	 */
	public CommuniteHandlerV1() {
		this.log = LogFactory.getLog("local_logcenter");
		String timeout = AppEnv.getParameter(
		"sctp_recv_ack_timeout");
		if (!StringUtil.isNullString(timeout))
			recAckTimeout = Integer.parseInt(timeout) * 1000;
		timeout = AppEnv.getParameter("sctp_recv_data_timeout");
		if (!StringUtil.isNullString(timeout)) {
			recDataTimeout = Integer.parseInt(timeout) * 1000;
		}
		this.log.debug(new StringBuffer().append(
				"++++++++++++SctpClient超时设置参数为[").append(
				"recAckTimeout:").append(recAckTimeout).append(",").append(
				"recDataTimeout:").append(recDataTimeout).append(
				"]!\r\n").toString());
	}
	
	public List parseMessageHead(byte[] messHead) {
		return CommunityHandlerFactory.parseMessageHead(messHead);
	}

	public void sendRequestParamsDatas(ConnectSession conn,
			String businessType, byte[] requestData) throws IOException {
		// The business type and payload go out in one flush, then one acknowledgement byte is
		// awaited under the ack timeout before the longer data timeout applies to revResponseData.
		conn.setFlush(false);
		conn.sendSimpleStringPdu(businessType);
		conn.sendSimplePduNoPackedSize(requestData);
		conn.flush();
		conn.setTimeOut(recAckTimeout);
		conn.recvBytes(1);
		conn.setTimeOut(recDataTimeout);
	}

	public byte[] revResponseData(ConnectSession conn) throws IOException,
			SctpCommuniteException {
		byte[] responseData = conn.recvSimplePduNoPackedSize();
		return responseData;
	}

	public byte[] getMessageHead(Map properties) {
		byte[] messageHead = CommunityHandlerFactory
				.propertytoMessHead(properties);
		// propertytoMessHead leaves byte 0 unset, so the version is stamped here.
		messageHead[0] = getCurrentVersion();
		return messageHead;
	}

	public byte getCurrentVersion() {
		return 1;
	}
}
