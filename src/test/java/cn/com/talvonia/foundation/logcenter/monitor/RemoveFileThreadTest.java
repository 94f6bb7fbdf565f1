/*
 * Puts three files in a fresh dump folder: a rolled monitor log whose name carries a suffix after
 * monitor_logcenter.log, the current monitor log and an unrelated file. It starts RemoveFileThread
 * and expects the rolled file to move, with unchanged content, into monitorTarget/<today as
 * yyyyMMdd>/. The other two files must stay where they are.
 */
package cn.com.talvonia.foundation.logcenter.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.jdls.foundation.util.FileUtil;
import cn.com.talvonia.foundation.logcenter.TestSupport;
import cn.com.talvonia.foundation.logcenter.common.LogCenterConfig;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class RemoveFileThreadTest {

	@Test
	public void rolledMonitorLogMovesToTodaysFolderAndOtherFilesStay() throws Exception {
		File dump = new File("target/remove-test");
		FileUtil.deleteFile(dump.getPath());
		dump.mkdirs();
		LogCenterConfig.setLogdataDumpPath(dump.getPath());
		File rolled = new File(dump, "monitor_logcenter.log2026-12-01-10-00");
		File current = new File(dump, "monitor_logcenter.log");
		File other = new File(dump, "notes.txt");
		Files.write(rolled.toPath(), "<log4j>\n</log4j>\n".getBytes());
		Files.write(current.toPath(), "x".getBytes());
		Files.write(other.toPath(), "x".getBytes());

		new RemoveFileThread().start();
		// The target folder is built from today's date in the same yyyyMMdd form the thread is
		// expected to use.
		File moved = new File(dump, "monitorTarget/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/"
				+ rolled.getName());
		assertTrue(TestSupport.waitUntil(() -> moved.exists() && !rolled.exists()));
		assertEquals("<log4j>\n</log4j>\n", FileUtil.readFile(moved.getPath()));
		assertTrue(current.exists());
		assertTrue(other.exists());
	}
}
