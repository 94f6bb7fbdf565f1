/*
 * Checked exception that wraps a lower-level exception as its cause and carries a separate message
 * that can be changed later.
 */
package cn.com.talvonia.foundation.logcenter.sctp;

public class DataProcessException extends Exception {
	
	private static final long serialVersionUID = 5096860716590869023L;
	
	private String messageException;
	
	public DataProcessException(String message, Exception innerException) {
		// Only the cause reaches super, so getMessage() returns the cause's toString(), not the
		// message passed in.
		super(innerException);
		this.messageException = message;
	}

	public String getMessageException() {
		return messageException;
	}

	public void setMessageException(String messageException) {
		this.messageException = messageException;
	}

}
