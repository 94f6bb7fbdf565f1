/*
 * Runs one remote command over a pooled ConnectSession. execute borrows a session for the host and
 * port, and the retrying doExecute resends on communication errors with a fresh session. The inner
 * doExecute passes the request through the session's filter list, then sends it and reads the
 * reply through the session's ICommuniteHandler. The reply runs back through the filters in
 * reverse and is deserialized into a CommandHandleResult. Failures come back as an unsuccessful
 * result whose error text starts with 99999999, not as exceptions.
 */
package cn.com.talvonia.foundation.logcenter.sctp;

import cn.com.jdls.foundation.service.sctp.CommandHandleResult;
import cn.com.jdls.foundation.startup.AppEnv;
import cn.com.jdls.foundation.util.StringUtil;
import cn.com.jdls.foundation.util.SysUtil;

import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SctpClient {

	private static Log debuglog=LogFactory.getLog("local_logcenter");
	/**
	 * Number of attempts per command, read once at class initialization from the
	 * sctp_recv_redo_times parameter and defaulting to 3; a non-numeric value makes class
	 * initialization fail.
	 */
	private static int times=StringUtil.isNullString(AppEnv.getParameter("sctp_recv_redo_times")) ? 3 : Integer.parseInt(AppEnv.getParameter("sctp_recv_redo_times"));
	
	/**
	 * Once a session is obtained, finally hands the variable back to the pool. After an exception
	 * the session has been released and the variable set to null first, so the pool receives null.
	 */
	public static CommandHandleResult execute(String serverIp ,int serverPort, String loginPassword,String commandType,byte[] requestData){
			ConnectSession conn = SctpConnectionPool.getInstance().getConnectSession(serverIp, serverPort);
			if(conn==null){
				CommandHandleResult result=new CommandHandleResult();
				result.setSuccess(false);
				result.setError("99999999"+"SCTP连接["+serverIp+":"+serverPort+"]无效，拒绝执行！");
				return result; 				
			}
			try {
				CommandHandleResult result =doExecute(conn, commandType, requestData,times,serverIp,serverPort);
				return result;
			}catch(Exception exp){
				debuglog.error(exp.getMessage(),exp);
				if(conn!=null){
					conn.release();
					conn=null;
				}
				CommandHandleResult result=new CommandHandleResult();
				result.setSuccess(false);
				result.setError("99999999"+"连接服务器["+serverIp+":"+serverPort+"]执行异常!错误为["+SysUtil.getStackTraceAsString(exp)+"]!");				
				return result;
			}finally{
				SctpConnectionPool.getInstance().returnConnectSession(serverIp, serverPort, conn);		
			}

	}	
	
	/**
	 * Makes up to times attempts; only SctpCommuniteException triggers a retry. A retry waits 500
	 * ms, releases the failed session and opens a new one through createOneConnectSession. Because
	 * conn is a local copy and execute still holds the original reference, a session created here
	 * is returned to the pool here on success. On the last failure the session is released and the
	 * error is wrapped in a plain Exception. With times 3, two failures lead to two fresh sessions
	 * and a third failure throws; with times 0 or less, null is returned.
	 */
	private static CommandHandleResult doExecute(ConnectSession conn,String commandType, byte[] requestData,int times,String serverIp ,int serverPort)throws Exception{
		CommandHandleResult result=null;
		for(int i=0;i<times;i++){
			try{
				result=doExecute(conn,commandType, requestData);
				//重试时新建的连接用完后退还连接池
				if(i>0) SctpConnectionPool.getInstance().returnConnectSession(serverIp, serverPort, conn);
				break;
			}catch(SctpCommuniteException exp){
				if(i<times-1){
					debuglog.debug("第"+(i+1)+"次SCTP连接出现异常["+exp.getMessage()+"],系统将关闭老的连接,然后再创建一个新的连接再试...");
					//休眠0.5秒钟
					try{Thread.sleep(500);}catch(InterruptedException e){}
					if(conn!=null) conn.release();
					conn=SctpConnectionPool.getInstance().createOneConnectSession(serverIp, serverPort);
					if(conn==null){
						result=new CommandHandleResult();
						result.setSuccess(false);
						result.setError("99999999"+"SCTP连接["+serverIp+":"+serverPort+"]无效，拒绝执行！");
						return result; 				
					}
				}else{
					if(conn!=null) conn.release();
					throw new Exception("系统重试了："+times+"次后，仍然异常。",exp);
				}
			}
		}//for(int i=0;i<times;i++)
		return result;
	}
	
	/**
	 * One round trip: the handler sends the filtered bytes, and the reply is filtered before
	 * deserialization.
	 */
	private static CommandHandleResult doExecute(ConnectSession conn,String commandType, byte[] requestData)throws Exception{
		
        try{
            
            requestData = processRequestData(requestData,conn,commandType);
        	
            
            conn.getCommuniteHandler().sendRequestParamsDatas(conn,commandType, requestData);
            
            byte[] responseData=conn.getCommuniteHandler().revResponseData(conn); 
            // A null reply counts as a communication failure, so the retry loop opens a new
            // session.
            if(responseData==null)
            	throw new SctpCommuniteException("在接受数据时出现异常，导致没有数据接收到");

            responseData = processResponseData(responseData,conn,commandType);
        	
        	// The result is cast, so a reply of another type throws ClassCastException, which is
        	// not mapped and skips the retry.
        	CommandHandleResult result=(CommandHandleResult)SysUtil.byteToObject(responseData);
        	return result;
        }catch(SocketException exp){
            throw new SctpCommuniteException("通信错误",exp);
        }catch(NumberFormatException exp){
            throw new SctpCommuniteException("数据转换错误",exp);
        }catch(DataProcessException exp){
			throw new SctpCommuniteException("数据处理错误",exp);
		}catch(IOException exp){
			throw new SctpCommuniteException("IO错",exp);
		}
	}
	
    /**
     * 执行响应的数据处理类，处理顺序是从栈顶到栈底
     * @param responseData 
     * @param conn
     * @param commandType
     * @return byte[]
     */
	private static byte[] processResponseData(byte[] responseData, ConnectSession conn,String commandType) throws DataProcessException {
		// Walks the list from last to first, so with filters [A, B] a reply goes through B then A,
		// the reverse of the request order.
		if(conn.getProcessStatck() != null && conn.getProcessStatck().size() > 0){
			for(int i = conn.getProcessStatck().size() -1;i >=0; i--){
				IDataFilter filter = (IDataFilter)conn.getProcessStatck().get(i);
	        	// Each filter also receives whether debug logging is enabled.
	        	responseData = filter.processRevData(responseData,commandType,debuglog.isDebugEnabled());
			}
		}
		return responseData;
	}
	/**
	 * 发送规则是从栈底到栈顶
	 * @param requestData
	 * @param conn 
	 * @param commandType 
	 * @return byte[]
	 */
	private static byte[] processRequestData(byte[] requestData, ConnectSession conn, String commandType) throws DataProcessException{
		// Walks from index 0 upward; each filter's output is the next filter's input.
		if(conn.getProcessStatck() != null && conn.getProcessStatck().size() > 0){
	        for(int i = 0; i < conn.getProcessStatck().size(); i++){
	        	IDataFilter filter = (IDataFilter)conn.getProcessStatck().get(i);
	        	requestData = filter.processSendData(requestData,commandType,debuglog.isDebugEnabled());
	        }
		}
		return requestData;
	}	
	
}
