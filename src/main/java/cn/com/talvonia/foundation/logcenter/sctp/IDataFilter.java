/*
 * Contract for transforming payload bytes on receive and on send, per command type, with constants
 * describing a five-byte message head whose positions 1 to 4 hold the compress, encrypt and two
 * reserved flags.
 */
package cn.com.talvonia.foundation.logcenter.sctp;

public interface IDataFilter {
	/**
	 * Only index 1, the compress position, is 1, which matches DEFAULT_COMPRESS_VALUE "1"; all
	 * other positions are 0.
	 */
	byte[] DEFAULT_DATA_FILE_OF_HEAD = { 0, 1, 0, 0, 0 };
	/**
	 * Compression may be "0" or "1"; every other flag allows only "0".
	 */
	String[] COMPRESS_VALUE_SCOPE = { "0", "1" };
	String[] ENCRYPT_VALUE_SCOPE = { "0" };
	String[] RESRVED_1_VALUE_SCOPE = { "0" };
	String[] RESRVED_2_VALUE_SCOPE = { "0" };
	String DEFAULT_ENCRYPT_VALUE = "0";
	String DEFAULT_COMPRESS_VALUE = "1";
	String DEFAULT_RESRVED_1_VALUE = "0";
	String DEFAULT_RESRVED_2_VALUE = "0";
	String COMPRESS_FLAG = "compress";
	String ENCRYPT_FLAG = "encrypt";
	String RESRVED_1_FLAG = "resrved1";
	String RESRVED_2_FLAG = "resrved2";
	String PROTOCOL_FLAG = "sctpProtocol";
	int COMPRESS_INDEX_IN_MH = 1;
	int ENCRYPT_INDEX_IN_MH = 2;
	int RESRVED_1_INDEX_IN_MH = 3;
	int RESRVED_2_INDEX_IN_MH = 4;
	int DATA_FILTER_GZIP = 1;
	int DATA_FILTER_BASE64 = 1;
	byte[] processRevData(byte[] revData, String commandType, boolean log4Enable) throws DataProcessException;
	byte[] processSendData(byte[] sendData, String commandType, boolean log4Enable) throws DataProcessException;
	void setMessageHead(byte[] messageHead);
	int dataFileInMessHeadIndex();
	int dataFilterInAttrValue();
}
