/*
 * Stand-in for the host framework's StringUtil (cn.com.jdls.foundation), which can't be had.
 */
package cn.com.jdls.foundation.util;

public class StringUtil {

	/**
	 * Digits only, not empty.
	 */
	public static boolean isNumber(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNullString(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static String padLeftSpace(String str, int width) {
		StringBuffer buffer = new StringBuffer();
		for (int i = str.length(); i < width; i++) {
			buffer.append(' ');
		}
		return buffer.append(str).toString();
	}
}
