package com.raltetor.svassist.core.project;

/**
 * Families for jobs
 */
public class JobsFamily {
	// Family for the command jobs.
	public static final Object COMMAND_FAMILY = new Object();
	// Family for the update jobs
	public static final Object UPDATE_FAMILY = new Object();

}
