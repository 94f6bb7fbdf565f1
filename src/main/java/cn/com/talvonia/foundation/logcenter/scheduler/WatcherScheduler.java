/*
 * Quartz job whose execute method, called each time the job fires, performs no work and ignores
 * its context.
 */
package cn.com.talvonia.foundation.logcenter.scheduler;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class WatcherScheduler implements Job {

	public void execute(JobExecutionContext arg0) throws JobExecutionException {
	}

}
