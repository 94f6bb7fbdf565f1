/*
 * Writes business and operation logs as XML-like fragments and tracks a per-thread transaction
 * flow number. init configures log4j from a file once per process. logBus and logOpt turn an
 * optional map into child elements and wrap them with the user, operation and result fields
 * through foramteOperatLog. They send the result at debug level to the operator logger.
 * setCurTransFlowNum and removeTransFlow store and drop the current thread's flow number in a map
 * shared through AppEnv, marking begin and end on the log_center_uid logger.
 */
package cn.com.talvonia.foundation.logcenter;

import cn.com.jdls.foundation.startup.AppEnv;
import cn.com.talvonia.foundation.logcenter.common.LogCenterConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

/**
 * 提供记录日志功能
 * 日志记录中会生成唯一流水号，
 * 如果你需要自己生成，可以调用
 * setCurTransFlowNum(String tranFlowNum)以绑定到当前线程中
 * 建议在服务请求开始处调用setCurTransFlowNum(String tranFlowNum)
 * 在服务请求结束的地方调用removeTransFlow()
 * 如果你不想指定流水号，则在请求开始处调用setCurTransFlowNum()
 * 在服务请求结束的地方调用removeTransFlow()
 * 注意：以上两个方法必须成对使用，否则容易造成内存泄漏
 */
public class ServyLogger {

	/**
	 * Logger named log_center_uid; in this class it writes only the begin and end markers of a
	 * flow.
	 */
	private static Log log;
    /**
     * Host address resolved once when the class loads; it becomes "unknow" if the local host
     * cannot be resolved.
     */
    private static String localIP = "";
    /**
     * Last sequence number handed out; read and replaced only inside getLogSeq while holding the
     * class lock.
     */
    private static Integer seq = new Integer(0);
	static {
        try {
            localIP = InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException exp) {
            exp.printStackTrace();
            localIP = "unknow";
        }
        log = LogFactory.getLog("log_center_uid");
	}

    /**
     * Set only after a successful configure. A failed init can therefore be retried by a later
     * call, while any call after a success returns true at once.
     */
    private static boolean bInited = false;
    /**
     * Synchronized together with bInited so that concurrent callers configure log4j at most once.
     */
    public static synchronized boolean init(String logConfigFilePath)
    {
        if (bInited)
        {
            return true;
        }
        try
        {
            System.out.println(logConfigFilePath);
            PropertyConfigurator.configure(logConfigFilePath);
            System.out.println("Success Init Log !!!");
            bInited = true;
            return true;
        }
        catch (Exception ex)
        {
            System.out.println("Failed Init Log !!!");
            System.out.println(ex.getMessage());
            ex.printStackTrace();
            return false;
        }
    }


        /**
         * 每个操作日志需要输出关键字段如下：
         * 1)用户id
         * 2)用户名
         * 3)操作id
         * 4)业务id
         * 5)操作结果 （失败、成功、未知）
         * 6)内容：若为查询业务，则需记录查询条件及查询符合条件的个数，若为修改类业务则记录修改前、修改后的内容
         * 通过此方法把消息格式化为xml格式字符串
         * @param operatorID 操作id
         * @param userid 用户id
         * @param username 用户名
         * @param result 结果
         * @param message 内容 仅包含xml格式
         * @param logtype 日志类型 业务日志还是操作日志
         * @return String 使用xml格式字符串
         */
    private static String foramteOperatLog(String operatorID,
                                           String userid,
                                           String username,
                                           String bussinesType,
                                           String result,
                                           String message, String logtype) {
        // Field values go through escapeXml, so a null field appears as the text null, but logtype
        // and message are inserted as given. message is markup already built by the callers and is
        // lowercased whole, element names and escaped values alike. For example, an entry Name to
        // A&B ends up as <name>a&amp;b</name>. The callers always pass a non-null string.
        StringBuffer buffer = new StringBuffer();
        buffer.append("<userid>");
        buffer.append(escapeXml(userid));
        buffer.append("</userid>");
        buffer.append("<username>");
        buffer.append(escapeXml(username));
        buffer.append("</username>");
        buffer.append("<operatorID>");
        buffer.append(escapeXml(operatorID));
        buffer.append("</operatorID>");
        buffer.append("<bussinesType>");
        buffer.append(escapeXml(bussinesType));
        buffer.append("</bussinesType>");
        buffer.append("<result>");
        buffer.append(escapeXml(result));
        buffer.append("</result>");
        buffer.append("<logtype>");
        buffer.append(logtype);
        buffer.append("</logtype>");
        buffer.append("<extmessage>");
        buffer.append(message.toLowerCase());
        buffer.append("</extmessage>");
        return buffer.toString();
    }

    /**
     * Replaces the five XML special characters with entity references and copies every other
     * character; a null value becomes the text null through String.valueOf. Example: a<b & 'c'
     * becomes a&lt;b &amp; &apos;c&apos;.
     */
    static String escapeXml(Object value) {
        String text = String.valueOf(value);
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }


    /**
     * 记录交易日志
     * @param operatorID String
     * @param userid String
     * @param username String
     * @param bussinesType String
     * @param result String
     * @param extmessage HashMap
     */
    public static void logBus(String operatorID,
                              String userid,
                              String username,
                              String bussinesType,
                              String result,
                              HashMap extmessage) {
        // Each entry becomes an element named by the key's toString in lower case, with the
        // escaped value as its text. The order follows HashMap iteration, so it is not fixed. A
        // null map gives an empty extmessage element.
        StringBuffer buf = new StringBuffer();
        if (extmessage != null) {
            Iterator iterator = extmessage.keySet().iterator();
            for (; iterator.hasNext(); ) {
                String key = iterator.next().toString();
                buf.append("<");
                buf.append(key.toLowerCase());
                buf.append(">");
                buf.append(escapeXml(extmessage.get(key)));
                buf.append("</");
                buf.append(key.toLowerCase());
                buf.append(">");
            }
        }
        // Tagged with BUS_LOG, "2"; logOpt differs only by passing OPT_LOG, "1".
        String content = foramteOperatLog(operatorID, userid, username,
                                          bussinesType, result,
                                          buf.toString(),BUS_LOG);
        // Written at debug level, so it appears only if the operator logger is enabled for debug
        // in the log4j configuration.
        LogFactory.getLog("operator").debug(content);
    }

    private static final String BUS_LOG = "2";
    private static final String OPT_LOG = "1";

    /**
     * 记录操作日志
     * @param operatorID String
     * @param userid String
     * @param username String
     * @param bussinesType String
     * @param result String
     * @param extmessage HashMap
     */
    public static void logOpt(String operatorID,
                              String userid,
                              String username,
                              String bussinesType,
                              String result,
                              HashMap extmessage) {
        // Builds the same element list as logBus.
        StringBuffer buf = new StringBuffer();
        if (extmessage != null) {
            Iterator iterator = extmessage.keySet().iterator();
            for (; iterator.hasNext(); ) {
                String key = iterator.next().toString();
                buf.append("<");
                buf.append(key.toLowerCase());
                buf.append(">");
                buf.append(escapeXml(extmessage.get(key)));
                buf.append("</");
                buf.append(key.toLowerCase());
                buf.append(">");
            }
        }
        String content = foramteOperatLog(operatorID, userid, username,
                                          bussinesType, result,
                                          buf.toString(), OPT_LOG);
        LogFactory.getLog("operator").debug(content);
    }

	/**
	 * Generates a new flow number with getTranFlowNum and binds it to the current thread.
	 */
	public static void setCurTransFlowNum() {
		String tranflow = getTranFlowNum();
		setCurTransFlowNum(tranflow);
	}

	/**
	 * Entries are keyed by thread name, so two live threads with the same name share one slot and
	 * the later call overwrites the earlier number. The entry stays until removeTransFlow runs on
	 * a thread of that name, so calls must be paired.
	 */
	public static void setCurTransFlowNum(String tranflow) {
        HashMap logMap = (HashMap)AppEnv.getObject(LogCenterConfig.LOG_CENTER_KEY);
       // Creates and publishes the map if load has not already done so.
       if(logMap==null)
       {
           logMap = new HashMap();
           AppEnv.setObject(LogCenterConfig.LOG_CENTER_KEY,logMap);
       }
       synchronized(logMap)
       {
           logMap.put(Thread.currentThread().getName(),tranflow);
           // Logs flowNumber$begin#0 as the start marker while still holding the map lock, so the
           // store and its marker happen together.
           log.debug(new StringBuffer().append(tranflow).append("$begin#0").toString());
       }
	}

	/**
	 * Has no effect when the map or the thread's entry is missing. Otherwise it logs
	 * flowNumber$end#0 and removes the entry.
	 */
	public static void removeTransFlow() {
        HashMap logMap = (HashMap) AppEnv.getObject(LogCenterConfig.LOG_CENTER_KEY);
        if (logMap != null) {
            synchronized (logMap) {
                String tranflow = (String)logMap.get(Thread.currentThread().getName());
                if(tranflow!=null)
                {
                    log.debug(new StringBuffer().append(tranflow).append("$end#0").toString());
                    logMap.remove(Thread.currentThread().getName());
                }
            }
        }
    }

	/**
	 * Joins host address, app id, milliseconds since the epoch and the next sequence number with
	 * no separators. For example, host "unknow", app "0", time 123456 and sequence 7 give
	 * unknow01234567.
	 */
	public static String getTranFlowNum() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(localIP);
        buffer.append(LogCenterConfig.getAppId());
        buffer.append((new Date()).getTime());
        buffer.append(getLogSeq());
        return buffer.toString();
    }

    /**
     * Counts 1, 2 and so on after class load. When seq is 1000000 it is not above the limit, so it
     * becomes 1000001. The next call sees 1000001, resets to and returns 0, and the call after
     * that returns 1.
     */
    private static int getLogSeq() {
        synchronized (ServyLogger.class) {
            if (seq.intValue() > 1000000) {
                seq = new Integer(0);
            }
            else {
                seq = new Integer(seq.intValue() + 1);
            }
            return seq.intValue();
        }
    }
}
