/*
 * Loads per-server SCTP settings from SCTPClient.xml in the application config directory and
 * answers lookups keyed by "ip:port". The first call to any public getter triggers initail.
 * initail resets both maps, reads the root SCTP element into the defaults, then reads each
 * SCTP_SERVER element into the maps. Lookups fall back to the root's version and attributes when a
 * server has no entry. getServerInitialProperty turns the per-server attributes into rows for
 * building connection pools.
 */
package cn.com.talvonia.foundation.logcenter.sctp;

import cn.com.jdls.foundation.startup.AppEnv;
import cn.com.jdls.foundation.util.FileUtil;
import cn.com.jdls.foundation.util.XmlUtil;
import cn.com.jdls.foundation.xml.XmlNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SctpClientConfig {

    private static Log log = LogFactory.getLog("local_logcenter");
    //所有服务器统一设置版本,该版本项在配置文件的根节点上设定
    private static byte DEFATUL_VERSION = 1;
    /**
     * Replaced by the root element's whole attribute map once the file is read; until then it is
     * an empty map.
     */
    private static Map DEFAULT_PROPERTIES = new HashMap();
    //各个服务器的IP,sctp版本号映射
    private static Map serverVersion;
    //各个服务器的IP,启动参数映射
    private static Map serverProperties;
    //服务器配置文件中控制SCTP连接池的初始连接数项
    public static String INITAIL_CONNECTION_NUMBER_PROPERTY = "initConnectionNum";
    //服务器配置文件中控制SCTP服务器IP相关的项名称
    public static String IP_PROPERTY = "ip";
    //服务器配置文件中控制SCTP服务器端口相关的项名称
    public static String PORT_PROPERTY = "port";

    /**
     * 读取SCTPClient.xml文件初始化配置信息
     *
     */
    private static synchronized void initail() {
        String filepath = AppEnv.getConfigFilePath() + "/SCTPClient.xml";
        // Both maps are replaced before the file is checked, so a missing file leaves them empty
        // but non-null, and later getters return the defaults without rereading the file.
        serverVersion = new HashMap();
        serverProperties = new HashMap();
        if (FileUtil.exists(filepath)) {
            log.debug("存在文件[" + filepath + "],开始初始化SCTP通信协议相关信息...");
            String filecontext = FileUtil.readFile(filepath);
            setDefaultProperty(filecontext);
            XmlNode[] serverNode = XmlUtil.getElementNodeList(filecontext, "SCTP_SERVER");
            if (serverNode != null) {
                for (int i = 0; i < serverNode.length; i++) {
                    setServerCommunitProperty(serverNode[i]);
                }
            }
        }

    }

    /**
     * 设置指定服务器的SCTP特有属性信息
     * @param serverNode
     */
    private static void setServerCommunitProperty(XmlNode serverNode) {
        String ip = serverNode.getAttribute("ip");
        String port = serverNode.getAttribute("port");
        String serverVerion = serverNode.getAttribute("sctpProtocol");
        // A server whose version fails validation still gets an entry, pinned to LAST_VERSION
        // rather than to the root default; its attributes are stored in either case.
        if (CommunityHandlerFactory.isValidVersion(serverVerion)) {
            // For example ip="h", port="9000" and an accepted sctpProtocol="2" store the key
            // "h:9000" with version 2; the same key is used by every getter.
            serverVersion.put(ip + ":" + port, new Byte(Byte.parseByte(serverVerion)));
            serverProperties.put(ip + ":" + port, serverNode.getAttributeMap());
        } else {
            log.debug("为默认服务器:'ip=" + ip + ";port=" + port +
                      "'设置的通信版本号无效，为了兼容将通信版本，强制设置为最高版本");
            serverVersion.put(ip + ":" + port, new Byte(CommunityHandlerFactory.LAST_VERSION));
            serverProperties.put(ip + ":" + port, serverNode.getAttributeMap());
        }
    }

    /**
     * 设置默认SCTP信息
     * @param filecontext String
     */
    private static void setDefaultProperty(String filecontext) {
        XmlNode root = XmlUtil.getFirstElementNode(filecontext, "SCTP");
        if (root == null) {
            return;
        }
        String version = root.getAttribute("sctpProtocol");
        if (CommunityHandlerFactory.isValidVersion(version)) {
            DEFATUL_VERSION = Byte.parseByte(version);
        } else {
            log.error("为默认服务器设置的通信版本号无效，为了兼容将通信版本设置为最高版");
        }
        DEFAULT_PROPERTIES = root.getAttributeMap();
    }

    /**
     * 获取设定的服务器通信版本
     * @return sctp通信版本号
     */
    public static byte getServerVersion(String IP, int port) {
        // Lazy initialisation: the first lookup reads the file, and an empty map from a missing
        // file stops any rereading.
        if (serverVersion == null) {
            initail();
        }
        if (serverVersion.get(IP + ":" + port) != null) {
            // The stored Byte is turned back into a primitive through its string form.
            return Byte.parseByte(serverVersion.get(IP + ":" + port).toString());
        }
        return DEFATUL_VERSION;

    }

    /**
     * 获取指定服务器的通信属性
     * @param IP
     * @param port
     * @return
     */
    public static Map getServerCommunitProperties(String IP, int port) {
        if (serverProperties == null) {
            initail();
        }
        if (serverProperties.get(IP + ":" + port) != null) {
            return (Map) serverProperties.get(IP + ":" + port);
        }
        // Returned by reference, so every caller without a server entry shares the same default
        // map.
        return DEFAULT_PROPERTIES;
    }

    public static List getServerInitialProperty() {
        List initialProperties = new ArrayList();
        if (serverProperties == null) {
            initail();
        }
        // Each row is {ip, port, initConnectionNum} read as strings from that server's attributes,
        // and an attribute absent from the map gives a null cell. Servers covered only by the
        // defaults produce no row.
        Iterator iterator = serverProperties.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Map peroperty = (Map) serverProperties.get(key);
            String[] items = new String[3];
            items[0] = (String) peroperty.get(IP_PROPERTY);
            items[1] = (String) peroperty.get(PORT_PROPERTY);
            items[2] = (String) peroperty.get(INITAIL_CONNECTION_NUMBER_PROPERTY);
            initialProperties.add(items);
        }
        return initialProperties;
    }

}
