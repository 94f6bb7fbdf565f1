/*
 * Stand-in for the host framework's AbstractMonitor (cn.com.jdls.foundation), which can't be had.
 */
package cn.com.jdls.foundation.monitor;

public abstract class AbstractMonitor implements IMonitorable {

	private String alias;
	private String description;
	private String ftl;
	private String url;

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFtl(String ftl) {
		this.ftl = ftl;
	}

	public String getFtl() {
		return ftl;
	}

	public void seturl(String url) {
		this.url = url;
	}
}
