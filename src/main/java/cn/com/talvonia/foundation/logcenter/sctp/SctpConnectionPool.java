/*
 * Pools handshaken SCTP sessions per "ip:port" in FIFO lists held in a static Hashtable.
 * getConnectSession takes the oldest idle session, fills an empty list with up to five new ones,
 * and replaces a dead one. returnConnectSession puts live sessions back at the tail and releases
 * dead ones. createOneConnectSession opens the socket, picks a protocol handler from
 * SctpClientConfig, exchanges message heads and returns a ready session. currentNum counts
 * sessions lent out, and releaseAllConnection releases every idle session and drops the singleton.
 */
package cn.com.talvonia.foundation.logcenter.sctp;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SctpConnectionPool {

	private Log logdebug = LogFactory.getLog("local_logcenter");
	
	
	private SctpConnectionPool(){};
	private static SctpConnectionPool pool = null;
	
	//IP:PORT与对应连接列表的映射
	private static Hashtable connMap = new Hashtable();
	
	//当前正在使用的Socket连接数
	private int currentNum = 0;
	
	public static synchronized SctpConnectionPool getInstance() {
		if ( null == pool )
			pool = new SctpConnectionPool();
		return pool;		
	}
		
	/**
	 * 	根据IP+PORT获取对应服务的FIFO Socket列表
	 * @param ip
	 * @param port
	 * @return
	 */
	private synchronized LinkedList getConnList(String ip, int port) {
		// The method is synchronized on the instance so two callers never create separate lists
		// for one key.
		LinkedList ls = (LinkedList) connMap.get(ip+":"+port);
		if (null == ls) {
			ls = new LinkedList();
			connMap.put(ip+":"+port,ls);
		}
		return ls;
	}
	
	public ConnectSession createOneConnectSession(String ip,int port) {
    	logdebug.debug("#######################################################");
		logdebug.debug("正在创建新的SCTP连接[ip:"+ip+",port:"+port+"]...");
    	// Makes up to 5 attempts, each with a 2 s connect timeout followed by a 100 ms pause when
    	// it fails.
    	Socket socket = SocketUtil.connectServer(ip, port,5);
    	if ( null == socket ) {
    		logdebug.error("连接目标服务器["+ip+":"+port+"]失败!");
    		return null;
    	}

    	ConnectSession connectSession = new ConnectSession(socket);
    	// Flushing is turned off so the head goes out in the single explicit flush below.
    	connectSession.setFlush(false);
    	
    	logdebug.debug("开始与服务器[ip:"+ip+",port:"+port+"]进行SCTP连接握手...");
    	//发送报头及进行初始化
        ICommuniteHandler communiteHandler = CommunityHandlerFactory.
            getRevHandlerByVersion(SctpClientConfig.getServerVersion(ip, port));
        
        Map serverProperties = SctpClientConfig.getServerCommunitProperties(ip,port);
        logdebug.debug("serverProperties::"+serverProperties);
        try {
            //握手请求报头
            byte[] messHead = communiteHandler.getMessageHead(serverProperties);
            logdebug.debug("SCTP请求的握手数据包为:"+ CommunityHandlerFactory.messHeadtoString(messHead));
            connectSession.sendSimplePduNoPackedSize(messHead);
            connectSession.flush();
            //等待服务器返回握手协议
            connectSession.setTimeOut(1*60*1000);
            byte[] resHead = connectSession.recvSimplePduNoPackedSize();
            
            // A missing head, or one shorter than MESS_HEAD_MASTER_LENGTH, releases the socket so
            // no half-open session is returned.
            if (null == resHead || resHead.length < ICommuniteHandler.MESS_HEAD_MASTER_LENGTH) {
            	logdebug.error("SCTP通信时从服务端接收的报头长度非法,连接关闭!");
            	connectSession.release();
            	return null;
            }
            //如果首字节为-1，则表明发生权限通信异常
            if (resHead[0] == -1) {
            	// A first byte of -1 means the rest of the head is a UTF-8 error text, so it is
            	// decoded from offset 1 with length minus 1.
            	logdebug.error("SCTP通信握手权限验证错误:"+new String(resHead,1,resHead.length-1,"utf-8"));
            	connectSession.release();
                return null;
            } else {
            	logdebug.debug("SCTP返回的握手数据包为:"+ CommunityHandlerFactory.messHeadtoString(resHead));
            	// Byte 0 carries the protocol version. When the server answers with a different
            	// one, the handler for the server's version parses the reply and is attached to
            	// the session.
            	if (resHead[0] != messHead[0]) {
            		logdebug.debug("服务端不支持客户端的通信版本，客户端将强制按照服务端设定的版本号进行通信!");
                    communiteHandler = CommunityHandlerFactory.
                        getRevHandlerByVersion(resHead[0]);
            	}
            	List processStatck = communiteHandler.parseMessageHead(resHead);
            	connectSession.setCommuniteHandler(communiteHandler);
            	connectSession.setProcessStatck(processStatck);
            	
            	logdebug.debug("SCTP通信连接握手成功,连接成功建立!\r\n\r\n");
            	return connectSession;
            }
        } catch (IOException exp) {
        	logdebug.error("SCTP进行通信握手时出错,可能原因::客户端和服务器端两边架构包版本不一致,连接关闭!\r\n\r\n",exp);
        	connectSession.release();
        	return null;
        }

	}
	
	/**
	 * 创建相关服务的SCTP连接池
	 * @param ip
	 * @param port
	 * @param size
	 */
	public int createConnectSession(String ip,int port,int size) {

		int num = 0;
		LinkedList ls = getConnList(ip,port);
		// Stops at the first failure, so the result can be below size. For example, size 5 with
		// the third connect failing adds 2 sessions and returns 2.
		for (int i = 0 ; i< size ; i ++) {
			ConnectSession connectSession = createOneConnectSession(ip,port);
			if ( null == connectSession )
				break;
			ls.addLast(connectSession);
			num++;
		}
		
		printStatus(ip,port);
		return num;
	}
	
	/**
	 * 获取客户端服务器的当前闲置SCTP Socket连接数
	 */
	public int getConnectionSize(String ip,int port) {
		// Counts only idle sessions in the list; sessions lent out are not included.
		LinkedList ls = getConnList(ip,port);
		return ls.size();
	}
	
	private synchronized void incNum() {
		currentNum ++;
	}
	
	private synchronized void decNum() {
		currentNum --;
	}
	
	public ConnectSession getConnectSession(String ip,int port) {
		ConnectSession result = null;
		LinkedList ls = getConnList(ip,port);
		
		// Locking the list makes check, fill and take atomic per server. Because the fill runs
		// inside the lock, other borrowers for that server wait while it connects.
		synchronized(ls) {
			if ( ls.isEmpty() ){
				createConnectSession(ip,port,5);
			}
			if ( !ls.isEmpty() ) {
				result = (ConnectSession) ls.removeFirst();
				// A stale session is replaced by a freshly built one rather than another from the
				// list; if the rebuild fails, null is returned and the count is not raised.
				if (null == result || !result.isValid()) {
					logdebug.debug("*******************获取到连接池中的SCTP连接因为网络异常或者服务器超时等原因已经失效，系统将自动恢复重建连接....");
					//若不可用的连接则重新创建
					result = createOneConnectSession(ip,port);
					if (null != result) {
						logdebug.debug("*******************SCTP连接已经成功恢复！");
					} else {
						logdebug.debug("*******************SCTP连接恢复失败！");
					}
				}
			}
		}
		//如果获取到可用的连接池连接inc
		if (null != result) {
			incNum();
		}
		printStatus(ip,port);
		return result;	
	}
	
	/**
	 * 将所有的SCTP连接池全部释放
	 */
	public void releaseAllConnection() {
		logdebug.debug("========开始释放SCTP连接池...");
		if (null == connMap) {
			return;
		}
		synchronized(connMap) {
			Iterator i = connMap.keySet().iterator();
			while (i.hasNext()) {
				Object key = i.next();
				LinkedList ls = (LinkedList)connMap.get(key);
				if (null == ls)
					continue;
				logdebug.debug("开始释放SCTP连接池["+key+"],大小为:["+ls.size()+"]...");
				for (int j = 0 ;j<ls.size();j++) {
					ConnectSession conn = (ConnectSession)ls.get(j);
					conn.release();
				}
				ls.clear();
			}	
			connMap.clear();
			// reset also zeroes currentNum, so sessions still lent out are no longer counted.
			reset();
		}
		// Clearing the singleton makes the next getInstance build a new instance over the same
		// static map.
		pool = null;
	}

	public void reset() {
		currentNum = 0;
		connMap.clear();
	}
	
	/**
	 * 当调用完成要让链接资源存活的操作，要将链接释放
	 */
	public void returnConnectSession(String ip,int port,ConnectSession conn) {
		//将使用计数减一
		decNum();

		if (null == conn) {
			printStatus(ip,port);
			return;
		}
		//发现连接已死，不将其退还，直接进行关闭
		if ( !conn.isValid() ) {
			conn.release();
		} else {
			LinkedList ls = getConnList(ip,port);
			synchronized(ls) {
				// Appended at the tail so the list stays FIFO together with removeFirst in
				// getConnectSession.
				ls.addLast(conn);
			}
		}
		printStatus(ip,port);
	}
	
	
	public void printStatus(String ip,int port) {
		// Only ensures a list exists for the key; it logs nothing.
		getConnList(ip,port);
	}
}
