/*
 * Stand-in for the log center server, which can't be had: a small working replacement that speaks this
 * project's own socket protocol with the project's sctp classes, and stores the records it is sent.
 * Start: java cn.com.talvonia.logcenter.server.LogCenterServer <port> <folder>
 */
package cn.com.talvonia.logcenter.server;

import cn.com.jdls.foundation.service.sctp.CommandHandleResult;
import cn.com.jdls.foundation.util.SysUtil;
import cn.com.talvonia.foundation.logcenter.sctp.CommunityHandlerFactory;
import cn.com.talvonia.foundation.logcenter.sctp.ConnectSession;
import cn.com.talvonia.foundation.logcenter.sctp.ICommandHandle;
import cn.com.talvonia.foundation.logcenter.sctp.IDataFilter;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogCenterServer extends Thread {

	private ServerSocket serverSocket;
	// command type -> ICommandHandle
	private Map commands = new HashMap();
	private List sessions = new ArrayList();

	public LogCenterServer(int port, String folder) throws IOException {
		serverSocket = new ServerSocket(port);
		commands.put("AcceptLogInfoHanlder", new AcceptLogInfoHanlder(folder));
		commands.put("heartHanlder", new HeartHanlder());
		setName(new StringBuffer().append("LogCenterServer").append(getPort()).toString());
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final ConnectSession conn = new ConnectSession(serverSocket.accept());
				synchronized (sessions) {
					sessions.add(conn);
				}
				new Thread(getName()) {
					public void run() {
						serve(conn);
					}
				}.start();
			} catch (IOException exp) {
				// closed
			}
		}
	}

	/**
	 * Stops listening and drops every connection.
	 */
	public void close() throws IOException {
		serverSocket.close();
		synchronized (sessions) {
			for (int i = 0; i < sessions.size(); i++) {
				((ConnectSession) sessions.get(i)).release();
			}
			sessions.clear();
		}
	}

	/**
	 * One connection: the handshake as SctpConnectionPool.createOneConnectSession expects it, then
	 * requests as CommuniteHandlerV1 sends them, until the client goes away.
	 */
	private void serve(ConnectSession conn) {
		try {
			byte[] head = conn.recvSimplePduNoPackedSize();
			List filters = CommunityHandlerFactory.instance(head).parseMessageHead(head);
			conn.sendSimplePduNoPackedSize(CommunityHandlerFactory.setServerAccepCommunityProperty(head, filters));
			String commandType;
			while ((commandType = conn.recvSimpleStringPdu()) != null) {
				byte[] requestData = conn.recvSimplePduNoPackedSize();
				conn.sendBytes(new byte[] { 1 });
				byte[] responseData = SysUtil.objectToByte(execute(filters, commandType, requestData));
				for (int i = 0; i < filters.size(); i++) {
					responseData = ((IDataFilter) filters.get(i)).processSendData(responseData, commandType, false);
				}
				conn.sendSimplePduNoPackedSize(responseData);
			}
		} catch (Exception exp) {
			// the client went away, or the connection was dropped
		} finally {
			synchronized (sessions) {
				sessions.remove(conn);
			}
			conn.release();
		}
	}

	private CommandHandleResult execute(List filters, String commandType, byte[] requestData) {
		try {
			for (int i = filters.size() - 1; i >= 0; i--) {
				requestData = ((IDataFilter) filters.get(i)).processRevData(requestData, commandType, false);
			}
			ICommandHandle command = (ICommandHandle) commands.get(commandType);
			if (command == null) {
				return failure(new StringBuffer().append("unknown command ").append(commandType).toString());
			}
			return command.handle(commandType, requestData);
		} catch (Exception exp) {
			return failure(new StringBuffer().append(commandType).append(" failed: ").append(exp).toString());
		}
	}

	static CommandHandleResult failure(String error) {
		CommandHandleResult result = new CommandHandleResult();
		result.setSuccess(false);
		result.setError(error);
		return result;
	}

	static CommandHandleResult success() {
		CommandHandleResult result = new CommandHandleResult();
		result.setSuccess(true);
		return result;
	}

	/**
	 * The request a command was sent: a serialized HashMap.
	 */
	static HashMap request(byte[] requestData) {
		try {
			return (HashMap) SysUtil.byteToObject(requestData);
		} catch (Exception exp) {
			throw new IllegalArgumentException(new StringBuffer().append("bad request: ").append(exp).toString());
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.out.println("usage: LogCenterServer <port> <folder>");
			return;
		}
		LogCenterServer server = new LogCenterServer(Integer.parseInt(args[0]), args[1]);
		System.out.println(new StringBuffer().append("log center server listening on port ").append(server.getPort())
				.append(", storing records in ").append(args[1]).toString());
		server.run();
	}
}
