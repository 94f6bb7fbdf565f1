/*
 * Stand-in for the host framework's monitor page interface (cn.com.jdls.foundation), which can't be had.
 */
package cn.com.jdls.foundation.monitor;

import java.util.Map;

public interface IMonitorable {
	public void setAlias(String alias);

	public void setDescription(String description);

	public void setFtl(String ftl);

	public String getFtl();

	public void seturl(String url);

	/**
	 * The values the host renders with the page's template.
	 */
	public Map getMonitorDatas(Map ignoreMap);
}
