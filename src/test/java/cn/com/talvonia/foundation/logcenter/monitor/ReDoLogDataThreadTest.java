/*
 * Drives ReDoLogDataThread over a day folder of monitor log files under a fresh dump path, in
 * three rounds. In the first round, with a server up and an all-day send window, a recent file is
 * resent and deleted, and a file aged three days is deleted without being sent. In the second
 * round the server is closed, so the file stays. In the third round the server is up again but the
 * window excludes the current hour, so the file still stays and nothing reaches the server.
 */
package cn.com.talvonia.foundation.logcenter.monitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.jdls.foundation.util.FileUtil;
import cn.com.talvonia.foundation.logcenter.MonitorData;
import cn.com.talvonia.foundation.logcenter.TestSupport;
import cn.com.talvonia.foundation.logcenter.common.LogCenterConfig;
import cn.com.talvonia.logcenter.server.LogCenterServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class ReDoLogDataThreadTest {

	private File dayDir;

	/**
	 * Writes one log4j record holding the message into the day folder, and returns that file.
	 */
	private File records(String fileName, String message) throws Exception {
		File file = new File(dayDir, fileName);
		Files.write(file.toPath(), ("<log4j>\n<message>" + message + "</message>\n</log4j>\n").getBytes());
		return file;
	}

	/**
	 * Runs one round of the resend thread: until the condition holds, then stops it.
	 */
	private void runOnce(String sendTimeSpan, BooleanSupplier roundDone) throws Exception {
		ReDoLogDataThread thread = new ReDoLogDataThread();
		thread.setSendTimeSpans(sendTimeSpan);
		thread.setLogFileHours("1");
		thread.start();
		assertTrue(TestSupport.waitUntil(roundDone));
		thread.interrupt();
		thread.join(5000);
	}

	@Test
	public void resendsWithinTheWindowAndKeepsFilesItCannotSend() throws Exception {
		File dump = new File("target/redo-test");
		FileUtil.deleteFile(dump.getPath());
		LogCenterConfig.setLogdataDumpPath(dump.getPath());
		LogCenterConfig.setServerIP("127.0.0.1");
		LogCenterConfig.setAppId("redo");
		// The day folder is named by today's date as yyyyMMdd under the local storage path.
		dayDir = new File(LogCenterConfig.getlogDataLocalStoragePath(), new SimpleDateFormat("yyyyMMdd").format(new Date()));
		dayDir.mkdirs();
		String stored = new File(dump, "server/redo.log").getPath();
		LogCenterServer server = new LogCenterServer(0, new File(dump, "server").getPath());
		server.start();
		LogCenterConfig.setServerPort(server.getPort());

		// sent and deleted; older than log_file_days: deleted unsent
		File fresh = records("monitor_logcenter.log2026-12-01-10-00", "resent");
		File old = records("monitor_logcenter.log2026-12-01-11-00", "too old");
		// Three days in milliseconds is 3 × 24 × 3600 × 1000 = 259200000, so the file looks old
		// enough to be dropped.
		old.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
		runOnce("00:00-23:59", () -> !fresh.exists() && !old.exists());
		assertTrue(TestSupport.fileContains(stored, "<message>resent</message>"));
		assertFalse(TestSupport.fileContains(stored, "too old"));

		// no server listening: the file stays
		server.close();
		File kept = records("monitor_logcenter.log2026-12-01-12-00", "kept");
		// The round is known to have finished when the last-run date becomes a different object,
		// since the check compares references.
		Date lastRound = MonitorData.getLastRunRedoThread();
		runOnce("00:00-23:59", () -> MonitorData.getLastRunRedoThread() != lastRound);
		assertTrue(kept.exists());

		// outside the send window: the file stays, though the server is up
		server = new LogCenterServer(0, new File(dump, "server").getPath());
		server.start();
		LogCenterConfig.setServerPort(server.getPort());
		// Picks a window that excludes the current hour. Before noon, for example at 10:30, it
		// uses 13:00-14:00; otherwise it uses 01:00-02:00.
		String outside = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? "13:00-14:00" : "01:00-02:00";
		runOnce(outside, () -> !MonitorData.getIsReSendTime().booleanValue());
		assertTrue(kept.exists());
		assertFalse(TestSupport.fileContains(stored, "kept"));
		server.close();
	}
}
