/*
 * Stand-in for the host framework's ZipUtil (cn.com.jdls.foundation), which can't be had.
 */
package cn.com.jdls.foundation.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ZipUtil {

	public static byte[] gZip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bytes);
		out.write(data);
		out.close();
		return bytes.toByteArray();
	}

	public static byte[] unGZip(byte[] data) throws IOException {
		return SysUtil.readFromStream(new GZIPInputStream(new ByteArrayInputStream(data)));
	}
}
