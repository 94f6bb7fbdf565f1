/*
 * Stand-in for the host framework's monitor value interface (cn.com.jdls.foundation), which can't be had.
 */
package cn.com.jdls.foundation.monitor;

import java.io.Serializable;
import java.util.HashMap;

public interface IMonitor extends Serializable {
	public String getMonitorValue(String name, HashMap args);
}
