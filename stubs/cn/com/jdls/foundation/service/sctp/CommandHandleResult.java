/*
 * Stand-in for the host framework's CommandHandleResult (cn.com.jdls.foundation), which can't be had.
 */
package cn.com.jdls.foundation.service.sctp;

import java.io.Serializable;

public class CommandHandleResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	private String error;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
