/*
 * Tests SctpClient against two LogCenterServers named in an SCTPClient.xml that the class writes
 * before initializing AppMgr with that folder. One server has compress 0; the other has compress 7
 * and an extra user attribute. The tests check that a port with no listener gives a failed result,
 * that each server gets its own filter stack and message head, and that a retry over a broken
 * pooled connection succeeds. After that retry the pool still holds one connection.
 */
package cn.com.talvonia.foundation.logcenter.sctp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.jdls.foundation.service.sctp.CommandHandleResult;
import cn.com.jdls.foundation.startup.AppMgr;
import cn.com.jdls.foundation.util.SysUtil;
import cn.com.talvonia.logcenter.server.LogCenterServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SctpClientTest {

	private static final String IP = "127.0.0.1";

	private static LogCenterServer plain;
	private static LogCenterServer zipped;

	@BeforeClass
	public static void writeSctpClientXml() throws Exception {
		File conf = new File("target/sctp-test");
		conf.mkdirs();
		plain = new LogCenterServer(0, "target/sctp-test/plain");
		zipped = new LogCenterServer(0, "target/sctp-test/zipped");
		plain.start();
		zipped.start();
		// The file must exist before AppMgr.initialization below reads the configuration folder.
		Files.write(new File(conf, "SCTPClient.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SCTP>\n"
				+ "<SCTP_SERVER ip=\"" + IP + "\" port=\"" + plain.getPort() + "\" compress=\"0\"/>\n"
				+ "<SCTP_SERVER ip=\"" + IP + "\" port=\"" + zipped.getPort() + "\" compress=\"7\" user=\"abc\"/>\n"
				+ "</SCTP>\n").getBytes());
		AppMgr.initialization(conf.getPath());
	}

	@AfterClass
	public static void stopServers() throws Exception {
		plain.close();
		zipped.close();
	}

	/**
	 * Sends a serialized map carrying an appid to the heartHanlder command and returns the result.
	 */
	private static CommandHandleResult heartbeat(int port) throws Exception {
		HashMap request = new HashMap();
		request.put("appid", "sctp-test");
		return SctpClient.execute(IP, port, "", "heartHanlder", SysUtil.objectToByte(request));
	}

	@Test
	public void noServerListeningGivesAFailedResult() throws Exception {
		// Binding and then closing a socket yields a port that most likely has no listener.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();

		CommandHandleResult result = heartbeat(port);
		assertFalse(result.isSuccess());
		assertTrue(result.getError(), result.getError().startsWith("99999999"));
	}

	@Test
	public void perServerSettingsFromSctpClientXml() throws Exception {
		// compress 0: no gzip filter, and the exchange still works
		assertTrue(heartbeat(plain.getPort()).isSuccess());
		// With compress 0 the pooled connection has no filters at all.
		assertTrue(processStatck(plain.getPort()).isEmpty());

		// an invalid compress value falls back to 1: gzip
		assertTrue(heartbeat(zipped.getPort()).isSuccess());
		List statck = processStatck(zipped.getPort());
		assertEquals(1, statck.size());
		assertTrue(statck.get(0) instanceof ZipDataFilter);

		// an extra attribute goes into the head
		byte[] head = new CommuniteHandlerV1().getMessageHead(SctpClientConfig.getServerCommunitProperties(IP, zipped.getPort()));
		// The head starts with two bytes of 1; from index 5 on it holds the extra attributes as
		// XML, here just the user element.
		assertEquals(1, head[0]);
		assertEquals(1, head[1]);
		assertEquals("<user>abc</user>", new String(head, 5, head.length - 5));
	}

	@Test
	public void aRetryPutsItsNewConnectionInThePool() throws Exception {
		LogCenterServer server = new LogCenterServer(0, "target/sctp-test/retry");
		server.start();
		int port = server.getPort();
		SctpConnectionPool pool = SctpConnectionPool.getInstance();
		// Creates one connection, so the heartbeat below must borrow this one.
		pool.createConnectSession(IP, port, 1);
		// the one pooled connection still looks valid but can no longer send
		ConnectSession broken = pool.getConnectSession(IP, port);
		broken.getSocket().shutdownOutput();
		pool.returnConnectSession(IP, port, broken);

		// The call succeeds by retrying on a new connection, and the pool still holds exactly one
		// connection afterwards; a second call then succeeds too.
		assertTrue(heartbeat(port).isSuccess());
		assertEquals(1, pool.getConnectionSize(IP, port));
		assertTrue(heartbeat(port).isSuccess());
		server.close();
	}

	/**
	 * Borrows a pooled connection and returns it at once, only to read its filter stack.
	 */
	private static List processStatck(int port) {
		SctpConnectionPool pool = SctpConnectionPool.getInstance();
		ConnectSession conn = pool.getConnectSession(IP, port);
		pool.returnConnectSession(IP, port, conn);
		return conn.getProcessStatck();
	}
}
