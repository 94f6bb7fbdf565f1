/*
 * Stand-in for the host framework's SysUtil (cn.com.jdls.foundation), which can't be had.
 */
package cn.com.jdls.foundation.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class SysUtil {

	public static byte[] objectToByte(Object obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		out.close();
		return bytes.toByteArray();
	}

	public static Object byteToObject(byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	public static String getStackTraceAsString(Throwable exp) {
		StringWriter writer = new StringWriter();
		exp.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Reads exactly length bytes.
	 */
	public static byte[] readFromStream(InputStream in, int length) throws IOException {
		byte[] data = new byte[length];
		int read = 0;
		while (read < length) {
			int n = in.read(data, read, length - read);
			if (n < 0) {
				throw new EOFException(new StringBuffer().append("stream ended after ").append(read)
						.append(" of ").append(length).append(" bytes").toString());
			}
			read += n;
		}
		return data;
	}

	/**
	 * Reads to the end of the stream.
	 */
	public static byte[] readFromStream(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) >= 0) {
			bytes.write(buf, 0, n);
		}
		return bytes.toByteArray();
	}
}
