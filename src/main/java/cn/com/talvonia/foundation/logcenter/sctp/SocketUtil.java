/*
 * Static socket and stream helpers for the SCTP client. They connect with retries and a timeout,
 * probe hosts by ping, HTTP or TCP connect, check whether a local port can be bound, and read or
 * write lines and raw bytes. connectServer is the entry point used by the pool and by testConnect.
 * The stream helpers only wrap a socket's streams and keep no state between calls.
 */
package cn.com.talvonia.foundation.logcenter.sctp;

import cn.com.jdls.foundation.util.SysUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 链接工具类
 *
 */

public class SocketUtil {
    
    private static Log log = LogFactory.getLog("local_logcenter");
    
	public static final String END_MARK = "ok";
	public static final String BUSY_MARK = "busy";
	public static final int MAX_PACKAGE_LENGTH = 4096;
	
	public static boolean invalidSocket(Socket s) {
		// A socket counts as invalid when it is null or closed; an open but unconnected socket
		// passes.
		return  ( null == s || s.isClosed());
	}
	
	public static void releaseSocket(Socket s) {
		try {
			if (!invalidSocket(s))
				s.close();
			// Assigning null only clears the parameter; the caller's reference is unchanged.
			s = null;
		} catch (Exception ex) {
		    log.error("释放socket连接出错，错误信息",ex);
		}
		
	}
	
    /**
	 * ping 某一服务器
	 * @param ip
	 * @return
	 */
	public static boolean testPing(String ip) {
		Process process = null;
		try {
			// Any failure to start the process counts as unreachable.
			process = Runtime.getRuntime().exec("ping " + ip + " -n 1");
		} catch (Exception e) {
			return false;
		}
		InputStream stdoutStream = new BufferedInputStream(process.getInputStream());		
		StringBuffer buffer= new StringBuffer();
		try {
            // The output is read to the end of the stream one byte at a time, with each byte cast
            // to a char, before any result is judged.
            while(true) {
            	int c = stdoutStream.read();
            	if (c ==-1) {break;}
            	buffer.append((char)c);
            }
		    String outputText = new String(buffer);
		    stdoutStream.close();
		    // Reachability is decided only by whether the output contains "Reply from".
		    int pos = outputText.indexOf("Reply from");
		    return (pos != -1);
		} catch (Exception e) {
			return false;
		}
	}	
	
	/**
	 * 示例:www.taobao.com.
	 * @param httpURL
	 * @return
	 */
	public static boolean testHttpURL(String httpURL) {
        try {
        	URL url = new URL(httpURL);
        	HttpURLConnection connect = (HttpURLConnection)url.openConnection();
        	connect.setRequestMethod("GET");
        	int code = connect.getResponseCode();
        	connect.disconnect();
        	// Only status 200 counts. Redirects, other success codes and all exceptions return
        	// false.
        	return (code == HttpURLConnection.HTTP_OK);
        } catch (Exception ex) {
        	return false;
        }
	}
	
	public static boolean testConnect(String ip,int port) {
		// A single attempt; the socket is closed at once because only whether the connect succeeds
		// matters.
		Socket socket = connectServer(ip,port,1);
		if (null == socket)
			return false;
		try {
			socket.close();
		} catch (IOException ex) {
			
		}
		return true;
	}
	
	public static boolean isBinded(int port) {
		try {
		    // If binding succeeds, the port was free, so the socket is closed and false returned.
		    // Any IOException, such as the port already being in use, returns true.
		    ServerSocket socket = new ServerSocket(port);
		    if ( null == socket )
		    	return true;
		    socket.close();
		    return false;
		} catch (IOException ex) {
			return true;
		}
	}
	
	/**
	 *     连接指定的服务器，包括服务器所在主机的IP地址，以及socket端口号
	 * @param ip
	 * @param port
	 * @param times
	 * @return
	 */
    public static Socket connectServer(String ip, int port,int times) {
        Socket s = null;
        // Each attempt resolves the host and connects with a 2000 ms timeout, then sleeps 100 ms
        // after a failure. With times 5 and every connect timing out, the call takes roughly 5 ×
        // 2.1 s before returning null.
        for (int i = 0; i < times; i++) {
            try {
                InetAddress addr = InetAddress.getByName(ip);
                SocketAddress sockaddr = new InetSocketAddress(addr, port);
                s = new Socket();
                //超时时间设置为2秒。
                int timeoutMs = 2000;
                s.connect(sockaddr, timeoutMs);
                // Success breaks out before the pause, so a connected socket is returned at once.
                if (s != null) {
                    break;
                }
            }catch(Exception ex) {
            	s = null;
            }
            try {
                // An interrupt during the pause is swallowed and the loop carries on.
                Thread.sleep(100);
            } catch (InterruptedException ex1) {
            	
            }
        }
        return s;
    }
	
	/**
	 *     连接指定的服务器，包括服务器所在主机的IP地址，以及socket端口号
	 * @param ip
	 * @param port
	 * @return
	 */
    public static Socket connectServer(String ip, int port) {
        return connectServer(ip,port,1);
    }
	
	/**
	 * 	取得一个输入流，其中所包含的数据，对应自一个客户端
	 */
	public static InputStream getInputStream(Socket s) throws IOException{
		return s.getInputStream();
	}
	
	public static OutputStream getOutputStream(Socket s) throws IOException {
		return s.getOutputStream();
	}
	
	/**
	 * 	取得一个输入流，其中所包含的数据，对应自一个客户端
	 */
	public static DataInputStream getDataInputStream(Socket s) throws IOException{
		return new DataInputStream(s.getInputStream());
	}
	
	public static DataOutputStream getDataOutputStream(Socket s) throws IOException {
		return new DataOutputStream(s.getOutputStream());
	}
	
	/**
	 *    从Socket的输入流构造一个BufferedReader，注意到它对应于一个客户端
	 */
	public static BufferedReader getReader(Socket s) throws IOException{
		if ( invalidSocket(s)) {
            System.out.println("getReader error! Socket has been disconnected by client!");
            return null;
		}
		InputStream is = s.getInputStream();
		return new BufferedReader(new InputStreamReader(is));
	}
	
	/** 
	 * 	从 Socket 的输出流创建一个 PrintWriter,注意到它对应于一个客户端 
	 */
    public static PrintWriter getWriter(Socket s) throws IOException {
 	   if ( invalidSocket(s)) {
 		   System.out.println("getWriter error! Socket has been disconnected by client!");
 		   return null;
 	   }
 	   OutputStream os = s.getOutputStream();
 	   return new PrintWriter(os, true);
    }
    
	/**
	 *    从输入流构造一个BufferedReader
	 */
	public static BufferedReader getReader(InputStream is) throws IOException{
		return new BufferedReader(new InputStreamReader(is));
	}
	
	/** 
	 * 	从输出流创建一个 PrintWriter
	 */
    public static PrintWriter getWriter(OutputStream os) throws IOException {
 	   return new PrintWriter(os, true);
    }	
    
    public static boolean hasEndSignal(String str) {
    	// Matches "ok" anywhere in the string, so "token" also counts as an end signal.
    	return (null != str && str.length() >= END_MARK.length() && 
    			str.indexOf(END_MARK) != -1);
    }
	/**
	 * Read data from a stream
	 *
	 **/	
	public static String readLine(InputStream is) throws IOException{
		if ( null == is ) return null;
		StringBuffer sb = new StringBuffer("");
		String line = null;
		// Lines are joined without separators until an empty line or the end of the stream; for
		// example "a\r\nb\n\n" gives "ab". If the stream ends at once, the result is "" rather
		// than null.
		while ((null != (line = readOneLine(is))) && line.length() != 0) {
			sb.append(line);
		}
		return sb.toString();
	}	

	/**
	 * 逐字节读取一行，不多读流中下一行之后的数据
	 */
	private static String readOneLine(InputStream is) throws IOException{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// Reading byte by byte consumes nothing past the newline, whereas a buffered reader would
		// also consume the data that follows.
		while ((c = is.read()) != -1 && c != '\n') {
			line.write(c);
		}
		// Returns null only when the stream ends before any byte, so a last line without a newline
		// is still returned.
		if (c == -1 && line.size() == 0) return null;
		// Bytes are decoded with the platform default charset, and one trailing CR is stripped.
		String str = new String(line.toByteArray());
		return str.endsWith("\r") ? str.substring(0, str.length() - 1) : str;
	}
	
	/**
	 * Read data from a stream,if the exception occurs,the socket should be quit!
	 *
	 **/	
	public static String readLine(BufferedReader in) {
		if (in == null)
			return null;
		String str = null;
		try {
			// Exceptions are printed and swallowed, leaving null. An end signal is only reported,
			// and the line is still returned.
			str = in.readLine();
			if (hasEndSignal(str))
				System.out.println("Client please server quit......");
		} catch (Exception ex) {
			System.out.println("Exception at readLine: "+ex.getMessage());
			ex.printStackTrace();
		}
		return str;
	}	
	
	public static void writeLine(OutputStream os,String str) {
		if ( null == os ) return;
		try {
			// A new auto-flushing PrintWriter is made on each call, so each line is flushed right
			// away; PrintWriter records write errors instead of throwing them.
			PrintWriter out = getWriter(os);
			out.println(str);
		} catch (Exception ex) {
			System.out.println("Exception at writeLine: "+ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	public static void writeLine(PrintWriter out ,String str) {
		if ( null == out ) return;
		try {
			out.println(str);
		} catch (Exception ex) {
			System.out.println("Exception at writeLine: "+ex.getMessage());
			ex.printStackTrace();			
		}
	}


	
	protected void sendEndSignal() {
        
	}
	
	
	public static void send(Socket socket, String s) throws IOException {
		// The string is encoded with the platform default charset.
		send(socket, s.getBytes());
	}

	public static void send(Socket socket, byte[] b) throws IOException {
		// A new buffer is made on each call and flushed before returning, so no bytes are left
		// waiting in it.
		BufferedOutputStream output = new BufferedOutputStream(
				socket.getOutputStream());
		output.write(b);
		output.flush();
	}

	public static byte[] receive(Socket socket, int length) throws IOException {
		InputStream input = socket.getInputStream();
		return SysUtil.readFromStream(input, length);
	}

	public static byte[] receive(Socket socket) throws IOException {
		BufferedInputStream input = new BufferedInputStream(
				socket.getInputStream());
		return SysUtil.readFromStream(input);
	}


}
