/*
 * Stand-in for the host framework's BaseServiceVO (cn.com.jdls.foundation), which can't be had.
 */
package cn.com.jdls.foundation.architectures.soa.agent;

public class BaseServiceVO {

	/**
	 * A call succeeded when it carries no error text.
	 */
	public static boolean isSuccess(String error) {
		return error == null || error.length() == 0;
	}
}
