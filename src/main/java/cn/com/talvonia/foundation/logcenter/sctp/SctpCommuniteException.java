/*
 * Checked exception with a message, optionally wrapping the exception that caused it.
 */
package cn.com.talvonia.foundation.logcenter.sctp;

public class SctpCommuniteException extends Exception {

	private static final long serialVersionUID = -3419341784823448739L;

	public SctpCommuniteException(String errorMessage) {
        super(errorMessage);
	}
	
	/**
	 * Keeps exp as the cause, so its stack trace prints with this one.
	 */
	public SctpCommuniteException(String errorMessage,Exception exp) {
        super(errorMessage,exp);
	}
}
