/*
 * Handles one command, given its type and raw request bytes, and returns its result.
 */
package cn.com.talvonia.foundation.logcenter.sctp;

import cn.com.jdls.foundation.service.sctp.CommandHandleResult;

public interface ICommandHandle {
	public CommandHandleResult handle(String commandType, byte[] requestData);
}
