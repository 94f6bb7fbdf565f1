/*
 * Turns a map of connection properties into a byte header, and a received header back into a
 * handler and a list of data filters. Bytes 1 to 4 of the header hold compress, encrypt and two
 * reserved flags, and any other properties follow as tagged text. Byte 0 is the version, chosen by
 * instance and stamped by the handler. Incoming flags only select a filter when a key built from
 * the flag name and its byte is registered in getAllDataFilter.
 */
package cn.com.talvonia.foundation.logcenter.sctp;

import cn.com.jdls.foundation.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommunityHandlerFactory {
	private static Log log =  LogFactory.getLog("local_logcenter");
	public static final byte	VERSION_1=0x01;
	public static final byte	VERSION_2=0x02;
	public static final byte	LAST_VERSION = VERSION_1;
	
	
	/**
	 * A null head, or one shorter than MESS_HEAD_MASTER_LENGTH, yields null. A version byte above
	 * LAST_VERSION, e.g. 2, falls back to the LAST_VERSION handler.
	 */
	public static  ICommuniteHandler instance(byte[] messageHead)
	{
		if(messageHead == null || messageHead.length<ICommuniteHandler.MESS_HEAD_MASTER_LENGTH )
		{
			return null;
		}
		byte version = messageHead[0];
		if(isValidVersion(version))
		{
			return getRevHandlerByVersion(version);
		}
		else
		{
			//无效的版本，则按版本号最大的协议来，版本号向下兼容
			return getRevHandlerByVersion(LAST_VERSION);
		}
	}
	
	
	public static  ICommuniteHandler getRevHandlerByVersion(byte version)
	{
		ICommuniteHandler handler;
		// Both branches build a CommuniteHandlerV1, so every version gets the same handler type.
		if(version == VERSION_1)
        {
            handler = new CommuniteHandlerV1();
        } else
        {
            handler = new CommuniteHandlerV1();
        }
		return handler;
	}
	
	
	
	/**
	 * 解析通信头部
	 * @param messHead
	 * @return
	 */
	public static List parseMessageHead(byte[] messHead)
	{
		// Each flag byte is appended as a signed decimal to its name to form the lookup key, e.g.
		// compress byte 1 gives "compress_1". Filters are added in order compress, encrypt,
		// resrved1, resrved2, and flags with no registered filter are skipped. A short or null
		// head gives an empty list.
		Map allFilter = getAllDataFilter();
		if(messHead != null &&  messHead.length>=ICommuniteHandler.MESS_HEAD_MASTER_LENGTH && allFilter!=null){
			//解析头部
			List statck = new ArrayList();
			if(messHead.length>1)
			{
				IDataFilter filter = (IDataFilter)allFilter.get(new StringBuffer().append("compress_").append(messHead[1]).toString());
				if(filter!=null){
					statck.add(filter);
				}
			}
			if(messHead.length>2)
			{
				//加密方式 可以增加
				IDataFilter filter = (IDataFilter)allFilter.get(new StringBuffer().append("encrypt_").append(messHead[2]).toString());
				if(filter!=null){
					statck.add(filter);
				}
			}
			if(messHead.length>3)
			{
				IDataFilter filter = (IDataFilter)allFilter.get(new StringBuffer().append("resrved1_").append(messHead[3]).toString());
				if(filter!=null){
					statck.add(filter);
				}
			}
			if(messHead.length>4)
			{
				IDataFilter filter = (IDataFilter)allFilter.get(new StringBuffer().append("resrved2_").append(messHead[4]).toString());
				if(filter!=null){
					statck.add(filter);
				}
			}
			return statck;
		}
		else{
			return new ArrayList();
		}
	}
	
	private static Map getAllDataFilter()
	{
		// A new map is built on each call, and only compress flag 1 maps to a filter.
		Map map = new HashMap();
		IDataFilter  zipFilter = new ZipDataFilter();
		map.put("compress_1", zipFilter);
		return map;
	}

	
	
	
	public static boolean isValidVersion(String version)
	{
		// The text must pass StringUtil.isNumber and lie in 1 to 127 before the byte comparison,
		// so "1" is valid and "2" or "0" are not.
		if(version==null  || version.length()==0 || !isValidateVersionNum(version))
		{
			return false;
		}
		return isValidVersion(((byte)Integer.parseInt(version)));
	}
	private static boolean isValidateVersionNum(String str)
	{
		if(!StringUtil.isNumber(str))
		{
			return false;
		}else if(Integer.parseInt(str)<0x01 ||  Integer.parseInt(str)>0x7F){
			return false;
		}
		return true;
		
	}

	/**
	 * Any text outside 1 to 127, or not numeric, gives 0.
	 */
	public static byte toValidateByte(String str)
	{
		if(isValidateVersionNum(str))
		{
			return (byte)(Integer.parseInt(str));
		}
		else
		{
			return 0;
		}
	}
	/**
	 * map转换通信头转换标记
	 * 通信版本号	压缩标记	加密标记	保留字段1	保留字段2	  附加内容
	 * @param properties
	 * @return
	 */
	public static byte[] propertytoMessHead(Map properties){
		// An empty or null map returns IDataFilter.DEFAULT_DATA_FILE_OF_HEAD as it is.
		if(properties == null || properties.size()==0){
			return IDataFilter.DEFAULT_DATA_FILE_OF_HEAD;
		}
		else
		{
			byte[] messLists = new byte[ICommuniteHandler.MESS_HEAD_MASTER_LENGTH];
			List additionalContent = new ArrayList();
			// validateProperties rewrites out-of-scope flag values in the caller's map before they
			// are encoded.
			validateProperties(properties);
			Iterator iterator = properties.keySet().iterator();
			while(iterator.hasNext())
			{
				String key = (String)iterator.next();
				// Connection settings are skipped, so they never reach the header.
				if(SctpClientConfig.IP_PROPERTY.equals(key) || SctpClientConfig.PORT_PROPERTY.equals(key) ||SctpClientConfig.INITAIL_CONNECTION_NUMBER_PROPERTY.equals(key)){
					continue;
				}
				String value = (String)properties.get(key);
				if("compress".equals(key)){
					messLists[1]=hexStringtoByte(value);	
				}
				else if("encrypt".equals(key))
				{
					messLists[2]=hexStringtoByte(value);
				}
				else if("resrved1".equals(key))
				{
					messLists[3]=hexStringtoByte(value);
				}
				else if("resrved2".equals(key))
				{
					messLists[4]=hexStringtoByte(value);
				}
				else if("sctpProtocol".equals(key)){
					//这里不用解析，这里为了客户端设置参数时用
				}
				else
				{
					
					// Any other property becomes text such as "<user>a</user>", encoded in the
					// platform default charset and appended in the map's key order.
					String content = new StringBuffer().append("<").append(key).append(">").append(value).append("</").append(key).append(">").toString();
					byte[] temp = content.getBytes();
					for(int i=0;i<temp.length;i++)
					{
						additionalContent.add(new Byte(temp[i]));
					}
				}
			}
			// The fixed part is copied from index 1, so head[0] stays 0 for the caller to set. For
			// example, {"compress":"1","user":"a"} gives the fixed bytes with byte 1 set to 1,
			// followed by the bytes of "<user>a</user>".
			byte[] head = new byte[messLists.length+additionalContent.size()];
			for(int i=1;i<head.length;i++){
				if(i<messLists.length)
				{
					head[i]=messLists[i];
				}
				else
				{
					head[i]=((Byte)additionalContent.get(i-messLists.length)).byteValue();
				}
			}
			return head;
		}
	}
	
	/**
	 * 验证标记有效性
	 * @param properties
	 */
	private static void validateProperties(Map properties){
		// A flag key that is present with a value outside its scope is replaced in place: compress
		// becomes "1", and the others become "0". A warning names the server IP and port. Absent
		// keys are left alone.
		if(properties== null || properties.size()==0){
			return;
		}
		if(!isInArray(IDataFilter.COMPRESS_VALUE_SCOPE,(String)properties.get("compress")) && properties.get("compress")!=null)
		{
			log.warn(new StringBuffer().append("服务器：IP=").append(properties.get(SctpClientConfig.IP_PROPERTY)).append(";Port=").append(properties.get(SctpClientConfig.PORT_PROPERTY)).append("设置的压缩标记无效,系统为其设置为默认值:").append("1").toString());
			properties.put("compress","1");
		}
		if(!isInArray(IDataFilter.ENCRYPT_VALUE_SCOPE,(String)properties.get("encrypt")) && properties.get("encrypt")!=null)
		{
			log.warn(new StringBuffer().append("服务器：IP=").append(properties.get(SctpClientConfig.IP_PROPERTY)).append(";Port=").append(properties.get(SctpClientConfig.PORT_PROPERTY)).append("设置的加密标记无效,系统为其设置为默认值:").append("0").toString());
			properties.put("encrypt","0");
		}
		if(!isInArray(IDataFilter.RESRVED_1_VALUE_SCOPE,(String)properties.get("resrved1")) && properties.get("resrved1")!=null)
		{
			log.warn(new StringBuffer().append("服务器：IP=").append(properties.get(SctpClientConfig.IP_PROPERTY)).append(";Port=").append(properties.get(SctpClientConfig.PORT_PROPERTY)).append("设置的保留字1标记无效,系统为其设置为默认值:").append("0").toString());
			properties.put("resrved1","0");
		}
		if(!isInArray(IDataFilter.RESRVED_2_VALUE_SCOPE,(String)properties.get("resrved2")) && properties.get("resrved2")!=null)
		{
			log.warn(new StringBuffer().append("服务器：IP=").append(properties.get(SctpClientConfig.IP_PROPERTY)).append(";Port=").append(properties.get(SctpClientConfig.PORT_PROPERTY)).append("设置的保留字2标记无效,系统为其设置为默认值:").append("0").toString());
			properties.put("resrved2","0");
		}
		return;
	}

	/**
	 * A null value matches only a null element, and any other value uses equals.
	 */
	private static boolean isInArray(String[] array,String value){
		if(array==null || array.length==0){
			return false;
		}
		for(int i=0;i<array.length;i++){
			if(value==null){
				if(array[i]==null){
					return true;
				}
			}else if(value!=null && value.equals(array[i])){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Bytes are signed, so 0 and negative versions also count as valid, while 2 does not.
	 */
	public static boolean isValidVersion(byte version)
	{
		return  (version<=LAST_VERSION);
	}
	
	public static byte getLastVersion()
	{
		return LAST_VERSION;
	}

	/**
	 * Each header byte from 1 to MESS_HEAD_MASTER_LENGTH-1 is zeroed unless some filter reports
	 * that index from dataFileInMessHeadIndex. The array is changed in place and returned. Byte 0
	 * and any bytes after the fixed part are untouched, and a null filter list leaves the head as
	 * it is.
	 */
	public static byte[] setServerAccepCommunityProperty(byte[] properties,List dataFilters)
	{
		if(dataFilters==null)
		{
			return properties;
		}
		for(int i=1;i<ICommuniteHandler.MESS_HEAD_MASTER_LENGTH;i++)
		{
			Iterator iterator = dataFilters.iterator();
			boolean isFind = false;
			while(iterator.hasNext())
			{
				IDataFilter filter = (IDataFilter)iterator.next();
				if(i==filter.dataFileInMessHeadIndex())
				{
					isFind = true;
					break;
				}
			}
			if(!isFind)
			{
				properties[i]=0x00;
			}
		}
		return properties;
	}
	
	/**
	 * Labels each present byte in order as a signed decimal. Bytes from index 5 on are decoded as
	 * text in the default charset.
	 */
	public static String messHeadtoString(byte[] messHead)
	{
		if(messHead==null || messHead.length==0)
		{
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		if(messHead.length>0){
			buffer.append(new StringBuffer().append("通信版本号为：'").append(messHead[0]).append("';").toString());
		}
		if(messHead.length>1){
			buffer.append(new StringBuffer().append("压缩标志为：'").append(messHead[1]).append("';").toString());
		}
		if(messHead.length>2){
			buffer.append(new StringBuffer().append("加密标志为：'").append(messHead[2]).append("';").toString());
		}
		if(messHead.length>3){
			buffer.append(new StringBuffer().append("保留字一的值为：'").append(messHead[3]).append("';").toString());
		}
		if(messHead.length>4){
			buffer.append(new StringBuffer().append("保留字二的值为：'").append(messHead[4]).append("';").toString());
		}
		if(messHead.length>5){
			buffer.append(new StringBuffer().append("附加内容为：'").append(new String(messHead,5,messHead.length-5)).toString());
		}
		return buffer.toString();
	}
	
	/**
	 * Builds a five-byte head with a tagged suffix and prints it, together with a two-byte head
	 * and the bare head.
	 */
	public static void main(String[] args) {
		byte[] bs = new byte[]{0x01,0x00,0x04,0x05,0x07};
		String ss="<password>adfasdfasf</password>";
		byte[] bb = new byte[5+ss.getBytes().length];
		for(int i = 0;i<5+ss.getBytes().length;i++)
		{
			if(i<5)
			{
				bb[i]=bs[i];
			}
			else
			{
				bb[i]=ss.getBytes()[i-5];
			}
		}
		System.out.println(messHeadtoString(new byte[]{0x00,0x3}));
		System.out.println(messHeadtoString(bs));
		System.out.println(messHeadtoString(bb));

	}
	
	private static byte hexStringtoByte(String str)
	{
		if(str == null)
		{
			return 0;
		}
		
		// One or two characters are accepted once upper-cased. Digits count at face value, and
		// letters count as their character code minus 55.
		str = str.toUpperCase();
		Pattern pattern = Pattern.compile("[A|B|C|D|E|F|\\d]{1,2}");
		Matcher  matcher = pattern.matcher(str);
		if(matcher.matches()){
			int sum = 0;
			for(int i=0;i<str.length();i++)
			{
				String hexChar = str.substring(i,i+1);
				int digitValue  =0;
				if(StringUtil.isNumber(hexChar))
				{
					digitValue = Integer.parseInt(hexChar);
				}
				else
				{
					digitValue = (hexChar.getBytes()[0]-55);//'A'(65)-55=10
				}
				// Each digit is scaled by 16 for each place to its right, e.g. "1F" gives 1*16 +
				// 15 = 31.
				int mul = str.length()-i-1;
				if(mul>0)
				{
					for(int j=0;j<mul;j++)
					{
						digitValue *=16;
					}
				}
				sum += digitValue;
			}
			// Only sums strictly between 0 and 0x7F are kept, so "7F" (127) and "FF" (255) both
			// give 0, as does null or unmatched text.
			if(sum>0x0 && sum<0x7F)
			{
				return (byte)sum;
			}
			else
			{
				return 0;
			}
		}
		else 
		{
			return 0;
		}
		
	}
}
