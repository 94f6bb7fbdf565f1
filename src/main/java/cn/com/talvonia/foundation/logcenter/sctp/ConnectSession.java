/*
 * Wraps one connected socket in buffered, data and text stream views and runs a simple framed
 * protocol over them. A message is a 10-character decimal length header followed by a body sent in
 * 1024-byte blocks. After every five full blocks the receiver sends a one-byte "1", which keeps
 * sender and receiver in step. recvBytes and sendBytes handle the blocking and acknowledging
 * through the private read and write helpers, the Pdu methods add the length header, and recvFile
 * and sendFile build a resumable file transfer out of PDUs. All reads share the scratch buffer buf
 * and the buffered input stream. A per-session map, a handler and a filter list are held for
 * callers such as SctpClient.
 */
package cn.com.talvonia.foundation.logcenter.sctp;

import cn.com.jdls.foundation.util.FileUtil;
import cn.com.jdls.foundation.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectSession{
	private static Log log=LogFactory.getLog("local_logcenter");
	/**
	 * Block size for both directions; recvBytes and sendBytes move data in chunks of at most this
	 * many bytes, and both peers must use the same size for the acknowledgement counting to line
	 * up.
	 */
	private static final int BUFFER_SIZE=1024;
	/**
	 * Width of the length header: sendPduLength pads to it and recvPduLength reads exactly this
	 * many bytes.
	 */
	private static final int NUMBER_LENGTH=10;
	/**
	 * Per-session attribute store behind get and put; release clears it and drops it.
	 */
	private HashMap globalVarMap=null;
	private Socket socket=null;
	private InputStream is=null;
	private OutputStream os=null;
	private BufferedInputStream bis=null;
	private BufferedOutputStream bos=null;
	private DataInputStream dis=null;
	private DataOutputStream dos=null;
	private BufferedReader br=null;
	private PrintWriter pw=null;
	/**
	 * Scratch buffer reused by recvBytes for every block, so each block is copied into the result
	 * before the next read overwrites it.
	 */
	private byte[] buf=new byte[BUFFER_SIZE];
	/**
	 * When true, write flushes after each block; when false, bytes stay in bos until flush() is
	 * called, so the peer sees nothing before then.
	 */
	private boolean flush=true;
	private ICommuniteHandler communiteHandler;
	/**
	 * Ordered list of IDataFilter objects that SctpClient applies to request bodies from first to
	 * last and to responses from last to first.
	 */
	private List processStatck=new ArrayList();

	/**
	 * Sets linger to 0 so that close resets the connection instead of lingering, 32 KB buffers,
	 * Nagle off and keep-alive, then builds every stream view over the same socket streams. Any
	 * failure is only logged, so the session can come back with null streams and a null map.
	 */
	public ConnectSession(Socket s){
		try{
			this.socket=s;
			this.socket.setSoLinger(true,0);

			this.socket.setSendBufferSize(32*1024);
			this.socket.setReceiveBufferSize(32*1024);
			this.socket.setTcpNoDelay(true);
			this.socket.setKeepAlive(true);
			this.socket.setReuseAddress(true);

			//生成管道
			this.is=this.socket.getInputStream();
			this.os=this.socket.getOutputStream();
			this.bis=new BufferedInputStream(is);
			this.bos=new BufferedOutputStream(os);
			this.dis=new DataInputStream(bis);
			this.dos=new DataOutputStream(bos);
			// The reader and the data stream both read from bis, so bytes the reader buffers ahead
			// are not seen by byte-level reads.
			this.br=new BufferedReader(new InputStreamReader(bis));
			// Auto-flush on this writer happens only on println, printf and format.
			this.pw=new PrintWriter(bos,true);
			this.globalVarMap=new HashMap();
		}catch(Exception ex){
			log.error("Exception at create SocketConnection: ", ex);
		}
	}
	public Object get(Object varName){
		return this.globalVarMap.get(varName);
	}

	public void put(Object varName, Object varValue){
		this.globalVarMap.put(varName,varValue);
	}

	public void setTimeOut(int timeOut) throws SocketException{
		this.socket.setSoTimeout(timeOut);
	}
	/**
	 * Counts bytes readable without blocking; recvBytes() polls this value.
	 */
	public int getAvailable()throws IOException{
		return this.bis.available();
	}
	public InputStream getInputStream(){
		return this.is;
	}

	public OutputStream getOutputStream(){
		return this.os;
	}
	public BufferedInputStream getBufferedInputStream(){
		return this.bis;
	}

	public BufferedOutputStream getBufferedOutputStream(){
		return this.bos;
	}

	public DataInputStream getDataInputStream(){
		return this.dis;
	}

	public DataOutputStream getDataOutputStream(){
		return dos;
	}

	public BufferedReader getReader(){
		return this.br;
	}

	public PrintWriter getWriter(){
		return this.pw;
	}

	/**
	 * Polls up to 5000 times with a one-millisecond sleep between checks, so it waits at least
	 * about five seconds, until some bytes are readable. It then reads exactly that many through
	 * recvBytes(int). Returns null if nothing arrives in that time; interruptions during the sleep
	 * are ignored.
	 */
	public byte[] recvBytes()throws IOException{
		int i=getAvailable();
		int j=0;
		while(i<=0 && j<5000){
			j++;
			i=getAvailable();
			try{
				Thread.sleep(1);
			}catch(InterruptedException ex){
			}
		}
		if(i<=0) return null;
		return recvBytes(i);
	}

	/**
	 * Uses the default of one acknowledgement per five full blocks.
	 */
	public byte[] recvBytes(int length)throws IOException{
		return recvBytes(length, 5);
	}

	/**
	 * Reads exactly length bytes: full 1024-byte blocks while more than 1024 remain, then the rest
	 * in one read. With packedSize above 0 it sends "1" after every packedSize full blocks,
	 * matching the wait in sendBytes; 0 or below turns acknowledgements off. Example: length 6000
	 * reads five blocks (left 4976, 3952, 2928, 1904, 880), sends "1" after the fifth, then reads
	 * the final 880. Returns null if the stream ends short.
	 */
	public byte[] recvBytes(int length, int packedSize)throws IOException{
		byte[] result=new byte[length];
		int hasRead=0;
		int left=length-hasRead;
		int j=0;
		while(left>BUFFER_SIZE){
			if(read(buf, BUFFER_SIZE)==false) return null;
			for(int i=0;i<BUFFER_SIZE;i++) result[hasRead+i]=buf[i];
			hasRead+=BUFFER_SIZE; left-=BUFFER_SIZE;
			if(packedSize>0){
				j++;
				if(j==packedSize){
					sendBytes("1".getBytes());
					j=0; //{send ok}
				}
			}
		}//while(left>BUFFER_SIZE)
		// Lengths of 1024 or less, including exactly 1024, come straight here, since the loop only
		// runs while more than one block remains.
		if(read(buf,left)==false) return null;
		for(int i=0;i<left;i++) result[hasRead+i]=buf[i];
		return result;
	}

	/**
	 * Sends the whole array with the default acknowledgement rhythm.
	 */
	public boolean sendBytes(byte[] bytes)throws IOException{
		return sendBytes(bytes, bytes.length);
	}

	public boolean sendBytes(byte[] bytes, int length)throws IOException{
		return sendBytes(bytes, 0, length);
	}

	/**
	 * end is an exclusive end index, so end - start bytes are sent.
	 */
	public boolean sendBytes(byte[] bytes, int start, int end)throws IOException{
		return sendBytes(bytes,start,end,5);
	}

	/**
	 * Mirror of recvBytes(int,int): writes full blocks while more than 1024 bytes remain. After
	 * every packedSize blocks it waits for a one-byte acknowledgement from the peer and returns
	 * false if none comes. The tail is written last. Both sides must use the same packedSize, or
	 * one side waits for an acknowledgement the other never sends.
	 */
	public boolean sendBytes(byte[] bytes, int start, int end, int packedSize)throws IOException{
		int hasSend=0;
		int left=end-start; int j=0;
		while(left>BUFFER_SIZE){
			write(bytes,start+hasSend, BUFFER_SIZE);
			hasSend+=BUFFER_SIZE;left-=BUFFER_SIZE;
			if(packedSize>0){
				j++;
				if(j==packedSize){
					if(recvBytes(1)==null) return false;
					j=0;
				}//read {send ok}
			}
		}//while
		write(bytes,start+hasSend,left);
		return true;
	}//sendBytes(byte[],int,int,int)

	/**
	 * True only when exactly length bytes were read; a short read means the stream ended.
	 */
	private boolean read(byte[] bytes,int length)throws IOException{
		if(read(bytes,0,length)==length)
			return true;
		else
			return false;
	}

	/**
	 * Keeps reading until len bytes are in place or the stream ends. Returns 0 when the stream has
	 * already ended; otherwise it returns the count read, which is below len only at end of
	 * stream.
	 */
	private int read(byte[] bytes, int off, int len)throws IOException{
		int i=this.bis.read(bytes,off,len);
		// 流已结束
		if(i<0) return 0;
		int has_read=i;
		while(has_read<len){
			i=this.bis.read(bytes,off+has_read,len-has_read);
			if(i<0) break;
			has_read+=i;
		}
		return has_read;
	}

	/**
	 * Flushing each block when isFlush() is true lets the peer receive the blocks before sendBytes
	 * waits for it to confirm them.
	 */
	private void write(byte[] bytes, int off, int len)throws IOException{
		this.bos.write(bytes,off,len);
		if(isFlush()) this.bos.flush();
	}

	/**
	 * Returns an empty string rather than null when nothing arrived, unlike recvString(int).
	 * Decoding uses the platform default charset, as do the send methods.
	 */
	public String recvString()throws IOException{
		byte[] data=recvBytes();
		if(data==null) return "";
		return (new String(data));
	}

	/**
	 * Null means the stream ended before length bytes arrived.
	 */
	public String recvString(int length)throws IOException{
		byte[] data=recvBytes(length);
		if(data==null) return null;
		return new String(data);
	}

	public boolean sendString(String s)throws IOException{
		return sendBytes(s.getBytes());
	}

	public boolean sendString(char[] chars)throws IOException{
		String s=new String(chars);
		return sendString(s);
	}

	/**
	 * recvPduLength reads back exactly NUMBER_LENGTH bytes and trims them, so the padded text must
	 * be that long.
	 */
	public boolean sendPduLength(long pduLength)throws IOException{
		String str=String.valueOf(pduLength);
		return sendString(StringUtil.padLeftSpace(str,NUMBER_LENGTH));
	}

	/**
	 * Returns -1 if the stream ends before the 10 header bytes arrive. Non-numeric text, or a
	 * value above Integer.MAX_VALUE, throws NumberFormatException, which SctpClient treats as a
	 * communication error.
	 */
	public int recvPduLength() throws IOException{
		String str=recvString(NUMBER_LENGTH);
		if(str!=null){
			return Integer.parseInt(str.trim());
		}else       		
			return -1;
	}

	public void sendSimplePdu(byte[] bytes)throws IOException{
		sendSimplePdu(bytes,bytes.length);
	}

	/**
	 * Clamps n to the array length, then sends the length header and the first n bytes with
	 * default acknowledgements.
	 */
	public void sendSimplePdu(byte[] bytes, int n)throws IOException{
		if(n>bytes.length) n=bytes.length;
		sendPduLength(n);
		sendBytes(bytes,0,n);
	}
	/**
	 * Passes packedSize -1 so no acknowledgements are exchanged; the peer must read with
	 * recvSimplePduNoPackedSize.
	 */
	public void sendSimplePduNoPackedSize(byte [] bytes)throws IOException{
	    int n=bytes.length;
	    sendPduLength(n);
	    sendBytes(bytes,0,n,-1);
	}

	/**
	 * Reads a length header and then that many bytes; null means the stream ended during either
	 * step.
	 */
	public byte[] recvSimplePdu() throws IOException{
		int length=recvPduLength();
		if(length==-1){
			return null;
		}
		return recvBytes(length);
	}
	public byte[] recvSimplePduNoPackedSize() throws IOException{
	    int length=recvPduLength();
	    if(length==-1){
	        return null;
	    }
	    return recvBytes(length,-1);
	}
	public void sendSimpleStringPdu(String str)throws IOException{
		sendSimplePdu(str.getBytes());
	}

	public String recvSimpleStringPdu() throws IOException{
		byte[] bytes=recvSimplePdu();
		if(bytes==null) return null;
		return new String(bytes);
	}


	/**
	 * Receiving side of a resumable file transfer. It reads a one-byte append flag ("1" appends),
	 * a file-name PDU and the sender's total size, then replies with the local file's current
	 * length so the sender skips that many bytes. Example: with append on, a local 3000-byte file
	 * and a reported size of 10000, it replies 3000 and expects 7000 bytes as PDUs, sending "1"
	 * after every fifth PDU and once more at the end. A protocol step that hits end of stream
	 * returns false before any data is written.
	 */
	public boolean recvFile(String filePath) throws IOException
	{
		boolean result = true;
		// ****接收文件追加方式标志****
		String appendType = this.recvString(1);
		if(appendType == null) return false;
		boolean append = false;
		if(appendType.trim().equals("1"))
		{
			append = true;
		}

		// ****接收文件名****
		String name = this.recvSimpleStringPdu();
		if(name == null) return false;
		// Joins the receive directory and the peer-supplied name; the canonical-path check rejects
		// a name, such as one containing "../", that resolves outside that directory.
		String fileName=FileUtil.formatFilePath(filePath)+name;
		// 文件须落在接收目录内
		if(!new File(fileName).getCanonicalPath().startsWith(new File(filePath).getCanonicalPath()+File.separator)) return false;

		// ****接收文件大小****
		long fileSize = this.recvPduLength();
		if(fileSize == -1) return false;
		File file = new File(fileName);
		// Without append an existing file is replaced, so currentFileSize is 0 and the whole file
		// is requested.
		if(!file.exists())
		{
			file.createNewFile();
		}else
		{
			if(append == false)
			{
				file.delete();
				file.createNewFile();
			}
		}

		// ****回复当前文件长度****
		long currentFileSize = file.length();
		this.sendPduLength(currentFileSize);

		// ****接收文件****
		long receiveFileSize = fileSize - currentFileSize; // ****要接收的文件大小****
		FileOutputStream fos = null;
		try
       {
       	fos = new FileOutputStream(fileName,true);
       	int hasReceivedFileSize = 0;
       	int n = 0;
           // 每接收5个包后向对端发送一次确认
       	int i=0;
       	while(hasReceivedFileSize < receiveFileSize)
       	{
           	// Each chunk arrives as its own PDU; with 1024-byte chunks the block acknowledgement
           	// inside recvBytes never fires, leaving only the per-five-PDU "1" below.
           	byte[] buf = this.recvSimplePdu();
           	if (buf == null) {
                   break;
			}
				n = buf.length;
				fos.write(buf);
				hasReceivedFileSize += n ;
				i++;
				if(i == 5){
					this.sendString("1");
					i=0;
				}
			}
       }catch(Exception ex)
		{
       	System.out.println("Exception at file receive: "+ex.getMessage());
		    ex.printStackTrace();
		    result = false;
		}finally
		{
       	if(fos != null) fos.close();
       }
		// ****发送接收完成****
		this.sendString("1");

       return result;
	}
	/**
	 * Sending side of the transfer. After reading one byte from the peer, it sends the name and
	 * the local file size, reads back how many bytes the peer already has, skips that many and
	 * sends the rest in PDUs of up to 1024 bytes. After every fifth PDU it waits for a one-byte
	 * "1", and it waits for one more at the end. Example: local 10000 bytes and a peer report of
	 * 3000 leave 7000 to send, typically six full PDUs and one of 856.
	 */
	public boolean sendFile(String path,String name) throws IOException
	{
		boolean result = true;
		// ****接收对端单文件发送确认****
	    this.recvString(1);
	    // ****发送文件名****
		this.sendSimpleStringPdu(name);

		String fileName=FileUtil.formatFilePath(path)+name;
		File file = new File(fileName);

		// ****发送文件大小****
		long currentFileSize = file.length();
		this.sendPduLength(currentFileSize);

		// ****接收远程文件长度****
		long readFromFileSize = this.recvPduLength();
		if(readFromFileSize == -1) return false;
		long sendFileSize = currentFileSize - readFromFileSize;

		// ****发送文件****
		FileInputStream fis = null;
		try
		{	fis = new FileInputStream(fileName);
			fis.skip(readFromFileSize);

			int hasSendedFileSize = 0;
			int n = 0;
			int i=0;
			byte[] buf = new byte[BUFFER_SIZE];
			while(hasSendedFileSize < sendFileSize)
			{
				n = fis.read(buf);
				this.sendSimplePdu(buf,n);
				hasSendedFileSize += n ;
				i++;
				if(i == 5){
					if(this.recvString(1)==null)
						break;
					i=0;
				}
			}

		}catch(Exception ex)
		{
			System.out.println("Exception at file send: "+ex.getMessage());
			ex.printStackTrace();
			result = false;
		}finally
		{
			if(fis != null) fis.close();
		}
		// Waits for the closing "1" that recvFile sends after closing its file; a missing byte
		// returns false.
		if(this.recvString(1)==null)
			return false;
		return result;
	}
	public int getLocalPort(){
		return this.socket.getLocalPort();
	}

	public String getLocalHostIP(){
		return this.socket.getLocalAddress().getHostAddress();
	}

	public int getRemotePort(){
		return this.socket.getPort();
	}

	public String getRemoteHostIP(){
		return this.socket.getInetAddress().getHostAddress();
	}

	public String getRemoteHostInfo(){
		return ""+this.socket.getRemoteSocketAddress();
	}
	public Socket getSocket(){
		return this.socket;
	}

	public String getLocalHostInfo(){

		return "[name:"+this.socket.getLocalAddress().getHostName()+
			" IP:"+this.socket.getLocalAddress().getHostAddress()+
			" port:"+this.socket.getLocalPort()+"]";			
	}

	/**
	 * Negation of SocketUtil.invalidSocket for this socket.
	 */
	public boolean isValid(){
		return !SocketUtil.invalidSocket(this.socket);
	}
	/**
	 * Closes the output and input streams, then the socket, and nulls every stream, the buffer and
	 * the map, so later calls on the session hit null fields. Exceptions are swallowed.
	 */
	public void release(){
		try{
			if(this.os!=null){
				try{ os.close();}catch(Exception ex){}
			}
			if(this.is!=null){
				try{ is.close();}catch(Exception ex){} 
			}
			if(this.socket!=null)
				this.socket.close();

			this.socket=null;
			this.is=null;
			this.os=null;
			this.bis=null;
			this.bos=null;

			this.dis=null;
			this.dos=null;
			this.br=null;
			this.pw=null;
			this.buf=null;
			this.globalVarMap.clear();
			this.globalVarMap=null;
		}catch(Exception ex){}
	}
	/**
	 * Needed after sends made with setFlush(false).
	 */
	public void flush() throws IOException{
		bos.flush();
	}
	public boolean isFlush() {
		return flush;
	}
	public void setFlush(boolean flush) {
		this.flush = flush;
	}
	public ICommuniteHandler getCommuniteHandler() {
		return communiteHandler;
	}
	public void setCommuniteHandler(ICommuniteHandler communiteHandler) {
		this.communiteHandler = communiteHandler;
	}
	public List getProcessStatck() {
		return processStatck;
	}
	public void setProcessStatck(List processStatck) {
		this.processStatck = processStatck;
	}
}
