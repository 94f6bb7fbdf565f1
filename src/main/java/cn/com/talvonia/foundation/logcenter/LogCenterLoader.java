/*
 * Starts the log center as a dynamic application plug-in. load copies settings from the parameter
 * map into LogCenterConfig, sets up two log4j loggers of its own, and makes sure the shared
 * thread-to-flow-number map exists in AppEnv. It then configures the main log4j setup through
 * ServyLogger.init. Only when that succeeds does it start the sending, file-removal, redo,
 * heartbeat and queue-watching threads, register a monitor page and finally switch
 * LogCenterAppender on; otherwise nothing is started and load returns false.
 */
package cn.com.talvonia.foundation.logcenter;

import cn.com.jdls.foundation.log.LogMgr;
import cn.com.jdls.foundation.monitor.IMonitorable;
import cn.com.jdls.foundation.startup.AppEnv;
import cn.com.jdls.foundation.startup.IAppPlugInDynamic;
import cn.com.jdls.foundation.util.StringUtil;
import cn.com.talvonia.foundation.logcenter.agent.AgentMainThread;
import cn.com.talvonia.foundation.logcenter.common.LogCenterConfig;
import cn.com.talvonia.foundation.logcenter.monitor.LogServerHeartThread;
import cn.com.talvonia.foundation.logcenter.monitor.MonitorMainThread;
import cn.com.talvonia.foundation.logcenter.monitor.MonitorQueneThread;

import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class LogCenterLoader
implements IAppPlugInDynamic
{
    /**
     * Builds log4j settings in memory for two loggers. local_logcenter writes to lclogfile.log,
     * rolled at 50MB with three backups. monitorlog writes bare messages to monitor_logcenter.log
     * under the dump path. Both branches pick the error level, so isDebug does not change the
     * result. Additivity is off, so neither logger's lines also reach the root appenders.
     */
    private void initProperty(boolean isDebug)
    {
        String logLevel = null;
        if(isDebug)
        {
            logLevel = "error";
        } else
        {
            logLevel = "error";
        }
        Properties p = new Properties();
        p.put("log4j.logger.local_logcenter", (new StringBuffer()).append(logLevel).append(",lcappender").toString());
        p.put("log4j.additivity.local_logcenter", "false");
        p.put("log4j.appender.lcappender", "org.apache.log4j.RollingFileAppender");
        p.put("log4j.appender.lcappender.File", "lclogfile.log");
        p.put("log4j.appender.lcappender.MaxFileSize", "50MB");
        p.put("log4j.appender.lcappender.MaxBackupIndex", "3");
        p.put("log4j.appender.lcappender.layout", "org.apache.log4j.PatternLayout");
        p.put("log4j.appender.lcappender.layout.ConversionPattern", "%d [%t] %-5p %c - %m%n");
        p.put("log4j.logger.monitorlog", "debug,monitorappender");
        p.put("log4j.additivity.monitorlog", "false");
        p.put("log4j.appender.monitorappender", "org.apache.log4j.DailyRollingFileAppender");
        // Reads the dump path from LogCenterConfig, so load must set log_data_dump_path before
        // calling this. The path is joined with no separator, so it needs its own trailing one.
        p.put("log4j.appender.monitorappender.File", (new StringBuffer()).append(LogCenterConfig.getLogdataDumpPath()).append("monitor_logcenter.log").toString());
        // With DailyRollingFileAppender this minute-level pattern starts a new file every minute.
        p.put("log4j.appender.monitorappender.DatePattern", "yyyy-MM-dd-HH-mm");
        p.put("log4j.appender.monitorappender.layout", "org.apache.log4j.PatternLayout");
        p.put("log4j.appender.monitorappender.layout.ConversionPattern", "%m%n");
        PropertyConfigurator.configure(p);
    }

    public LogCenterLoader()
    {
    }

    /**
     * Optional entries are applied only when present and, for the numeric ones, only when
     * StringUtil.isNumber accepts them; otherwise the LogCenterConfig defaults stand. A missing
     * CurrSystem gives app id "0".
     */
    public boolean load(HashMap paramMap)
    {
        String sendLogDataTimeSpan = "";
        String logFileDays = "";
        if(paramMap.get("send_log_thread_num") != null && StringUtil.isNumber((String)paramMap.get("send_log_thread_num")))
            LogCenterConfig.setSendLogThreadNum(Integer.parseInt((String)paramMap.get("send_log_thread_num")));
        if(!StringUtil.isNullString((String)paramMap.get("log_center_ip")))
            LogCenterConfig.setServerIP((String)paramMap.get("log_center_ip"));
        if(paramMap.get("log_center_port") != null && StringUtil.isNumber((String)paramMap.get("log_center_port")))
            LogCenterConfig.setServerPort(Integer.parseInt((String)paramMap.get("log_center_port")));
        if(!StringUtil.isNullString((String)paramMap.get("log_data_dump_path")))
            LogCenterConfig.setLogdataDumpPath((String)paramMap.get("log_data_dump_path"));
        if(paramMap.get("CurrSystem") == null)
            LogCenterConfig.setAppId("0");
        else
            LogCenterConfig.setAppId((String)paramMap.get("CurrSystem"));
        if("true".equals(paramMap.get("log_data_location_info")))
            LogCenterConfig.setLocationInfo(true);
        // The time span is passed on without a number check. When it is absent, it stays an empty
        // string for startRedoLogData, and so does logFileDays when absent or not numeric.
        if(paramMap.get("send_log_data_time_span") != null)
            sendLogDataTimeSpan = (String)paramMap.get("send_log_data_time_span");
        if(paramMap.get("log_file_days") != null && StringUtil.isNumber((String)paramMap.get("log_file_days")))
            logFileDays = (String)paramMap.get("log_file_days");
        if(paramMap.get("each_send_log_length") != null && StringUtil.isNumber((String)paramMap.get("each_send_log_length")))
            LogCenterConfig.setEachSendLogLength(Integer.parseInt((String)paramMap.get("each_send_log_length")));
        // Must come after the config setters above, because initProperty reads the dump path.
        if("true".equals(paramMap.get("debug")))
            initProperty(true);
        else
            initProperty(false);
        // Creates the map only if it is absent, so a map already published, for example by
        // ServyLogger.setCurTransFlowNum, is kept.
        if(AppEnv.getObject(LogCenterConfig.LOG_CENTER_KEY) == null)
        {
            HashMap logMap = new HashMap();
            AppEnv.setObject(LogCenterConfig.LOG_CENTER_KEY, logMap);
        }
        // The file name is appended to the config directory as is; if LogConfigFileName is
        // missing, StringBuffer appends the text "null".
        String logConfig = (new StringBuffer()).append(AppEnv.getConfigFilePath()).append(paramMap.get("LogConfigFileName")).toString();
        if(ServyLogger.init(logConfig))
        {
            AgentMainThread.starLogSend();
            MonitorMainThread.startFileRemoveMonitor();
            MonitorMainThread.startRedoLogData(sendLogDataTimeSpan, logFileDays);
            LogServerHeartThread hertThread = new LogServerHeartThread();
            // The millisecond suffix tells threads from separate load calls apart unless they
            // start in the same millisecond.
            hertThread.setName((new StringBuffer()).append("LogServerHeartThread").append((new Date()).getTime()).toString());
            hertThread.start();
            MonitorQueneThread queneThread = new MonitorQueneThread();
            queneThread.setName((new StringBuffer()).append("MonitorQueneThread").append((new Date()).getTime()).toString());
            queneThread.start();
            startMonitor();
            // Set last, after all the threads above are started and the monitor is registered.
            LogCenterAppender.setStart(true);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Registers a LogCenterMonitor whose page URL is its template path. Any exception is logged
     * and not rethrown, so a monitor failure does not stop load from returning true.
     */
    private void startMonitor()
    {
        try
        {
            IMonitorable mo = new LogCenterMonitor();
            mo.setAlias("logcenter monitor");
            mo.setDescription("监控日志中心的运行现状");
            mo.setFtl("ftl/log/logcenter.ftl");
            mo.seturl(mo.getFtl());
            AppEnv.registerIMonitor(mo);
        }
        catch(Exception exp)
        {
            LogMgr.error(LogCenterLoader.class, "在启动日志中心监控功能时出现错误", exp);
        }
    }

    public void addConfigFile(String configFileName)
    {
    }

    public void changeConfigFile(String configFileName)
    {
    }

    public void deleteConfigFile(String configFileName)
    {
    }

    public String getConfigFilePath()
    {
        return null;
    }
}
