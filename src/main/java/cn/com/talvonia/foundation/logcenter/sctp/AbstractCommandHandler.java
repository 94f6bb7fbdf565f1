/*
 * Abstract base for ICommandHandle implementations that gives each instance a commons-logging log.
 */
package cn.com.talvonia.foundation.logcenter.sctp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractCommandHandler implements ICommandHandle {
	protected Log log;
	public AbstractCommandHandler(){
		// getClass() returns the concrete subclass, so log entries carry the subclass name.
		log =  LogFactory.getLog(this.getClass());
	}
}
