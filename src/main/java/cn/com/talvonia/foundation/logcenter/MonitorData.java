/*
 * Process-wide record of sending activity (timestamps, two flags and a count), kept in static
 * fields. Each field is read and written through its own getter or setter synchronized on the
 * class, so a value set in one thread is seen by the next caller in another. Separate calls are
 * not atomic together. The queue size is not stored here but read live from LogDataQueue.
 */
package cn.com.talvonia.foundation.logcenter;

import java.util.Date;

public class MonitorData {
    private static Date sendDataTime = new Date();//数据发送时间

	/**
	 * Every Date starts at class-load time rather than null, so callers can compare against it
	 * before any setter has run.
	 */
	private static Date lastRunRedoThread = new Date();
	private static Date lastRemoveFile = new Date();
	private static Date hertTime = new Date();
	/**
	 * These setters accept null, and a caller that unboxes a null result gets a
	 * NullPointerException.
	 */
	private static Boolean isReSendTime = Boolean.FALSE;
	private static Boolean isSuncessSendCenter = Boolean.FALSE;
	private static int sendSize = 0;
	private static Date lastGetDateTime = new Date();

	public MonitorData() {
		super();
	}
	/**
	 * Returns the stored Date object itself, so a caller that mutates it changes the shared value
	 * outside the lock.
	 */
	public static synchronized Date getSendDataTime() {
		return sendDataTime;
	}
	public static synchronized void setSendDataTime(Date sendDataTime) {
		MonitorData.sendDataTime = sendDataTime;
	}
	/**
	 * Not synchronized here; it relies on LogDataQueue.size().
	 */
	public static int getLogqueueSize() {
		return LogDataQueue.size();
	}
	public static synchronized Date getLastRunRedoThread() {
		return lastRunRedoThread;
	}
	public static synchronized void setLastRunRedoThread(Date lastRunRedoThread) {
		MonitorData.lastRunRedoThread = lastRunRedoThread;
	}
	public static synchronized Date getLastRemoveFile() {
		return lastRemoveFile;
	}
	public static synchronized void setLastRemoveFile(Date lastRemoveFile) {
		MonitorData.lastRemoveFile = lastRemoveFile;
	}
	public static synchronized Boolean getIsReSendTime() {
		return isReSendTime;
	}
	public static synchronized void setIsReSendTime(Boolean isReSendTime) {
		MonitorData.isReSendTime = isReSendTime;
	}
	public static synchronized Date getHertTime() {
		return hertTime;
	}
	public static synchronized void setHertTime(Date hertTime) {
		MonitorData.hertTime = hertTime;
	}
	public static synchronized Boolean getIsSuncessSendCenter() {
		return isSuncessSendCenter;
	}
	public static synchronized void setIsSuncessSendCenter(Boolean isSuncessSendCenter) {
		MonitorData.isSuncessSendCenter = isSuncessSendCenter;
	}
	public static synchronized int getSendSize() {
		return sendSize;
	}
	public static synchronized void setSendSize(int sendSize) {
		MonitorData.sendSize = sendSize;
	}
	public static synchronized Date getLastGetDateTime() {
		return lastGetDateTime;
	}
	public static synchronized void setLastGetDateTime(Date lastGetDateTime) {
		MonitorData.lastGetDateTime = lastGetDateTime;
	}
}
