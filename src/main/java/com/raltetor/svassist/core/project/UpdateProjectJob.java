package com.raltetor.svassist.core.project;

import org.eclipse.core.resources.IProject;

/**
 * A SVAssist job to be run in this plugin. Job are run asynchronously. There
 * could be different types of job.
 * 
 * 
 */
public abstract class UpdateProjectJob extends ProjectBaseJob {

	/**
	 * Constructor of an update job
	 * 
	 * @param title
	 *            : title of the job
	 * @param project
	 *            : Project for which we run the job.
	 * 
	 */
	public UpdateProjectJob(String title, IProject project) {
		super(title, project, true);
		// Not a user job, so no progress dialog is shown
		setUser(false);
	}

	@Override
	public boolean belongsTo(Object family) {
		return family.equals(JobsFamily.UPDATE_FAMILY);
	}
}
