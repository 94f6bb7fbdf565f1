/*
 * Log4j appender that renders each event with its own XML layout and pushes the resulting string
 * onto the shared LogDataQueue, but only once the static start flag has been set.
 */
package cn.com.talvonia.foundation.logcenter;

import cn.com.jdls.foundation.startup.AppEnv;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class LogCenterAppender extends AppenderSkeleton {

    private static boolean isStart = false;
    private LogCenterXMLLayout xmllayout;

    public LogCenterAppender() {
        super();
        this.xmllayout = new LogCenterXMLLayout();
    }

    protected void append(LoggingEvent event) {
        // Only the exact string "false" turns the log center off, so a missing setting still lets
        // events through to the start check.
        if ("false".equals(AppEnv.getObject("use_talvonia_logcenter"))) {
            return;
        }
        if (!isStart) {
            System.out.println("配置出现错误，在配置启动日志中心的情况下配置了日志的Appender!!!!!");
            return;
        }
        String logConter = xmllayout.format(event);
        LogDataQueue.putLogData(logConter);
    }

    public void close() {

    }

    public boolean requiresLayout() {
        return false;
    }

    /**
     * The flag is static, so one call enables or disables every instance at once.
     */
    public static void setStart(boolean isStart) {
        LogCenterAppender.isStart = isStart;
    }

}
