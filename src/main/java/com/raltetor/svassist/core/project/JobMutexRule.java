/*
 * Singleton scheduling rule that conflicts with and contains only itself, so jobs given it run one
 * at a time without blocking jobs under other rules.
 */
package com.raltetor.svassist.core.project;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

public class JobMutexRule implements ISchedulingRule {
	private static final JobMutexRule instance = new JobMutexRule();

	public static JobMutexRule getJobMutexRule() {
		return instance;
	}

	public boolean isConflicting(ISchedulingRule rule) {
		if (rule == this) {
			return true;
		}

		return false;
	}

	public boolean contains(ISchedulingRule rule) {
		if (rule == this) {
			return true;
		}

		return false;
	}
}
