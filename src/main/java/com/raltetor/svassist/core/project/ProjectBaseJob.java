/*
 * Shared base for user-visible project jobs. run may first wait for the project's build jobs, then
 * runs the subclass's execute on the UI thread through a synchronous display call and returns its
 * status. A null project makes the job finish at once with OK.
 */
package com.raltetor.svassist.core.project;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;

/**
 * base class that encapsulates the common part of the jobs
 * 
 */
public abstract class ProjectBaseJob extends Job {
	private String title;
	private IProject project;
	private boolean waitForJobs;

	public ProjectBaseJob(String title, IProject project, boolean waitForJobs) {
		super(title);
		this.title = title;
		this.project = project;
		this.waitForJobs = waitForJobs;
		setUser(true);
	}

	protected abstract IStatus execute(IProgressMonitor monitor);

	public IStatus run(final IProgressMonitor monitor) {
		// Nothing to do without a project
		if (project == null) {
			return Status.OK_STATUS;
		}
		monitor.setTaskName(title);
		// Wait for the build jobs
		if (waitForJobs) {
			// The wait comes before the cancel check, so a cancel during the wait returns CANCEL
			// without calling execute.
			EcProjectManager.waitForBuildJobs(project.getName(), monitor);
		}
		try {
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			final IStatus[] status = { Status.OK_STATUS };
			// syncExec blocks this job's thread until execute finishes on the UI thread; the array
			// carries the status out of the runnable.
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					status[0] = ProjectBaseJob.this.execute(monitor);
				}
			});
			return status[0];
		} catch (OperationCanceledException e) {
			return Status.CANCEL_STATUS;
		}
	}

	public boolean belongsTo(Object family) {
		return family.equals(JobsFamily.COMMAND_FAMILY);
	}

	public String getProjectName() {
		if (project == null) {
			return ""; //$NON-NLS-1$
		}
		return project.getName();
	} 
}
