/*
 * Runs a Runnable as an Eclipse background job, showing the job name on the progress monitor and
 * keeping the task's key in a shared set while it runs. A caught ExecutionException is logged, and
 * the job still returns OK status.
 */
package com.raltetor.svassist.core.utils;

import com.raltetor.svassist.common.util.EcLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class EcProjectJob extends Job {
			
	private Runnable task;
	private String taskKey;
	
	// keys of the tasks currently running
	private static Set<String> runningTasks = 
		Collections.synchronizedSet(new HashSet<String>());
	
	
	public EcProjectJob(String name, Runnable runnable, String id) {
		
		super(name);
		this.task = runnable;
		this.taskKey = id;
	}
		
	protected IStatus run(IProgressMonitor monitor) {
		try {
			monitor.setTaskName(this.getName());
			if (task != null) {
				runTracked(task);
			}
		} catch (ExecutionException e) {
			EcLog.exception(e);
		}
		monitor.done();
		return Status.OK_STATUS;
	}
	
	private void runTracked(Runnable runnable) throws ExecutionException {
		// Jobs with the same key share one entry, and the first to finish removes it.
		runningTasks.add(taskKey);
		runnable.run();
		runningTasks.remove(taskKey);

	}
	
}
