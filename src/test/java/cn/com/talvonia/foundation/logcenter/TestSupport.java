package cn.com.talvonia.foundation.logcenter;

import cn.com.jdls.foundation.util.FileUtil;

import java.io.StringWriter;
import java.util.function.BooleanSupplier;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/**
 * Waiting for what the plug-in's threads do.
 */
public class TestSupport {

	/**
	 * Polls until the condition holds, for at most 15 seconds.
	 */
	public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 150; i++) {
			if (condition.getAsBoolean()) {
				// Checked before the first sleep, so a condition that already holds returns at
				// once.
				return true;
			}
			Thread.sleep(100);
		}
		// Timing out gives false; callers wrap this in assertTrue.
		return false;
	}

	public static boolean fileContains(String path, String text) {
		String content = FileUtil.readFile(path);
		// Null content counts as not containing the text.
		return content != null && content.contains(text);
	}

	/**
	 * Collects what the logger writes from now on, one message a line.
	 */
	public static StringWriter capture(String logger) {
		StringWriter out = new StringWriter();
		// The appender is never removed, so it keeps collecting. %m%n writes just the message and
		// the platform line separator.
		Logger.getLogger(logger).addAppender(new WriterAppender(new PatternLayout("%m%n"), out));
		return out;
	}
}
