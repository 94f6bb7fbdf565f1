/*
 * Stand-in for the host framework's plug-in interface (cn.com.jdls.foundation), which can't be had.
 */
package cn.com.jdls.foundation.startup;

import java.util.HashMap;

public interface IAppPlugInDynamic {
	public boolean load(HashMap paramMap);

	public void addConfigFile(String configFileName);

	public void changeConfigFile(String configFileName);

	public void deleteConfigFile(String configFileName);

	public String getConfigFilePath();
}
