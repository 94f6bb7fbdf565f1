/*
 * Contract for message exchange over a ConnectSession: building and parsing message heads,
 * reporting the current version, sending a command's request bytes and reading back response
 * bytes.
 */
package cn.com.talvonia.foundation.logcenter.sctp;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface ICommuniteHandler {
	public final static byte[] DATA_CHUNK_HEAD={-7,-6,-5,-4,-3,-2,0,0,0,0};
	public final static int MESS_HEAD_MASTER_LENGTH=5;
	public List parseMessageHead(byte[] messageHead);
	public byte[] getMessageHead(Map headConfigValues);
	public byte getCurrentVersion();
	public void sendRequestParamsDatas(ConnectSession conn,String commandType, byte[] requestData) throws IOException;
	public byte[] revResponseData(ConnectSession conn) throws IOException, SctpCommuniteException;
	
}
