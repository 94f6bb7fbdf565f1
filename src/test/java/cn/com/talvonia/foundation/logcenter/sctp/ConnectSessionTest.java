/*
 * Tests file transfer over a ConnectSession pair joined by one loopback socket. A 7268-byte file
 * is sent whole, then sent again in append mode to a receiver that already holds the first 3000
 * bytes, and both results must match the source byte for byte. A second test checks that recvFile
 * refuses a name that climbs out of its folder and fails, like the other receive calls, once the
 * peer has shut its output.
 */
package cn.com.talvonia.foundation.logcenter.sctp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.jdls.foundation.util.FileUtil;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class ConnectSessionTest {

	@Test
	public void sendFileToRecvFileAndResumeAPartialFile() throws Exception {
		File from = new File("target/file-test/from");
		File to = new File("target/file-test/to");
		FileUtil.deleteFile("target/file-test");
		from.mkdirs();
		to.mkdirs();
		// past five packets, so that the sender waits for acks on the way
		byte[] data = new byte[7 * 1024 + 100];
		// A fixed seed gives the same bytes on every run.
		new Random(7).nextBytes(data);
		Files.write(new File(from, "data.bin").toPath(), data);

		// Port 0 binds any free port. The listener is closed after one accept because each test
		// needs just one connection.
		ServerSocket server = new ServerSocket(0);
		final ConnectSession sender = new ConnectSession(new Socket("127.0.0.1", server.getLocalPort()));
		final ConnectSession receiver = new ConnectSession(server.accept());
		server.close();
		// The receiver runs on this single pool thread, so sending and receiving go on at the same
		// time.
		ExecutorService pool = Executors.newSingleThreadExecutor();
		File received = new File(to, "data.bin");

		// "0" asks for a full transfer, with no append.
		assertTrue(transfer(pool, sender, receiver, "0"));
		assertArrayEquals(data, Files.readAllBytes(received.toPath()));

		// append: the receiver holds the first part and gets only the rest
		Files.write(received.toPath(), Arrays.copyOf(data, 3000));
		// "1" asks for append; the receiver already has 3000 of the 7268 bytes, and the file must
		// end up whole.
		assertTrue(transfer(pool, sender, receiver, "1"));
		assertArrayEquals(data, Files.readAllBytes(received.toPath()));
		pool.shutdown();
	}

	@Test
	public void recvFileRefusesANameOutsideItsFolderAndAClosedPeer() throws Exception {
		new File("target/file-test/to").mkdirs();
		new File("target/file-test/escaped.bin").delete();
		ServerSocket server = new ServerSocket(0);
		ConnectSession sender = new ConnectSession(new Socket("127.0.0.1", server.getLocalPort()));
		ConnectSession receiver = new ConnectSession(server.accept());
		server.close();
		// A timeout, so that a receive cannot wait forever if the sender stops.
		receiver.setTimeOut(5000);

		sender.sendString("0");
		// A name starting with "../" points outside the target folder; recvFile must refuse it and
		// write nothing there.
		sender.sendSimpleStringPdu("../escaped.bin");
		assertFalse(receiver.recvFile("target/file-test/to"));
		assertFalse(new File("target/file-test/escaped.bin").exists());

		// After the sender shuts its output, the receiver sees end of stream: -1 for a length,
		// null for a string and false for a file.
		sender.getSocket().shutdownOutput();
		assertEquals(-1, receiver.recvPduLength());
		assertNull(receiver.recvSimpleStringPdu());
		assertFalse(receiver.recvFile("target/file-test/to"));
	}

	/**
	 * The sender tells the append mode and the receiver that it is ready; then the file goes over.
	 */
	private boolean transfer(ExecutorService pool, final ConnectSession sender, final ConnectSession receiver,
			final String append) throws Exception {
		Future receiving = pool.submit(new Callable() {
			public Object call() throws Exception {
				receiver.sendString("1");
				return Boolean.valueOf(receiver.recvFile("target/file-test/to"));
			}
		});
		sender.sendString(append);
		boolean sent = sender.sendFile("target/file-test/from", "data.bin");
		return sent && ((Boolean) receiving.get()).booleanValue();
	}
}
