/*
 * GZip filter for SCTP payloads: outgoing data is compressed and incoming data decompressed
 * through ZipUtil, with any IOException wrapped in DataProcessException.
 */
package cn.com.talvonia.foundation.logcenter.sctp;

import cn.com.jdls.foundation.util.ZipUtil;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZipDataFilter implements IDataFilter{

	private Log logdebug = LogFactory.getLog("local_logcenter");

	public byte[] processRevData(byte[] revData, String commandType,
                                 boolean isLoging) throws
        DataProcessException {
		byte[] result;
		try {
			result = ZipUtil.unGZip(revData);
		} catch (IOException ex) {
			throw new DataProcessException("进行数据解压缩时出现错误",ex);
		}
		return result;
	}

	public byte[] processSendData(byte[] sendData, String commandType, boolean isLoging) throws
        DataProcessException {
		byte[] result;
		try {
			result = ZipUtil.gZip(sendData);
		} catch (IOException ex) {
			throw new DataProcessException("进行数据解压缩时出现错误",ex);
		}
		return result;
	}

	/**
	 * Takes nothing from the head, since the filter keeps no state.
	 */
	public void setMessageHead(byte[] messhead) {

	}

	/**
	 * Returns the IDataFilter constants that mark compression in the message head and in the
	 * attribute value.
	 */
	public int dataFileInMessHeadIndex() {
		return COMPRESS_INDEX_IN_MH;
	}

	public int dataFilterInAttrValue() {
		return DATA_FILTER_GZIP;
	}
}
