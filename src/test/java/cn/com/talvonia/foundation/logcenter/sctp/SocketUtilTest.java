/*
 * Checks that SocketUtil reads leave the rest of the stream in place. readLine returns one message
 * at a time, and receive takes exactly the number of bytes asked for from a single send.
 */
package cn.com.talvonia.foundation.logcenter.sctp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketUtilTest {

	@Test
	public void successiveReadsLeaveTheNextMessageInTheStream() throws Exception {
		InputStream in = new ByteArrayInputStream("a\r\nb\r\n\r\nc\n\n".getBytes());
		// A message ends at an empty line and its line breaks are dropped: "a\r\nb\r\n\r\n" gives
		// "ab", then "c\n\n" gives "c".
		assertEquals("ab", SocketUtil.readLine(in));
		assertEquals("c", SocketUtil.readLine(in));

		ServerSocket server = new ServerSocket(0);
		Socket client = new Socket("127.0.0.1", server.getLocalPort());
		Socket accepted = server.accept();
		server.close();
		SocketUtil.send(client, "firstsecond");
		// One send of "firstsecond" is read back as exactly 5 bytes and then 6 bytes.
		assertArrayEquals("first".getBytes(), SocketUtil.receive(accepted, 5));
		assertArrayEquals("second".getBytes(), SocketUtil.receive(accepted, 6));
		client.close();
		accepted.close();
	}
}
